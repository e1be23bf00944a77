/*
 * Stand-in for the library class bgs.geophys.library.Misc.DateUtils, written for this project
 * from its callers. It is not the library's code.
 */
package bgs.geophys.library.Misc;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Date helpers */
public class DateUtils
{
  /** The GMT time zone */
  public static final TimeZone gmtTimeZone = TimeZone.getTimeZone ("GMT");

  /** @return the number of days in the year */
  public static int daysInYear (int year)
  {
    return new GregorianCalendar ().isLeapYear (year) ? 366 : 365;
  }

  /**
   * @param month the month, zero-based (as Calendar.MONTH)
   * @param year the year
   * @return the number of days in the month
   */
  public static int daysInMonth (int month, int year)
  {
    GregorianCalendar cal = new GregorianCalendar (gmtTimeZone);
    cal.clear ();
    cal.set (year, month, 1);
    return cal.getActualMaximum (Calendar.DAY_OF_MONTH);
  }
}
