package uk.ac.draviren.convert;

import java.io.File;

/** The options shared by every conversion */
public class ConversionOptionsCommon
{
  private final File output_dir;
  private final int max_missing_pc;
  private final boolean overwrite_data_files;

  /**
   * @param output_dir the folder that the files are written to
   * @param max_missing_pc the largest percentage of missing values that a mean may be made from
   * @param overwrite_data_files true to overwrite data files that exist
   */
  public ConversionOptionsCommon (File output_dir, int max_missing_pc, boolean overwrite_data_files)
  {
    this.output_dir = output_dir;
    this.max_missing_pc = max_missing_pc;
    this.overwrite_data_files = overwrite_data_files;
  }

  public File getOutputDir ()
  {
    return output_dir;
  }

  public int getMaxMissingPC ()
  {
    return max_missing_pc;
  }

  public boolean isOverwriteDataFiles ()
  {
    return overwrite_data_files;
  }
}
