/*
 * Stand-in for the library class bgs.geophys.library.Data.Iaga2002Filename, written for this
 * project from its callers and the public format description. It is not the library's code.
 */
package bgs.geophys.library.Data;

import java.text.ParseException;

/** The standard name of an IAGA-2002 file */
public class Iaga2002Filename extends GeomagDataFilename
{
  public Iaga2002Filename (Iaga2002 data, Case character_case) throws ParseException
  {
    throw new UnsupportedOperationException ("not yet");
  }
}
