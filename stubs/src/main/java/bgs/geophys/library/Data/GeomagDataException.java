/*
 * Stand-in for the library class bgs.geophys.library.Data.GeomagDataException, written for
 * this project from its callers. It is not the library's code.
 */
package bgs.geophys.library.Data;

/** Thrown when geomagnetic data can't be made or used */
public class GeomagDataException extends Exception
{
  public GeomagDataException (String message)
  {
    super (message);
  }
}
