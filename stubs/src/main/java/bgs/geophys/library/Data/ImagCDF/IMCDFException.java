/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCDF.IMCDFException, written for
 * this project from its callers. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

/** Thrown when an ImagCDF file can't be read, made or written */
public class IMCDFException extends Exception
{
  public IMCDFException (String message)
  {
    super (message);
  }
}
