/*
 * Stand-in for the library class bgs.geophys.library.Data.GeomagDataFormat, written for
 * this project from its callers and the public format descriptions. It is not the library's code.
 */
package bgs.geophys.library.Data;

import java.util.Date;

/**
 * Geomagnetic data read from (or to be written to) a data file: the station's metadata and up to
 * four elements sampled at a fixed period. Values are held in nT (D and I in minutes of arc),
 * with MISSING_DATA_SAMPLE for a missing sample and MISSING_COMPONENT for an element that was
 * not recorded.
 */
public abstract class GeomagDataFormat
{
  /** The sample interval of a data set */
  public enum IntervalType
  {
    SECOND, MINUTE, HOUR, DAY;

    /** @return the interval in lower case, as IAGA-2002 writes it ("1-" + this) */
    @Override
    public String toString ()
    {
      return name ().toLowerCase ();
    }
  }

  /** Value held for a missing sample */
  public static final double MISSING_DATA_SAMPLE = 999999.0;
  /** Value held for an element that was not recorded */
  public static final double MISSING_COMPONENT = 888888.0;

  protected String station_code, station_name, component_codes;
  protected String institute_name, sensor_orientation, data_type;
  protected double latitude, longitude, elevation;
  protected Date start_date;
  /** Sample period in milliseconds */
  protected long sample_period;
  /** The data, as data [component][sample] */
  protected double data [][];

  protected GeomagDataFormat (String station_code, String station_name, double latitude, double longitude,
                              double elevation, String component_codes, String data_type,
                              String institute_name, String sensor_orientation)
  {
    this.station_code = station_code;
    this.station_name = station_name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.elevation = elevation;
    this.component_codes = component_codes;
    this.data_type = data_type;
    this.institute_name = institute_name;
    this.sensor_orientation = sensor_orientation;
    this.data = new double [4][0];
  }

  /**
   * Sets the data, mapping the caller's missing values onto MISSING_DATA_SAMPLE and
   * MISSING_COMPONENT. A null element array is an element that was not recorded.
   *
   * @param start_date the date of the first sample
   * @param sample_period the period in milliseconds
   * @param missing_data the caller's value for a missing sample
   * @param missing_component the caller's value for an element not recorded
   * @param elements the four element arrays (any may be null)
   */
  protected void setData (Date start_date, long sample_period, double missing_data, double missing_component,
                          double [] ... elements)
  {
    int n_samples = 0;
    for (double [] element : elements)
    {
      if (element != null) n_samples = Math.max (n_samples, element.length);
    }
    this.start_date = start_date;
    this.sample_period = sample_period;
    data = new double [4][n_samples];
    for (int comp = 0; comp < 4; comp++)
    {
      double [] element = comp < elements.length ? elements [comp] : null;
      for (int sample = 0; sample < n_samples; sample++)
      {
        double value = element == null || sample >= element.length ? missing_component : element [sample];
        if (value == missing_data) value = MISSING_DATA_SAMPLE;
        else if (value == missing_component) value = MISSING_COMPONENT;
        data [comp][sample] = value;
      }
    }
  }

  public int getDataLength () { return data [0].length; }
  public Date getDataSampleDate (int sample) { return new Date (start_date.getTime () + sample * sample_period); }
  public double getData (int component, int sample) { return data [component][sample]; }
  public String getStationCode () { return station_code; }
  public String getStationName () { return station_name; }
  public double getLatitude () { return latitude; }
  public double getLongitude () { return longitude; }
  /** @return the elevation in metres, or Double.MAX_VALUE when not known */
  public double getElevation () { return elevation; }
  public String getComponentCodes () { return component_codes; }
  public String getInstituteName () { return institute_name; }
  public String getSensorOrientation () { return sensor_orientation; }
  /** @return the data type (e.g. "Definitive"), or null when the format has none */
  public String getDataType () { return data_type; }
  public Date getStartDate () { return start_date; }
  /** @return the sample period in milliseconds */
  public long getSamplePeriod () { return sample_period; }
}
