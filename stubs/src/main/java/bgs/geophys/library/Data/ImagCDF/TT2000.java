/*
 * A helper of the stand-in for the library package bgs.geophys.library.Data.ImagCDF, written for
 * this project from the public CDF format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import java.time.LocalDate;
/**
 * Converts between UTC (Java milliseconds) and CDF_TIME_TT2000 (nanoseconds of TT since
 * J2000.0), with leap seconds. TT = TAI + 32.184 s and TAI = UTC + (TAI - UTC).
 */
class TT2000
{
  /** 2000-01-01T12:00:00 read as Java milliseconds */
  private static final long J2000_MILLIS = 946728000000L;

  /**
   * TAI - UTC from each date on (YYYYMMDD): before 1972 as A + (MJD - B) * C, from 1972 on a
   * whole number of seconds (A, with C = 0); before the first row it is 0
   */
  private static final int[] FROM = {19600101, 19610101, 19610801, 19620101, 19631101, 19640101,
    19640401, 19640901, 19650101, 19650301, 19650701, 19650901, 19660101, 19680201, 19720101,
    19720701, 19730101, 19740101, 19750101, 19760101, 19770101, 19780101, 19790101, 19800101,
    19810701, 19820701, 19830701, 19850701, 19880101, 19900101, 19910101, 19920701, 19930701,
    19940701, 19960101, 19970701, 19990101, 20060101, 20090101, 20120701, 20150701, 20170101};
  private static final double[] A = {1.4178180, 1.4228180, 1.3728180, 1.8458580, 1.9458580,
    3.2401300, 3.3401300, 3.4401300, 3.5401300, 3.6401300, 3.7401300, 3.8401300, 4.3131700,
    4.2131700};
  private static final int[] B = {37300, 37300, 37300, 37665, 37665, 38761, 38761, 38761, 38761,
    38761, 38761, 38761, 39126, 39126};
  private static final double[] C = {0.0012960, 0.0012960, 0.0012960, 0.0011232, 0.0011232,
    0.0012960, 0.0012960, 0.0012960, 0.0012960, 0.0012960, 0.0012960, 0.0012960, 0.0025920,
    0.0025920};
  /** FROM as Java milliseconds */
  private static final long[] FROM_MILLIS = new long[FROM.length];
  static
  {
    for (int count = 0; count < FROM.length; count++)
    {
      LocalDate date = LocalDate.of (FROM[count] / 10000, (FROM[count] / 100) % 100, FROM[count] % 100);
      FROM_MILLIS[count] = date.toEpochDay () * 86400000L;
    }
  }

  /** The date of the last leap second in the table, as the CDF GDR wants it */
  static final int LEAP_SECOND_LAST_UPDATED = FROM[FROM.length - 1];

  /**
   * @param utc_millis a UTC time as Java milliseconds
   * @return the same time as TT2000 nanoseconds
   */
  static long fromUtcMillis (long utc_millis)
  {
    int row = FROM.length - 1;
    while (row >= 0 && utc_millis < FROM_MILLIS[row])
    {
      row--;
    }
    return (utc_millis - J2000_MILLIS + 32184L) * 1000000L + Math.round (taiMinusUtc (row, utc_millis) * 1.0e9);
  }

  /**
   * @param tt2000 a TT2000 time in nanoseconds
   * @return the same time as UTC Java milliseconds, to the nearest; a time inside a leap second
   *         comes out in the first second of the next day
   */
  static long toUtcMillis (long tt2000)
  {
    // TAI read as a calendar, in Java milliseconds
    double tai_millis = tt2000 / 1.0e6 + J2000_MILLIS - 32184.0;
    for (int row = FROM.length - 1; ; row--)
    {
      // before 1972 TAI - UTC depends on UTC itself, so work it out twice
      double utc_millis = tai_millis - taiMinusUtc (row, tai_millis) * 1000.0;
      utc_millis = tai_millis - taiMinusUtc (row, utc_millis) * 1000.0;
      if (row < 0 || utc_millis >= FROM_MILLIS[row])
      {
        return Math.round (utc_millis);
      }
    }
  }

  /** @return TAI - UTC in seconds by a row of the table (-1 for before it) at a UTC time */
  private static double taiMinusUtc (int row, double utc_millis)
  {
    if (row < 0)
    {
      return 0.0;
    }
    if (row >= A.length)
    {
      return row - A.length + 10;
    }
    return A[row] + (utc_millis / 86400000.0 + 40587.0 - B[row]) * C[row];
  }
}
