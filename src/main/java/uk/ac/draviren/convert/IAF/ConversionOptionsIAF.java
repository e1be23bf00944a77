package uk.ac.draviren.convert.IAF;

/** The options of a conversion to IAF */
public class ConversionOptionsIAF
{
  private final boolean convert_to_xyz;
  private final int f_scalar_type;
  private final boolean read_f_as_s;
  private final boolean write_f_as_s;
  private final boolean calc_hourly_means;
  private final boolean calc_daily_means;

  /**
   * @param convert_to_xyz true to store X, Y and Z
   * @param f_scalar_type the fourth element: 7 F, 8 S, 9 G, 13 none, anything else as the source has it
   * @param read_f_as_s true to read the source's F as an independent scalar S
   * @param write_f_as_s true to write F as S, which is stored as G when no scalar type is chosen
   * @param calc_hourly_means true to calculate hourly means from the minute values
   * @param calc_daily_means true to calculate daily means
   */
  public ConversionOptionsIAF (boolean convert_to_xyz, int f_scalar_type, boolean read_f_as_s,
                               boolean write_f_as_s, boolean calc_hourly_means, boolean calc_daily_means)
  {
    this.convert_to_xyz = convert_to_xyz;
    this.f_scalar_type = f_scalar_type;
    this.read_f_as_s = read_f_as_s;
    this.write_f_as_s = write_f_as_s;
    this.calc_hourly_means = calc_hourly_means;
    this.calc_daily_means = calc_daily_means;
  }

  public boolean isConvertToXYZ ()
  {
    return convert_to_xyz;
  }

  public int getFScalarType ()
  {
    return f_scalar_type;
  }

  public boolean isReadFAsS ()
  {
    return read_f_as_s;
  }

  public boolean isWriteFAsS ()
  {
    return write_f_as_s;
  }

  public boolean isCalcHourlyMeans ()
  {
    return calc_hourly_means;
  }

  public boolean isCalcDailyMeans ()
  {
    return calc_daily_means;
  }
}
