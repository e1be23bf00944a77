/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCD.DKAFile, written for this
 * project from its callers and the public description of the DKA K-index format. It is not the
 * library's code.
 */
package bgs.geophys.library.Data.ImagCD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A K-index (DKA) file: a header giving the station code and the year, then one line a day
 * holding the date (DD-MMM-YY), the day of the year, the 8 three-hourly K indices and their sum.
 * The lines after the column headings (DA-MON-YR ...) are day lines.
 */
public class DKAFile
{
  private static final String MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";
  private static final Pattern YEAR = Pattern.compile ("K-index values for\\s+(\\d{4})", Pattern.CASE_INSENSITIVE);

  /** The K indices of one day */
  public static class KDay
  {
    private final Date date;
    private final int indices [];

    private KDay (Date date, int indices [])
    {
      this.date = date;
      this.indices = indices;
    }

    /** @return the day (00:00 UTC) */
    public Date getDate () { return date; }
    /** @return the number of indices in the day (8) */
    public int getNIndices () { return indices.length; }
    /** @return the K index 0..9 for the three-hour block (0 for 00-03 UT), or -1 if missing */
    public int getIndex (int index) { return indices [index]; }
  }

  private String station_code;
  private final List<KDay> days = new ArrayList<> ();

  /**
   * Reads a DKA file.
   *
   * @param file the file
   * @throws java.io.FileNotFoundException if the file can't be opened
   * @throws IOException if the file can't be read
   * @throws ParseException if a day line can't be read; the message names the line and the
   *         error offset is the line number
   */
  public DKAFile (File file) throws IOException, ParseException
  {
    int year = -1;
    boolean in_days = false;
    try (BufferedReader reader = new BufferedReader (new InputStreamReader (new FileInputStream (file), StandardCharsets.ISO_8859_1)))
    {
      String line;
      for (int line_no = 1; (line = reader.readLine ()) != null; line_no ++)
      {
        String text = line.trim ();
        if (text.isEmpty ()) continue;
        if (! in_days)
        {
          in_days = text.toUpperCase (Locale.ROOT).startsWith ("DA-MON-YR");
          // Header: the first line is the station code; the year comes from "K-index values for YYYY"
          if (station_code == null) station_code = text.split ("\\s+") [0].toUpperCase (Locale.ROOT);
          Matcher matcher = YEAR.matcher (text);
          if (matcher.find ()) year = Integer.parseInt (matcher.group (1));
          continue;
        }
        days.add (readDay (text, year, line_no));
      }
    }
  }

  /** Reads a day line: DD-MMM-YY DOY K1 .. K8 SK */
  private static KDay readDay (String text, int header_year, int line_no) throws ParseException
  {
    String fields [] = text.split ("\\s+");
    if (fields.length < 10) throw lineError (line_no, "expected date, day of year and 8 K indices");
    try
    {
      String date_parts [] = fields [0].split ("-");
      int month = date_parts.length == 3 ? MONTHS.indexOf (date_parts [1].toUpperCase (Locale.ROOT)) : -1;
      if (month < 0 || month % 3 != 0) throw lineError (line_no, "bad date '" + fields [0] + "'");
      int year = Integer.parseInt (date_parts [2]);
      if (header_year >= 0) year += header_year - header_year % 100;
      else year += year >= 50 ? 1900 : 2000;
      LocalDate date = LocalDate.of (year, month / 3 + 1, Integer.parseInt (date_parts [0]));
      if (Integer.parseInt (fields [1]) != date.getDayOfYear ())
        throw lineError (line_no, "day of year " + fields [1] + " does not match " + fields [0]);
      int indices [] = new int [8];
      for (int count = 0; count < 8; count ++)
      {
        int value = Integer.parseInt (fields [count + 2]);
        indices [count] = value >= 0 && value <= 9 ? value : -1;
      }
      return new KDay (new Date (date.toEpochDay () * 86400000L), indices);
    }
    catch (NumberFormatException | DateTimeException e)
    {
      throw lineError (line_no, "bad number or date (" + e.getMessage () + ")");
    }
  }

  private static ParseException lineError (int line_no, String problem)
  {
    return new ParseException ("Error in line " + line_no + " of K index file: " + problem, line_no);
  }

  /** @return the number of days read */
  public int getNDays () { return days.size (); }
  /** @return a day, counted from 0 in the order read */
  public KDay getDay (int index) { return days.get (index); }
  /** @return the station's IAGA code */
  public String getStationCode () { return station_code; }
}
