/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDFFilename, written for
 * this project from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import bgs.geophys.library.Data.GeomagDataFilename;
import java.text.ParseException;

/**
 * The name of an ImagCDF file, as INTERMAGNET's ImagCDF 1.3 names them:
 * [iaga]_[date/time]_[cadence]_[publication level].cdf
 */
public class ImagCDFFilename extends GeomagDataFilename
{
  /**
   * @param imag_cdf the file's contents
   * @param character_case the case of the name
   * @throws ParseException if the name can't be made from the contents
   */
  public ImagCDFFilename (ImagCDF imag_cdf, Case character_case) throws ParseException
  {
    throw new UnsupportedOperationException ("not yet");
  }
}
