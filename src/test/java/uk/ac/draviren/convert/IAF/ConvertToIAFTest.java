/*
 * Checks the conversion to IAF end to end. Each test builds a command line as the start does, lets
 * Convert.makeConverter parse it and runs doConversion. It then reads the written day records back
 * as little-endian ints and compares single words. Sources come either from the shared iaga helper
 * or from iaf here, which writes a month of 5888-word days with data only on day 1. The helpers
 * words, text and values pick words out of a record by the layout fixed in MINUTE, HOUR and DAY,
 * so all of them depend on those indices. Every output lands in the out subfolder of a fresh
 * temporary folder.
 */
package uk.ac.draviren.convert.IAF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.draviren.convert.TestFiles.iaga;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.draviren.convert.Convert;
import uk.ac.draviren.convert.ConvertTo;
import uk.ac.draviren.convert.ConvertedFileDetails;
import uk.ac.draviren.convert.TestFiles;

/**
 * The conversion to IAF as the start runs it, on IAGA-2002 and IAF files made here, and the rules
 * of the converter that it rests on: the orientation and scalar conversions, the rules from 2009
 * and the cap on the summary.
 */
public class ConvertToIAFTest
{
  /** Word indices of minute 0, hour 0 and the daily mean of element 1 in a day record */
  private static final int MINUTE = 16, HOUR = 5776, DAY = 5872;

  /** D of the HDZ files made here, in minutes of arc, and its H */
  private static final double D = -100.5, H = 17000.0;

  /**
   * JUnit makes a new temporary folder for each test and sets this field before the test runs.
   */
  @TempDir
  Path dir;

  /**
   * Writes an IAF month file of station TST with every value missing, but minute 0, hour 0 and the
   * daily mean of day 1, which hold the four values given (CD units).
   */
  private File iaf (String name, int year, int month, String codes, int ... values) throws Exception
  {
    // A day record is 5888 four-byte words, hence 23552 bytes; January 2003 gives 31 * 23552 =
    // 730112 bytes.
    int n_days = YearMonth.of (year, month).lengthOfMonth ();
    ByteBuffer buffer = ByteBuffer.allocate (n_days * 23552).order (ByteOrder.LITTLE_ENDIAN);
    for (int day = 1; day <= n_days; day++)
    {
      int [] words = new int [5888];
      // Words 16 to 5875 hold the four elements' 1440 minutes (16 + 5760 = 5776), then their 24
      // hours (5776 + 96 = 5872), then their four daily means, so one fill marks every value of
      // the day missing.
      Arrays.fill (words, MINUTE, 5876, 999999);
      Arrays.fill (words, 5876, 5884, 999);
      // The date word is year * 1000 + day of year, so 31 January 2003 becomes 2003031, as the
      // first test expects.
      words [1] = year * 1000 + LocalDate.of (year, month, day).getDayOfYear ();
      words [2] = 34686;
      words [3] = 356794;
      words [11] = 1000;
      words [14] = 3;
      // Only day 1 gets data; on any other day the loop condition is false at once.
      for (int element = 0; day == 1 && element < 4; element++)
      {
        // Each element's block is 1440 minute words, 24 hour words or one daily word wide, so
        // element e's first value sits at MINUTE + 1440e, HOUR + 24e and DAY + e.
        words [MINUTE + element * 1440] = words [HOUR + element * 24] = words [DAY + element] = values [element];
      }
      // The record's start is kept so that the text words can be written later by absolute index,
      // after the ints have moved the position on.
      int start = buffer.position ();
      for (int word : words)
      {
        buffer.putInt (word);
      }
      // Indices into this array are word indices of the record; an empty string leaves the int
      // already written in that word.
      String [] texts = {"TST", "", "", "", "", codes, "BGS", "", "IMAG", "", "", "", "HDZF", "0301"};
      for (int word = 0; word < texts.length; word++)
      {
        if (! texts [word].isEmpty ())
        {
          // %4s right-aligns in four characters, so "TST" becomes " TST"; the absolute put writes
          // the bytes in text order and doesn't move the position.
          buffer.put (start + word * 4, String.format ("%4s", texts [word]).getBytes (StandardCharsets.US_ASCII));
        }
      }
    }
    File file = dir.resolve (name).toFile ();
    Files.write (file.toPath (), buffer.array ());
    return file;
  }

  /** Makes the converter of a command line, as the start does */
  private ConvertTo converter (String format, String ... args) throws Exception
  {
    // The converter's command line is the format, the output folder dir/out, then the options and
    // source files in the given order.
    List <String> line = new ArrayList <String>(Arrays.asList (format, dir.resolve ("out").toString ()));
    line.addAll (Arrays.asList (args));
    return Convert.makeConverter (line.toArray (new String [0]));
  }

  /** Runs a conversion to IAF and returns it */
  private ConvertTo convert (String ... args) throws Exception
  {
    ConvertTo converter = converter ("iaf", args);
    converter.doConversion ();
    return converter;
  }

  /** @return the words of a day (from 1) of a written IAF file */
  private int [] words (String name, int day) throws Exception
  {
    byte [] bytes = Files.readAllBytes (dir.resolve ("out").resolve (name));
    int [] words = new int [5888];
    // The view starts at the day's offset, (day - 1) * 23552 bytes, and takes exactly 5888 ints; a
    // day past the file's end throws.
    ByteBuffer.wrap (bytes, (day - 1) * 23552, 23552).order (ByteOrder.LITTLE_ENDIAN).asIntBuffer ().get (words);
    return words;
  }

  /** @return a text word of a day record */
  private static String text (int [] words, int index)
  {
    // Packing the int again in little-endian order restores the four bytes as they lie in the
    // file, so a word written as " TST" reads back as " TST".
    return new String (ByteBuffer.allocate (4).order (ByteOrder.LITTLE_ENDIAN).putInt (words [index]).array (),
                       StandardCharsets.US_ASCII);
  }

  /** @return the four values of a minute, hour or day (from its first word MINUTE, HOUR or DAY) of a day record */
  private static int [] values (int [] words, int first, int offset)
  {
    // The step is the distance from one element's block to the next; any first other than MINUTE
    // or HOUR is treated as DAY, with step 1.
    int step = first == MINUTE ? 1440 : first == HOUR ? 24 : 1;
    return new int [] {words [first + offset], words [first + offset + step], words [first + offset + 2 * step],
                       words [first + offset + 3 * step]};
  }

  /** @return a value in tenths, as IAF stores it */
  private static int tenths (double value)
  {
    // Math.rint rounds a half to the even neighbour; for example 17005.9 becomes 170059.
    return (int) Math.rint (value * 10.0);
  }

  /** X, Y, Z and F from the vector of the HDZ files made here, in tenths */
  private static final int X = tenths (H * Math.cos (Math.toRadians (D / 60.0))),
                           Y = tenths (H * Math.sin (Math.toRadians (D / 60.0))), FV = tenths (Math.hypot (H, 47000.0));

  /**
   * Four one-hour minute sources, two stations over two months, must give one file for each
   * station and month.
   */
  @Test
  public void twoStationsOverTwoMonthsGiveAFileForEachStationAndMonth () throws Exception
  {
    List <String> files = new ArrayList <String>();
    for (String name : new String [] {"aaa20030131dmin.min", "aaa20030201dmin.min", "bbb20030131dmin.min", "bbb20030201dmin.min"})
    {
      // Each source holds 60 one-minute samples with X = 17000 + minute, so minute 5 is stored as
      // 170050 tenths.
      files.add (iaga (dir, name, "XYZF", 60, 60, m -> 17000.0 + m).getPath ());
    }
    ConvertTo converter = convert (files.toArray (new String [0]));

    assertTrue (converter.isConversionSuccessful ());
    assertEquals (4, converter.getNConvertedFiles ());
    List <String> names = new ArrayList <String>();
    for (int count = 0; count < 4; count++)
    {
      ConvertedFileDetails details = converter.getConvertedFile (count);
      names.add (details.getFilename ());
      assertEquals (14, details.getNHeaderItems ());
      assertEquals (7, details.getNDataItems ());
      assertEquals ("60", details.getDataItem (0).getValue ());
      // The sample count is against the month's minutes: 31 * 1440 = 44640 in January, 28 * 1440 =
      // 40320 in February.
      assertEquals (details.getFilename ().contains ("jan") ? "of 44640" : "of 40320", details.getDataItem (0).getUnits ());
      assertEquals ("0", details.getDataItem (2).getValue ());
    }
    assertTrue (names.containsAll (List.of ("aaa03jan.bin", "aaa03feb.bin", "bbb03jan.bin", "bbb03feb.bin")));
    // February 2003 has 28 days, so the file is 28 * 23552 bytes, although only one day holds
    // data.
    assertEquals (28 * 23552, dir.resolve ("out/bbb03feb.bin").toFile ().length ());
    int [] words = words ("bbb03jan.bin", 31);
    assertEquals (" BBB", text (words, 0));
    assertArrayEquals (new int [] {2003031, 34686, 356794, 245}, Arrays.copyOfRange (words, 1, 5));
    assertEquals ("XYZF", text (words, 5));
    assertArrayEquals (new int [] {170050, -5000, 470000, 490000}, values (words, MINUTE, 5));
    // Day 30 has no source sample, so its minutes keep the fill value 999999.
    assertEquals (999999, words ("bbb03jan.bin", 30) [MINUTE + 5]);
  }

  @Test
  public void xyzAndScalarOptionsChangeTheStoredElements () throws Exception
  {
    File source = iaga (dir, "tst20030101dmin.min", "HDZF", 60, 60, m -> H);
    // -xyz turns H and D into X and Y; -readfass reads F as S and -fscalar G then stores FV -
    // 490000, the vector's length minus F in tenths.
    convert ("-xyz", "-readfass", "-fscalar", "G", source.getPath ());

    int [] words = words ("tst03jan.bin", 1);
    assertEquals ("XYZG", text (words, 5));
    // Minute 59 is the last of the 60 samples written.
    assertArrayEquals (new int [] {X, Y, 470000, FV - 490000}, values (words, MINUTE, 59));
  }

  @Test
  public void hourlyAndDailyMeansAreCalculatedFromTheMinutes () throws Exception
  {
    // Minutes 120 to 129 carry 99999, which the assertions treat as missing; the other minutes
    // rise by 0.2 a minute.
    IntToDoubleFunction x_of = m -> m >= 120 && m < 130 ? 99999.0 : 17000.0 + m / 5.0;
    convert ("-hourlymeans", "-dailymeans", iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, x_of).getPath ());

    int [] words = words ("tst03jan.bin", 1);
    // Hour 0 averages minutes 0 to 59: 17000 + 29.5 / 5 = 17005.9, stored as 170059; hour 1's mean
    // is 12 higher, which is 120 tenths.
    assertArrayEquals (new int [] {170059, -5000, 470000, 490000}, values (words, HOUR, 0));
    assertEquals (170059 + 120, words [HOUR + 1]);
    // 10 of the 60 minutes of hour 2 are missing: more than -maxmissing's 10 per cent
    assertEquals (999999, words [HOUR + 2]);
    // Only X has gaps in hour 2, so Y's mean for the same hour is still written.
    assertEquals (-5000, words [HOUR + 24 + 2]);
    double sum = 0.0;
    for (int minute = 0; minute < 1440; minute++)
    {
      // The expected daily mean leaves out the ten missing minutes and divides by the 1430 that
      // remain; the tolerance of one tenth allows for rounding.
      sum += minute >= 120 && minute < 130 ? 0.0 : x_of.applyAsDouble (minute);
    }
    assertEquals (tenths (sum / 1430), words [DAY], 1);
    // Day 2 had no source minutes, so its hourly mean is missing too.
    assertEquals (999999, words ("tst03jan.bin", 2) [HOUR]);
  }

  @Test
  public void iafSourceIsConvertedAndWrittenAgain () throws Exception
  {
    // Day 1 of the source holds H 17000.0, D -1005 tenths of minutes of arc, Z 47000.0 and F
    // 49000.0 at minute 0, hour 0 and the daily mean.
    File source = iaf ("tst03jan.bin", 2003, 1, "HDZF", 170000, -1005, 470000, 490000);
    ConvertTo converter = convert ("-xyz", "-hourlymeans", source.getPath ());

    assertTrue (converter.isConversionSuccessful ());
    assertEquals ("tst03jan.bin", converter.getConvertedFile (0).getFilename ());
    int [] words = words ("tst03jan.bin", 1);
    assertEquals ("XYZF", text (words, 5));
    assertArrayEquals (new int [] {X, Y, 470000, 490000}, values (words, MINUTE, 0));
    // Without -dailymeans, the daily mean still comes out as the source's daily value turned into
    // X and Y.
    assertArrayEquals (new int [] {X, Y, 470000, 490000}, values (words, DAY, 0));
    // The hourly means are made again from the minutes, 59 of 60 of which are missing
    assertArrayEquals (new int [] {999999, 999999, 999999, 999999}, values (words, HOUR, 0));
    assertEquals (999999, words [MINUTE + 1]);
  }

  @Test
  public void iafSourceBecomesIaga2002 () throws Exception
  {
    File source = iaf ("tst03jan.bin", 2003, 1, "HDZF", 170000, -1005, 470000, 490000);
    // -readfass reads the fourth IAF value as S, and -minpc 0 lets this nearly empty month be
    // written.
    ConvertTo converter = converter ("iaga2002", "-readfass", "-minpc", "0", source.getPath ());
    converter.doConversion ();

    assertTrue (converter.isConversionSuccessful ());
    List <String> lines = Files.readAllLines (dir.resolve ("out/tst20030101dmin.min"));
    // IAGA-2002 header lines are padded to 69 characters and closed by "|"; with -readfass the
    // recorded elements end in S.
    assertTrue (lines.contains (String.format ("%-69s|", " Reported               HDZS")));
    assertArrayEquals (new double [] {17000.0, -100.5, 47000.0, 49000.0},
                       TestFiles.values (dir.resolve ("out/tst20030101dmin.min").toFile (), "2003-01-01 00:00"));
  }

  @Test
  public void unwritableOutputUnknownOrientationAndUnreadableSourceAreReported () throws Exception
  {
    File source = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 60, m -> H);
    // A regular file named "file" stands where the output folder's parent would be, so
    // dir/file/out can't be made.
    Files.writeString (dir.resolve ("file"), "");
    ConvertTo converter = Convert.makeConverter (new String [] {"iaf", dir.resolve ("file/out").toString (), source.getPath ()});
    PrintStream sink = new PrintStream (new ByteArrayOutputStream ());

    // Convert.run returns false and a single summary line reports the failed write; the sink
    // swallows the printed messages.
    assertFalse (Convert.run (converter, sink, sink));
    assertEquals (0, converter.getNConvertedFiles ());
    assertEquals (1, converter.getNConversionSummaryLines ());
    assertTrue (converter.getConversionSummaryLine (0).startsWith ("CD format file could not be written: "));

    // UVZF is not an orientation code the converter knows, so the file is refused and its summary
    // line ends with that code.
    converter = convert (iaf ("tst03feb.bin", 2003, 2, "UVZF", 1, 2, 3, 4).getPath ());
    assertTrue (converter.getConversionSummaryLine (0).startsWith ("Error converting CD format file "));
    assertTrue (converter.getConversionSummaryLine (0).endsWith ("Unrecognised orientation code in source file: UVZF"));

    // an unreadable IAF file before a good source: the good source is still converted
    Files.writeString (dir.resolve ("abc03jan.bin"), "");
    // The empty file comes first, so its failed read happens before the good source is reached.
    converter = convert (dir.resolve ("abc03jan.bin").toString (), source.getPath ());
    assertTrue (converter.getConversionSummaryLine (0).contains ("abc03jan.bin could not be read: "));
    assertEquals ("tst03jan.bin", converter.getConvertedFile (0).getFilename ());
  }

  @Test
  public void scalarElementFollowsTheOptionsAndTheYear () throws Exception
  {
    // year, options, recorded elements, fourth minute value (-1 for G from F read as S)
    Object [][] cases = {{2003, new String [0], "XYZF", 490000}, {2003, new String [] {"-fscalar", "none"}, " XYZ", 888888},
                         {2003, new String [] {"-readfass", "-fscalar", "S"}, "XYZS", 490000},
                         {2003, new String [] {"-writefass"}, "XYZG", 888888},
                         {2003, new String [] {"-readfass", "-writefass"}, "XYZG", -1},
                         {2010, new String [0], "XYZG", 888888}, {2010, new String [] {"-readfass"}, "XYZG", -1}};
    // The expected G is the vector's length minus F in tenths, from X 17000, Y -500 (squared, so
    // its sign doesn't matter), Z 47000 and F 49000, the values the assertions show each source
    // holding.
    int g = tenths (Math.sqrt (17000.0 * 17000.0 + 500.0 * 500.0 + 47000.0 * 47000.0) - 49000.0);
    for (Object [] row : cases)
    {
      // Each row's options are copied into a new list so that the source path can be appended.
      List <String> args = new ArrayList <String>(Arrays.asList ((String []) row [1]));
      args.add (iaga (dir, "tst" + row [0] + "0101dmin.min", "XYZF", 60, 60, m -> 17000.0).getPath ());
      convert (args.toArray (new String [0]));

      // %02d of year % 100 gives "03" and "10", the two-digit years in the IAF file names.
      int [] words = words (String.format ("tst%02djan.bin", (Integer) row [0] % 100), 1);
      String message = row [0] + " " + args;
      assertEquals (row [2], text (words, 5), message);
      // A fourth expected value of -1 stands for the computed G; any other value is compared as
      // given.
      assertArrayEquals (new int [] {170000, -5000, 470000, (Integer) row [3] == -1 ? g : (Integer) row [3]},
                         values (words, MINUTE, 30), message);
    }
  }

  @Test
  public void fourthHourlyValueIsMissingFrom2009 () throws Exception
  {
    for (int year : new int [] {2003, 2010})
    {
      // A 24-sample hourly source of the given year; hour 23 is its last sample.
      convert ("-readfass", iaga (dir, "tst" + year + "01dhor.hor", "XYZF", 3600, 24, h -> 17000.0).getPath ());

      int [] words = words (String.format ("tst%02djan.bin", year % 100), 1);
      // F stays as the fourth hourly value in 2003, and the 2010 case expects it missing.
      assertArrayEquals (new int [] {170000, -5000, 470000, year < 2009 ? 490000 : 999999}, values (words, HOUR, 23));
    }
  }

  @Test
  public void iafDaysKeepTheirOrientationWhenOnlyTheScalarChanges () throws Exception
  {
    // A 2010 HDZF IAF source with -readfass: the scalar becomes G while H, D and Z are kept.
    convert ("-readfass", iaf ("tst10jan.bin", 2010, 1, "HDZF", 170000, -1005, 470000, 490000).getPath ());

    int [] words = words ("tst10jan.bin", 1);
    assertEquals ("HDZG", text (words, 5));
    assertArrayEquals (new int [] {170000, -1005, 470000, FV - 490000}, values (words, MINUTE, 0));
    // The hourly and daily means lose their fourth value in 2010, while the minute keeps the
    // difference.
    assertArrayEquals (new int [] {170000, -1005, 470000, 999999}, values (words, HOUR, 0));
    assertArrayEquals (new int [] {170000, -1005, 470000, 999999}, values (words, DAY, 0));

    convert ("-fscalar", "none", iaf ("tst03jan.bin", 2003, 1, "HDZF", 170000, -1005, 470000, 490000).getPath ());
    words = words ("tst03jan.bin", 1);
    assertEquals (" HDZ", text (words, 5));
    for (int index : new int [] {MINUTE, HOUR, DAY})
    {
      // With -fscalar none, the fourth value of minutes, hours and daily means is 888888, and the
      // element code has only three letters.
      assertArrayEquals (new int [] {170000, -1005, 470000, 888888}, values (words, index, 0));
    }
  }

  @Test
  public void summaryStopsAfter200Lines () throws Exception
  {
    // 205 paths to files that don't exist, five more than the summary keeps.
    String [] files = new String [205];
    for (int count = 0; count < files.length; count++)
    {
      files [count] = dir.resolve ("none" + count + ".min").toString ();
    }
    ConvertTo converter = convert (files);

    assertFalse (converter.isConversionSuccessful ());
    // 200 error lines plus one closing line make 201; index 199 is the 200th file, none199.min.
    assertEquals (201, converter.getNConversionSummaryLines ());
    assertTrue (converter.getConversionSummaryLine (199).endsWith ("none199.min"));
    assertEquals ("Too many errors, no further errors will be reported", converter.getConversionSummaryLine (200));
  }
}
