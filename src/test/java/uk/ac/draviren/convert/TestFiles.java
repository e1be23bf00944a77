package uk.ac.draviren.convert;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.function.IntToDoubleFunction;

/** IAGA-2002 files that the tests make and read */
public class TestFiles
{
  /**
   * Writes an IAGA-2002 file of n samples from midnight with XYZF or HDZF elements. The station
   * code and the start date come from the name, as the converters name files (tst20030101dmin.min,
   * tst200301dhor.hor); X (or H) comes from x_of, Y (or D) is -500 nT (or -100.5 minutes), Z 47000
   * and F 49000.
   */
  public static File iaga (Path dir, String name, String codes, int period_s, int n_samples, IntToDoubleFunction x_of) throws Exception
  {
    String code = name.substring (0, 3).toUpperCase ();
    LocalDate date = LocalDate.parse (name.substring (3, 7) + "-" + name.substring (7, 9) + "-"
                                      + (period_s < 3600 ? name.substring (9, 11) : "01"));
    StringBuilder text = new StringBuilder ();
    String [][] header = {{"Format", "IAGA-2002"}, {"Source of Data", "Test Institute"}, {"Station Name", "Testing"},
                          {"IAGA CODE", code}, {"Geodetic Latitude", "55.314"}, {"Geodetic Longitude", "356.794"},
                          {"Elevation", "245"}, {"Reported", codes}, {"Sensor Orientation", "HDZF"},
                          {"Digital Sampling", "1 second"},
                          {"Data Interval Type", period_s == 1 ? "1-second" : period_s == 60 ? "1-minute" : "1-hour"},
                          {"Data Type", "Definitive"}};
    for (String [] line : header)
    {
      text.append (String.format (" %-23s%-45s|%n", line [0], line [1]));
    }
    text.append (String.format ("%-69s|%n", "DATE       TIME         DOY     " + code + String.join ("      " + code, codes.split (""))));
    for (int sample = 0; sample < n_samples; sample++)
    {
      int seconds = sample * period_s;
      text.append (String.format ("%s %02d:%02d:%02d.000 %03d   %10.2f%10.2f%10.2f%10.2f%n", date, seconds / 3600, (seconds / 60) % 60,
                                  seconds % 60, date.getDayOfYear (), x_of.applyAsDouble (sample), codes.startsWith ("H") ? -100.5 : -500.0,
                                  47000.0, 49000.0));
    }
    File file = dir.resolve (name).toFile ();
    Files.writeString (file.toPath (), text);
    return file;
  }

  /** @return the four values of an IAGA-2002 file's data record that starts with the date and time */
  public static double [] values (File file, String date_time) throws Exception
  {
    for (String line : Files.readAllLines (file.toPath ()))
    {
      if (line.startsWith (date_time))
      {
        return Arrays.stream (line.substring (30).trim ().split (" +")).mapToDouble (Double::parseDouble).toArray ();
      }
    }
    throw new AssertionError ("No record " + date_time + " in " + file);
  }
}
