/*
 * Stand-in for the library class bgs.geophys.library.Data.Iaga2002Filename, written for this
 * project from its callers and the public format description. It is not the library's code.
 */
package bgs.geophys.library.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bgs.geophys.library.Misc.DateUtils;

/**
 * The standard name of an IAGA-2002 file: station code, start date, data type letter
 * (v, p, q, d) and interval code (sec, min, hor, day), the interval code again as the extension.
 * A second or minute file covers a day (iagyyyymmdd), an hour file a month (iagyyyymm) and a day
 * file a year (iagyyyy). A second or minute file that does not start at midnight gets the start
 * time too (hhmm, or hhmmss if the seconds are not zero).
 */
public class Iaga2002Filename extends GeomagDataFilename
{
  /**
   * @param data the data to name a file for
   * @param character_case the case of the name
   * @throws ParseException if the name can't be made: no station code or start date, a data type
   *         that is not variation, provisional, quasi-definitive or definitive, or a sample period
   *         with no interval code
   */
  public Iaga2002Filename (Iaga2002 data, Case character_case) throws ParseException
  {
    String code = data.getStationCode ();
    Date start = data.getStartDate ();
    String type = data.getDataType ();
    if (code == null || code.trim ().isEmpty ()) throw new ParseException ("No station code", 0);
    if (start == null) throw new ParseException ("No data start date", 0);
    String type_letter = type == null || type.trim ().isEmpty () ? "" : type.trim ().substring (0, 1).toLowerCase ();
    if (! "vpqd".contains (type_letter) || type_letter.isEmpty ())
      throw new ParseException ("Data type not known: " + type, 0);
    String date_pattern, interval;
    switch ((int) data.getSamplePeriod ())
    {
      case 1000: date_pattern = "yyyyMMdd"; interval = "sec"; break;
      case 60000: date_pattern = "yyyyMMdd"; interval = "min"; break;
      case 3600000: date_pattern = "yyyyMM"; interval = "hor"; break;
      case 86400000: date_pattern = "yyyy"; interval = "day"; break;
      default: throw new ParseException ("No IAGA-2002 interval code for a sample period of "
                                         + data.getSamplePeriod () + " ms", 0);
    }
    long ms_of_day = Math.floorMod (start.getTime (), 86400000L);
    if (date_pattern.equals ("yyyyMMdd") && ms_of_day != 0)
      date_pattern += ms_of_day % 60000L == 0 ? "HHmm" : "HHmmss";
    SimpleDateFormat date_format = new SimpleDateFormat (date_pattern, Locale.ROOT);
    date_format.setTimeZone (DateUtils.gmtTimeZone);
    filename = applyCase (code.trim () + date_format.format (start) + type_letter + interval + "." + interval,
                          character_case);
  }
}
