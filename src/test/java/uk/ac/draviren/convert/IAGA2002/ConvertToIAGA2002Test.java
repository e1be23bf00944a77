/*
 * Checks the conversion to IAGA-2002 by building command lines as the start does, running them and
 * reading values back by a record's date and time with TestFiles.values. The shared iaga helper
 * makes the sources, mostly with the smoothly varying x below, so that means and the
 * second-to-minute filter give numbers that can be checked. The last two tests call
 * ConvertToIAGA2002.isEnoughData and PrepareImagCDFData directly. These hold the checks on the
 * amount of data and on missing values that the written files rest on.
 */
package uk.ac.draviren.convert.IAGA2002;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.draviren.convert.TestFiles.iaga;
import static uk.ac.draviren.convert.TestFiles.values;

import bgs.geophys.library.Data.GeomagAbsoluteValue;
import bgs.geophys.library.Data.GeomagDataFormat.IntervalType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.draviren.convert.Convert;
import uk.ac.draviren.convert.ConvertTo;
import uk.ac.draviren.convert.GeomagFile;
import uk.ac.draviren.convert.ImagCDF.PrepareImagCDFData;

/**
 * The IAGA-2002 conversion as the start runs it, on IAGA-2002 files made here, and the rules of
 * the year buffers that it rests on.
 */
public class ConvertToIAGA2002Test
{
  @TempDir
  Path dir;

  /** X of the given sample of a made file: it varies, so that means and filters can be checked */
  private static double x (int sample)
  {
    // A sine with amplitude 10 and a period of 200π samples, so neighbouring means differ and a
    // wrong averaging window shows.
    return 17000.0 + 10.0 * Math.sin (sample / 100.0);
  }

  /** Runs a conversion as the start does, from a command line, and returns it */
  private ConvertTo convert (String ... args) throws Exception
  {
    // The format, the output folder dir/out, then the options and sources, as on the command line.
    List <String> line = new ArrayList <String>(Arrays.asList ("iaga2002", dir.resolve ("out").toString ()));
    line.addAll (Arrays.asList (args));
    ConvertTo converter = Convert.makeConverter (line.toArray (new String [0]));
    converter.doConversion ();
    return converter;
  }

  /** @return the four values of the data record of a written file that starts with the given date and time */
  private double [] record (String name, String date_time) throws Exception
  {
    return values (dir.resolve ("out").resolve (name).toFile (), date_time);
  }

  @Test
  public void minuteFilesBecomeDailyFilesAndMeans () throws Exception
  {
    File day1 = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x);
    File day2 = iaga (dir, "tst20030102dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x);
    // Two days of minutes with hourly and daily means give four files: a minute file for each day,
    // one hourly file and one daily file.
    ConvertTo converter = convert ("-hourlymeans", "-dailymeans", "-minpc", "0", "-readfass", day1.getPath (), day2.getPath ());

    assertTrue (converter.isConversionSuccessful ());
    assertEquals (4, converter.getNConvertedFiles ());
    // Each made file starts its sample count again, so minute 00:01 of the second day holds x(1).
    assertArrayEquals (new double [] {x (1), -500.0, 47000.0, 49000.0}, record ("tst20030102dmin.min", "2003-01-02 00:01"), 0.005);
    double hour_sum = 0.0, day_sum = 0.0;
    for (int minute = 0; minute < 1440; minute++)
    {
      // Hour 1 covers minutes 60 to 119 of the first day.
      hour_sum += minute >= 60 && minute < 120 ? x (minute) : 0.0;
      day_sum += x (minute);
    }
    assertEquals (hour_sum / 60.0, record ("tst200301dhor.hor", "2003-01-01 01:00") [0], 0.01);
    assertEquals (day_sum / 1440.0, record ("tst2003dday.day", "2003-01-02") [0], 0.01);
    // There was no source for 3 January, so the daily file holds the missing value there.
    assertEquals (99999.0, record ("tst2003dday.day", "2003-01-03") [0]);
  }

  @Test
  public void writtenFilesAreListedWithoutSampleCountFindings () throws Exception
  {
    File day1 = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x);
    ConvertTo converter = convert ("-hourlymeans", "-dailymeans", "-minpc", "0", day1.getPath ());

    assertEquals (3, converter.getNConvertedFiles ());
    for (int count = 0; count < 3; count++)
    {
      // The file name is the assertion message, so a failure shows which file was flagged.
      assertFalse (converter.getConvertedFile (count).isDataError (), converter.getConvertedFile (count).getFilename ());
    }
  }

  @Test
  public void orientationHdzGivesDInMinutesAndHdzSourcesKeepD () throws Exception
  {
    File xyz = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, minute -> 17000.0);
    File hdz = iaga (dir, "tst20030102dmin.min", "HDZF", 60, 1440, minute -> 17000.0);
    convert ("-orientation", "HDZ", xyz.getPath (), hdz.getPath ());

    double [] from_xyz = record ("tst20030101dmin.min", "2003-01-01 00:00");
    // From X 17000 and Y -500, H is their hypotenuse, and D is atan2 in degrees times 60, in
    // minutes of arc: about -101.1.
    assertEquals (Math.hypot (17000.0, -500.0), from_xyz [0], 0.005);
    assertEquals (Math.toDegrees (Math.atan2 (-500.0, 17000.0)) * 60.0, from_xyz [1], 0.005);
    // The HDZF source's D of -100.5 minutes is written through unchanged.
    assertEquals (-100.5, record ("tst20030102dmin.min", "2003-01-02 00:00") [1], 0.005);
  }

  @Test
  public void secondFilesGiveFilteredMinutes () throws Exception
  {
    // Two hours of one-second samples that rise by 0.01 a second.
    File seconds = iaga (dir, "tst20030101dsec.sec", "XYZF", 1, 7200, second -> 17000.0 + second * 0.01);
    ConvertTo converter = convert ("-minutemeans", "-minpc", "0", seconds.getPath ());

    assertTrue (converter.isConversionSuccessful ());
    // The Gaussian filter is symmetric, so a straight line keeps its value at the minute's centre
    assertEquals (17018.0, record ("tst20030101dmin.min", "2003-01-01 00:30") [0], 0.005);
    // More than 10% of the window before 00:00 is missing, and so is the whole of 03:00
    assertEquals (99999.0, record ("tst20030101dmin.min", "2003-01-01 00:00") [0]);
    assertEquals (99999.0, record ("tst20030101dmin.min", "2003-01-01 03:00") [0]);
  }

  @Test
  public void unreadableFilesAreSummarisedAndTheOthersConvert () throws Exception
  {
    File good = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x);
    File bad = dir.resolve ("bad20030102dmin.min").toFile ();
    Files.writeString (bad.toPath (), "not a data file\n");
    // The missing file, the unparsable file and the good one are given in that order, and the
    // summary lines follow it.
    ConvertTo converter = convert (dir.resolve ("none20030101dmin.min").toString (), bad.getPath (), good.getPath ());

    assertEquals (1, converter.getNConvertedFiles ());
    assertTrue (converter.getConversionSummaryLine (0).startsWith ("Unable to open file"));
    assertTrue (converter.getConversionSummaryLine (1).endsWith (bad.getAbsolutePath ()));
  }

  @Test
  public void anAbortedConversionWritesNothing () throws Exception
  {
    File good = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x);
    ConvertTo converter = Convert.makeConverter (new String [] {"iaga2002", dir.resolve ("out").toString (), good.getPath ()});
    converter.abort ();
    // abort is called before the run starts, and the conversion then writes nothing.
    converter.doConversion ();

    assertEquals (0, converter.getNConvertedFiles ());
    // File.list returns null for a folder that doesn't exist, so this also needs the out folder to
    // exist, empty.
    assertEquals (0, dir.resolve ("out").toFile ().list ().length);
  }

  @Test
  public void aWrongCommandLineIsRefused ()
  {
    assertThrows (Convert.UsageException.class, () -> Convert.makeConverter (new String [] {"iaga2002", "out", "-xyz", "a.min"}));
    // 101 is more than a hundred percent.
    assertThrows (Convert.UsageException.class, () -> Convert.makeConverter (new String [] {"iaga2002", "out", "-minpc", "101", "a.min"}));
    // A format and an output folder, but no source files.
    assertThrows (Convert.UsageException.class, () -> Convert.makeConverter (new String [] {"iaga2002", "out"}));
  }

  @Test
  public void enoughDataNeedsTheMinimumPercentageOfHours () throws Exception
  {
    GeomagFile whole_day = new GeomagFile (iaga (dir, "tst20030101dmin.min", "XYZF", 60, 1440, ConvertToIAGA2002Test::x).getPath ());
    GeomagFile six_hours = new GeomagFile (iaga (dir, "tst20030102dmin.min", "XYZF", 60, 360, ConvertToIAGA2002Test::x).getPath ());
    assertNull (whole_day.loadGeomagMetadata ());
    assertNull (six_hours.loadGeomagMetadata ());
    // The minimum percentage is 50, so a day needs at least 12 of its 24 hours with data.
    ConvertToIAGA2002 converter = (ConvertToIAGA2002) Convert.makeConverter (new String [] {"iaga2002", dir.toString (), "-minpc", "50", "x.min"});

    // The flags are per day of 2003 from index 0: all of 1 January passes, and 2 January's six
    // hours (25%) fail.
    boolean [] days = converter.isEnoughData (2003, ConvertToIAGA2002.IagaFileLengths.DAY, Arrays.asList (whole_day, six_hours), null);
    assertTrue (days [0]);
    assertFalse (days [1]);
    // No file falls in 2004, and the result is null.
    assertNull (converter.isEnoughData (2004, ConvertToIAGA2002.IagaFileLengths.DAY, Arrays.asList (whole_day), null));
    boolean [] previous_days = new boolean [365];
    previous_days [1] = true;
    // A flag already true in previous_days stays true, although the six-hour day fails on its own.
    assertTrue (converter.isEnoughData (2003, ConvertToIAGA2002.IagaFileLengths.DAY, Arrays.asList (whole_day, six_hours), previous_days) [1]);
    // By month, the two files cover about 1.25 of January's 31 days, under 50%, and the result is
    // null.
    assertNull (converter.isEnoughData (2003, ConvertToIAGA2002.IagaFileLengths.MONTH, Arrays.asList (whole_day, six_hours), null));
    // One day is far under half a year, so the year's flag is false.
    assertFalse (converter.isEnoughData (2003, ConvertToIAGA2002.IagaFileLengths.YEAR, Arrays.asList (whole_day), null) [0]);
  }

  @Test
  public void meansAreMissingWhenTooManyValuesAreMissing ()
  {
    PrepareImagCDFData minutes = new PrepareImagCDFData ("TST", 40, IntervalType.MINUTE, 2003, 1, 13, PrepareImagCDFData.DataHeld.ALL);
    for (int minute = 0; minute < 120; minute++)
    {
      // 6 of the first hour's values are missing (10%), 7 of the second's
      if (minute % 60 >= (minute < 60 ? 6 : 7))
      {
        // Only the first element carries the minute index; the next three are zero.
        minutes.addSample (new GeomagAbsoluteValue (minute, 0.0, 0.0, 0.0, 13, 99999.0, 1, 2), minute);
      }
    }
    PrepareImagCDFData hours = new PrepareImagCDFData (minutes, IntervalType.HOUR, 10, null, null);

    // getData is indexed by element, then hour; hour 0 holds minutes 6 to 59, whose mean is (6 +
    // 59) / 2 = 32.5.
    assertEquals ((6 + 59) / 2.0, hours.getData () [0][0], 1e-9);
    // Hour 1 lacks 7 of its 60 minutes, about 11.7%, so its mean is missing.
    assertEquals (99999.0, hours.getData () [0][1]);
    // The second element is zero in every sample, so its mean for hour 0 is zero.
    assertEquals (0.0, hours.getData () [1][0]);
  }
}
