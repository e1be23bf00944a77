/*
 * Stand-in for the library class bgs.geophys.library.Data.Iaga2002, written for this project
 * from its callers and the public format description. It is not the library's code.
 */
package bgs.geophys.library.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

/** Data in IAGA-2002 format */
public class Iaga2002 extends GeomagDataFormat
{
  public Iaga2002 (String iaga_code, String station_name, double latitude, double longitude,
                   double elevation, String components, String data_type, String institute_name,
                   String sensor_orientation, String digital_sampling, String data_interval_type)
    throws GeomagDataException
  {
    super (iaga_code, station_name, latitude, longitude, elevation, components, data_type,
           institute_name, sensor_orientation);
    throw new UnsupportedOperationException ("not yet");
  }

  public static Iaga2002 read (InputStream stream) throws IOException
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public static Iaga2002 read (InputStream stream, boolean strict) throws IOException, ParseException
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public void addData (Date start_date, long sample_period, double missing_data, double missing_component,
                       double [] c1, double [] c2, double [] c3, double [] c4)
    throws GeomagDataException
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public void write (File file) throws IOException
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getOriginalComponentCodes () { throw new UnsupportedOperationException ("not yet"); }
  public String getGINCode () { throw new UnsupportedOperationException ("not yet"); }
  public int getDataMeanLength () { throw new UnsupportedOperationException ("not yet"); }
  public int getInstrumentSamplingPeriod () { throw new UnsupportedOperationException ("not yet"); }
}
