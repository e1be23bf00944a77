/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.IMCDFPublicationLevel, written for this project
 * from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

/** The publication level of the data in an ImagCDF file */
public class IMCDFPublicationLevel
{
  /** The four levels: 1 raw, 2 edited, 3 quasi-definitive, 4 definitive */
  public enum PublicationLevel {LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4}

  private final PublicationLevel level;

  public IMCDFPublicationLevel (PublicationLevel level)
  {
    this.level = level;
  }

  /** @return the level */
  public PublicationLevel getLevel ()
  {
    return level;
  }

  /** @return the level as it is written in the file, "1" to "4" */
  @Override
  public String toString ()
  {
    return Integer.toString (level.ordinal () + 1);
  }
}
