/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCD.ImagCDFileStats, written for this
 * project from its callers and the public IAF format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCD;

import bgs.geophys.library.Misc.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Checks of an IAF file: each header item (taken from the first day) with an error message where
 * it is not valid for IAF or differs between days, and counts of the values that hold data
 * against the counts expected for the month.
 */
public class ImagCDFileStats
{
  private String station_id, orientation, institute, quality_code, instrument, sensor_orient;
  private int colatitude, longitude, elevation, d_conversion, k9, samp_rate;
  private Date publication_date;
  private String station_id_errmsg, date_errmsg, colatitude_errmsg, longitude_errmsg,
                 elevation_errmsg, orientation_errmsg, institute_errmsg, d_conversion_errmsg,
                 quality_code_errmsg, instrument_errmsg, k9_errmsg, samp_rate_errmsg,
                 sensor_orient_errmsg, publication_date_errmsg;
  private boolean data_error;
  /** Days in the month of the first day, or the number of days if its date is not valid */
  private int month_days;
  private int n_vector_minutes, n_scalar_minutes, n_vector_hours, n_scalar_hours, n_vector_days,
              n_scalar_days, n_k_indices;
  private int expected_vector_minutes, expected_scalar_minutes, expected_vector_hours,
              expected_scalar_hours, expected_vector_days, expected_scalar_days, expected_k_indices;

  /**
   * Checks a file.
   * @param file the file, loaded
   */
  public ImagCDFileStats (ImagCDFile file)
  {
    calcCDFileStats (file);
  }

  /**
   * Checks a file again, replacing the results held.
   * @param file the file, loaded
   */
  public void calcCDFileStats (ImagCDFile file)
  {
    int n_days = file.getNDays ();
    if (n_days == 0)
    {
      station_id_errmsg = date_errmsg = "The file holds no days";
      return;
    }
    ImagCDDataDay day1 = file.getDataDay (1);
    int year = day1.getYear ();

    station_id = day1.getStationID ().trim ();
    station_id_errmsg = check (file, ImagCDDataDay.W_STATION,
                               station_id.matches ("[A-Za-z]{3}") ? null : "Station code must be three letters");
    date_errmsg = checkDates (file);
    colatitude = day1.getColatitude ();
    colatitude_errmsg = check (file, ImagCDDataDay.W_COLAT,
                               colatitude < 0 || colatitude > 180000 ? "Colatitude must be 0 to 180 degrees" : null);
    longitude = day1.getLongitude ();
    longitude_errmsg = check (file, ImagCDDataDay.W_LONG,
                              longitude < 0 || longitude > 360000 ? "Longitude must be 0 to 360 degrees east" : null);
    elevation = day1.getElevation ();
    elevation_errmsg = check (file, ImagCDDataDay.W_ELEV,
                              elevation == -99999 ? "Elevation not known" :
                              elevation < -1000 || elevation > 10000 ? "Elevation must be -1000 to 10000 metres" : null);
    orientation = day1.getRecordedElements ().trim ();
    List<String> valid_orientations = year < 2009 ? List.of ("XYZF", "HDZF") :
        year == 2009 ? List.of ("XYZG", "HDZG") : List.of ("XYZG", "HDZG", "XYZ", "HDZ");
    orientation_errmsg = check (file, ImagCDDataDay.W_ORIENT, valid_orientations.contains (orientation) ? null :
                                "Orientation for " + year + " must be one of " + String.join (", ", valid_orientations));
    institute = day1.getInstituteCode ().trim ();
    institute_errmsg = check (file, ImagCDDataDay.W_SOURCE, institute.isEmpty () ? "Institute code missing" : null);
    d_conversion = day1.words [ImagCDDataDay.W_DCONV];
    d_conversion_errmsg = check (file, ImagCDDataDay.W_DCONV,
                                 orientation.startsWith ("XYZ") && d_conversion != 10000 ? "D conversion must be 10000 for XYZ data" :
                                 orientation.startsWith ("HDZ") && d_conversion <= 0 ? "D conversion must be H/3438*10000 for HDZ data" :
                                 null);
    quality_code = day1.getText (ImagCDDataDay.W_QUALITY).trim ();
    quality_code_errmsg = check (file, ImagCDDataDay.W_QUALITY, quality_code.equals ("IMAG") ? null : "Quality code must be IMAG");
    instrument = day1.getText (ImagCDDataDay.W_INSTRUMENT).trim ();
    instrument_errmsg = check (file, ImagCDDataDay.W_INSTRUMENT, null);
    sensor_orient = day1.getSensorOrientation ().trim ();
    sensor_orient_errmsg = check (file, ImagCDDataDay.W_SENSOR_ORIENT,
                                  sensor_orient.matches ("[A-Za-z]{3,4}") ? null : "Sensor orientation must be 3 or 4 letters");
    samp_rate = day1.words [ImagCDDataDay.W_SAMP_RATE];
    samp_rate_errmsg = check (file, ImagCDDataDay.W_SAMP_RATE, samp_rate <= 0 ? "Sample rate must be more than 0 ms" : null);
    checkPublicationDate (file, day1);

    countData (file, year);
    k9 = day1.words [ImagCDDataDay.W_K9];
    k9_errmsg = check (file, ImagCDDataDay.W_K9, k9 < 0 || (k9 == 0 && n_k_indices > 0) ? "K9 limit must be more than 0 nT" : null);
  }

  /** @return true if any header item has an error */
  public boolean isHeaderError ()
  {
    for (String errmsg : new String [] {station_id_errmsg, date_errmsg, colatitude_errmsg, longitude_errmsg,
                                        elevation_errmsg, orientation_errmsg, institute_errmsg,
                                        d_conversion_errmsg, quality_code_errmsg, instrument_errmsg,
                                        k9_errmsg, samp_rate_errmsg, sensor_orient_errmsg,
                                        publication_date_errmsg})
    {
      if (errmsg != null)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if the data hold a value IAF does not allow: a K index that is not 0 to 90 in
   *         steps of 10 or 999, 888888 in a vector element, a fourth element value when only three
   *         elements are recorded, or (from 2009) a fourth element hourly or daily mean
   */
  public boolean isDataError ()
  {
    return data_error;
  }

  /** @return the publication date, or null if it is not set or not valid */
  public Date getPublicationDate ()
  {
    return publication_date;
  }

  public String getPublicationDateErrmsg ()
  {
    return publication_date_errmsg;
  }

  public String getStationID ()
  {
    return station_id;
  }

  public String getStationIDErrmsg ()
  {
    return station_id_errmsg;
  }

  /** @return null if the days are the consecutive days of one month, otherwise an error message */
  public String getDateErrmsg ()
  {
    return date_errmsg;
  }

  /** @return the colatitude in thousandths of a degree */
  public int getColatitude ()
  {
    return colatitude;
  }

  public String getColatitudeErrmsg ()
  {
    return colatitude_errmsg;
  }

  /** @return the east longitude in thousandths of a degree */
  public int getLongitude ()
  {
    return longitude;
  }

  public String getLongitudeErrmsg ()
  {
    return longitude_errmsg;
  }

  /** @return the elevation in metres */
  public int getElevation ()
  {
    return elevation;
  }

  public String getElevationErrmsg ()
  {
    return elevation_errmsg;
  }

  /** @return the recorded elements, e.g. XYZG */
  public String getOrientation ()
  {
    return orientation;
  }

  public String getOrientationErrmsg ()
  {
    return orientation_errmsg;
  }

  public String getInstitute ()
  {
    return institute;
  }

  public String getInstituteErrmsg ()
  {
    return institute_errmsg;
  }

  public int getDConversion ()
  {
    return d_conversion;
  }

  public String getDConversionErrmsg ()
  {
    return d_conversion_errmsg;
  }

  public String getQualityCode ()
  {
    return quality_code;
  }

  public String getQualityCodeErrmsg ()
  {
    return quality_code_errmsg;
  }

  public String getInstrument ()
  {
    return instrument;
  }

  public String getInstrumentErrmsg ()
  {
    return instrument_errmsg;
  }

  /** @return the K9 limit in nT */
  public int getK9 ()
  {
    return k9;
  }

  public String getK9Errmsg ()
  {
    return k9_errmsg;
  }

  /** @return the digital sampling rate in ms */
  public int getSampRate ()
  {
    return samp_rate;
  }

  public String getSampRateErrmsg ()
  {
    return samp_rate_errmsg;
  }

  public String getSensorOrient ()
  {
    return sensor_orient;
  }

  public String getSensorOrientErrmsg ()
  {
    return sensor_orient_errmsg;
  }

  /** @return the number of minutes whose three vector elements all hold data */
  public int getNVectorMinuteSamples ()
  {
    return n_vector_minutes;
  }

  public int getExpectedVectorMinuteSamples ()
  {
    return expected_vector_minutes;
  }

  /** @return the number of minutes whose fourth element holds data */
  public int getNScalarMinuteSamples ()
  {
    return n_scalar_minutes;
  }

  public int getExpectedScalarMinuteSamples ()
  {
    return expected_scalar_minutes;
  }

  public int getNVectorHourSamples ()
  {
    return n_vector_hours;
  }

  public int getExpectedVectorHourSamples ()
  {
    return expected_vector_hours;
  }

  public int getNScalarHourSamples ()
  {
    return n_scalar_hours;
  }

  public int getExpectedScalarHourSamples ()
  {
    return expected_scalar_hours;
  }

  public int getNVectorDaySamples ()
  {
    return n_vector_days;
  }

  public int getExpectedVectorDaySamples ()
  {
    return expected_vector_days;
  }

  public int getNScalarDaySamples ()
  {
    return n_scalar_days;
  }

  public int getExpectedScalarDaySamples ()
  {
    return expected_scalar_days;
  }

  /** @return the number of K indices that are not missing */
  public int getNKIndices ()
  {
    return n_k_indices;
  }

  public int getExpectedKIndices ()
  {
    return expected_k_indices;
  }

  /**
   * @return errmsg if it is not null; otherwise a message if a later day's header word differs
   *         from the first day's, else null
   */
  private static String check (ImagCDFile file, int word, String errmsg)
  {
    for (int day = 2; errmsg == null && day <= file.getNDays (); day ++)
    {
      if (file.getDataDay (day).words [word] != file.getDataDay (1).words [word])
      {
        errmsg = "Day " + day + " differs from day 1";
      }
    }
    return errmsg;
  }

  /**
   * Sets month_days.
   * @return null if the days are the consecutive days of one month, otherwise an error message
   */
  private String checkDates (ImagCDFile file)
  {
    GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    month_days = file.getNDays ();
    for (int day = 1; day <= file.getNDays (); day ++)
    {
      ImagCDDataDay data_day = file.getDataDay (day);
      int year = data_day.getYear (), day_of_year = data_day.getDayOfYear ();
      if (year < 1800 || day_of_year < 1 || day_of_year > DateUtils.daysInYear (year))
      {
        return "Day " + day + " has an invalid date word " + data_day.words [ImagCDDataDay.W_DATE];
      }
      if (day == 1)
      {
        cal.clear ();
        cal.set (GregorianCalendar.YEAR, year);
        cal.set (GregorianCalendar.DAY_OF_YEAR, day_of_year);
        month_days = cal.getActualMaximum (GregorianCalendar.DAY_OF_MONTH);
        if (cal.get (GregorianCalendar.DAY_OF_MONTH) != 1)
        {
          return "The first day is not the first day of a month";
        }
      }
      else
      {
        cal.add (GregorianCalendar.DATE, 1);
        if (cal.get (GregorianCalendar.YEAR) != year || cal.get (GregorianCalendar.DAY_OF_YEAR) != day_of_year)
        {
          return "Day " + day + " does not follow day " + (day - 1);
        }
      }
    }
    return file.getNDays () == month_days ? null :
           "The file holds " + file.getNDays () + " days, the month has " + month_days;
  }

  /** Reads and checks the publication date word ("YYMM"; zero allowed in format version 1.00) */
  private void checkPublicationDate (ImagCDFile file, ImagCDDataDay day1)
  {
    publication_date = null;
    publication_date_errmsg = null;
    String text = day1.getText (ImagCDDataDay.W_PUB_DATE);
    if (day1.words [ImagCDDataDay.W_PUB_DATE] == 0 && (day1.words [ImagCDDataDay.W_VERSION] & 0xff) == 0)
    {
      // Version 1.00 has no publication date
    }
    else if (!text.matches ("\\d{4}"))
    {
      publication_date_errmsg = "Publication date must be YYMM";
    }
    else
    {
      SimpleDateFormat format = new SimpleDateFormat ("yyMM");
      format.setTimeZone (DateUtils.gmtTimeZone);
      format.setLenient (false);
      try
      {
        publication_date = format.parse (text);
      }
      catch (ParseException e)
      {
        publication_date_errmsg = "Publication date must be YYMM";
      }
    }
    publication_date_errmsg = check (file, ImagCDDataDay.W_PUB_DATE, publication_date_errmsg);
  }

  /** Counts the values that hold data, works out the expected counts and looks for data errors */
  private void countData (ImagCDFile file, int year)
  {
    n_vector_minutes = n_scalar_minutes = n_vector_hours = n_scalar_hours = n_vector_days = n_scalar_days = n_k_indices = 0;
    data_error = false;
    boolean scalar = orientation.length () == 4;
    for (int day = 1; day <= file.getNDays (); day ++)
    {
      ImagCDDataDay data_day = file.getDataDay (day);
      for (int minute = 0; minute < 1440; minute ++)
      {
        n_vector_minutes += countVector (data_day.getMinuteData (0, minute), data_day.getMinuteData (1, minute),
                                         data_day.getMinuteData (2, minute));
        n_scalar_minutes += countScalar (data_day.getMinuteData (3, minute), !scalar);
      }
      for (int hour = 0; hour < 24; hour ++)
      {
        n_vector_hours += countVector (data_day.getHourData (0, hour), data_day.getHourData (1, hour),
                                       data_day.getHourData (2, hour));
        n_scalar_hours += countScalar (data_day.getHourData (3, hour), !scalar || year >= 2009);
      }
      n_vector_days += countVector (data_day.getDayData (0), data_day.getDayData (1), data_day.getDayData (2));
      n_scalar_days += countScalar (data_day.getDayData (3), !scalar || year >= 2009);
      for (int index = 0; index < 8; index ++)
      {
        int k = data_day.getKIndexData (index);
        if (k != ImagCDDataDay.MISSING_K)
        {
          n_k_indices ++;
          data_error |= k < 0 || k > 90 || k % 10 != 0;
        }
      }
    }

    expected_vector_minutes = month_days * 1440;
    expected_scalar_minutes = scalar ? month_days * 1440 : 0;
    expected_vector_hours = month_days * 24;
    expected_scalar_hours = scalar && year < 2009 ? month_days * 24 : 0;
    expected_vector_days = month_days;
    expected_scalar_days = scalar && year < 2009 ? month_days : 0;
    expected_k_indices = month_days * 8;
  }

  /** @return 1 if the three vector values all hold data, else 0; flags 888888 as a data error */
  private int countVector (int v1, int v2, int v3)
  {
    int n_data = 0;
    for (int value : new int [] {v1, v2, v3})
    {
      data_error |= value == ImagCDDataDay.NOT_RECORDED;
      n_data += value == ImagCDDataDay.MISSING || value == ImagCDDataDay.NOT_RECORDED ? 0 : 1;
    }
    return n_data == 3 ? 1 : 0;
  }

  /**
   * @param no_data_allowed true when the value must be missing or not recorded
   * @return 1 if the scalar value holds data, else 0
   */
  private int countScalar (int value, boolean no_data_allowed)
  {
    if (value == ImagCDDataDay.MISSING || value == ImagCDDataDay.NOT_RECORDED)
    {
      return 0;
    }
    data_error |= no_data_allowed;
    return 1;
  }
}
