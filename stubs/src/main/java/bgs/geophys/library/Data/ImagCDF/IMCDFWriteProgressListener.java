/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.IMCDFWriteProgressListener, written for this project
 * from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

/** Told how far an ImagCDF write has got */
public interface IMCDFWriteProgressListener
{
  /**
   * @param percent_complete how much of the file has been written, 0 to 100
   * @return false to stop the write
   */
  public boolean percentComplete (int percent_complete);
}
