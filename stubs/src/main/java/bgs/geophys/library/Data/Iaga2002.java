/*
 * Stand-in for the library class bgs.geophys.library.Data.Iaga2002, written for this project
 * from its callers and the public format description. It is not the library's code.
 */
package bgs.geophys.library.Data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bgs.geophys.library.Misc.DateUtils;

/**
 * Data in IAGA-2002 format: 70-character text records, a header (label in column 2, value in
 * column 25), comments, a data header and one record per sample holding four elements. In the
 * file a missing sample is 99999.00 and an element not recorded is 88888.00; D and I are in
 * minutes of arc.
 */
public class Iaga2002 extends GeomagDataFormat
{
  private static final double FILE_MISSING_DATA = 99999.0;
  private static final double FILE_MISSING_COMPONENT = 88888.0;
  /** A number followed by a unit, as in "1.0 seconds" or "1-minute (00:30-01:29)" */
  private static final Pattern PERIOD = Pattern.compile ("([0-9]*\\.?[0-9]+)\\s*-?\\s*(milli|sec|min|hour|day)",
                                                         Pattern.CASE_INSENSITIVE);

  private final String digital_sampling, data_interval_type;
  private String original_component_codes;

  /**
   * Makes an empty data set; add the samples with addData.
   *
   * @param iaga_code the station's IAGA code
   * @param station_name the station's name
   * @param latitude the geodetic latitude in degrees
   * @param longitude the geodetic longitude in degrees, east positive
   * @param elevation the elevation in metres (Double.MAX_VALUE when not known)
   * @param components the element codes of the data columns, 3 or 4 letters, e.g. "HDZS"
   * @param data_type e.g. "Definitive", "Quasi-Definitive", "Provisional", "Variation"
   * @param institute_name the source of the data
   * @param sensor_orientation e.g. "HDZF"
   * @param digital_sampling the instrument's sampling rate, e.g. "1.0 seconds" (may be empty)
   * @param data_interval_type e.g. "1-minute"
   * @throws GeomagDataException if the station code or the element codes are unusable
   */
  public Iaga2002 (String iaga_code, String station_name, double latitude, double longitude,
                   double elevation, String components, String data_type, String institute_name,
                   String sensor_orientation, String digital_sampling, String data_interval_type)
    throws GeomagDataException
  {
    super (iaga_code, station_name, latitude, longitude, elevation, components, data_type,
           institute_name, sensor_orientation);
    if (iaga_code == null || iaga_code.trim ().isEmpty ())
      throw new GeomagDataException ("Missing IAGA code");
    if (components == null || ! components.matches ("[A-Za-z]{3,4}"))
      throw new GeomagDataException ("Element codes must be 3 or 4 letters: " + components);
    this.digital_sampling = digital_sampling;
    this.data_interval_type = data_interval_type;
    this.original_component_codes = components;
  }

  /**
   * Reads an IAGA-2002 file, as read (InputStream) does. The IAF converter calls this form.
   *
   * @param stream the file's contents
   * @param strict not used: the records are read as read (InputStream) reads them
   * @return the data
   * @throws IOException if the stream can't be read, or a line can't be understood
   */
  public static Iaga2002 read (InputStream stream, boolean strict) throws IOException
  {
    return read (stream);
  }

  /**
   * Reads an IAGA-2002 file.
   *
   * @param stream the file's contents
   * @return the data
   * @throws IOException if the stream can't be read, or a line can't be understood (the message
   *         names the line)
   */
  public static Iaga2002 read (InputStream stream) throws IOException
  {
    BufferedReader reader = new BufferedReader (new InputStreamReader (stream, StandardCharsets.ISO_8859_1));
    Map<String, String> headers = new HashMap<> ();
    String column_codes = null;
    List<double []> rows = new ArrayList<> ();
    long start_ms = 0, period = 0;
    String line;
    int line_no = 0;
    while ((line = reader.readLine ()) != null)
    {
      line_no ++;
      if (line.trim ().isEmpty ()) continue;
      if (column_codes != null)
      {
        // a data record: date, time, day of year, four values
        String fields [] = line.length () > 24 ? line.substring (24).trim ().split ("\\s+") : new String [0];
        if (fields.length < 5) throw lineError (line_no, "expected 4 values");
        double row [] = new double [4];
        long time;
        try
        {
          time = parseTime (line);
          for (int count = 0; count < 4; count++) row [count] = Double.parseDouble (fields [count + 1]);
        }
        catch (RuntimeException e)
        {
          throw lineError (line_no, "bad date, time or value");
        }
        if (rows.isEmpty ()) start_ms = time;
        else if (rows.size () == 1 && period == 0) period = time - start_ms;
        long index = period > 0 ? (time - start_ms) / period : -1;
        if (! rows.isEmpty () && (period <= 0 || (time - start_ms) % period != 0 || index < rows.size ()))
          throw lineError (line_no, "sample time out of sequence");
        // samples left out of the file are missing
        while (index > rows.size ())
          rows.add (new double [] {FILE_MISSING_DATA, FILE_MISSING_DATA, FILE_MISSING_DATA, FILE_MISSING_DATA});
        rows.add (row);
      }
      else if (line.startsWith ("DATE"))
      {
        // the data header: the element letter ends each column name
        String names [] = line.replace ('|', ' ').trim ().split ("\\s+");
        StringBuilder codes = new StringBuilder ();
        for (int count = 3; count < names.length; count++)
          codes.append (names [count].charAt (names [count].length () - 1));
        column_codes = codes.toString ();
      }
      else if (line.length () > 1 && line.charAt (0) == ' ' && line.charAt (1) == '#')
        continue; // a comment record: nothing reads comments back
      else if (line.length () > 24 && line.charAt (0) == ' ')
      {
        String label = line.substring (1, 24).trim ().toUpperCase (), value = stripRecord (line.substring (24));
        try
        {
          if (label.startsWith ("GEODETIC") || label.equals ("ELEVATION")) parseNumber (value, 0.0);
        }
        catch (NumberFormatException e)
        {
          throw lineError (line_no, "bad number");
        }
        headers.put (label, value);
      }
      else
        throw lineError (line_no, "not an IAGA-2002 record");
    }
    if (column_codes == null) throw new IOException ("IAGA-2002: no data header record");
    if (rows.size () == 1)
    {
      period = parsePeriod (headers.get ("DATA INTERVAL TYPE"));
      if (period <= 0) throw new IOException ("IAGA-2002: can't tell the sample period");
    }

    Iaga2002 iaga;
    String reported = headers.get ("REPORTED");
    try
    {
      iaga = new Iaga2002 (headers.get ("IAGA CODE"), headers.get ("STATION NAME"),
                           parseNumber (headers.get ("GEODETIC LATITUDE"), 0.0),
                           parseNumber (headers.get ("GEODETIC LONGITUDE"), 0.0),
                           parseNumber (headers.get ("ELEVATION"), Double.MAX_VALUE),
                           (reported == null || reported.isEmpty () ? column_codes : reported).toUpperCase (),
                           headers.get ("DATA TYPE"), headers.get ("SOURCE OF DATA"),
                           headers.get ("SENSOR ORIENTATION"), headers.get ("DIGITAL SAMPLING"),
                           headers.get ("DATA INTERVAL TYPE"));
    }
    catch (GeomagDataException e)
    {
      throw new IOException ("IAGA-2002 header: " + e.getMessage (), e);
    }
    iaga.original_component_codes = column_codes;
    double columns [][] = new double [4][rows.size ()];
    for (int count = 0; count < rows.size (); count++)
    {
      for (int comp = 0; comp < 4; comp++) columns [comp][count] = rows.get (count)[comp];
    }
    iaga.setData (rows.isEmpty () ? null : new Date (start_ms), period, FILE_MISSING_DATA, FILE_MISSING_COMPONENT,
                  columns);
    return iaga;
  }

  /**
   * Sets the samples.
   *
   * @param start_date the time of the first sample
   * @param sample_period the sample period in milliseconds
   * @param missing_data the value marking a missing sample in the arrays
   * @param missing_component the value marking an element not recorded
   * @param c1 the first element's samples (D and I in minutes of arc)
   * @param c2 the second element's samples
   * @param c3 the third element's samples
   * @param c4 the fourth element's samples, or null if there is no fourth element (not used
   *        when the element codes have only three letters)
   * @throws GeomagDataException if a vector element is absent, the arrays differ in length or
   *         the period is not positive
   */
  public void addData (Date start_date, long sample_period, double missing_data, double missing_component,
                       double [] c1, double [] c2, double [] c3, double [] c4)
    throws GeomagDataException
  {
    if (start_date == null || sample_period <= 0)
      throw new GeomagDataException ("A start date and a positive sample period are needed");
    if (c1 == null || c2 == null || c3 == null || c2.length != c1.length || c3.length != c1.length
        || (c4 != null && c4.length != c1.length))
      throw new GeomagDataException ("The element arrays must be present and of equal length");
    // with three element codes the fourth column holds an element that was not recorded
    setData (start_date, sample_period, missing_data, missing_component, c1, c2, c3,
             component_codes.length () < 4 ? null : c4);
  }

  /**
   * Writes the data as an IAGA-2002 file.
   *
   * @param file the file to write
   * @throws IOException if the file can't be written
   */
  public void write (File file) throws IOException
  {
    try (Writer writer = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (file),
                                                                      StandardCharsets.ISO_8859_1)))
    {
      String nl = System.lineSeparator ();
      writer.write (header ("Format", "IAGA-2002") + nl);
      writer.write (header ("Source of Data", institute_name) + nl);
      writer.write (header ("Station Name", station_name) + nl);
      writer.write (header ("IAGA CODE", station_code.toUpperCase ()) + nl);
      writer.write (header ("Geodetic Latitude", String.format (Locale.ROOT, "%.3f", latitude)) + nl);
      writer.write (header ("Geodetic Longitude", String.format (Locale.ROOT, "%.3f", longitude)) + nl);
      writer.write (header ("Elevation", elevation == Double.MAX_VALUE ? "" :
                            new BigDecimal (String.format (Locale.ROOT, "%.3f", elevation)).stripTrailingZeros ().toPlainString ()) + nl);
      writer.write (header ("Reported", component_codes) + nl);
      writer.write (header ("Sensor Orientation", sensor_orientation) + nl);
      writer.write (header ("Digital Sampling", digital_sampling) + nl);
      writer.write (header ("Data Interval Type", data_interval_type) + nl);
      writer.write (header ("Data Type", data_type) + nl);
      StringBuilder data_header = new StringBuilder (pad ("DATE       TIME         DOY", 69) + "|");
      String codes = pad (component_codes.toUpperCase (), 4);
      for (int count = 0; count < 4; count++)
      {
        String name = codes.charAt (count) == ' ' ? "" : station_code.toUpperCase () + codes.charAt (count);
        data_header.replace (32 + count * 10, 32 + count * 10 + name.length (), name);
      }
      writer.write (data_header.toString ().substring (0, 69) + "|" + nl);
      SimpleDateFormat date_format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS DDD", Locale.ROOT);
      date_format.setTimeZone (DateUtils.gmtTimeZone);
      for (int sample = 0; sample < getDataLength (); sample++)
      {
        StringBuilder record = new StringBuilder (date_format.format (getDataSampleDate (sample)) + "   ");
        for (int comp = 0; comp < 4; comp++)
        {
          double value = data [comp][sample];
          if (value == MISSING_DATA_SAMPLE) value = FILE_MISSING_DATA;
          else if (value == MISSING_COMPONENT) value = FILE_MISSING_COMPONENT;
          record.append (String.format (Locale.ROOT, " %9.2f", value));
        }
        writer.write (record + nl);
      }
    }
  }

  /** @return the element codes as named in the data-header record of a file read (for data made
   *          in memory, the codes it was given) */
  public String getOriginalComponentCodes ()
  {
    return original_component_codes;
  }

  /** @return the code of the INTERMAGNET GIN the data came through: IAGA-2002 has no such field,
   *          so this is always null */
  public String getGINCode ()
  {
    return null;
  }

  /** @return the number of samples that hold data in at least one element */
  public int getDataMeanLength ()
  {
    int n_samples = 0;
    for (int sample = 0; sample < getDataLength (); sample++)
    {
      for (int comp = 0; comp < 4; comp++)
      {
        if (data [comp][sample] != MISSING_DATA_SAMPLE && data [comp][sample] != MISSING_COMPONENT)
        {
          n_samples ++;
          break;
        }
      }
    }
    return n_samples;
  }

  /** @return the instrument's sampling period in milliseconds from the "Digital Sampling" header,
   *          or 0 if it gives none */
  public int getInstrumentSamplingPeriod ()
  {
    return (int) parsePeriod (digital_sampling);
  }

  /** @return a header record: label from column 2, value from column 25, '|' in column 70 */
  private static String header (String label, String value)
  {
    String text = value == null ? "" : value;
    return " " + pad (label, 23) + pad (text.length () > 45 ? text.substring (0, 45) : text, 45) + "|";
  }

  private static String pad (String text, int length)
  {
    return String.format ("%-" + length + "s", text);
  }

  /** @return the text of a header value, without the closing '|' and spaces */
  private static String stripRecord (String text)
  {
    text = text.trim ();
    if (text.endsWith ("|")) text = text.substring (0, text.length () - 1).trim ();
    return text;
  }

  /** @return the time of a data record (columns 1-23) in milliseconds since 1970; hour 24 is allowed */
  private static long parseTime (String line)
  {
    LocalDate date = LocalDate.of (Integer.parseInt (line.substring (0, 4)), Integer.parseInt (line.substring (5, 7)),
                                   Integer.parseInt (line.substring (8, 10)));
    return date.toEpochDay () * 86400000L + Integer.parseInt (line.substring (11, 13)) * 3600000L
           + Integer.parseInt (line.substring (14, 16)) * 60000L
           + Math.round (Double.parseDouble (line.substring (17, 23)) * 1000.0);
  }

  /** @return a header number, or the default when the header is absent or empty */
  private static double parseNumber (String value, double absent)
  {
    return value == null || value.isEmpty () ? absent : Double.parseDouble (value);
  }

  /** @return the period in milliseconds given by text such as "1-minute" or "0.01 seconds", or 0 */
  private static long parsePeriod (String text)
  {
    Matcher matcher = PERIOD.matcher (text == null ? "" : text);
    if (! matcher.find ()) return 0;
    double ms;
    switch (matcher.group (2).toLowerCase ())
    {
      case "milli": ms = 1.0; break;
      case "sec": ms = 1000.0; break;
      case "min": ms = 60000.0; break;
      case "hour": ms = 3600000.0; break;
      default: ms = 86400000.0; break;
    }
    return Math.round (Double.parseDouble (matcher.group (1)) * ms);
  }

  private static IOException lineError (int line_no, String problem)
  {
    return new IOException ("IAGA-2002 line " + line_no + ": " + problem);
  }
}
