package uk.ac.draviren.convert;

import java.io.File;

/**
 * The details of a file written by a conversion: header items for its metadata and data items
 * for its sample counts, each with an error message where something is wrong.
 */
public interface ConvertedFileDetails
{
  /** @return true when there are details to show */
  public boolean hasInformation ();

  /** @return true when the header or the data has an error */
  public boolean isError ();

  /** @return true when a header item has an error */
  public boolean isHeaderError ();

  /** @return true when a data item has an error */
  public boolean isDataError ();

  /** @return the name of the file */
  public String getFilename ();

  /** @return the folder that holds the file */
  public File getFileDir ();

  /** @return the file */
  public File getFile ();

  /** @return the number of header items */
  public int getNHeaderItems ();

  /** @return one header item */
  public ConvertedItemDetails getHeaderItem (int index);

  /** @return the number of data items */
  public int getNDataItems ();

  /** @return one data item */
  public ConvertedItemDetails getDataItem (int index);

  /**
   * Reads the file again and works out its details.
   *
   * @param file the file to read
   * @return null when successful, or an error message
   */
  public String calcFileStats (File file);
}
