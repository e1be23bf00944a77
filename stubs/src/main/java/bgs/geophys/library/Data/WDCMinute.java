/*
 * Stand-in for the library class bgs.geophys.library.Data.WDCMinute, written for this project
 * from its callers and the public description of the WDC one-minute exchange format. It is not
 * the library's code.
 */
package bgs.geophys.library.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Minute data read from a WDC one-minute file: 400-character records, each holding one element
 * for one hour (60 values and the hourly mean). A file may hold many days; the data run from
 * 00:00 of the first day to the end of the last day, with gaps filled as missing.
 * This class also holds the helpers that WDCHour and IMFV122 share.
 */
public class WDCMinute extends GeomagDataFormat
{
  /** A run of consecutive samples of one element, as read from a file */
  static class Run
  {
    /** The element letter (e.g. 'H') */
    final char element;
    /** The number of the first sample, counted in sample periods from 1970-01-01 00:00 UTC */
    final long first;
    /** The values, MISSING_DATA_SAMPLE where missing */
    final double [] values;

    Run (char element, long first, int n_values)
    {
      this.element = element;
      this.first = first;
      this.values = new double [n_values];
      Arrays.fill (values, MISSING_DATA_SAMPLE);
    }
  }

  private WDCMinute (String station_code, double latitude, double longitude, String component_codes,
                     String data_type)
  {
    super (station_code, "", latitude, longitude, Double.MAX_VALUE, component_codes, data_type, "", "");
  }

  /**
   * Reads a WDC one-minute file.
   *
   * @param stream the file's contents
   * @return the data: intensities in nT, D and I in minutes of arc
   * @throws IOException if the stream can't be read or a line is not a valid record; the
   *         message names the line
   */
  public static WDCMinute read (InputStream stream) throws IOException
  {
    final String what = "WDC minute";
    BufferedReader reader = new BufferedReader (new InputStreamReader (stream, StandardCharsets.ISO_8859_1));
    List<Run> runs = new ArrayList<> ();
    StringBuilder elements = new StringBuilder ();
    String station_code = null, data_type = null, line;
    double colatitude = 0.0, longitude = 0.0;
    for (int line_no = 1; (line = reader.readLine ()) != null; line_no ++)
    {
      if (line.trim ().isEmpty ()) continue;
      if (line.length () < 394)
        throw lineError (what, line_no, "record is " + line.length () + " characters long, 400 expected");
      String code = line.substring (21, 24).trim ().toUpperCase ();
      char element = elementCode (what, line, 19, "DIHXYZEF", line_no);
      int year = field (what, line, 13, 14, line_no);
      char century = line.charAt (25);
      if (century >= '0' && century <= '9') year += (century >= '5' ? 1000 : 2000) + (century - '0') * 100;
      else if (century == ' ') year += 1900;
      else throw lineError (what, line_no, "bad century digit '" + century + "' in column 26");
      long day = epochDay (what, year, field (what, line, 15, 16, line_no), field (what, line, 17, 18, line_no), line_no);
      int hour = field (what, line, 20, 21, line_no);
      if (hour < 0 || hour > 23) throw lineError (what, line_no, "bad hour " + hour + " in columns 20-21");
      if (station_code == null)
      {
        station_code = code;
        colatitude = field (what, line, 1, 6, line_no) / 1000.0;
        longitude = field (what, line, 7, 12, line_no) / 1000.0;
        switch (line.charAt (26))
        {
          case 'D': data_type = "Definitive"; break;
          case 'P': data_type = "Provisional"; break;
          default: break;
        }
      }
      else if (! station_code.equals (code))
        throw lineError (what, line_no, "station " + code + " differs from " + station_code + " on the lines before");
      if (elements.indexOf (String.valueOf (element)) < 0) elements.append (element);
      Run run = new Run (element, day * 1440 + hour * 60, 60);
      for (int minute = 0; minute < 60; minute ++)
      {
        int value = field (what, line, 35 + minute * 6, 40 + minute * 6, line_no);
        if (value == 999999 || value == 99999) continue;
        run.values [minute] = (element == 'D' || element == 'I') ? value / 10.0 : value;
      }
      runs.add (run);
    }
    WDCMinute data = new WDCMinute (station_code, 90.0 - colatitude, longitude,
                                    orderElements (what, elements.toString ()), data_type);
    setRuns (what, data, runs, 60000L, 1440);
    return data;
  }

  /**
   * Puts the runs read from a file into the data, from 00:00 of the first day to the end of the
   * last day; element slots follow the data's component codes.
   *
   * @param what the file format, for the message when there are no data
   * @param data the data to set
   * @param runs the runs read
   * @param sample_period the sample period in milliseconds
   * @param samples_per_day the number of samples in a day
   * @throws IOException if there are no runs
   */
  static void setRuns (String what, GeomagDataFormat data, List<Run> runs, long sample_period, int samples_per_day)
    throws IOException
  {
    if (runs.isEmpty ()) throw new IOException ("No data records in " + what + " file");
    long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
    for (Run run : runs)
    {
      first = Math.min (first, run.first);
      last = Math.max (last, run.first + run.values.length);
    }
    first = Math.floorDiv (first, samples_per_day) * samples_per_day;
    last = Math.floorDiv (last + samples_per_day - 1, samples_per_day) * samples_per_day;
    double [][] elements = new double [4][];
    for (Run run : runs)
    {
      int slot = data.getComponentCodes ().indexOf (run.element);
      if (elements [slot] == null)
      {
        elements [slot] = new double [(int) (last - first)];
        Arrays.fill (elements [slot], MISSING_DATA_SAMPLE);
      }
      System.arraycopy (run.values, 0, elements [slot], (int) (run.first - first), run.values.length);
    }
    data.setData (new Date (first * sample_period), sample_period, MISSING_DATA_SAMPLE, MISSING_COMPONENT, elements);
  }

  /**
   * Puts the element letters found in a file in order: a full vector set (HDZ, XYZ or DIF)
   * first, then the letters left in the order found.
   *
   * @param what the file format, for the error message
   * @param found the letters in the order found
   * @return the component codes
   * @throws IOException if there are more than four elements
   */
  static String orderElements (String what, String found) throws IOException
  {
    String codes = found;
    for (String vector : new String [] {"HDZ", "XYZ", "DIF"})
    {
      if (found.indexOf (vector.charAt (0)) >= 0 && found.indexOf (vector.charAt (1)) >= 0 &&
          found.indexOf (vector.charAt (2)) >= 0)
      {
        codes = vector + found.replaceAll ("[" + vector + "]", "");
        break;
      }
    }
    if (codes.length () > 4) throw new IOException (what + " file holds more than four elements: " + codes);
    return codes;
  }

  /**
   * @param what the file format
   * @param line_no the line number, from 1
   * @param problem what is wrong
   * @return an IOException naming the line
   */
  static IOException lineError (String what, int line_no, String problem)
  {
    return new IOException ("Error in line " + line_no + " of " + what + " file: " + problem);
  }

  /**
   * Reads an integer field, which may be padded with spaces or zeros and may carry a sign.
   *
   * @param what the file format
   * @param line the line
   * @param first_col the first column, from 1
   * @param last_col the last column
   * @param line_no the line number, for the error message
   * @return the value
   * @throws IOException if the field is not an integer
   */
  static int field (String what, String line, int first_col, int last_col, int line_no) throws IOException
  {
    String text = line.substring (first_col - 1, Math.min (last_col, line.length ()));
    try
    {
      return Integer.parseInt (text.trim ());
    }
    catch (NumberFormatException e)
    {
      throw lineError (what, line_no, "bad number '" + text + "' in columns " + first_col + "-" + last_col);
    }
  }

  /**
   * @param what the file format
   * @param line the line
   * @param col the column, from 1
   * @param allowed the element letters that the format allows
   * @param line_no the line number, for the error message
   * @return the upper-case element letter in the column
   * @throws IOException if the column holds no allowed letter
   */
  static char elementCode (String what, String line, int col, String allowed, int line_no) throws IOException
  {
    char element = Character.toUpperCase (line.charAt (col - 1));
    if (allowed.indexOf (element) < 0)
      throw lineError (what, line_no, "bad element code '" + line.charAt (col - 1) + "' in column " + col);
    return element;
  }

  /**
   * @return the number of days from 1970-01-01 to the date
   * @throws IOException if the date does not exist
   */
  static long epochDay (String what, int year, int month, int day, int line_no) throws IOException
  {
    try
    {
      return LocalDate.of (year, month, day).toEpochDay ();
    }
    catch (DateTimeException e)
    {
      throw lineError (what, line_no, "bad date " + year + "-" + month + "-" + day);
    }
  }
}
