package uk.ac.draviren.convert.ImagCDF;

/** The options of a conversion to ImagCDF */
public class ConversionOptionsImagCDF
{
  /** The period that one file of second data covers */
  public enum FileLength {MONTH, YEAR}

  private final int orientation;
  private final int f_scalar_type;
  private final FileLength second_file_length;
  private final boolean calc_minute_means;
  private final boolean calc_hourly_means;
  private final boolean calc_daily_means;
  private final int min_pc_data;
  private final boolean read_f_as_s;
  private final boolean write_f_as_s;
  private final String standard_level;
  private final String standard_name;
  private final String standard_version;
  private final String partial_stand_desc;

  /**
   * @param orientation 1 XYZ, 2 HDZ, 3 DIF, anything else as the source has it
   * @param f_scalar_type the fourth element: 8 S, 9 G, 13 none, anything else as the source has it
   * @param second_file_length the period of a second file
   * @param calc_minute_means true to filter minute values from second values
   * @param calc_hourly_means true to calculate hourly means
   * @param calc_daily_means true to calculate daily means
   * @param min_pc_data the smallest percentage of a file's period that must hold data for it to be written
   * @param read_f_as_s true to read the source's F as an independent scalar S
   * @param write_f_as_s true to write the source's F as S
   * @param standard_level the StandardLevel attribute (null for none)
   * @param standard_name the StandardName attribute (null for none)
   * @param standard_version the StandardVersion attribute (null for none)
   * @param partial_stand_desc the PartialStandDesc attribute (null for none)
   */
  public ConversionOptionsImagCDF (int orientation, int f_scalar_type, FileLength second_file_length,
                                   boolean calc_minute_means, boolean calc_hourly_means, boolean calc_daily_means,
                                   int min_pc_data, boolean read_f_as_s, boolean write_f_as_s,
                                   String standard_level, String standard_name, String standard_version,
                                   String partial_stand_desc)
  {
    this.orientation = orientation;
    this.f_scalar_type = f_scalar_type;
    this.second_file_length = second_file_length;
    this.calc_minute_means = calc_minute_means;
    this.calc_hourly_means = calc_hourly_means;
    this.calc_daily_means = calc_daily_means;
    this.min_pc_data = min_pc_data;
    this.read_f_as_s = read_f_as_s;
    this.write_f_as_s = write_f_as_s;
    this.standard_level = standard_level;
    this.standard_name = standard_name;
    this.standard_version = standard_version;
    this.partial_stand_desc = partial_stand_desc;
  }

  public int getOrientation ()
  {
    return orientation;
  }

  public int getFScalarType ()
  {
    return f_scalar_type;
  }

  public FileLength getSecondFileLength ()
  {
    return second_file_length;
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

  public String getStandardLevel ()
  {
    return standard_level;
  }

  public String getStandardName ()
  {
    return standard_name;
  }

  public String getStandardVersion ()
  {
    return standard_version;
  }

  public String getPartialStandDesc ()
  {
    return partial_stand_desc;
  }
}
