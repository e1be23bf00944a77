/*
 * Stand-in for the library class bgs.geophys.library.Data.WDCHour, written for this project
 * from its callers and the public description of the WDC hourly exchange format. It is not the
 * library's code.
 */
package bgs.geophys.library.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hourly means read from a WDC hourly file: 120-character records, each holding one element for
 * one day (tabular base, 24 hourly values and the daily mean). A file may hold many days; the
 * data run from 00:00 of the first day to the end of the last day, with gaps filled as missing.
 * The format gives no position, so latitude and longitude are Double.MAX_VALUE, like the
 * elevation.
 */
public class WDCHour extends GeomagDataFormat
{
  private WDCHour (String station_code, String component_codes)
  {
    super (station_code, "", Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, component_codes, null, "", "");
  }

  /**
   * Reads a WDC hourly file.
   *
   * @param stream the file's contents
   * @return the data: intensities in nT, D and I in minutes of arc
   * @throws IOException if the stream can't be read or a line is not a valid record; the
   *         message names the line
   */
  public static WDCHour read (InputStream stream) throws IOException
  {
    final String what = "WDC hourly";
    BufferedReader reader = new BufferedReader (new InputStreamReader (stream, StandardCharsets.ISO_8859_1));
    List<WDCMinute.Run> runs = new ArrayList<> ();
    StringBuilder elements = new StringBuilder ();
    String station_code = null, line;
    for (int line_no = 1; (line = reader.readLine ()) != null; line_no ++)
    {
      if (line.trim ().isEmpty ()) continue;
      if (line.length () < 116)
        throw WDCMinute.lineError (what, line_no, "record is " + line.length () + " characters long, 120 expected");
      String code = line.substring (0, 3).trim ().toUpperCase ();
      char element = WDCMinute.elementCode (what, line, 8, "DIHXYZF", line_no);
      // Columns 15-16 hold the century; in the old form column 16 is '8' before 1900 and blank after
      int century;
      if (line.charAt (15) == '8') century = 18;
      else if (line.substring (14, 16).matches ("\\d\\d") && Integer.parseInt (line.substring (14, 16)) >= 19)
        century = Integer.parseInt (line.substring (14, 16));
      else century = 19;
      int year = century * 100 + WDCMinute.field (what, line, 4, 5, line_no);
      long day = WDCMinute.epochDay (what, year, WDCMinute.field (what, line, 6, 7, line_no),
                                     WDCMinute.field (what, line, 9, 10, line_no), line_no);
      int base = WDCMinute.field (what, line, 17, 20, line_no);
      if (station_code == null) station_code = code;
      else if (! station_code.equals (code))
        throw WDCMinute.lineError (what, line_no, "station " + code + " differs from " + station_code + " on the lines before");
      if (elements.indexOf (String.valueOf (element)) < 0) elements.append (element);
      WDCMinute.Run run = new WDCMinute.Run (element, day * 24, 24);
      for (int hour = 0; hour < 24; hour ++)
      {
        int value = WDCMinute.field (what, line, 21 + hour * 4, 24 + hour * 4, line_no);
        if (value == 9999) continue;
        // Angles: base in degrees, values in tenths of a minute; intensities: base in hundreds of nT
        run.values [hour] = (element == 'D' || element == 'I') ? base * 60.0 + value / 10.0 : base * 100.0 + value;
      }
      runs.add (run);
    }
    WDCHour data = new WDCHour (station_code, WDCMinute.orderElements (what, elements.toString ()));
    WDCMinute.setRuns (what, data, runs, 3600000L, 24);
    return data;
  }
}
