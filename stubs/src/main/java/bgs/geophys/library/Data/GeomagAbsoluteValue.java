/*
 * Stand-in for the library class bgs.geophys.library.Data.GeomagAbsoluteValue, written for this
 * project from its callers. It is not the library's code.
 */
package bgs.geophys.library.Data;

/**
 * One sample of the geomagnetic field: three vector elements in a given orientation and a fourth
 * value, from which any of the field elements can be had.
 *
 * Orientation codes: 1 = XYZ, 2 = HDZ, 3 = DIF (any other is unknown).
 * Element codes: 1 X, 2 Y, 3 Z, 4 H, 5 D, 6 I, 7 F (computed from the vector), 8 S (scalar F),
 * 9 G (F from the vector minus S), 13 none.
 * The fourth value is read by its f_type: 8 = S, 9 = G; with any other f_type (7 = an F of unknown
 * source, 13 = none) S and G are not recorded.
 * Angle units: 2 = degrees, 3 = minutes of arc. Intensities are in nT.
 */
public class GeomagAbsoluteValue
{
  /** The element letters, indexed by element code */
  private static final String NAMES = " XYZHDIFSG";
  /** For each orientation and vector element code 1-7, the inputs needed (bit 0 = c1, 1 = c2, 2 = c3) */
  private static final int NEEDS [][] = {{1, 2, 4, 3, 3, 7, 7}, {3, 3, 4, 1, 2, 5, 5}, {7, 7, 6, 6, 1, 2, 4}};
  /** For each orientation and vector element code 1-7, the input holding it, or -1 if computed */
  private static final int NATIVE [][] = {{0, 1, 2, -1, -1, -1, -1}, {-1, -1, 2, 0, 1, -1, -1}, {-1, -1, -1, -1, 0, 1, 2}};

  private final double values [];
  private final int f_type, orientation, angle_units;
  private final double missing_data_value, missing_component_value;

  /**
   * @param c1 the first vector element
   * @param c2 the second vector element
   * @param c3 the third vector element
   * @param c4 the fourth value, read according to f_type
   * @param f_type the element code of the fourth value (8 S, 9 G, 7 F, 13 none)
   * @param missing_data_value the value of a missing sample
   * @param missing_component_value the value of an element that was not recorded
   * @param orientation 1 XYZ, 2 HDZ, 3 DIF
   * @param angle_units the units of D and I in the inputs: 2 degrees, 3 minutes of arc
   */
  public GeomagAbsoluteValue (double c1, double c2, double c3, double c4, int f_type,
                              double missing_data_value, double missing_component_value,
                              int orientation, int angle_units)
  {
    this.values = new double [] {c1, c2, c3, c4};
    this.f_type = f_type;
    this.missing_data_value = missing_data_value;
    this.missing_component_value = missing_component_value;
    this.orientation = orientation;
    this.angle_units = angle_units;
  }

  /**
   * As the 9-argument form, with one value marking both missing samples and elements not recorded.
   */
  public GeomagAbsoluteValue (double c1, double c2, double c3, double c4, int f_type,
                              double missing_value, int orientation, int angle_units)
  {
    this (c1, c2, c3, c4, f_type, missing_value, missing_value, orientation, angle_units);
  }

  /**
   * @param element_code the element wanted (1-9)
   * @param angle_units the units for D and I: 2 degrees, 3 minutes of arc
   * @return the element, the missing data value if an input it needs is missing, or the missing
   *         component value if it can't be had from what was recorded
   */
  public double getComponent (int element_code, int angle_units)
  {
    if (element_code == 8) return getFScalar ();
    if (element_code == 9) return getFDiff ();
    if (element_code < 1 || element_code > 7 || orientation < 1 || orientation > 3)
      return missing_component_value;
    int needs = NEEDS [orientation - 1][element_code - 1];
    if (isMissing (needs, missing_data_value)) return missing_data_value;
    if (isMissing (needs, missing_component_value)) return missing_component_value;
    boolean angle = element_code == 5 || element_code == 6;
    int input = NATIVE [orientation - 1][element_code - 1];
    if (input >= 0)
    {
      // pass the recorded value through, converting angle units only when they differ
      if (! angle || angle_units == this.angle_units) return values [input];
      return fromDegrees (toDegrees (values [input], this.angle_units), angle_units);
    }
    double x, y, z;
    switch (orientation)
    {
      case 1:
        x = values [0];
        y = values [1];
        z = values [2];
        break;
      case 2:
        double d = Math.toRadians (toDegrees (values [1], this.angle_units));
        x = values [0] * Math.cos (d);
        y = values [0] * Math.sin (d);
        z = values [2];
        break;
      default:
        double dec = Math.toRadians (toDegrees (values [0], this.angle_units));
        double inc = Math.toRadians (toDegrees (values [1], this.angle_units));
        double h = values [2] * Math.cos (inc);
        x = h * Math.cos (dec);
        y = h * Math.sin (dec);
        z = values [2] * Math.sin (inc);
        break;
    }
    double h = Math.hypot (x, y);
    switch (element_code)
    {
      case 1: return x;
      case 2: return y;
      case 3: return z;
      case 4: return h;
      case 5: return fromDegrees (Math.toDegrees (Math.atan2 (y, x)), angle_units);
      case 6: return fromDegrees (Math.toDegrees (Math.atan2 (z, h)), angle_units);
      default: return Math.hypot (h, z);
    }
  }

  /** @return the value that marks a missing sample */
  public double getMissingDataValue ()
  {
    return missing_data_value;
  }

  /** @return the value that marks an element that was not recorded */
  public double getMissingComponentValue ()
  {
    return missing_component_value;
  }

  /** @return the orientation the sample was given in: 1 XYZ, 2 HDZ, 3 DIF */
  public int getNativeOrientation ()
  {
    return orientation;
  }

  /** @return the element code of the fourth value */
  public int getFScalarType ()
  {
    return f_type;
  }

  /** @return the scalar F (S): the fourth value, or F from the vector minus G */
  public double getFScalar ()
  {
    if (f_type == 8) return fourth ();
    if (f_type == 9) return vectorFMinusFourth ();
    return missing_component_value;
  }

  /** @return G, F from the vector minus the scalar F: the fourth value, or computed from S */
  public double getFDiff ()
  {
    if (f_type == 9) return fourth ();
    if (f_type == 8) return vectorFMinusFourth ();
    return missing_component_value;
  }

  /**
   * @param element_code an element code (1-9)
   * @return its letter, e.g. "X", "D", "S", "G"; an empty string for any other code
   */
  public static String getComponentName (int element_code)
  {
    if (element_code < 1 || element_code >= NAMES.length ()) return "";
    return NAMES.substring (element_code, element_code + 1);
  }

  /** @return the fourth value, or the matching missing value */
  private double fourth ()
  {
    if (values [3] == missing_data_value) return missing_data_value;
    if (values [3] == missing_component_value) return missing_component_value;
    return values [3];
  }

  /** @return F from the vector minus the fourth value (S = F - G, G = F - S), or the matching
   *          missing value */
  private double vectorFMinusFourth ()
  {
    if (orientation < 1 || orientation > 3) return missing_component_value;
    int needs = NEEDS [orientation - 1][6] | 8;
    if (isMissing (needs, missing_data_value)) return missing_data_value;
    if (isMissing (needs, missing_component_value)) return missing_component_value;
    return getComponent (7, angle_units) - values [3];
  }

  /** @return true if any input picked by the bit mask equals the marker */
  private boolean isMissing (int needs, double marker)
  {
    for (int count = 0; count < 4; count++)
    {
      if ((needs & (1 << count)) != 0 && values [count] == marker) return true;
    }
    return false;
  }

  private static double toDegrees (double angle, int units)
  {
    return units == 3 ? angle / 60.0 : angle;
  }

  private static double fromDegrees (double degrees, int units)
  {
    return units == 3 ? degrees * 60.0 : degrees;
  }
}
