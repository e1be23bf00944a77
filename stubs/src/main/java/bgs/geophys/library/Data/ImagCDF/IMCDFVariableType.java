/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.IMCDFVariableType, written for this project
 * from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

/** The kind of data a variable in an ImagCDF file holds */
public class IMCDFVariableType
{
  /** The kinds of variable */
  public enum VariableTypeCode {GeomagneticFieldElement, Temperature}

  private final VariableTypeCode code;

  public IMCDFVariableType (VariableTypeCode code)
  {
    this.code = code;
  }

  /** @return the kind of variable */
  public VariableTypeCode getCode ()
  {
    return code;
  }
}
