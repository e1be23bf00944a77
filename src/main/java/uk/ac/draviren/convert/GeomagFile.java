package uk.ac.draviren.convert;

import bgs.geophys.library.Data.GeomagDataFormat;
import bgs.geophys.library.Data.GeomagDataFormat.IntervalType;
import bgs.geophys.library.Data.IMFV122;
import bgs.geophys.library.Data.Iaga2002;
import bgs.geophys.library.Data.WDCHour;
import bgs.geophys.library.Data.WDCMinute;
import bgs.geophys.library.Data.ImagCD.DKAFile;
import bgs.geophys.library.Data.ImagCD.ImagCDFile;
import bgs.geophys.library.Data.ImagCDF.IMCDFException;
import bgs.geophys.library.Data.ImagCDF.ImagCDF;
import bgs.geophys.library.Data.ImagCDF.ImagCDFFactory;
import bgs.geophys.library.Data.ImagCDF.ImagCDFVariableTS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * A geomagnetic data file given to a conversion. Its format is known from its name, and its
 * metadata (IAGA code, first and last sample times, interval and quality level) is loaded by
 * reading it with the reader of its format.
 */
public class GeomagFile extends File
{
  /** The formats of geomagnetic data files */
  public enum FileFormat {IAF, IAGA_2002, WDC_MINUTE, WDC_HOUR, IMF, IMAGCDF, K_INDEX, UNKNOWN}

  /** The metadata of a file, as loaded by loadGeomagMetadata () */
  public static class GeomagMetadata
  {
    private final String iaga_code;
    private final Date start_date, end_date;
    private final IntervalType interval;
    private final int quality_level;

    public GeomagMetadata (String iaga_code, Date start_date, Date end_date, IntervalType interval, int quality_level)
    {
      this.iaga_code = iaga_code;
      this.start_date = start_date;
      this.end_date = end_date;
      this.interval = interval;
      this.quality_level = quality_level;
    }

    public String getIagaCode ()
    {
      return iaga_code;
    }

    /** @return the time of the first sample */
    public Date getStartDate ()
    {
      return start_date;
    }

    /** @return the time of the last sample */
    public Date getEndDate ()
    {
      return end_date;
    }

    /** @return the sample interval, or null for a file that has none of its own (K indices) */
    public IntervalType getInterval ()
    {
      return interval;
    }

    /** @return 40 definitive, 30 quasi-definitive, 20 provisional, 10 variation */
    public int getQualityLevel ()
    {
      return quality_level;
    }
  }

  private final FileFormat type;
  private GeomagMetadata geomag_metadata;

  /** @param pathname the file's path; its format is known from its name */
  public GeomagFile (String pathname)
  {
    super (pathname);
    type = findFormat (this);
  }

  /** @return true: every file given to a conversion is in use */
  public boolean isInUse ()
  {
    return true;
  }

  public FileFormat getType ()
  {
    return type;
  }

  /** @return the format's name, for messages */
  public String getTypeString ()
  {
    switch (type)
    {
      case IAF: return "IAF";
      case IAGA_2002: return "IAGA-2002";
      case WDC_MINUTE: return "WDC minute";
      case WDC_HOUR: return "WDC hour";
      case IMF: return "IMF";
      case IMAGCDF: return "ImagCDF";
      case K_INDEX: return "K index";
      default: return "Unknown format";
    }
  }

  /** @return the metadata, once loadGeomagMetadata () has loaded it */
  public GeomagMetadata getGeomagMetadata ()
  {
    return geomag_metadata;
  }

  /**
   * Reads the file with the reader of its format and keeps its metadata.
   *
   * @return null when it loaded, or an error message
   */
  public String loadGeomagMetadata ()
  {
    try
    {
      switch (type)
      {
        case IAF:
          ImagCDFile iaf_file = new ImagCDFile ();
          String errmsg = iaf_file.loadFromFile (this);
          if (errmsg != null) return errmsg + ": " + getAbsolutePath ();
          geomag_metadata = new GeomagMetadata (iaf_file.getDataDay (1).getStationID ().trim (), iaf_file.getStartDate (),
                                                new Date (iaf_file.getEndDate ().getTime () - 60000L), IntervalType.MINUTE, 40);
          break;
        case IAGA_2002:
        case IMF:
        case WDC_MINUTE:
        case WDC_HOUR:
          GeomagDataFormat data;
          try (InputStream is = new FileInputStream (this))
          {
            data = type == FileFormat.IAGA_2002 ? Iaga2002.read (is) : type == FileFormat.IMF ? IMFV122.read (is)
                 : type == FileFormat.WDC_MINUTE ? WDCMinute.read (is) : WDCHour.read (is);
          }
          if (data.getDataLength () <= 0) return "No data in file: " + getAbsolutePath ();
          geomag_metadata = new GeomagMetadata (data.getStationCode (), data.getStartDate (),
                                                data.getDataSampleDate (data.getDataLength () - 1),
                                                findInterval (data.getSamplePeriod ()), findQualityLevel (data.getDataType ()));
          break;
        case IMAGCDF:
          ImagCDF imag_cdf = ImagCDFFactory.readImagCDF (this);
          ImagCDFVariableTS time_stamps = imag_cdf.findVectorTimeStamps ();
          long period = Math.round (time_stamps.getSamplePeriod () * 1000.0);
          Date start_date = time_stamps.getStartDate ();
          geomag_metadata = new GeomagMetadata (imag_cdf.getIagaCode (), start_date,
                                                new Date (start_date.getTime () + (time_stamps.getNSamples () - 1) * period),
                                                findInterval (period), imag_cdf.getPublicationLevel () * 10);
          break;
        case K_INDEX:
          DKAFile dka_file = new DKAFile (this);
          if (dka_file.getNDays () <= 0) return "No data in file: " + getAbsolutePath ();
          geomag_metadata = new GeomagMetadata (dka_file.getStationCode (), dka_file.getDay (0).getDate (),
                                                dka_file.getDay (dka_file.getNDays () - 1).getDate (), null, 40);
          break;
        default:
          return "Unrecognised file: " + getAbsolutePath ();
      }
    }
    catch (FileNotFoundException e)
    {
      return "Unable to open file: " + getAbsolutePath ();
    }
    catch (IOException | IMCDFException | ParseException e)
    {
      return (e.getMessage () == null ? "Error reading file" : e.getMessage ()) + ": " + getAbsolutePath ();
    }
    return null;
  }

  /** @return the interval of a sample period in milliseconds (SECOND, MINUTE, HOUR or DAY) */
  private static IntervalType findInterval (long sample_period)
  {
    if (sample_period >= 86400000L) return IntervalType.DAY;
    if (sample_period >= 3600000L) return IntervalType.HOUR;
    if (sample_period >= 60000L) return IntervalType.MINUTE;
    return IntervalType.SECOND;
  }

  /** @return the quality level of a data type, from its first letter (definitive, quasi-definitive, provisional, else variation) */
  private static int findQualityLevel (String data_type)
  {
    String letter = data_type == null || data_type.trim ().isEmpty () ? "" : data_type.trim ().substring (0, 1).toUpperCase ();
    switch (letter)
    {
      case "D": return 40;
      case "Q": return 30;
      case "P": return 20;
      default: return 10;
    }
  }

  /**
   * Finds a file's format from its name: IAF *.bin; IAGA-2002 *.sec, *.min, *.hor, *.day;
   * ImagCDF *.cdf; K indices *.dka; IMF MMMDDYY.code; WDC *.wdc, hour or minute told apart by
   * the length of its first record (120 or 400 characters).
   */
  private static FileFormat findFormat (File file)
  {
    String name = file.getName ().toLowerCase (Locale.ROOT);
    String extension = name.substring (name.lastIndexOf ('.') + 1);
    switch (extension)
    {
      case "bin": return FileFormat.IAF;
      case "sec": case "min": case "hor": case "day": return FileFormat.IAGA_2002;
      case "cdf": return FileFormat.IMAGCDF;
      case "dka": return FileFormat.K_INDEX;
      case "wdc":
        try (BufferedReader reader = new BufferedReader (new FileReader (file)))
        {
          String line = reader.readLine ();
          if (line != null && line.length () == 120) return FileFormat.WDC_HOUR;
          if (line != null && line.length () == 400) return FileFormat.WDC_MINUTE;
        }
        catch (IOException e)
        {
        }
        return FileFormat.UNKNOWN;
    }
    if (name.matches ("(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[0-3][0-9][0-9][0-9]\\.[a-z]{3}"))
    {
      return FileFormat.IMF;
    }
    return FileFormat.UNKNOWN;
  }
}
