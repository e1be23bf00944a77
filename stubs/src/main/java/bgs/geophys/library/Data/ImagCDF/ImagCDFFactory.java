/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDFFactory, written for
 * this project from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import uk.ac.bristol.star.cdf.AttributeEntry;
import uk.ac.bristol.star.cdf.CdfContent;
import uk.ac.bristol.star.cdf.CdfReader;
import uk.ac.bristol.star.cdf.DataType;
import uk.ac.bristol.star.cdf.GlobalAttribute;
import uk.ac.bristol.star.cdf.Variable;
import uk.ac.bristol.star.cdf.VariableAttribute;

/** Makes ImagCDF objects and their variables, from a file or from data */
public class ImagCDFFactory
{
  /** The global attribute values that mark an ImagCDF file of this version */
  static final String FORMAT_DESCRIPTION = "INTERMAGNET CDF Format";
  static final String FORMAT_VERSION = "1.2";
  static final String TITLE = "Geomagnetic time series data";

  /**
   * Read an ImagCDF file.
   *
   * @param file the file
   * @return its contents
   * @throws IMCDFException if the file can't be read as a CDF file or has no PublicationLevel
   *         of 1 to 4
   */
  public static ImagCDF readImagCDF (File file) throws IMCDFException
  {
    try
    {
      CdfContent content = new CdfContent (new CdfReader (file));
      Map<String, Object[]> globals = new HashMap<String, Object[]> ();
      for (GlobalAttribute attribute : content.getGlobalAttributes ())
      {
        List<Object> values = new ArrayList<Object> ();
        for (AttributeEntry entry : attribute.getEntries ())
        {
          Object value = entry == null ? null : entry.getShapedValue ();
          if (value != null)
          {
            values.add (value);
          }
        }
        globals.put (attribute.getName (), values.toArray ());
      }
      String level = text (globals, "PublicationLevel").trim ();
      if (! level.matches ("[1-4]"))
      {
        throw new IMCDFException ("Bad or missing PublicationLevel");
      }
      IMCDFPublicationLevel publication_level =
        new IMCDFPublicationLevel (IMCDFPublicationLevel.PublicationLevel.values ()[Integer.parseInt (level) - 1]);
      List<ImagCDFVariable> elements = new ArrayList<ImagCDFVariable> ();
      List<ImagCDFVariable> temperatures = new ArrayList<ImagCDFVariable> ();
      List<ImagCDFVariableTS> time_stamps = new ArrayList<ImagCDFVariableTS> ();
      for (Variable variable : content.getVariables ())
      {
        String name = variable.getName ();
        Object record = variable.createRawValueArray ();
        int n_records = variable.getRecordCount ();
        if (isTT2000 (variable.getDataType ()))
        {
          long[] tt2000 = new long[n_records];
          for (int count = 0; count < n_records; count++)
          {
            variable.readRawRecord (count, record);
            tt2000[count] = Array.getLong (record, 0);
          }
          time_stamps.add (new ImagCDFVariableTS (name, tt2000));
        }
        else if (name.startsWith ("GeomagneticField") || name.startsWith ("Temperature"))
        {
          boolean geomagnetic = name.startsWith ("GeomagneticField");
          Map<String, Object> attributes = new HashMap<String, Object> ();
          for (VariableAttribute attribute : content.getVariableAttributes ())
          {
            AttributeEntry entry = attribute.getEntry (variable);
            if (entry != null)
            {
              attributes.put (attribute.getName (), entry.getShapedValue ());
            }
          }
          // a fill value that is NaN (or none) becomes 99999.0, as are the missing samples
          double fill_value = number (attributes.get ("FILLVAL"));
          if (Double.isNaN (fill_value))
          {
            fill_value = 99999.0;
          }
          double[] data = new double[n_records];
          for (int count = 0; count < n_records; count++)
          {
            variable.readRawRecord (count, record);
            data[count] = Array.getDouble (record, 0);
            if (Double.isNaN (data[count]))
            {
              data[count] = fill_value;
            }
          }
          IMCDFVariableType type = new IMCDFVariableType (geomagnetic ? IMCDFVariableType.VariableTypeCode.GeomagneticFieldElement
                                                          : IMCDFVariableType.VariableTypeCode.Temperature);
          (geomagnetic ? elements : temperatures).add (
            new ImagCDFVariable (type, string (attributes.get ("FIELDNAM")), number (attributes.get ("VALIDMIN")),
                                 number (attributes.get ("VALIDMAX")), string (attributes.get ("UNITS")), fill_value,
                                 string (attributes.get ("DEPEND_0")),
                                 name.substring (geomagnetic ? "GeomagneticField".length () : "Temperature".length ()), data));
        }
      }
      // the global attributes that nothing reads back (PublicationDate, the Standard ones,
      // UniqueIdentifier, ParentIdentifiers, ReferenceLinks) are not read
      return new ImagCDF (text (globals, "FormatDescription"), text (globals, "FormatVersion"), text (globals, "Title"),
                          text (globals, "IagaCode"), globals.containsKey ("ElementsRecorded") ? text (globals, "ElementsRecorded") : null,
                          publication_level, null, text (globals, "ObservatoryName"), number (globals, "Latitude"),
                          number (globals, "Longitude"), number (globals, "Elevation"), text (globals, "Institution"),
                          text (globals, "VectorSensOrient"), null, null, null, null, text (globals, "Source"), null, null, null,
                          elements.toArray (new ImagCDFVariable[0]), temperatures.toArray (new ImagCDFVariable[0]),
                          time_stamps.toArray (new ImagCDFVariableTS[0]));
    }
    catch (IOException | RuntimeException e)
    {
      // jcdf meets a cut-short file with an exception that has no message
      throw new IMCDFException ("Error reading CDF file: " + (e.getMessage () == null ? "file damaged or cut short" : e.getMessage ()));
    }
  }

  /** @return true for CDF_TIME_TT2000 (jcdf may hand out its own instance of the type, so compare names) */
  private static boolean isTT2000 (DataType type)
  {
    return type.getName ().equals (DataType.TIME_TT2000.getName ());
  }

  /** @return the entries of a global attribute as text, joined by ", " ("" if it is missing) */
  private static String text (Map<String, Object[]> globals, String name)
  {
    List<String> strings = new ArrayList<String> ();
    for (Object value : globals.getOrDefault (name, new Object[0]))
    {
      strings.add (string (value));
    }
    return String.join (", ", strings);
  }

  /** @return the first entry of a global attribute as a number, 99999.0 if it is missing */
  private static double number (Map<String, Object[]> globals, String name)
  {
    Object[] values = globals.getOrDefault (name, new Object[0]);
    double value = values.length > 0 ? number (values[0]) : Double.NaN;
    return Double.isNaN (value) ? 99999.0 : value;
  }

  /** @return an attribute value as a number (a number written as text too), NaN if it is none */
  private static double number (Object value)
  {
    if (value instanceof Number)
    {
      return ((Number) value).doubleValue ();
    }
    try
    {
      return Double.parseDouble (string (value).trim ());
    }
    catch (NumberFormatException e)
    {
      return Double.NaN;
    }
  }

  /** @return an attribute value as text, "" for none */
  private static String string (Object value)
  {
    return value == null ? "" : value.toString ();
  }

  /**
   * Make regularly spaced time stamps.
   *
   * @param start the first time stamp
   * @param sample_period the time between stamps in seconds
   * @param n_samples the number of stamps
   * @param var_name the name of the variable, e.g. "GeomagneticVectorTimes"
   * @return the time stamps
   * @throws IMCDFException if an argument is unusable
   */
  public static ImagCDFVariableTS createImagCDFVariableTS (Date start, double sample_period, int n_samples, String var_name)
    throws IMCDFException
  {
    if (start == null || ! (sample_period > 0.0) || n_samples < 0 || var_name == null || var_name.isEmpty ())
    {
      throw new IMCDFException ("Bad time stamp parameters for " + var_name);
    }
    long[] tt2000 = new long[n_samples];
    for (int count = 0; count < n_samples; count++)
    {
      tt2000[count] = TT2000.fromUtcMillis (start.getTime () + Math.round (count * sample_period * 1000.0));
    }
    return new ImagCDFVariableTS (var_name, tt2000);
  }

  /**
   * Make a data variable from part of an array.
   *
   * @param type the kind of variable
   * @param field_name the FIELDNAM attribute, e.g. "Geomagnetic Field Element X"
   * @param valid_min the VALIDMIN attribute
   * @param valid_max the VALIDMAX attribute
   * @param units the UNITS attribute
   * @param fill_value the FILLVAL attribute, the value of missing samples
   * @param depend_0 the name of the variable's time stamps
   * @param element_code the element code, e.g. "X" (for a temperature its number)
   * @param data the samples
   * @param start_index the index in data of the first sample to use
   * @param n_samples the number of samples to use
   * @return the variable, with its own copy of the samples
   * @throws IMCDFException if an argument is unusable
   */
  public static ImagCDFVariable createImagCDFVariable (IMCDFVariableType type, String field_name,
                                                       double valid_min, double valid_max, String units,
                                                       double fill_value, String depend_0, String element_code,
                                                       double[] data, int start_index, int n_samples)
    throws IMCDFException
  {
    if (type == null || field_name == null || units == null || depend_0 == null || element_code == null
        || element_code.isEmpty () || data == null || start_index < 0 || n_samples < 0
        || start_index + n_samples > data.length)
    {
      throw new IMCDFException ("Bad parameters for variable " + field_name);
    }
    return new ImagCDFVariable (type, field_name, valid_min, valid_max, units, fill_value, depend_0,
                                element_code, Arrays.copyOfRange (data, start_index, start_index + n_samples));
  }

  /**
   * @param element_name a geomagnetic element code, e.g. "X"
   * @param max true for the VALIDMAX value, false for VALIDMIN
   * @return the valid limit: D -360 to 360 and I -90 to 90 degrees; F, S and H 0 and the rest
   *         -88880 to 88880 nT (F and S up to 79999 nT)
   * @throws IMCDFException for an unknown element code
   */
  public static double getValidMaxMin (String element_name, boolean max) throws IMCDFException
  {
    switch (checkCode (element_name))
    {
      case "D":
        return max ? 360.0 : -360.0;
      case "I":
        return max ? 90.0 : -90.0;
      case "F":
      case "S":
        return max ? 79999.0 : 0.0;
      case "H":
        return max ? 88880.0 : 0.0;
      default:
        return max ? 88880.0 : -88880.0;
    }
  }

  /**
   * @param element_name a geomagnetic element code, e.g. "X"
   * @return "Degrees of arc" for D and I, "nT" for the others
   * @throws IMCDFException for an unknown element code
   */
  public static String getUnits (String element_name) throws IMCDFException
  {
    String code = checkCode (element_name);
    return code.equals ("D") || code.equals ("I") ? "Degrees of arc" : "nT";
  }

  /** @return the element code in upper case, if it is one of the ImagCDF element codes */
  private static String checkCode (String element_name) throws IMCDFException
  {
    String code = element_name == null ? "" : element_name.toUpperCase ();
    if (code.length () != 1 || "XYZHDIEVFSG".indexOf (code) < 0)
    {
      throw new IMCDFException ("Unknown geomagnetic element: " + element_name);
    }
    return code;
  }

  /**
   * Make an ImagCDF from data, ready to write. ElementsRecorded is made from the element codes in order.
   *
   * @param iaga_code the IAGA code of the observatory
   * @param publication_level the publication level
   * @param publication_date the publication date
   * @param observatory_name the observatory's name
   * @param latitude latitude in degrees
   * @param longitude longitude in degrees
   * @param elevation elevation in metres
   * @param institution the institution
   * @param vector_sens_orient the vector sensor orientation, e.g. "HDZ" (may be null)
   * @param standard_level "None", "Partial" or "Full"
   * @param standard_name e.g. "INTERMAGNET_1-Minute" (may be null)
   * @param standard_version the standard's version (may be null)
   * @param partial_stand_desc the parts of the standard met, e.g. "IMOM-01,IMOM-16" (may be null)
   * @param source "institute", "INTERMAGNET" or "WDC"
   * @param unique_identifier e.g. a DOI (may be null)
   * @param parent_identifiers identifiers of the data this came from (may be null)
   * @param reference_links links to further information (may be null)
   * @param elements the geomagnetic elements
   * @param temperatures temperature variables (may be null)
   * @param time_stamps the time stamps the variables depend on
   * @return the ImagCDF
   * @throws IMCDFException if there are no elements, or a variable's time stamps are missing
   */
  public static ImagCDF createImagCDF (String iaga_code, IMCDFPublicationLevel publication_level, Date publication_date,
                                       String observatory_name, double latitude, double longitude, double elevation,
                                       String institution, String vector_sens_orient, String standard_level,
                                       String standard_name, String standard_version, String partial_stand_desc,
                                       String source, String unique_identifier, String[] parent_identifiers,
                                       URL[] reference_links, ImagCDFVariable[] elements, ImagCDFVariable[] temperatures,
                                       ImagCDFVariableTS[] time_stamps)
    throws IMCDFException
  {
    if (iaga_code == null || publication_level == null || elements == null || elements.length == 0 || time_stamps == null)
    {
      throw new IMCDFException ("Missing IAGA code, publication level, elements or time stamps");
    }
    ImagCDF imag_cdf = new ImagCDF (FORMAT_DESCRIPTION, FORMAT_VERSION, TITLE, iaga_code, null, publication_level,
                                    publication_date, observatory_name, latitude, longitude, elevation, institution,
                                    vector_sens_orient, standard_level, standard_name, standard_version,
                                    partial_stand_desc, source, unique_identifier, parent_identifiers,
                                    reference_links, elements, temperatures, time_stamps);
    List<ImagCDFVariable> variables = new ArrayList<ImagCDFVariable> (Arrays.asList (elements));
    if (temperatures != null)
    {
      variables.addAll (Arrays.asList (temperatures));
    }
    for (ImagCDFVariable variable : variables)
    {
      ImagCDFVariableTS stamps = imag_cdf.findTimeStamps (variable);
      if (stamps == null || stamps.getNSamples () != variable.getData ().length)
      {
        throw new IMCDFException ("No time stamps of the right length for " + variable.getFieldName ());
      }
    }
    return imag_cdf;
  }
}
