/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDF, written for this
 * project from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An INTERMAGNET CDF (ImagCDF) file in memory: its global attributes, its data variables and
 * their time stamps. Made by ImagCDFFactory, from a file or from data.
 */
public class ImagCDF
{
  private final String format_description;
  private final String format_version;
  private final String title;
  private final String iaga_code;
  private final String elements_recorded;
  private final IMCDFPublicationLevel publication_level;
  private final Date publication_date;
  private final String observatory_name;
  private final double latitude;
  private final double longitude;
  private final double elevation;
  private final String institution;
  private final String vector_sens_orient;
  private final String standard_level;
  private final String standard_name;
  private final String standard_version;
  private final String partial_stand_desc;
  private final String source;
  private final String unique_identifier;
  private final String[] parent_identifiers;
  private final URL[] reference_links;
  private final ImagCDFVariable[] elements;
  private final ImagCDFVariable[] temperatures;
  private final ImagCDFVariableTS[] time_stamps;
  private final List<IMCDFWriteProgressListener> listeners = new ArrayList<IMCDFWriteProgressListener> ();

  /**
   * Strings given as null are held as "". A null elements_recorded is made from the element
   * codes in order.
   */
  ImagCDF (String format_description, String format_version, String title, String iaga_code,
           String elements_recorded, IMCDFPublicationLevel publication_level, Date publication_date,
           String observatory_name, double latitude, double longitude, double elevation,
           String institution, String vector_sens_orient, String standard_level,
           String standard_name, String standard_version, String partial_stand_desc, String source,
           String unique_identifier, String[] parent_identifiers, URL[] reference_links,
           ImagCDFVariable[] elements, ImagCDFVariable[] temperatures, ImagCDFVariableTS[] time_stamps)
  {
    this.format_description = text (format_description);
    this.format_version = text (format_version);
    this.title = text (title);
    this.iaga_code = text (iaga_code);
    this.publication_level = publication_level;
    this.publication_date = publication_date;
    this.observatory_name = text (observatory_name);
    this.latitude = latitude;
    this.longitude = longitude;
    this.elevation = elevation;
    this.institution = text (institution);
    this.vector_sens_orient = text (vector_sens_orient);
    this.standard_level = text (standard_level);
    this.standard_name = text (standard_name);
    this.standard_version = text (standard_version);
    this.partial_stand_desc = text (partial_stand_desc);
    this.source = text (source);
    this.unique_identifier = text (unique_identifier);
    this.parent_identifiers = parent_identifiers == null ? new String[0] : parent_identifiers;
    this.reference_links = reference_links == null ? new URL[0] : reference_links;
    this.elements = elements == null ? new ImagCDFVariable[0] : elements;
    this.temperatures = temperatures == null ? new ImagCDFVariable[0] : temperatures;
    this.time_stamps = time_stamps == null ? new ImagCDFVariableTS[0] : time_stamps;
    if (elements_recorded == null)
    {
      elements_recorded = "";
      for (ImagCDFVariable element : this.elements)
      {
        elements_recorded += element.getElementCode ();
      }
    }
    this.elements_recorded = elements_recorded;
    // the vector set is the first three codes of ElementsRecorded, e.g. HDZ in HDZS or DIF
    String vector_set = elements_recorded.substring (0, Math.min (3, elements_recorded.length ())).toUpperCase ();
    for (ImagCDFVariable element : this.elements)
    {
      element.vector = element.getElementCode ().length () == 1
        && vector_set.contains (element.getElementCode ().toUpperCase ());
    }
  }

  private static String text (String string)
  {
    return string == null ? "" : string;
  }

  /** @return the indices of the three vector elements in ElementsRecorded order, or null if there are not three */
  public int[] findVectorElements ()
  {
    int[] indices = new int[3];
    int n_found = 0;
    String vector_set = elements_recorded.toUpperCase ();
    for (int code_count = 0; code_count < Math.min (3, vector_set.length ()); code_count++)
    {
      int index = findElement (vector_set.substring (code_count, code_count + 1));
      if (index >= 0 && elements[index].isVectorGeomagneticData ())
      {
        indices[n_found++] = index;
      }
    }
    return n_found == 3 ? indices : null;
  }

  /** @return the index of the first scalar element, or -1 if there is none */
  public int findScalarElement ()
  {
    for (int count = 0; count < elements.length; count++)
    {
      if (elements[count].isScalarGeomagneticData ())
      {
        return count;
      }
    }
    return -1;
  }

  private int findElement (String code)
  {
    for (int count = 0; count < elements.length; count++)
    {
      if (elements[count].getElementCode ().equalsIgnoreCase (code))
      {
        return count;
      }
    }
    return -1;
  }

  /**
   * @return the time stamps of the (first) vector element
   * @throws IMCDFException if there are no vector elements or the first has no time stamps
   */
  public ImagCDFVariableTS findVectorTimeStamps () throws IMCDFException
  {
    for (ImagCDFVariable element : elements)
    {
      if (element.isVectorGeomagneticData ())
      {
        ImagCDFVariableTS found = findTimeStamps (element);
        if (found != null)
        {
          return found;
        }
        break;
      }
    }
    throw new IMCDFException ("Missing time stamps for the vector data");
  }

  /** @return the time stamps of the scalar element, or null if there is none */
  public ImagCDFVariableTS findScalarTimeStamps ()
  {
    int index = findScalarElement ();
    return index < 0 ? null : findTimeStamps (elements[index]);
  }

  /** @return the time stamps that the variable depends on (its DEPEND_0), or null if there are none */
  public ImagCDFVariableTS findTimeStamps (ImagCDFVariable variable)
  {
    for (ImagCDFVariableTS stamps : time_stamps)
    {
      if (stamps.getVarName ().equals (variable.getDepend0 ()))
      {
        return stamps;
      }
    }
    return null;
  }

  /** @return the geomagnetic element at the index */
  public ImagCDFVariable getElement (int index)
  {
    return elements[index];
  }

  /** @return the number of geomagnetic elements */
  public int getNElements ()
  {
    return elements.length;
  }

  /**
   * @param vector_indices indices of the vector elements, may be null
   * @param scalar_index index of the scalar element, below 0 for none
   * @return the codes of those elements run together, e.g. "HDZS"
   */
  public String getElementCodes (int[] vector_indices, int scalar_index)
  {
    String codes = "";
    if (vector_indices != null)
    {
      for (int index : vector_indices)
      {
        codes += elements[index].getElementCode ();
      }
    }
    if (scalar_index >= 0)
    {
      codes += elements[scalar_index].getElementCode ();
    }
    return codes;
  }

  public String getFormatDescription ()
  {
    return format_description;
  }

  public String getFormatVersion ()
  {
    return format_version;
  }

  public String getTitle ()
  {
    return title;
  }

  public String getIagaCode ()
  {
    return iaga_code;
  }

  public String getElementsRecorded ()
  {
    return elements_recorded;
  }

  /** @return the publication level, 1 (raw) to 4 (definitive) */
  public int getPublicationLevel ()
  {
    return publication_level.getLevel ().ordinal () + 1;
  }

  public String getObservatoryName ()
  {
    return observatory_name;
  }

  /** @return the latitude in degrees */
  public double getLatitude ()
  {
    return latitude;
  }

  /** @return the longitude in degrees */
  public double getLongitude ()
  {
    return longitude;
  }

  /** @return the elevation in metres */
  public double getElevation ()
  {
    return elevation;
  }

  public String getInstitution ()
  {
    return institution;
  }

  public String getVectorSensorOrientation ()
  {
    return vector_sens_orient;
  }

  public String getSource ()
  {
    return source;
  }

  /** @param listener told the progress of later writes; it may stop them */
  public void addWriteProgressListener (IMCDFWriteProgressListener listener)
  {
    listeners.add (listener);
  }

  /**
   * Write the file as an uncompressed single-file CDF version 3.
   *
   * @param file the file to write
   * @param compress not used: this stand-in writes uncompressed files only
   * @param overwrite true to replace a file that exists already
   * @throws IMCDFException if the file exists (and overwrite is false), a listener stopped the
   *         write, or the file can't be written; a file left half written is deleted
   */
  public void write (File file, boolean compress, boolean overwrite) throws IMCDFException
  {
    if (file.exists () && ! overwrite)
    {
      throw new IMCDFException ("File already exists: " + file.getAbsolutePath ());
    }
    CDFWriter writer = new CDFWriter ();
    writer.addGlobal ("FormatDescription", format_description);
    writer.addGlobal ("FormatVersion", format_version);
    writer.addGlobal ("Title", title);
    writer.addGlobal ("IagaCode", iaga_code);
    writer.addGlobal ("ElementsRecorded", elements_recorded);
    writer.addGlobal ("PublicationLevel", publication_level.toString ());
    writer.addGlobal ("PublicationDate", publication_date);
    writer.addGlobal ("ObservatoryName", observatory_name);
    writer.addGlobal ("Latitude", latitude);
    writer.addGlobal ("Longitude", longitude);
    writer.addGlobal ("Elevation", elevation);
    writer.addGlobal ("Institution", institution);
    writer.addGlobal ("VectorSensOrient", vector_sens_orient);
    writer.addGlobal ("StandardLevel", standard_level);
    writer.addGlobal ("StandardName", standard_name);
    writer.addGlobal ("StandardVersion", standard_version);
    writer.addGlobal ("PartialStandDesc", partial_stand_desc);
    writer.addGlobal ("Source", source);
    writer.addGlobal ("UniqueIdentifier", unique_identifier);
    writer.addGlobal ("ParentIdentifiers", (Object[]) parent_identifiers);
    String[] links = new String[reference_links.length];
    for (int count = 0; count < links.length; count++)
    {
      links[count] = reference_links[count] == null ? null : reference_links[count].toString ();
    }
    writer.addGlobal ("ReferenceLinks", (Object[]) links);
    List<ImagCDFVariable> variables = new ArrayList<ImagCDFVariable> (Arrays.asList (elements));
    variables.addAll (Arrays.asList (temperatures));
    for (ImagCDFVariable variable : variables)
    {
      int var_num = writer.addVariable (variable.getVarName (), variable.getData ());
      writer.addVariableAttribute ("FIELDNAM", var_num, variable.getFieldName ());
      writer.addVariableAttribute ("UNITS", var_num, variable.getUnits ());
      writer.addVariableAttribute ("FILLVAL", var_num, variable.getFillValue ());
      writer.addVariableAttribute ("VALIDMIN", var_num, variable.getValidMin ());
      writer.addVariableAttribute ("VALIDMAX", var_num, variable.getValidMax ());
      writer.addVariableAttribute ("DEPEND_0", var_num, variable.getDepend0 ());
      writer.addVariableAttribute ("DISPLAY_TYPE", var_num, "time_series");
      writer.addVariableAttribute ("LABLAXIS", var_num, variable.isGeomagnetic () ? variable.getElementCode () : variable.getVarName ());
    }
    for (ImagCDFVariableTS stamps : time_stamps)
    {
      writer.addTimeVariable (stamps.getVarName (), stamps.getTT2000 ());
    }
    boolean done = false;
    try
    {
      done = writer.write (file, this::tellListeners);
    }
    catch (IOException e)
    {
      throw new IMCDFException ("Error writing " + file.getAbsolutePath () + ": " + e.getMessage ());
    }
    finally
    {
      if (! done)
      {
        file.delete ();
      }
    }
    if (! done)
    {
      throw new IMCDFException ("Writing stopped: " + file.getAbsolutePath ());
    }
  }

  /** @return false if any listener asks for the write to stop */
  private boolean tellListeners (int percent_complete)
  {
    boolean go_on = true;
    for (IMCDFWriteProgressListener listener : listeners)
    {
      go_on &= listener.percentComplete (percent_complete);
    }
    return go_on;
  }
}
