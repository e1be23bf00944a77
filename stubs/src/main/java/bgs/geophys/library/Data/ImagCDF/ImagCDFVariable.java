/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDFVariable, written for this project
 * from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

/** One data variable of an ImagCDF file: a geomagnetic element (or a temperature) */
public class ImagCDFVariable
{
  private final IMCDFVariableType type;
  private final String field_name;
  private final double valid_min;
  private final double valid_max;
  private final String units;
  private final double fill_value;
  private final String depend_0;
  private final String element_code;
  private final double[] data;
  /** True for one of the three elements of the vector set; set by the ImagCDF that holds this variable */
  boolean vector;

  ImagCDFVariable (IMCDFVariableType type, String field_name, double valid_min, double valid_max,
                   String units, double fill_value, String depend_0, String element_code, double[] data)
  {
    this.type = type;
    this.field_name = field_name;
    this.valid_min = valid_min;
    this.valid_max = valid_max;
    this.units = units;
    this.fill_value = fill_value;
    this.depend_0 = depend_0;
    this.element_code = element_code;
    this.data = data;
  }

  /** @return the samples, fill values where data is missing */
  public double[] getData ()
  {
    return data;
  }

  /** @return the value that marks a missing sample */
  public double getFillValue ()
  {
    return fill_value;
  }

  /** @return the FIELDNAM attribute, e.g. "Geomagnetic Field Element X" */
  public String getFieldName ()
  {
    return field_name;
  }

  /** @return the UNITS attribute, "nT", "Degrees of arc" or "Celsius" */
  public String getUnits ()
  {
    return units;
  }

  /** @return true if this is one of the three elements of the vector set */
  public boolean isVectorGeomagneticData ()
  {
    return isGeomagnetic () && vector;
  }

  /** @return true if this is a scalar element (S, G or F outside the vector set) */
  public boolean isScalarGeomagneticData ()
  {
    return isGeomagnetic () && ! vector;
  }

  boolean isGeomagnetic ()
  {
    return type.getCode () == IMCDFVariableType.VariableTypeCode.GeomagneticFieldElement;
  }

  double getValidMin ()
  {
    return valid_min;
  }

  double getValidMax ()
  {
    return valid_max;
  }

  /** @return the name of the time stamp variable this one depends on */
  String getDepend0 ()
  {
    return depend_0;
  }

  /** @return the element code, e.g. "X", or the temperature's number */
  String getElementCode ()
  {
    return element_code;
  }

  /** @return the name of the variable in the file, e.g. "GeomagneticFieldX" or "Temperature1" */
  String getVarName ()
  {
    return (isGeomagnetic () ? "GeomagneticField" : "Temperature") + element_code;
  }
}
