/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCD.ImagCDDataDay, written for this
 * project from its callers and the public IAF format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCD;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * One day record of an IAF (CD format) file: 5888 32-bit words, a 16 word header then the minute,
 * hourly, daily and K index values. Values are held as stored: tenths of nT or of minutes of arc,
 * 999999 for missing, 888888 for an element not recorded, K indices times 10 with 999 missing.
 */
public class ImagCDDataDay
{
  /** Number of words in a day record */
  static final int N_WORDS = 5888;
  /** Header word indices (zero-based) */
  static final int W_STATION = 0, W_DATE = 1, W_COLAT = 2, W_LONG = 3, W_ELEV = 4, W_ORIENT = 5,
                   W_SOURCE = 6, W_DCONV = 7, W_QUALITY = 8, W_INSTRUMENT = 9, W_K9 = 10,
                   W_SAMP_RATE = 11, W_SENSOR_ORIENT = 12, W_PUB_DATE = 13, W_VERSION = 14;
  /** Index of the first minute, hourly, daily and K index value */
  private static final int MINUTE_START = 16, HOUR_START = 5776, DAY_START = 5872, K_START = 5876;
  /** Missing value markers */
  static final int MISSING = 999999, NOT_RECORDED = 888888, MISSING_K = 999;

  /** The words of the record, text words holding their 4 bytes in little-endian order */
  final int[] words;

  /**
   * Makes a day with every value missing and blank text in the header.
   * @param year the year
   * @param day_of_year the day of the year, from 1
   */
  ImagCDDataDay (int year, int day_of_year)
  {
    words = new int [N_WORDS];
    for (int w : new int [] {W_STATION, W_ORIENT, W_SOURCE, W_QUALITY, W_INSTRUMENT, W_SENSOR_ORIENT})
    {
      setText (w, "");
    }
    words [W_DATE] = year * 1000 + day_of_year;
    Arrays.fill (words, MINUTE_START, K_START, MISSING);
    Arrays.fill (words, K_START, K_START + 8, MISSING_K);
  }

  /**
   * Makes a day from the words of a record read from a file.
   * @param words the 5888 words
   */
  ImagCDDataDay (int[] words)
  {
    this.words = words;
  }

  /** @return the station code word, left-padded with spaces */
  public String getStationID ()
  {
    return getText (W_STATION);
  }

  /** @return the recorded elements (orientation) word, e.g. "XYZG" or " XYZ" */
  public String getRecordedElements ()
  {
    return getText (W_ORIENT);
  }

  /**
   * Sets the recorded elements.
   * @param elements three vector elements (XYZ, HDZ or DIF) and an optional scalar one (F, G or
   *        S); surrounding spaces are ignored
   * @throws IllegalArgumentException if the string is not such a code
   */
  public void setRecordedElements (String elements)
  {
    setText (W_ORIENT, checkElements (elements));
  }

  /**
   * @param value the value in CD units
   * @param element 0 to 3
   * @param minute 0 to 1439
   */
  public void setMinuteData (int value, int element, int minute)
  {
    words [minuteIndex (element, minute)] = value;
  }

  /**
   * @param value the value in CD units
   * @param element 0 to 3
   * @param hour 0 to 23
   */
  public void setHourData (int value, int element, int hour)
  {
    words [hourIndex (element, hour)] = value;
  }

  /**
   * @param value the value in CD units
   * @param element 0 to 3
   */
  public void setDayData (int value, int element)
  {
    words [DAY_START + Objects.checkIndex (element, 4)] = value;
  }

  /**
   * @param value the K index times 10, or 999 for missing
   * @param index the 3-hour block, 0 to 7
   */
  public void setKIndexData (int value, int index)
  {
    words [K_START + Objects.checkIndex (index, 8)] = value;
  }

  /** @return the minute value of an element (0 to 3) for a minute (0 to 1439) */
  public int getMinuteData (int element, int minute)
  {
    return words [minuteIndex (element, minute)];
  }

  /** @return the hourly value of an element (0 to 3) for an hour (0 to 23) */
  public int getHourData (int element, int hour)
  {
    return words [hourIndex (element, hour)];
  }

  /** @return the daily value of an element (0 to 3) */
  public int getDayData (int element)
  {
    return words [DAY_START + Objects.checkIndex (element, 4)];
  }

  /** @return the K index (times 10, 999 missing) of a 3-hour block (0 to 7) */
  int getKIndexData (int index)
  {
    return words [K_START + Objects.checkIndex (index, 8)];
  }

  /** @return the year */
  public int getYear ()
  {
    return words [W_DATE] / 1000;
  }

  /** @return the day of the year, from 1 */
  int getDayOfYear ()
  {
    return words [W_DATE] % 1000;
  }

  /** @return the colatitude in thousandths of a degree */
  public int getColatitude ()
  {
    return words [W_COLAT];
  }

  /** @return the east longitude in thousandths of a degree */
  public int getLongitude ()
  {
    return words [W_LONG];
  }

  /** @return the elevation in metres */
  public int getElevation ()
  {
    return words [W_ELEV];
  }

  /** @return the source institute word, left-padded with spaces */
  public String getInstituteCode ()
  {
    return getText (W_SOURCE);
  }

  /** @return the sensor orientation word, left-padded with spaces */
  public String getSensorOrientation ()
  {
    return getText (W_SENSOR_ORIENT);
  }

  /** @return a text word as its 4 characters; zero bytes read as spaces */
  String getText (int word)
  {
    byte[] bytes = new byte [4];
    for (int count = 0; count < 4; count ++)
    {
      bytes [count] = (byte) (words [word] >>> (8 * count));
      if (bytes [count] == 0)
      {
        bytes [count] = ' ';
      }
    }
    return new String (bytes, StandardCharsets.ISO_8859_1);
  }

  /**
   * Sets a text word: the text is trimmed, cut to 4 characters and padded with spaces on the
   * left; a null text is blank.
   */
  void setText (int word, String text)
  {
    String value = text == null ? "" : text.trim ();
    value = String.format ("%4s", value.length () > 4 ? value.substring (0, 4) : value);
    int packed = 0;
    for (int count = 0; count < 4; count ++)
    {
      char c = value.charAt (count);
      packed |= (c < 0x20 || c > 0x7e ? '?' : c) << (8 * count);
    }
    words [word] = packed;
  }

  /**
   * Checks a recorded elements code.
   * @return the code, trimmed and in upper case
   * @throws IllegalArgumentException if it is not a code of three vector elements and an
   *         optional scalar element
   */
  static String checkElements (String elements)
  {
    String code = elements == null ? "" : elements.trim ().toUpperCase ();
    if ((code.length () == 3 || code.length () == 4) &&
        (code.startsWith ("XYZ") || code.startsWith ("HDZ") || code.startsWith ("DIF")) &&
        (code.length () == 3 || "FGS".indexOf (code.charAt (3)) >= 0))
    {
      return code;
    }
    throw new IllegalArgumentException ("Invalid recorded elements: " + elements);
  }

  private static int minuteIndex (int element, int minute)
  {
    return MINUTE_START + Objects.checkIndex (element, 4) * 1440 + Objects.checkIndex (minute, 1440);
  }

  private static int hourIndex (int element, int hour)
  {
    return HOUR_START + Objects.checkIndex (element, 4) * 24 + Objects.checkIndex (hour, 24);
  }
}
