/*
 * Stand-in for the library class bgs.geophys.library.Data.IMFV122, written for this project
 * from its callers and the public description of the IMF V1.22 format. It is not the library's
 * code.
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
 * Minute data read from an IMF V1.22 file: a day of hourly blocks, each a header line and 30
 * data lines of two minutes. The data run from 00:00 to the end of the day, with hours that are
 * not in the file filled as missing.
 */
public class IMFV122 extends GeomagDataFormat
{
  private static final String MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";

  private IMFV122 (String station_code, double latitude, double longitude, String component_codes,
                   String data_type)
  {
    super (station_code, "", latitude, longitude, Double.MAX_VALUE, component_codes, data_type, "", "");
  }

  /**
   * Reads an IMF V1.22 file.
   *
   * @param stream the file's contents
   * @return the data: intensities in nT, D in minutes of arc
   * @throws IOException if the stream can't be read or a line is not a valid header or data
   *         line; the message names the line
   */
  public static IMFV122 read (InputStream stream) throws IOException
  {
    final String what = "IMF";
    BufferedReader reader = new BufferedReader (new InputStreamReader (stream, StandardCharsets.ISO_8859_1));
    List<WDCMinute.Run> runs = new ArrayList<> ();
    WDCMinute.Run block [] = null;
    String station_code = null, component_codes = null, data_type = null, line;
    double latitude = 0.0, longitude = 0.0;
    int n_block_lines = 0;
    for (int line_no = 1; (line = reader.readLine ()) != null; line_no ++)
    {
      if (line.trim ().isEmpty ()) continue;
      if (Character.isLetter (line.charAt (0)))
      {
        // Block header: IDC DDDDDDD DOY HH COMP T GIN COLALONG DECBAS RRR...
        if (line.length () < 38) throw WDCMinute.lineError (what, line_no, "header line too short");
        String code = line.substring (0, 3).toUpperCase ();
        String comp = line.substring (19, 23).toUpperCase ();
        int month = MONTHS.indexOf (line.substring (4, 7).toUpperCase ());
        if (month < 0 || month % 3 != 0)
          throw WDCMinute.lineError (what, line_no, "bad month '" + line.substring (4, 7) + "' in columns 5-7");
        int year = WDCMinute.field (what, line, 10, 11, line_no);
        year += year >= 90 ? 1900 : 2000;
        long day = WDCMinute.epochDay (what, year, month / 3 + 1, WDCMinute.field (what, line, 8, 9, line_no), line_no);
        int hour = WDCMinute.field (what, line, 17, 18, line_no);
        if (hour < 0 || hour > 23) throw WDCMinute.lineError (what, line_no, "bad hour " + hour + " in columns 17-18");
        if (station_code == null)
        {
          if (! comp.matches ("[A-Z]{4}") || comp.chars ().distinct ().count () != 4)
            throw WDCMinute.lineError (what, line_no, "bad component codes '" + comp + "' in columns 20-23");
          station_code = code;
          component_codes = comp;
          latitude = 90.0 - WDCMinute.field (what, line, 31, 34, line_no) / 10.0;
          longitude = WDCMinute.field (what, line, 35, 38, line_no) / 10.0;
          switch (line.charAt (24))
          {
            case 'R': data_type = "Variation"; break;
            case 'A': data_type = "Provisional"; break;
            case 'Q': data_type = "Quasi-definitive"; break;
            case 'D': data_type = "Definitive"; break;
            default: break;
          }
        }
        else if (! code.equals (station_code) || ! comp.equals (component_codes))
          throw WDCMinute.lineError (what, line_no, "station or components " + code + " " + comp +
                                     " differ from " + station_code + " " + component_codes + " on the lines before");
        block = new WDCMinute.Run [4];
        for (int element = 0; element < 4; element ++)
        {
          block [element] = new WDCMinute.Run (comp.charAt (element), day * 1440 + hour * 60, 60);
          runs.add (block [element]);
        }
        n_block_lines = 0;
        continue;
      }
      // Data line: two minutes of AAAAAAA BBBBBBB CCCCCCC FFFFFF, the second starting in column 33
      if (block == null) throw WDCMinute.lineError (what, line_no, "data line before the first header line");
      if (n_block_lines >= 30) throw WDCMinute.lineError (what, line_no, "more than 30 data lines in an hour block");
      if (line.length () < 62) throw WDCMinute.lineError (what, line_no, "data line too short");
      for (int half = 0; half < 2; half ++)
      {
        int minute = n_block_lines * 2 + half;
        for (int element = 0; element < 4; element ++)
        {
          int first_col = half * 32 + element * 8 + 1;
          int value = WDCMinute.field (what, line, first_col, first_col + (element < 3 ? 6 : 5), line_no);
          if (value == 999999) continue;
          // D is in hundredths of a minute of arc, the others in tenths of nT
          block [element].values [minute] = value / (component_codes.charAt (element) == 'D' ? 100.0 : 10.0);
        }
      }
      n_block_lines ++;
    }
    IMFV122 data = new IMFV122 (station_code, latitude, longitude, component_codes, data_type);
    WDCMinute.setRuns (what, data, runs, 60000L, 1440);
    return data;
  }
}
