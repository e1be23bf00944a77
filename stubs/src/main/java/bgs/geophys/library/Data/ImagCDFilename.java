/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCDFilename, written for this
 * project from its callers and the public IAF format description. It is not the library's code.
 */
package bgs.geophys.library.Data;

import bgs.geophys.library.Misc.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The name of an IAF (CD format) month file: sssyymmm.bin, e.g. abc09jan.bin */
public class ImagCDFilename extends GeomagDataFilename
{
  private static final String[] MONTHS =
      {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

  /** The observatory code */
  private final String observatory_code;

  /** The start of the month (00:00 UTC on its first day) */
  private final Date month_start;

  /**
   * Makes the name of the file for a station and month.
   * @param station the three letter IAGA code
   * @param month_start any time in the month (UTC)
   * @param character_case the case of the name
   * @throws IllegalArgumentException if the code is not three letters or the date is null
   */
  public ImagCDFilename (String station, Date month_start, GeomagDataFilename.Case character_case)
  {
    if (station == null || !station.trim ().matches ("[A-Za-z]{3}") || month_start == null)
    {
      throw new IllegalArgumentException ("An IAF file name needs a three letter station code and a date");
    }
    observatory_code = station.trim ();
    GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    cal.setTime (month_start);
    int year = cal.get (Calendar.YEAR);
    int month = cal.get (Calendar.MONTH);
    cal.clear ();
    cal.set (year, month, 1);
    this.month_start = cal.getTime ();
    filename = applyCase (String.format ("%s%02d%s.bin", observatory_code, year % 100, MONTHS [month]),
                          character_case);
  }

  /** @return the start of the file's month (00:00 UTC on its first day) */
  public Date getDate ()
  {
    return month_start;
  }

  /** @return the observatory code */
  public String getObservatoryCode ()
  {
    return observatory_code;
  }
}
