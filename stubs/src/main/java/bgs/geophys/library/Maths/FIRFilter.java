/*
 * Stand-in for the library class bgs.geophys.library.Maths.FIRFilter, written for this project
 * from its callers. It is not the library's code.
 */
package bgs.geophys.library.Maths;

/**
 * A finite impulse response filter that makes one output value from a window of input points
 * (for example the Gaussian filter that turns 1-second data into 1-minute values). Missing
 * points are left out and the remaining weights renormalised.
 */
public class FIRFilter
{
  /** Filter type code for a Gaussian filter */
  private static final int FILTER_GAUSSIAN = 3;

  private final double coeffs [];
  private final double missing_data_value;
  private final int max_missing_points;

  /**
   * Makes the filter coefficients.
   *
   * @param filter_type the type of filter: 3 = Gaussian
   * @param n_coeffs the number of coefficients (the window length in points)
   * @param sample_period the period of the input points, in seconds
   * @param filter_parameter for a Gaussian filter, its standard deviation in seconds
   * @param missing_data_value the value that marks a missing input point, also returned when
   *        there are too few points to make a value
   * @param max_missing_points the most missing points that still give a value
   * @throws IllegalArgumentException if the filter type is not known
   */
  public FIRFilter (int filter_type, int n_coeffs, double sample_period, double filter_parameter,
                    double missing_data_value, int max_missing_points)
  {
    if (filter_type != FILTER_GAUSSIAN)
      throw new IllegalArgumentException ("Unknown filter type: " + filter_type);
    this.missing_data_value = missing_data_value;
    this.max_missing_points = max_missing_points;
    coeffs = new double [n_coeffs];
    double sum = 0.0;
    for (int count = 0; count < n_coeffs; count++)
    {
      // time of this point from the centre of the window
      double t = (count - (n_coeffs - 1) / 2.0) * sample_period;
      coeffs [count] = Math.exp (- (t * t) / (2.0 * filter_parameter * filter_parameter));
      sum += coeffs [count];
    }
    for (int count = 0; count < n_coeffs; count++)
      coeffs [count] /= sum;
  }

  /** @return the number of coefficients, the number of points the filter uses */
  public int getNCoeffs ()
  {
    return coeffs.length;
  }

  /**
   * Filters a window that starts at the beginning of the data.
   *
   * @param data the input points, at least getNCoeffs() long
   * @return the filtered value, or the missing data value
   */
  public double applyFilter (double [] data)
  {
    return applyFilter (data, 0);
  }

  /**
   * Filters the getNCoeffs() points from start_index on. Points outside the array count as
   * missing.
   *
   * @param data the input points
   * @param start_index the index of the first point of the window
   * @return the filtered value, or the missing data value when more than the allowed number
   *         of points are missing
   */
  public double applyFilter (double [] data, int start_index)
  {
    double sum = 0.0, weight = 0.0;
    int n_missing = 0;
    for (int count = 0; count < coeffs.length; count++)
    {
      int index = start_index + count;
      if (index < 0 || index >= data.length || data [index] == missing_data_value)
        n_missing ++;
      else
      {
        sum += coeffs [count] * data [index];
        weight += coeffs [count];
      }
    }
    if (n_missing > max_missing_points || weight <= 0.0)
      return missing_data_value;
    return sum / weight;
  }
}
