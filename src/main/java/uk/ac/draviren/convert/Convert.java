/*
 * Turns a command line into one of three converters and runs it, printing the progress and then a
 * report. main calls makeConverter, which checks each option against the set allowed for the
 * chosen format and collects the values into local defaults. It then builds the common options and
 * the format's own options, and a UsageException on the way ends with exit code 2. run starts the
 * conversion on a second thread and polls its progress until that thread ends, then prints each
 * written file's header and data items and the summary lines. A shutdown hook and a latch let
 * Ctrl-C abort the conversion and wait until the report has been printed.
 */
package uk.ac.draviren.convert;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import uk.ac.draviren.convert.IAF.ConversionOptionsIAF;
import uk.ac.draviren.convert.IAF.ConvertToIAF;
import uk.ac.draviren.convert.IAGA2002.ConversionOptionsIAGA2002;
import uk.ac.draviren.convert.IAGA2002.ConvertToIAGA2002;
import uk.ac.draviren.convert.ImagCDF.ConversionOptionsImagCDF;
import uk.ac.draviren.convert.ImagCDF.ConvertToImagCDF;

/**
 * The command-line start: converts the files given into the chosen format, shows the progress
 * while it runs and reports on every file written.
 *
 * <pre>java -jar geomag-convert.jar iaf|iaga2002|imagcdf OUTPUT_DIR [OPTION ...] FILE ...</pre>
 */
public class Convert
{
  private static final String USAGE =
      "Usage: java -jar geomag-convert.jar iaf|iaga2002|imagcdf OUTPUT_DIR [OPTION ...] FILE ...\n"
    + "Options for every format:\n"
    + "  -maxmissing N          largest percentage of missing values in a mean (default 10)\n"
    + "  -overwrite             overwrite ImagCDF files that exist (default: keep them)\n"
    + "iaf:\n"
    + "  -xyz                   store X, Y and Z (default: the source's orientation)\n"
    + "  -fscalar F|S|G|none    the fourth element (default: G from 2009 or with -writefass,\n"
    + "                         else the source's)\n"
    + "  -readfass -writefass   read the source's F as S / write F as S, stored as G\n"
    + "  -hourlymeans -dailymeans  calculate hourly / daily means\n"
    + "iaga2002 and imagcdf:\n"
    + "  -orientation XYZ|HDZ|DIF  (default: the source's orientation)\n"
    + "  -fscalar S|G|none      the fourth element (default: the source's S or G; an F is left\n"
    + "                         out unless -readfass reads it as S)\n"
    + "  -minutemeans -hourlymeans -dailymeans  calculate minute / hourly / daily means\n"
    + "  -minpc N               smallest percentage of a file's period holding data (default 50)\n"
    + "  -readfass              read the source's F as S\n"
    + "  -writefass             changes nothing: no F is kept to write as S\n"
    + "iaga2002 only:\n"
    + "  -subfolders            write into YEAR/station folders\n"
    + "imagcdf only:\n"
    + "  -secondfile month|year  the period of a second file (default month)\n"
    + "  -standardlevel TEXT -standardname TEXT -standardversion TEXT -partialdesc TEXT\n"
    + "                         the ImagCDF standards attributes (default: none)\n"
    + "Exit code 0 when iaf wrote a file, or iaga2002 / imagcdf ran to the end; 1 otherwise; 2 for a wrong command line";

  /**
   * Options that iaga2002 and imagcdf both accept; the checks for those two formats add each
   * format's own options to this list.
   */
  private static final List <String> IAGA_CDF_OPTIONS = Arrays.asList ("-orientation", "-fscalar", "-minutemeans",
      "-hourlymeans", "-dailymeans", "-minpc", "-readfass", "-writefass");

  /** Thrown for a command line that can't be used */
  public static class UsageException extends Exception
  {
    UsageException (String message)
    {
      super (message);
    }
  }

  public static void main (String [] args)
  {
    ConvertTo converter;
    try
    {
      converter = makeConverter (args);
    }
    catch (UsageException e)
    {
      System.err.println (e.getMessage ());
      System.err.println (USAGE);
      System.exit (2);
      // Without this return the compiler would see converter as possibly unassigned at the line
      // below.
      return;
    }
    // Exits with 0 when run reports a successful conversion and with 1 otherwise.
    System.exit (run (converter, System.out, System.err) ? 0 : 1);
  }

  /**
   * Makes the converter that a command line asks for.
   *
   * @param args FORMAT OUTPUT_DIR [OPTION ...] FILE ...
   * @return the converter, ready to run
   * @throws UsageException when the command line can't be used
   */
  public static ConvertTo makeConverter (String [] args) throws UsageException
  {
    // Format, output folder and at least one file make three arguments; options that eat up the
    // files are caught later, when no file is left.
    if (args.length < 3) throw new UsageException ("Too few arguments");
    // Lower-cased so that "IAF" also matches, while the error message still shows the argument as
    // typed.
    String format = args [0].toLowerCase ();
    if (! Arrays.asList ("iaf", "iaga2002", "imagcdf").contains (format))
    {
      throw new UsageException ("Unknown format: " + args [0]);
    }

    // An orientation or scalar type of 0 is passed through as "as the source has it", since the
    // option classes treat any unlisted number that way.
    int max_missing_pc = 10, min_pc_data = 50, orientation = 0, f_scalar_type = 0;
    boolean overwrite = false, xyz = false, read_f_as_s = false, write_f_as_s = false, sub_folders = false;
    boolean minute_means = false, hourly_means = false, daily_means = false;
    ConversionOptionsImagCDF.FileLength second_file_length = ConversionOptionsImagCDF.FileLength.MONTH;
    String standard_level = null, standard_name = null, standard_version = null, partial_desc = null;

    // Options start after the output folder, and the first argument that doesn't begin with "-"
    // starts the file list.
    int index = 2;
    for (; index < args.length && args [index].startsWith ("-"); index++)
    {
      String option = args [index].toLowerCase ();
      boolean allowed;
      switch (format)
      {
        case "iaf":
          allowed = Arrays.asList ("-maxmissing", "-overwrite", "-xyz", "-fscalar", "-readfass", "-writefass",
                                   "-hourlymeans", "-dailymeans").contains (option);
          break;
        case "iaga2002":
          allowed = Arrays.asList ("-maxmissing", "-overwrite", "-subfolders").contains (option) || IAGA_CDF_OPTIONS.contains (option);
          break;
        default:
          allowed = Arrays.asList ("-maxmissing", "-overwrite", "-secondfile", "-standardlevel", "-standardname",
                                   "-standardversion", "-partialdesc").contains (option) || IAGA_CDF_OPTIONS.contains (option);
      }
      // The allowed check runs before the option switch, so that switch only ever sees options
      // that are valid for this format.
      if (! allowed) throw new UsageException ("Unknown option for " + format + ": " + args [index]);

      switch (option)
      {
        // The pre-increment steps past the value, so the loop's index++ lands on the next
        // argument: for "-maxmissing 20 -xyz" the option is at 2, its value at 3, and the loop
        // moves on to 4.
        case "-maxmissing": max_missing_pc = percentage (args, ++index); break;
        case "-minpc": min_pc_data = percentage (args, ++index); break;
        case "-overwrite": overwrite = true; break;
        case "-xyz": xyz = true; break;
        case "-readfass": read_f_as_s = true; break;
        case "-writefass": write_f_as_s = true; break;
        case "-subfolders": sub_folders = true; break;
        case "-minutemeans": minute_means = true; break;
        case "-hourlymeans": hourly_means = true; break;
        case "-dailymeans": daily_means = true; break;
        case "-fscalar":
          String scalar = value (args, ++index).toUpperCase ();
          // The position in this list picks a code in the next step: "G" is at 1 and maps to 9,
          // "NONE" maps to 13, and "F" maps to 7, which only iaf accepts.
          f_scalar_type = Arrays.asList ("S", "G", "NONE", "F").indexOf (scalar);
          if (f_scalar_type < 0 || (scalar.equals ("F") && ! format.equals ("iaf")))
          {
            throw new UsageException ("Unknown scalar type: " + args [index]);
          }
          f_scalar_type = new int [] {8, 9, 13, 7} [f_scalar_type];
          break;
        case "-orientation":
          // indexOf gives -1 for unknown text, which becomes 0 here; XYZ, HDZ and DIF become 1, 2
          // and 3, as the option classes expect.
          orientation = Arrays.asList ("XYZ", "HDZ", "DIF").indexOf (value (args, ++index).toUpperCase ()) + 1;
          if (orientation == 0) throw new UsageException ("Unknown orientation: " + args [index]);
          break;
        case "-secondfile":
          String length = value (args, ++index).toUpperCase ();
          // Checked first so that any other text gives a UsageException instead of reaching
          // valueOf.
          if (! length.equals ("MONTH") && ! length.equals ("YEAR")) throw new UsageException ("Unknown file length: " + args [index]);
          second_file_length = ConversionOptionsImagCDF.FileLength.valueOf (length);
          break;
        case "-standardlevel": standard_level = value (args, ++index); break;
        case "-standardname": standard_name = value (args, ++index); break;
        case "-standardversion": standard_version = value (args, ++index); break;
        // Only -partialdesc gets here, because every other option allowed for any format has its
        // own case.
        default: partial_desc = value (args, ++index); break;
      }
    }
    // Reached when the options used up every argument, for example when the last argument is an
    // option.
    if (index >= args.length) throw new UsageException ("No files to convert");

    Vector <GeomagFile> source_files = new Vector <GeomagFile>();
    for (; index < args.length; index++)
    {
      // Each GeomagFile finds its format from its name when it is made, and a .wdc file is opened
      // to read its first line.
      source_files.add (new GeomagFile (args [index]));
    }
    // The IAF converter writes into the folder as it is, so it is made here for every format
    new File (args [1]).mkdirs ();
    ConversionOptionsCommon common = new ConversionOptionsCommon (new File (args [1]), max_missing_pc, overwrite);

    switch (format)
    {
      case "iaf":
        return new ConvertToIAF (common, source_files, new ConversionOptionsIAF (xyz, f_scalar_type, read_f_as_s, write_f_as_s,
                                                                                  hourly_means, daily_means));
      case "iaga2002":
        return new ConvertToIAGA2002 (common, source_files, new ConversionOptionsIAGA2002 (orientation, f_scalar_type,
                                      minute_means, hourly_means, daily_means, min_pc_data, read_f_as_s, write_f_as_s, sub_folders));
      // The format was checked against three names, so imagcdf is the only one left here.
      default:
        return new ConvertToImagCDF (common, source_files, new ConversionOptionsImagCDF (orientation, f_scalar_type,
                                     second_file_length, minute_means, hourly_means, daily_means, min_pc_data, read_f_as_s,
                                     write_f_as_s, standard_level, standard_name, standard_version, partial_desc));
    }
  }

  /**
   * Runs a conversion on its own thread while it shows the progress, then reports on every file
   * written and the summary. Ctrl-C aborts the conversion and waits for it to end and for the
   * report to be printed.
   *
   * @return true when the conversion was successful
   */
  public static boolean run (ConvertTo converter, PrintStream out, PrintStream progress)
  {
    Thread conversion = new Thread (converter::doConversion, "conversion");
    // Released only after the whole report has been printed, so the shutdown hook can wait for it.
    CountDownLatch reported = new CountDownLatch (1);
    // Runs at JVM shutdown, for example on Ctrl-C. It asks the conversion to stop, then waits for
    // the thread to end and for the report. An interrupt just ends the waiting.
    Thread abort_hook = new Thread (() ->
    {
      converter.abort ();
      try
      {
        conversion.join ();
        reported.await ();
      }
      catch (InterruptedException e)
      {
      }
    });
    Runtime.getRuntime ().addShutdownHook (abort_hook);
    conversion.start ();

    String last_progress = "";
    // Do-while, so the progress is read at least once even when the conversion ends at once. Each
    // join waits up to 200 ms, so the progress is polled about five times a second.
    do
    {
      try
      {
        conversion.join (200);
      }
      catch (InterruptedException e)
      {
        // An interrupt of this thread stops the conversion, but the loop still keeps going until
        // the conversion thread has ended.
        converter.abort ();
      }
      ProgressInfo info = converter.getProgressInfo ();
      String text = info.getOverallInfo () + " [" + info.getOverallProgress () + "] " + info.getFileInfo ();
      // Printed only when it changes, so a stalled file isn't repeated every 200 ms.
      if (! text.equals (last_progress))
      {
        progress.println (text);
        last_progress = text;
      }
    } while (conversion.isAlive ());

    // The conversion thread has ended by now, so its results are read here on this thread.
    for (int count = 0; count < converter.getNConvertedFiles (); count++)
    {
      ConvertedFileDetails details = converter.getConvertedFile (count);
      out.println (details.toString ());
      for (int item = 0; item < details.getNHeaderItems (); item++)
      {
        printItem (out, "header", details.getHeaderItem (item));
      }
      for (int item = 0; item < details.getNDataItems (); item++)
      {
        printItem (out, "data", details.getDataItem (item));
      }
    }
    for (int count = 0; count < converter.getNConversionSummaryLines (); count++)
    {
      out.println (converter.getConversionSummaryLine (count));
    }
    // A Ctrl-C hook waits for this, so the report is printed whole before the program ends
    reported.countDown ();
    try
    {
      // Removed so that a normal exit doesn't run the abort hook. The JVM throws
      // IllegalStateException when shutdown is already under way, as after Ctrl-C, and that is
      // ignored.
      Runtime.getRuntime ().removeShutdownHook (abort_hook);
    }
    catch (IllegalStateException e)
    {
    }
    return converter.isConversionSuccessful ();
  }

  private static void printItem (PrintStream out, String kind, ConvertedItemDetails item)
  {
    // Prints, for example, "  data: X = 1440 of 1440". The units are left out when they are null
    // or empty, and an error message is added after the value.
    out.println ("  " + kind + ": " + item.getName () + " = " + item.getValue ()
                 + (item.getUnits () == null || item.getUnits ().isEmpty () ? "" : " " + item.getUnits ())
                 + (item.isError () ? "  ERROR: " + item.getErrmsg () : ""));
  }

  private static String value (String [] args, int index) throws UsageException
  {
    // Callers always pass an index of at least 3, so index - 1 is the option that is missing its
    // value.
    if (index >= args.length) throw new UsageException ("Missing value for " + args [index - 1]);
    return args [index];
  }

  private static int percentage (String [] args, int index) throws UsageException
  {
    try
    {
      // A missing value gets its own message from value() before any parsing is tried.
      int percent = Integer.parseInt (value (args, index));
      // Accepts 0 to 100 inclusive; "101" or "ten" falls through to the exception below.
      if (percent >= 0 && percent <= 100) return percent;
    }
    catch (NumberFormatException e)
    {
    }
    throw new UsageException ("Not a percentage: " + args [index]);
  }
}
