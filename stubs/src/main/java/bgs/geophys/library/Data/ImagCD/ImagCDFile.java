/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCD.ImagCDFile, written for this
 * project from its callers and the public IAF format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCD;

import bgs.geophys.library.Misc.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A month of IAF (INTERMAGNET archive format, "CD format") day records. The file holds the day
 * records one after another, each 5888 little-endian 32-bit words, with no file header.
 */
public class ImagCDFile
{
  /** Returned by mean when every value is missing */
  private static final int NO_DATA = Integer.MIN_VALUE;

  /** Bytes in a day record */
  private static final int DAY_BYTES = ImagCDDataDay.N_WORDS * 4;

  /** The day records, in date order */
  private final List<ImagCDDataDay> days;

  /** The file being read or written, null when neither is happening */
  private volatile File open_file;

  /** The file last read or written */
  private File source_file;

  /** True when the data may differ from the contents of source_file */
  private boolean file_changed;

  /** Makes an empty object, for loadFromFile to fill. */
  public ImagCDFile ()
  {
    days = new ArrayList<> ();
    file_changed = true;
  }

  /**
   * Makes a month of days with every value missing, ready to fill.
   * @param year the year
   * @param month the month, zero-based (as Calendar.MONTH)
   */
  public ImagCDFile (int year, int month)
  {
    this ();
    GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    cal.clear ();
    cal.set (year, month, 1);
    int first_day = cal.get (GregorianCalendar.DAY_OF_YEAR);
    for (int count = 0; count < DateUtils.daysInMonth (month, year); count ++)
    {
      days.add (new ImagCDDataDay (year, first_day + count));
    }
  }

  /**
   * Reads a file, replacing the days held.
   * @param file the IAF file
   * @return null on success, otherwise an error message
   */
  public String loadFromFile (File file)
  {
    open_file = file;
    try
    {
      byte[] bytes = Files.readAllBytes (file.toPath ());
      if (bytes.length == 0 || bytes.length % DAY_BYTES != 0)
      {
        return "File length " + bytes.length + " is not a whole number of IAF day records (" +
               DAY_BYTES + " bytes each)";
      }
      if (bytes.length / DAY_BYTES > 31)
      {
        return "File holds " + (bytes.length / DAY_BYTES) + " day records, more than a month";
      }
      ByteBuffer buffer = ByteBuffer.wrap (bytes).order (ByteOrder.LITTLE_ENDIAN);
      days.clear ();
      while (buffer.hasRemaining ())
      {
        int[] words = new int [ImagCDDataDay.N_WORDS];
        buffer.asIntBuffer ().get (words);
        buffer.position (buffer.position () + DAY_BYTES);
        days.add (new ImagCDDataDay (words));
      }
      source_file = file;
      file_changed = false;
      return null;
    }
    catch (IOException | RuntimeException e)
    {
      return "Error reading " + file.getName () + ": " +
             (e instanceof NoSuchFileException ? "file not found" : e.getMessage ());
    }
    finally
    {
      open_file = null;
    }
  }

  /**
   * Writes the days to a file. If nothing has changed since the same file was read or written
   * (see setFileChanged) there is nothing to write.
   * @param file the file to write
   * @return null on success, otherwise an error message
   */
  public String writeToFile (File file)
  {
    if (!file_changed && file.equals (source_file))
    {
      return null;
    }
    open_file = file;
    try (OutputStream stream = new FileOutputStream (file))
    {
      ByteBuffer buffer = ByteBuffer.allocate (DAY_BYTES).order (ByteOrder.LITTLE_ENDIAN);
      for (ImagCDDataDay day : days)
      {
        buffer.clear ();
        buffer.asIntBuffer ().put (day.words);
        stream.write (buffer.array ());
      }
    }
    catch (IOException e)
    {
      return "Error writing " + file.getName () + ": " + e.getMessage ();
    }
    finally
    {
      open_file = null;
    }
    source_file = file;
    file_changed = false;
    return null;
  }

  /** @return the file being read or written, or null */
  public File getOpenFile ()
  {
    return open_file;
  }

  /** @return the start (00:00 UTC) of the first day, or null if there are no days */
  public Date getStartDate ()
  {
    if (days.isEmpty ())
    {
      return null;
    }
    GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    cal.clear ();
    cal.set (GregorianCalendar.YEAR, days.get (0).getYear ());
    cal.set (GregorianCalendar.DAY_OF_YEAR, days.get (0).getDayOfYear ());
    return cal.getTime ();
  }

  /** @return the end of the last day (exclusive), or null if there are no days */
  public Date getEndDate ()
  {
    Date start = getStartDate ();
    return start == null ? null : new Date (start.getTime () + days.size () * 86400000L);
  }

  /**
   * @param day the day of the month, from 1
   * @return the day record
   */
  public ImagCDDataDay getDataDay (int day)
  {
    return days.get (day - 1);
  }

  /** @return the number of days */
  public int getNDays ()
  {
    return days.size ();
  }

  /** @return the year of the first day, 0 if there are no days */
  public int getYear ()
  {
    return days.isEmpty () ? 0 : days.get (0).getYear ();
  }

  /** @return the first day's recorded elements */
  public String getRecordedElements ()
  {
    return getDataDay (1).getRecordedElements ();
  }

  /** Sets the station code of every day */
  public void setStationId (String station_id)
  {
    setText (ImagCDDataDay.W_STATION, station_id);
  }

  /** Sets the colatitude (thousandths of a degree) of every day */
  public void setColatitude (int colatitude)
  {
    setWord (ImagCDDataDay.W_COLAT, colatitude);
  }

  /** Sets the east longitude (thousandths of a degree) of every day */
  public void setLongitude (int longitude)
  {
    setWord (ImagCDDataDay.W_LONG, longitude);
  }

  /** Sets the elevation (metres) of every day */
  public void setElevation (int elevation)
  {
    setWord (ImagCDDataDay.W_ELEV, elevation);
  }

  /**
   * Sets the recorded elements of every day.
   * @param elements e.g. "XYZG" or "HDZ"
   * @throws IllegalArgumentException if the string is not a recorded elements code
   */
  public void setRecordedElements (String elements)
  {
    setText (ImagCDDataDay.W_ORIENT, ImagCDDataDay.checkElements (elements));
  }

  /** Sets the source institute of every day (up to 4 characters are kept) */
  public void setInstituteCode (String institute)
  {
    setText (ImagCDDataDay.W_SOURCE, institute);
  }

  /** Sets the D conversion factor (H/3438*10000) of every day */
  public void setDConversion (int d_conversion)
  {
    setWord (ImagCDDataDay.W_DCONV, d_conversion);
  }

  /** Sets the data quality code of every day */
  public void setQualityCode (String quality)
  {
    setText (ImagCDDataDay.W_QUALITY, quality);
  }

  /** Sets the instrumentation code of every day */
  public void setInstrumentCode (String instrument)
  {
    setText (ImagCDDataDay.W_INSTRUMENT, instrument);
  }

  /** Sets the K9 limit (nT) of every day */
  public void setK9Limit (int k9_limit)
  {
    setWord (ImagCDDataDay.W_K9, k9_limit);
  }

  /** Sets the digital sampling rate (ms) of every day */
  public void setSamplePeriod (int sample_period)
  {
    setWord (ImagCDDataDay.W_SAMP_RATE, sample_period);
  }

  /** Sets the sensor orientation of every day */
  public void setSensorOrientation (String sensor_orientation)
  {
    setText (ImagCDDataDay.W_SENSOR_ORIENT, sensor_orientation);
  }

  /** Sets the publication date (stored as "YYMM", UTC) of every day; null stores zero */
  public void setPublicationDate (Date date)
  {
    if (date == null)
    {
      setWord (ImagCDDataDay.W_PUB_DATE, 0);
      return;
    }
    SimpleDateFormat format = new SimpleDateFormat ("yyMM");
    format.setTimeZone (DateUtils.gmtTimeZone);
    setText (ImagCDDataDay.W_PUB_DATE, format.format (date));
  }

  /**
   * Sets the format version code of every day, keeping the data type byte.
   * @param version "1.0", "1.1", "2.0", "2.1" or "2.11" (trailing zeros are ignored)
   * @throws IllegalArgumentException for any other version
   */
  public void setFormatVersion (String version)
  {
    int code = List.of ("1", "1.1", "2", "2.1", "2.11").indexOf
        (new BigDecimal (version.trim ()).stripTrailingZeros ().toPlainString ());
    if (code < 0)
    {
      throw new IllegalArgumentException ("Unknown IAF format version: " + version);
    }
    for (ImagCDDataDay day : days)
    {
      day.words [ImagCDDataDay.W_VERSION] = (day.words [ImagCDDataDay.W_VERSION] & ~0xff) | code;
    }
    file_changed = true;
  }

  /** Marks the data as changed, for example after days were changed directly. */
  public void setFileChanged ()
  {
    file_changed = true;
  }

  /**
   * Calculates the hourly means of each element from its minute values. A mean is left as it is
   * when every minute value of its hour is missing (for example hourly data from an hourly source).
   * From 2009 the fourth element's hourly means are always missing (999999).
   * @param keep_existing true to calculate only the means that are missing; false to recalculate
   *        every mean
   * @param max_missing_pc a mean is missing if more than this percentage of its minute values
   *        are missing
   */
  public void calculateHourlyMeans (boolean keep_existing, int max_missing_pc)
  {
    for (ImagCDDataDay day : days)
    {
      for (int element = 0; element < 4; element ++)
      {
        for (int hour = 0; hour < 24; hour ++)
        {
          int mean = (element == 3 && day.getYear () >= 2009) ? ImagCDDataDay.MISSING :
                     mean (day, element, hour * 60, 60, true, max_missing_pc);
          if (mean != NO_DATA &&
              (!keep_existing || day.getHourData (element, hour) == ImagCDDataDay.MISSING))
          {
            day.setHourData (mean, element, hour);
          }
        }
      }
    }
    file_changed = true;
  }

  /**
   * Calculates the daily means of each element from its minute values, or from its hourly
   * values when too many minute values are missing. A mean is left as it is when every minute
   * and hourly value of its day is missing (for example daily data from a daily source). From
   * 2009 the fourth element's daily means are always missing (999999).
   * @param keep_existing true to calculate only the means that are missing; false to recalculate
   *        every mean
   * @param max_missing_pc a mean is missing if more than this percentage of its values are
   *        missing
   */
  public void calculateDailyMeans (boolean keep_existing, int max_missing_pc)
  {
    for (ImagCDDataDay day : days)
    {
      for (int element = 0; element < 4; element ++)
      {
        int mean = ImagCDDataDay.MISSING;
        if (element != 3 || day.getYear () < 2009)
        {
          mean = mean (day, element, 0, 1440, true, max_missing_pc);
          if (mean == ImagCDDataDay.MISSING || mean == NO_DATA)
          {
            int hourly_mean = mean (day, element, 0, 24, false, max_missing_pc);
            mean = (hourly_mean == NO_DATA && mean == ImagCDDataDay.MISSING) ? mean : hourly_mean;
          }
        }
        if (mean != NO_DATA &&
            (!keep_existing || day.getDayData (element) == ImagCDDataDay.MISSING))
        {
          day.setDayData (mean, element);
        }
      }
    }
    file_changed = true;
  }

  /**
   * The mean of a run of minute or hourly values of one element, rounded half away from zero.
   * @return the mean; NO_DATA if every value is 999999; 888888 if every value is 888888;
   *         otherwise 999999 if more than max_missing_pc per cent of the values are missing or
   *         not recorded
   */
  private static int mean (ImagCDDataDay day, int element, int start, int length, boolean minutes,
                           int max_missing_pc)
  {
    long sum = 0;
    int n_valid = 0, n_not_recorded = 0;
    for (int count = start; count < start + length; count ++)
    {
      int value = minutes ? day.getMinuteData (element, count) : day.getHourData (element, count);
      if (value == ImagCDDataDay.NOT_RECORDED)
      {
        n_not_recorded ++;
      }
      else if (value != ImagCDDataDay.MISSING)
      {
        sum += value;
        n_valid ++;
      }
    }
    if (n_not_recorded == length)
    {
      return ImagCDDataDay.NOT_RECORDED;
    }
    if (n_valid == 0 && n_not_recorded == 0)
    {
      return NO_DATA;
    }
    if (n_valid == 0 || (length - n_valid) * 100L > (long) max_missing_pc * length)
    {
      return ImagCDDataDay.MISSING;
    }
    return (int) Math.signum (sum) * (int) ((Math.abs (sum) * 2 + n_valid) / (2L * n_valid));
  }

  /** Sets a numeric header word of every day */
  private void setWord (int word, int value)
  {
    for (ImagCDDataDay day : days)
    {
      day.words [word] = value;
    }
    file_changed = true;
  }

  /** Sets a text header word of every day */
  private void setText (int word, String text)
  {
    for (ImagCDDataDay day : days)
    {
      day.setText (word, text);
    }
    file_changed = true;
  }
}
