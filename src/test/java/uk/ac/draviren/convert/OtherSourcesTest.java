package uk.ac.draviren.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bgs.geophys.library.Data.ImagCDF.ImagCDF;
import bgs.geophys.library.Data.ImagCDF.ImagCDFFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IMF V1.22, WDC one-minute, WDC hourly and DKA K-index files as sources of the three
 * conversions, run as the start runs them, on small files made here for station TST in
 * January 2003.
 */
public class OtherSourcesTest
{
  @TempDir
  Path dir;

  /** Writes a file of lines into the test folder and returns its path */
  private String write (String name, String ... lines) throws Exception
  {
    Path path = dir.resolve (name);
    Files.writeString (path, String.join ("\r\n", lines) + "\r\n");
    return path.toString ();
  }

  /**
   * Writes an IMF file of 15 January 2003 holding the hour block 00: H is 18000 + minute nT,
   * D -147.12 minutes of arc, Z 44000 nT and F 47539.5 nT.
   */
  private String imf (String name) throws Exception
  {
    List <String> lines = new ArrayList <String>();
    lines.add ("TST JAN1503 015 00 HDZF D EDI 03883591 000000 RRRRRRRRRRRRRRRR");
    for (int minute = 0; minute < 60; minute += 2)
    {
      lines.add (String.format ("%7d %7d %7d %6d  %7d %7d %7d %6d", 180000 + minute * 10, -14712, 440000, 475395,
                                180010 + minute * 10, -14712, 440000, 475395));
    }
    return write (name, lines.toArray (new String [0]));
  }

  /** A WDC one-minute record of hour 00 of 15 January 2003: the value of minute m is first + m */
  private static String wdcMinute (char element, int first)
  {
    StringBuilder record = new StringBuilder ("038800359100030115" + element + "00TST 0D       ");
    for (int minute = 0; minute <= 60; minute++)
    {
      record.append (String.format ("%6d", first + Math.min (minute, 59)));
    }
    return record.toString ();
  }

  /** A WDC hourly record of 15 January 2003: the value of hour h is base * 100 + first + h (nT) */
  private static String wdcHour (char element, int base, int first)
  {
    StringBuilder record = new StringBuilder (String.format ("TST0301%c15    20%4d", element, base));
    for (int hour = 0; hour <= 24; hour++)
    {
      record.append (String.format ("%4d", first + Math.min (hour, 23)));
    }
    return record.toString ();
  }

  /** Makes the output folder (as a user does for iaf), runs a conversion as the start does and returns it */
  private static ConvertTo convert (String ... args) throws Exception
  {
    Files.createDirectories (Path.of (args [1]));
    ConvertTo converter = Convert.makeConverter (args);
    converter.doConversion ();
    return converter;
  }

  /** @return word (from 0) of a day's record (from 1) of an IAF file: 5888 little-endian words a day */
  private static int iafWord (String folder, int day, int word) throws Exception
  {
    byte [] bytes = Files.readAllBytes (Path.of (folder, "tst03jan.bin"));
    return ByteBuffer.wrap (bytes).order (ByteOrder.LITTLE_ENDIAN).getInt (((day - 1) * 5888 + word) * 4);
  }

  /** @return the only file in a folder whose name holds the text */
  private static File find (String folder, String text)
  {
    File [] files = new File (folder).listFiles ((parent, name) -> name.contains (text));
    assertEquals (1, files == null ? 0 : files.length, "files named *" + text + "* in " + folder);
    return files [0];
  }

  /** @return sample index of an ImagCDF file's element (H, D in minutes of arc, Z) */
  private static double cdfValue (File file, char element, int index) throws Exception
  {
    ImagCDF cdf = ImagCDFFactory.readImagCDF (file);
    for (int count = 0; count < cdf.getNElements (); count++)
    {
      if (cdf.getElement (count).getFieldName ().endsWith (" " + element))
      {
        return cdf.getElement (count).getData () [index] * (element == 'D' ? 60.0 : 1.0);
      }
    }
    throw new AssertionError ("No element " + element + " in " + file);
  }

  /** An IMF day file gives the same minute values (H, D in minutes, Z) in IAF, IAGA-2002 and ImagCDF */
  @Test
  public void imfFileConvertsToEachFormat () throws Exception
  {
    String source = imf ("JAN1503.TST");
    String iaf = dir.resolve ("iaf").toString (), iaga = dir.resolve ("iaga").toString (), cdf = dir.resolve ("cdf").toString ();
    assertTrue (convert ("iaf", iaf, source).isConversionSuccessful ());
    convert ("iaga2002", iaga, "-minpc", "0", source);
    convert ("imagcdf", cdf, "-minpc", "0", source);

    // Minute 00:01 of day 15: IAF holds tenths of nT and of minutes, F as the fourth element before 2009
    assertArrayEquals (new int [] {180010, -1471, 440000, 475395},
                       new int [] {iafWord (iaf, 15, 17), iafWord (iaf, 15, 17 + 1440), iafWord (iaf, 15, 17 + 2880),
                                   iafWord (iaf, 15, 17 + 4320)});
    assertEquals (999999, iafWord (iaf, 15, 16 + 60));
    assertArrayEquals (new double [] {18001.0, -147.12, 44000.0},
                       Arrays.copyOf (TestFiles.values (find (iaga, "20030115"), "2003-01-15 00:01"), 3), 1e-9);
    File minutes = find (cdf, "pt1m");
    assertArrayEquals (new double [] {18001.0, -147.12, 44000.0},
                       new double [] {cdfValue (minutes, 'H', 14 * 1440 + 1), cdfValue (minutes, 'D', 14 * 1440 + 1),
                                      cdfValue (minutes, 'Z', 14 * 1440 + 1)}, 1e-9);
  }

  /**
   * WDC one-minute and hourly files of the same day go to IAF's minute and hourly slots, to an
   * IAGA-2002 minute and hourly file, and to ImagCDF minute and hourly files.
   */
  @Test
  public void wdcFilesConvertToEachFormat () throws Exception
  {
    String minute = write ("tstm.wdc", wdcMinute ('H', 18000), wdcMinute ('D', -1472), wdcMinute ('Z', 44000),
                           wdcMinute ('F', 47539));
    String hour = write ("tsth.wdc", wdcHour ('H', 180, 10), wdcHour ('D', -3, 330), wdcHour ('Z', 440, 5));
    String iaf = dir.resolve ("iaf").toString (), iaga = dir.resolve ("iaga").toString (), cdf = dir.resolve ("cdf").toString ();
    assertTrue (convert ("iaf", iaf, minute, hour).isConversionSuccessful ());
    convert ("iaga2002", iaga, "-minpc", "0", minute, hour);
    convert ("imagcdf", cdf, "-minpc", "0", minute, hour);

    // Minute 00:01 and hour 01 of day 15: minutes D in tenths of a minute, hourly D from a base in degrees
    assertArrayEquals (new int [] {180010, -1471, 440010, 475400, 180110, -1469, 440060},
                       new int [] {iafWord (iaf, 15, 17), iafWord (iaf, 15, 17 + 1440), iafWord (iaf, 15, 17 + 2880),
                                   iafWord (iaf, 15, 17 + 4320), iafWord (iaf, 15, 5777), iafWord (iaf, 15, 5777 + 24),
                                   iafWord (iaf, 15, 5777 + 48)});
    assertArrayEquals (new double [] {18001.0, -147.1, 44001.0},
                       Arrays.copyOf (TestFiles.values (find (iaga, ".min"), "2003-01-15 00:01"), 3), 1e-9);
    assertArrayEquals (new double [] {18011.0, -146.9, 44006.0},
                       Arrays.copyOf (TestFiles.values (find (iaga, ".hor"), "2003-01-15 01:00"), 3), 1e-9);
    File minutes = find (cdf, "pt1m"), hours = find (cdf, "pt1h");
    assertArrayEquals (new double [] {18001.0, -147.1, 18011.0, -146.9},
                       new double [] {cdfValue (minutes, 'H', 14 * 1440 + 1), cdfValue (minutes, 'D', 14 * 1440 + 1),
                                      cdfValue (hours, 'H', 14 * 24 + 1), cdfValue (hours, 'D', 14 * 24 + 1)}, 1e-9);
  }

  /**
   * A DKA file after the minute source of its station and month has its K indices stored x10
   * (999 where missing); on its own it gives the converter's summary line and no file.
   */
  @Test
  public void kIndicesGoIntoTheIafFile () throws Exception
  {
    String k_file = write ("tst03k.dka", "                             TST",
                           "          K-index values for 2003     (K9-limit =  500 nT)",
                           "DA-MON-YR  DAY #    1    2    3    4      5    6    7    8       SK",
                           "  15-JAN-03   015     1    2    3    4      5    6    7   -1       -1",
                           "  16-JAN-03   016     0    0    0    0      9    9    9    9       36");
    String iaf = dir.resolve ("iaf").toString ();
    convert ("iaf", iaf, imf ("JAN1503.TST"), k_file);
    int [] k_words = new int [16];
    for (int count = 0; count < 8; count++)
    {
      k_words [count] = iafWord (iaf, 15, 5876 + count);
      k_words [count + 8] = iafWord (iaf, 16, 5876 + count);
    }
    assertArrayEquals (new int [] {10, 20, 30, 40, 50, 60, 70, 999, 0, 0, 0, 0, 90, 90, 90, 90}, k_words);

    ConvertTo alone = convert ("iaf", dir.resolve ("alone").toString (), k_file);
    assertFalse (alone.isConversionSuccessful ());
    assertEquals (0, alone.getNConvertedFiles ());
    assertTrue (alone.getConversionSummaryLine (0).contains ("invalid component code"), alone.getConversionSummaryLine (0));
  }

  /**
   * A damaged line in an IMF, WDC minute, WDC hourly or DKA file gives each conversion a summary
   * line naming the file and the line, and a good file still converts.
   */
  @Test
  public void damagedLinesAreReported () throws Exception
  {
    String [] damaged = {write ("JAN1603.TST", "TST JAN1603 016 00 HDZF D EDI 03883591 000000 RRRRRRRRRRRRRRRR",
                                String.format ("%7s %7d %7d %6d  %7d %7d %7d %6d", "18x000", -14712, 440000, 475395,
                                               180010, -14712, 440000, 475395)),
                         write ("badm.wdc", wdcMinute ('H', 18000), wdcMinute ('Q', 0)),
                         write ("badh.wdc", wdcHour ('H', 180, 10), wdcHour ('D', -3, 330).replace ("0301D15", "0301D3x")),
                         write ("bad03k.dka", "                             TST", "DA-MON-YR  DAY #    1",
                                "  15-JAN-03   015     1    2    3    4      5    6    7    8       36",
                                "  16-JAN-03   016     1    x    3    4      5    6    7    8       36")};
    String good = imf ("JAN1503.TST");
    for (String format : new String [] {"iaf", "iaga2002", "imagcdf"})
    {
      List <String> args = new ArrayList <String>(Arrays.asList (format, dir.resolve (format).toString (), "-minpc", "0"));
      if (format.equals ("iaf")) args.subList (2, 4).clear ();
      args.addAll (Arrays.asList (damaged));
      args.add (good);
      ConvertTo converter = convert (args.toArray (new String [0]));
      List <String> summary = new ArrayList <String>();
      for (int count = 0; count < converter.getNConversionSummaryLines (); count++)
      {
        summary.add (converter.getConversionSummaryLine (count));
      }
      int [] damaged_line = {2, 2, 2, 4};
      for (int count = 0; count < damaged.length; count++)
      {
        String name = new File (damaged [count]).getName (), line = "line " + damaged_line [count] + " ";
        assertTrue (summary.stream ().anyMatch (text -> text.contains (name) && text.contains (line)),
                    format + ": no summary line names " + name + " and its " + line + "in " + summary);
      }
      assertTrue (converter.isConversionSuccessful (), format);
      assertEquals (1, converter.getNConvertedFiles (), format);
    }
  }
}
