/*
 * Stand-in for the library class bgs.geophys.library.Data.GeomagDataFilename, written for
 * this project from its callers. It is not the library's code.
 */
package bgs.geophys.library.Data;

/** Base of the data file name classes: the name, in the case asked for */
public abstract class GeomagDataFilename
{
  /** The case of a generated file name */
  public enum Case {UPPER, LOWER}

  protected String filename;

  /** @return the file name */
  public String getFilename ()
  {
    return filename;
  }

  /** @return the name in the given case */
  protected static String applyCase (String name, Case character_case)
  {
    return character_case == Case.UPPER ? name.toUpperCase () : name.toLowerCase ();
  }
}
