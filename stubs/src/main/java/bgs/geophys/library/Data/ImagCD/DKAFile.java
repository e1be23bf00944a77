package bgs.geophys.library.Data.ImagCD;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class DKAFile
{
  public class KDay
  {
    public Date getDate () { throw new UnsupportedOperationException ("not yet"); }
    public int getNIndices () { throw new UnsupportedOperationException ("not yet"); }
    public int getIndex (int index) { throw new UnsupportedOperationException ("not yet"); }
  }

  public DKAFile (File file) throws IOException, ParseException
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNDays () { throw new UnsupportedOperationException ("not yet"); }
  public KDay getDay (int index) { throw new UnsupportedOperationException ("not yet"); }
  public String getStationCode () { throw new UnsupportedOperationException ("not yet"); }
}
