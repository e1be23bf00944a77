package uk.ac.draviren.convert.IAGA2002;

/** The options of a conversion to IAGA-2002 */
public class ConversionOptionsIAGA2002
{
  private final int orientation;
  private final int f_scalar_type;
  private final boolean calc_minute_means;
  private final boolean calc_hourly_means;
  private final boolean calc_daily_means;
  private final int min_pc_data;
  private final boolean read_f_as_s;
  private final boolean write_f_as_s;
  private final boolean create_sub_folders;

  /**
   * @param orientation 1 XYZ, 2 HDZ, 3 DIF, anything else as the source has it
   * @param f_scalar_type the fourth element: 8 S, 9 G, 13 none, anything else as the source has it
   * @param calc_minute_means true to filter minute values from second values
   * @param calc_hourly_means true to calculate hourly means
   * @param calc_daily_means true to calculate daily means
   * @param min_pc_data the smallest percentage of a file's period that must hold data for it to be written
   * @param read_f_as_s true to read the source's F as an independent scalar S
   * @param write_f_as_s true to write the source's F as S
   * @param create_sub_folders true to write each file into a folder of its station and year
   */
  public ConversionOptionsIAGA2002 (int orientation, int f_scalar_type, boolean calc_minute_means,
                                    boolean calc_hourly_means, boolean calc_daily_means, int min_pc_data,
                                    boolean read_f_as_s, boolean write_f_as_s, boolean create_sub_folders)
  {
    this.orientation = orientation;
    this.f_scalar_type = f_scalar_type;
    this.calc_minute_means = calc_minute_means;
    this.calc_hourly_means = calc_hourly_means;
    this.calc_daily_means = calc_daily_means;
    this.min_pc_data = min_pc_data;
    this.read_f_as_s = read_f_as_s;
    this.write_f_as_s = write_f_as_s;
    this.create_sub_folders = create_sub_folders;
  }

  public int getOrientation ()
  {
    return orientation;
  }

  public int getFScalarType ()
  {
    return f_scalar_type;
  }

  public boolean isCalcMinuteMeans ()
  {
    return calc_minute_means;
  }

  public boolean isCalcHourlyMeans ()
  {
    return calc_hourly_means;
  }

  public boolean isCalcDailyMeans ()
  {
    return calc_daily_means;
  }

  public int getMinPCData ()
  {
    return min_pc_data;
  }

  public boolean isReadFAsS ()
  {
    return read_f_as_s;
  }

  public boolean isWriteFAsS ()
  {
    return write_f_as_s;
  }

  public boolean isCreateSubFolders ()
  {
    return create_sub_folders;
  }
}
