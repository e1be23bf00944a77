/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDFFilename, written for
 * this project from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import bgs.geophys.library.Data.GeomagDataFilename;
import bgs.geophys.library.Misc.DateUtils;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The name of an ImagCDF file, as the ImagCDF 1.3 description names them:
 * [iaga]_[date/time]_[cadence]_[publication level].cdf. The date/time part follows the time the
 * vector data cover: YYYY for a calendar year, YYYYMM for a month, YYYYMMDD for a day,
 * YYYYMMDD_HH for an hour, YYYYMMDD_HHMM for a minute and YYYYMMDD_HHMMSS for anything else.
 * The cadence is the ISO 8601 duration of the vector sample period, e.g. PT1S or PT1M. So a
 * month of second data is named like abc_202001_pt1s_4.cdf and a year of minute data like
 * abc_2020_pt1m_4.cdf. (The files themselves say FormatVersion 1.2.)
 */
public class ImagCDFFilename extends GeomagDataFilename
{
  /**
   * @param imag_cdf the file's contents
   * @param character_case the case of the name
   * @throws ParseException if the contents have no IAGA code, no vector time stamps or fewer
   *         than two of them, or a sample period that isn't a whole number of seconds
   */
  public ImagCDFFilename (ImagCDF imag_cdf, Case character_case) throws ParseException
  {
    if (imag_cdf.getIagaCode ().isEmpty ())
    {
      throw new ParseException ("Missing IAGA code", 0);
    }
    ImagCDFVariableTS time_stamps;
    long period;
    try
    {
      time_stamps = imag_cdf.findVectorTimeStamps ();
      period = Math.round (time_stamps.getSamplePeriod () * 1000.0);
    }
    catch (IMCDFException e)
    {
      throw new ParseException (e.getMessage (), 0);
    }
    if (period <= 0 || period % 1000 != 0)
    {
      throw new ParseException ("Sample period can't be put in a file name: " + period + " ms", 0);
    }
    period /= 1000;
    String cadence;
    if (period % 86400 == 0)
    {
      cadence = "P" + (period / 86400) + "D";
    }
    else if (period % 3600 == 0)
    {
      cadence = "PT" + (period / 3600) + "H";
    }
    else if (period % 60 == 0)
    {
      cadence = "PT" + (period / 60) + "M";
    }
    else
    {
      cadence = "PT" + period + "S";
    }

    GregorianCalendar start = new GregorianCalendar (DateUtils.gmtTimeZone);
    start.setTime (time_stamps.getStartDate ());
    long end = start.getTimeInMillis () + time_stamps.getNSamples () * period * 1000L;
    String date_time = String.format ("%04d%02d%02d_%02d%02d%02d", start.get (Calendar.YEAR), start.get (Calendar.MONTH) + 1,
                                      start.get (Calendar.DAY_OF_MONTH), start.get (Calendar.HOUR_OF_DAY),
                                      start.get (Calendar.MINUTE), start.get (Calendar.SECOND));
    // from the longest coverage down: the finer fields of the start must be at their lowest and
    // the data must end one of the coverage's units later
    int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
                    Calendar.SECOND, Calendar.MILLISECOND};
    int[] lengths = {4, 6, 8, 11, 13};
    for (int count = 0; count < lengths.length; count++)
    {
      boolean aligned = true;
      for (int finer = count + 1; finer < fields.length; finer++)
      {
        aligned &= start.get (fields[finer]) == start.getActualMinimum (fields[finer]);
      }
      GregorianCalendar covered = (GregorianCalendar) start.clone ();
      covered.add (fields[count], 1);
      if (aligned && covered.getTimeInMillis () == end)
      {
        date_time = date_time.substring (0, lengths[count]);
        break;
      }
    }
    filename = applyCase (imag_cdf.getIagaCode () + "_" + date_time + "_" + cadence + "_"
                          + imag_cdf.getPublicationLevel () + ".cdf", character_case);
  }
}
