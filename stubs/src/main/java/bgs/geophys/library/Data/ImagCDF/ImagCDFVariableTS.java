/*
 * Stands in for the library class bgs.geophys.library.Data.ImagCDF.ImagCDFVariableTS, written for this project
 * from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import java.util.Date;

/** A time stamp variable of an ImagCDF file, held as CDF TT2000 values */
public class ImagCDFVariableTS
{
  private final String var_name;
  /** Nanoseconds of TT since J2000, one per sample */
  private final long[] tt2000;

  ImagCDFVariableTS (String var_name, long[] tt2000)
  {
    this.var_name = var_name;
    this.tt2000 = tt2000;
  }

  /** @return the time stamps as UTC dates */
  public Date[] getTimeStamps ()
  {
    Date[] dates = new Date[tt2000.length];
    for (int count = 0; count < dates.length; count++)
    {
      dates[count] = new Date (TT2000.toUtcMillis (tt2000[count]));
    }
    return dates;
  }

  /**
   * @return the time between the first two samples, in seconds
   * @throws IMCDFException if there are fewer than two samples
   */
  public double getSamplePeriod () throws IMCDFException
  {
    if (tt2000.length < 2)
    {
      throw new IMCDFException ("Too few time stamps to find the sample period in " + var_name);
    }
    return (TT2000.toUtcMillis (tt2000[1]) - TT2000.toUtcMillis (tt2000[0])) / 1000.0;
  }

  /** @return the first time stamp, or null if there are none */
  public Date getStartDate ()
  {
    return tt2000.length == 0 ? null : new Date (TT2000.toUtcMillis (tt2000[0]));
  }

  /** @return the number of time stamps */
  public int getNSamples ()
  {
    return tt2000.length;
  }

  /** @return the name of the variable, e.g. "GeomagneticVectorTimes" */
  public String getVarName ()
  {
    return var_name;
  }

  long[] getTT2000 ()
  {
    return tt2000;
  }
}
