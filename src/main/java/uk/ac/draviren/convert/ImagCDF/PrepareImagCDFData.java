package uk.ac.draviren.convert.ImagCDF;

import bgs.geophys.library.Data.GeomagAbsoluteValue;
import bgs.geophys.library.Data.GeomagDataFormat;
import bgs.geophys.library.Data.ImagCD.ImagCDDataDay;
import bgs.geophys.library.Data.ImagCD.ImagCDFile;
import bgs.geophys.library.Data.ImagCDF.ImagCDF;
import bgs.geophys.library.Maths.FIRFilter;
import bgs.geophys.library.Misc.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;

// <editor-fold defaultstate="collapsed" desc="Class comments">
/* -----------------------------------------------------------------
 * 
 * CLASS NAME	:  PrepareImagCDFData
 * DESCRIPTION	:  Class to read and calculate the 4 data elements for an
 *		   INTERMAGNET CDF file.
 * 
 * ----------------------------------------------------------------- */

/* PROTECTED MEMBERS
  MEMBER		TYPE		DESCRIPTION
  none
 */

/* PUBLIC CONSTANTS
  CONSTANT		TYPE		DESCRIPTION
  DataHeld		enum		Option to indicate which day from the input
					file has been read.
 */

/* PUBLIC METHODS
  METHOD		TYPE		DESCRIPTION
  constructor		PrepareImagCDFData
					Creates a new object.
  harvestMetadata	void		Harvests relevant data from
					GeomagDataFormat object.
  harvestMetadata	void		Harvests relevant data from ImagCDFile
					object.
  harvestMetadata	void		Harvests relevant data from ImagCDF
					object.
  addSample		void		Adds a value from a GeomagAbsoluteValue
					object
  getStationName	String		Returns the station_name field.
  getLatitude		double		Returns the latitude field.
  getLongitude		double		Returns the longitude field.
  getElevation		double		Returns the elevation field.
  getInstituteName	String		Returns the institute_name field.
  getVectorSensorOrientation
			String		Returns the vector_sens_orient field.
  getSource		String		Returns the source field.
  getUniqueIdentifier	String		Returns the unique_identifier field.
  getParentIdentifiers	String[]	Returns the parent_identifiers field.
  getReferenceLinks	URL[]		Returns the reference_links field.
  getQualityLevel	int		Returns the quality_level field.
  getIntervalType	IntervalType	Returns the interval_type field.
  getOrientation	int		Returns the orientation field.
  getFScalarType	int		Returns the f_scalar_type field.
  getDataHeld		DataHeld	Returns the data_held field.
  getYear		int		Returns the year field.
  getNElements		int		Returns the number of dataelements.
  getElementCode	int		Get the element code for an indexed
					element.
  getSamplePeriod	double		Returns the sample_period field.
  getSampsPerDay	int		Returns the samps_per_day field.
  getData		double[][]	Returns the data field.
 */

/* PRIVATE CONSTANTS
  CONSTANT		TYPE		DESCRIPTION
  MISSING_STRING.	final String	String to be used for missing string fields.
 */
// </editor-fold>

public class PrepareImagCDFData {
              
  // <editor-fold defaultstate="collapsed" desc="private members">
 
  /* Missing data value constants */
  private final String MISSING_STRING = "Unknown";
      
  /* Maximim number of data elements */
  private final int N_ELEMENTS = 4;

  private String iaga_code, station_name;
  private GeomagDataFormat.IntervalType interval_type;
  private int orientation, f_scalar_type;
  private double latitude, longitude, elevation;
  private String institute_name, vector_sens_orient, source;
  private String unique_identifier;
  private String[] parent_identifiers;
  private URL[] reference_links;
  private int quality_level, year;
  private double[][] data;
  private double samp_per;
  private int samps_per_day;
  private boolean element_codes_set, f_scalar_code_set;
  private int[] element_codes = new int[N_ELEMENTS];
  private DataHeld data_held;
  /**
   * Subtracted from incoming sample indices; non-zero only for a special day before.
   */
  private int index_offset;
  
  // </editor-fold>
  
  // <editor-fold defaultstate="collapsed" desc="public constants">

  /** Enumerated types to indicate which part of the daya has been read from
      the file */
  public enum DataHeld {ALL, SPECIAL_DAY_BEFORE, SPECIAL_DAY_AFTER};
  
  // </editor-fold>  

  // <editor-fold defaultstate="collapsed" desc="public methods">

  public PrepareImagCDFData (String iaga_code, int quality_level, GeomagDataFormat.IntervalType interval_type,
	int year, int orientation, int f_scalar_type, DataHeld data_held)
  {
    int n_samples;
    
    this.iaga_code = iaga_code;
    
    /* Initialise members */
    institute_name = MISSING_STRING;
    station_name = MISSING_STRING;
    source = "INTERMAGNET";
    elevation = 99999.0;
    // Position fields start at 99999.0, outside every range checked in validateNumber, so any
    // valid harvested value replaces them.
    longitude = elevation;
    latitude = elevation;
    unique_identifier = null;
    vector_sens_orient = null;
    parent_identifiers = new String[0];
    this.quality_level = quality_level;
    this.year = year;
    this.interval_type = interval_type;
    this.orientation = orientation;
    this.f_scalar_type = f_scalar_type;
    this.data_held = data_held;
    
    /* Set the element_codes array */
    setElementCodes (orientation);
    // The flags set by these two calls decide whether addSample copies values and whether
    // getElementCode returns real codes.
    setFScalarCode (f_scalar_type);
    
    /* Set the URL array */
    try
    {
      // The URL is constant. The checked exception is rethrown unchecked so callers need not
      // handle it.
      reference_links = new URL[]{new URL("http://www.intermagnet.org/")};
    } // try
    catch (MalformedURLException mue)
    {
      throw new IllegalArgumentException ("Fault with INTERMAGNET URL", mue);
    } // catch
    
    /* Calculate sample period and number of samples per day from interval type */
    switch (interval_type)
    {
      case DAY:
	samps_per_day = 1;
	// 86400 seconds per day.
	samp_per = 24.0 * 60.0 * 60.0;
	break;
	
      case HOUR:
	samps_per_day = 24;
	samp_per = 60.0 * 60.0;
	break;
	
      case MINUTE:
	samps_per_day = 24 * 60;
	samp_per = 60.0;
	break;
	
      case SECOND:
	samps_per_day = 24 * 60 * 60;
	samp_per = 1.0;
	break;
	
      default:
	throw new IllegalArgumentException ("interval type must be one of second, minute, hour or day");

    } // switch

    /* Calculate the number of samples to allocate */
    switch (data_held)
    {
      case SPECIAL_DAY_BEFORE:
	n_samples = samps_per_day;
	// A special day before holds only the last day of the year, so the offset skips every earlier
	// day. For minute data in a 365-day year it is 364 * 1440 = 524160, and addSample then maps
	// the year's last minute sample indices onto 0..1439.
	index_offset = (DateUtils.daysInYear (year) - 1) * samps_per_day;
	break;

      case SPECIAL_DAY_AFTER:
	n_samples = samps_per_day;
	index_offset = 0;
	break;

      default:
	// A full year: 366 * 1440 = 527040 samples for minute data in a leap year.
	n_samples = DateUtils.daysInYear (year) * samps_per_day;
	index_offset = 0;
	break;

    } // switch
    
    /* Allocate data buffers */
    data = new double[N_ELEMENTS][n_samples];
    
    /* Initialise data arrays */
    for (int sample_count=0; sample_count<n_samples; ++sample_count)
      for (int element_count=0; element_count<N_ELEMENTS; ++element_count)
	data[element_count][sample_count] = 99999.0;
    
    
  }
  
  /**
   * Copy constructor.
   * @param source_data the source object to copy the data from.
   * @param interval_type the new interval_type. This method is only
   * capable of downsampling the source data. Therefore the
   * interval_type of the source_data must be the shorter period.
   * @param max_missing_pc the maximum percentage of missing points to
   * allow within subsampled periods
   */
  public PrepareImagCDFData (PrepareImagCDFData source_data, GeomagDataFormat.IntervalType interval_type,
	  int max_missing_pc, PrepareImagCDFData second_day_before,
	  PrepareImagCDFData second_day_after)
  {
    
    // The result always holds a whole year (DataHeld.ALL) at the new interval, whatever part of
    // the year the source holds.
    this (source_data.getIagaCode(), source_data.getQualityLevel(), interval_type,
	    source_data.getYear(), source_data.getOrientation(), source_data.getFScalarType(),
	    DataHeld.ALL);

    station_name = source_data.getStationName();
    latitude = source_data.getLatitude();
    longitude = source_data.getLongitude();
    elevation = source_data.getElevation();
    institute_name = source_data.getInstituteName();
    vector_sens_orient = source_data.getVectorSensorOrientation();
    source = source_data.getSource();
    unique_identifier = source_data.getUniqueIdentifier();
    parent_identifiers = source_data.getParentIdentifiers();
    reference_links = source_data.getReferenceLinks();

    /* Fill in the data element values */
    switch (interval_type)
    {
      case DAY:
	
	if (source_data.getIntervalType() != GeomagDataFormat.IntervalType.HOUR)
	  throw new IllegalArgumentException ("source data must have " +
			  "interval type of 'hour'");
	
	{    // Scope start
	  
	  /* Subsample over the day. If the scalar type is f_diff then convert to
	      f_scalar */
	  
	  /* Convert the F_diff values to F_scalar, if required */
	  boolean convert_f_to_full_field = (source_data.getFScalarType() == 9);
      
	  /* Convert the F element from f diff to F */
	  if (convert_f_to_full_field)
	    convert_f_to_full_field = source_data.convertFDiffToF (true);

	  /* Subsample */
	  for (int count=0; count<N_ELEMENTS; ++count)
	    doAverage (source_data.data[count], max_missing_pc, data[count]);      

	  /* Convert the F element back again */
	  if (convert_f_to_full_field)
	  {
	    // Converting source_data back restores the caller's object, which this constructor
	    // modifies in place.
	    source_data.convertFDiffToF (false);
	    // This object inherited code 9 but now holds averaged F. Marking it 8 lets
	    // convertFDiffToF(false) run, which then sets the code back to 9.
	    setFScalarCode (8);
	    convertFDiffToF (false);
	  } // if convert_f_to_full_field

	} // Scope end
	
      break;
	
      case HOUR:
	
	if (source_data.getIntervalType() != GeomagDataFormat.IntervalType.MINUTE)
	  throw new IllegalArgumentException ("source data must have " +
			  "interval type of 'minute'");
      {
	
	/* Subsample over the day. If the scalar type is f_diff then convert to
	    f_scalar */
	  
	/* Convert the F_diff values to F_scalar, if required */
	boolean convert_f_to_full_field = (source_data.getFScalarType() == 9);
      
	/* Convert the F element from f diff to F */
	if (convert_f_to_full_field)
	  convert_f_to_full_field = source_data.convertFDiffToF (true);

	/* Subsample */
	for (int count=0; count<N_ELEMENTS; ++count)
	  doAverage (source_data.data[count], max_missing_pc, data[count]);      

	/* Convert the F element back again */
	if (convert_f_to_full_field)
	{
	  source_data.convertFDiffToF (false);
	  setFScalarCode (8);
	  convertFDiffToF (false);
	} // if convert_f_to_full_field
	
      } // Scope end
	
	break;
	
      case MINUTE:
	
	if (source_data.getIntervalType() != GeomagDataFormat.IntervalType.SECOND)
	  throw new IllegalArgumentException ("source data must have " +
			  "interval type of 'second'");
      {
	/* Filter the second data to produce minute data. If the scalar type is f_diff then
	    convert to f_scalar */
	
	/* Create the filter coeffs */
	FIRFilter filter = new FIRFilter (3, 91, 1.0,
		15.90062181, 99999.0,
		91 * max_missing_pc / 100);

	/* Convert the F_diff values to F_scalar, if required */
	boolean convert_f_to_full_field = (source_data.getFScalarType() == 9);
      
	/* Convert the F element from f diff to F */
	if (convert_f_to_full_field)
	{
	  // The neighbouring days and the source are converted in turn. If any conversion fails, the
	  // ones already done are turned back to f_diff, so all three buffers are either all F or all
	  // left as supplied before filtering.
	  boolean status = true;
	  if (second_day_before != null)
	    status = second_day_before.convertFDiffToF (true);
	  if (status)
	  {
	    status = source_data.convertFDiffToF (true);
	    if (!status && second_day_before != null)
	      second_day_before.convertFDiffToF (false);
	  } // if status
	  if (status)
	  { // 'after' day
	    if (second_day_after != null)
	      status = second_day_after.convertFDiffToF (true);
	    if (!status)
	    { // Fault.
	      if (second_day_before != null)
		second_day_before.convertFDiffToF (false);
	      source_data.convertFDiffToF (false);              
	    } // if !status (after)
	  }	// if (status) (after)
	  // Leaving the flag false means nothing is converted back after filtering, and this object's
	  // fourth column keeps the source's F type.
	  if (!status)
	    convert_f_to_full_field = false;
	} // if convert_f_to_full_field

	/* Filter */
	for (int count=0; count<N_ELEMENTS; ++count)
	  doFilter (filter, (second_day_before == null) ? null : second_day_before.data[count],
		  source_data.data[count], (second_day_after == null) ? null : second_day_after.data[count],
		  data[count]);

	/* Convert the F element back again */
	if (convert_f_to_full_field)
	{
	  if (second_day_before != null)
	    second_day_before.convertFDiffToF (false);
	  source_data.convertFDiffToF (false);              
	  if (second_day_after != null)
	    second_day_after.convertFDiffToF (false);              
	  setFScalarCode (8);
	  convertFDiffToF (false);
	} // if convert_f_to_full_field
	
      } // Scope end
	
	break;
	
      // Only downsampling to minute, hour or day is supported, and each target accepts just one
      // source interval.
      default:
	throw new IllegalArgumentException ("interval type must be one of " +
			"minute, hour or day");

    } // switch
    
  }
  
  /**
   * Harvests relevant fields from the supplied GeomagDataFormat.
   * Metadata fields are overwritten with valid values from the supplied object.
   * @param data the GeomagDataFormat to be interrogated.
   */
  public void harvestMetadata (GeomagDataFormat data)
  {
    station_name = validateString (station_name, data.getStationName());
    latitude = validateNumber (latitude, -90, 90, data.getLatitude());
    longitude = validateNumber (longitude, -360, 360, data.getLongitude());
    elevation = validateNumber (elevation, -1000, 10000, data.getElevation());
    institute_name = validateString (institute_name, data.getInstituteName());
    vector_sens_orient = validateString (vector_sens_orient, data.getSensorOrientation());
    source = validateString (source, data.getInstituteName());
  }
  
  /**
   * Harvests relevant fields from the supplied ImagCDFile object.
   * Metadata fields are overwritten with valid values from the supplied object.
   * @param data the ImagCDFile object to read from
   */
  public void harvestMetadata (ImagCDFile data)
  {
    // Only the first day of the file supplies the metadata.
    ImagCDDataDay data_day = data.getDataDay(1);
    // Colatitude and longitude are read in thousandths of a degree. A colatitude of 35000 gives 90
    // - 35.0 = 55.0.
    latitude = validateNumber (latitude, -90, 90, 90 - data_day.getColatitude() / 1000.0);
    longitude = validateNumber (longitude, -360, 360, data_day.getLongitude() / 1000.0);
    elevation = validateNumber (elevation, -1000, 10000, data_day.getElevation());
    institute_name = validateString (institute_name, data_day.getInstituteCode().trim());
    vector_sens_orient = validateString (vector_sens_orient, data_day.getSensorOrientation());
    source = validateString (institute_name, data_day.getInstituteCode());
  }
  
  /**
   * Harvests relevant fields from the supplied ImagCDF file object.
   * Metadata fields are overwritten with valid values from the supplied object.
   * @param data the ImagCDF object to read from
   */
  public void harvestMetadata (ImagCDF data)
  {
    station_name = validateString (station_name, data.getObservatoryName());
    latitude = validateNumber (latitude, -90, 90, data.getLatitude());
    longitude = validateNumber (longitude, -360, 360, data.getLongitude());
    elevation = validateNumber (elevation, -1000, 10000, data.getElevation());
    institute_name = validateString (institute_name, data.getInstitution());
    vector_sens_orient = validateString (vector_sens_orient, data.getVectorSensorOrientation());
    source = validateString (institute_name, data.getSource());
    
  }
  
  /**
   * Validates a string field. If 'updated' is populated and is not
   * "unknown" then 'updated' is returned. Otherwise 'original' is returned 
   * @param original the original string
   * @param updated the new string 
   * @return the required string
   */
  private String validateString (String original, String updated)
  {
    
    // Null, empty and "unknown" (any case) values never replace the current value, so the
    // "Unknown" placeholder cannot overwrite real metadata.
    if ((updated != null) && (updated.length() > 0))
      if (!updated.equalsIgnoreCase ("unknown"))
	return updated;
    return original;
  }
  
  /**
   * Validate a numeric field.
   * Returns 'updated' if (min <= updated <= max). Otherwise returns
   * 'original'.
   * @param original the original data
   * @param min the minimum allowable number
   * @param max the maximum allowable number
   * @param updated the updated data
   * @return the required data
   */
  private double validateNumber (double original, double min, double max, double updated)
  {
    
    // Bounds are inclusive. NaN fails both tests and keeps the original.
    if ((updated >= min) && (updated <= max))
      return updated;
    return original;
    
  }
  
  /**
   * Adds a sample to the data field. Takes the required value only if
   * it is not equal to the missing component or missing data value.
   * @param sample the GeomagAbsoluteValue to read from
   * @param index the subscript of the data field to write to
   */
  public void addSample (GeomagAbsoluteValue sample, int index)
  {
    
    double value;
    
    // Callers pass indices counted from the start of the year. Removing the offset makes them
    // relative to this buffer, and samples outside the held day are silently dropped.
    index -= index_offset;
    
    /* If this is outside the allowed range, just return */
    if (index < 0)
      return;
    if (index >= data[0].length)
      return;

    /* Update element codes if required */
    if (!element_codes_set)
    {
      // An unrecognised constructor orientation is replaced by the first sample's native
      // orientation, and the orientation field is updated only if that one is recognised.
      setElementCodes (sample.getNativeOrientation());
      if (element_codes_set)
	orientation = sample.getNativeOrientation();
    }
    
    if (element_codes_set)
    {
      
      for (int element_count=0; element_count<N_ELEMENTS-1; ++element_count)
      {
	
	/* Read the value */
	value = sample.getComponent (element_codes[element_count], 2);
	
	// Missing values are skipped so the buffer keeps 99999.0 rather than the sample's own missing
	// markers.
	if ((value != sample.getMissingComponentValue()) && (value != sample.getMissingDataValue()))
	  data[element_count][index] = value;
	
      }
      
    }
    
    if (!f_scalar_code_set)
      setFScalarCode (sample.getFScalarType());

    // Only codes 8 and 9 are copied here. With code 13 the fourth column keeps its missing value.
    if (f_scalar_code_set &&  ((element_codes[N_ELEMENTS-1] == 9) || (element_codes[N_ELEMENTS-1] == 8)))
    {

      /* Read the value */
      value = sample.getComponent (element_codes[N_ELEMENTS-1], 2);

      if ((value != sample.getMissingComponentValue()) && (value != sample.getMissingDataValue()))
	data[N_ELEMENTS-1][index] = value;
      
    }
    
  }
  
  /**
   * Returns the IAGA code
   * @return the iaga_code
   */
  public String getIagaCode() {
    return iaga_code;
  }
  
  /**
   * Returns the interval type
   * @return the interval_type
   */
  public GeomagDataFormat.IntervalType getIntervalType() {
    return interval_type;
  }
  
  /**
   * Returns the channel orientation type
   * @return the orientation
   */
  public int getOrientation() {
    return orientation;
  }
  
  /**
   * Returns the F scalar type
   * @return the f_scalar_type
   */
  public int getFScalarType()
  {
    return f_scalar_type;
  }
  
  /**
   * Returns the data_held option
   * @return the data_held
   */
  public DataHeld getDataHeld() {
    return data_held;
  }
  
  /**
   * Returns the station_name field
   * @return the station_name
   */
  public String getStationName() {
    return station_name;
  }

  /**
   * Returns the latitude field
   * @return the latitude
   */
  public double getLatitude() {
    return latitude;
  }

  /**
   * Returns the longitude field
   * @return the longitude
   */
  public double getLongitude() {
    return longitude;
  }

  /**
   * Returns the elevation field
   * @return the elevation
   */
  public double getElevation() {
    return elevation;
  }

  /**
   * Returns the institute_name field
   * @return the institute_name
   */
  public String getInstituteName() {
    return institute_name;
  }

  /**
   * Returns the vector_sens_orient field
   * @return the vector_sens_orient
   */
  public String getVectorSensorOrientation() {
    return vector_sens_orient;
  }

  /**
   * returns the source field
   * @return the source
   */
  public String getSource() {
    return source;
  }

  /**
   * Returns the unique_identifier field. This always returns null.
   * @return the unique_identifier
   */
  public String getUniqueIdentifier() {
    return unique_identifier;
  }

  /**
   * Returns the parent_identifiers field. This always returns
   * a zero-element array.
   * @return the parent_identifiers
   */
  public String[] getParentIdentifiers() {
    return parent_identifiers;
  }

  /**
   * Returns the reference_links field. This always returns
   * a single element array pointing to INTERMAGNET.
   * @return the reference_links
   */
  public URL[] getReferenceLinks() {
    return reference_links;
  }

  /**
   * returns the quality_level field
   * @return the quality_level
   */
  public int getQualityLevel() {
    return quality_level;
  }

  /**
   * Returns the year field
   * @return the year
   */
  public int getYear() {
    return year;
  }

  /**
   * Returns the number of elements
   * @return the number of elements
   */
  public int getNElements() {
    return N_ELEMENTS;
  }
  
  /**
   * Returns the element code for the indexed element
   * @param index
   * @return the element code. Returns -1 if the element code cannot be
   * determined
   */
  public int getElementCode (int index)
  {
    if ((index < 0) || (index >= N_ELEMENTS))
      return -1;
    // Indices 0-2 depend on the orientation codes and index 3 on the F code. Either being unset
    // gives -1.
    if (index <= 2)
      { if (!element_codes_set) return -1; }
    else
      { if (!f_scalar_code_set) return -1; }
    return element_codes[index];
  }

  /**
   * Returns the sample_period field
   * @return the sample_period
   */
  public double getSamplePeriod() {
    return samp_per;
  }

  /**
   * Returns the samps_per_day field
   * @return the samps_per_day
   */
  public int getSampsPerDay() {
    return samps_per_day;
  }

  /**
   * Returns the data field
   * @return the data
   */
  public double[][] getData() {
    return data;
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="private methods">

  /**
   * Sets the element codes field, using the supplied orientation
   * @param orientation a channel orientation type code
   */
  private void setElementCodes (int orientation)
  {
    
    switch (orientation)
    {
      case 1:
	element_codes[0] = 1;
	element_codes[1] = 2;
	element_codes[2] = 3;
	element_codes_set = true;
	break;
	
      case 2:
	element_codes[0] = 4;
	element_codes[1] = 5;
	element_codes[2] = 3;
	element_codes_set = true;
	break;
	
      case 3:
	element_codes[0] = 5;
	element_codes[1] = 6;
	element_codes[2] = 7;
	element_codes_set = true;
	break;
	
      default:
	// An unknown orientation clears the flag but leaves any previous codes in the array.
	element_codes_set = false;
    }
    
  }

  /**
   * Sets the element_codes array field and f_scalar_type field, using
   * the supplied f_scalar_type code
   * @param f_scalar_type the F scalar type code
   */
  private void setFScalarCode (int f_scalar_type)
  {
    
    switch (f_scalar_type)
    {
      case 8:
      case 9:
      case 13:
	element_codes[N_ELEMENTS - 1] = f_scalar_type;
	this.f_scalar_type = f_scalar_type;
	f_scalar_code_set = true;
	break;
	
      default:
	// An unknown code clears the flag but does not change f_scalar_type, so the constructor's raw
	// value is still reported.
	f_scalar_code_set = false;
    }
    
  }
  
  /**
   * Does the averaging for the copy constructor
   * @param src_data the source double buffer
   * @param max_missing_pc the max percentage of missing points to allow in
   * a sampling period
   * @param dest_data the destination double buffer
   */
  private void doAverage (double[] src_data, int max_missing_pc, double[] dest_data)
  {
    
    int n_missing;
    double accumulator;
    int points_per_mean;     // Number of data points per mean value
    int max_missing;
    
    // The ratio of buffer lengths sets the block size. Hour to day in a 365-day year gives 8760 /
    // 365 = 24, and max_missing_pc 10 then allows 24 * 10 / 100 = 2 missing hours (integer
    // division).
    points_per_mean = src_data.length / dest_data.length;
    max_missing = points_per_mean * max_missing_pc / 100;
    
    for (int dest_count=0, src_index=0; dest_count<dest_data.length; ++dest_count)
    {

      n_missing = 0;
      accumulator = 0;
      for (int count=0; count<points_per_mean; ++count, ++src_index)
      {
	if (src_data[src_index] == 99999.0)
	  ++n_missing;
	else
	  accumulator += src_data[src_index];
      } // for count

      // Blocks with too many missing points are not written, so they keep the 99999.0 set by the
      // constructor. The mean divides only by the count of valid points.
      if (n_missing <= max_missing)
	dest_data[dest_count] = accumulator / (points_per_mean - n_missing);

    } // for dest_count
    
  }

  /**
   * Filters the supplied source data with the supplied filter, and stores the results in the
   * output buffer. The routine automatically allows for edge effects by extending the filter data
   * up to the number of points contained within the filter
   * @param filter the filter to apply
   * @param src_before a buffer containing Mid-Night data for the preceding day (or null)
   * @param src_data the buffer containing the source data
   * @param src_after a buffer containing Mid-Night data for the following day (or null)
   * @param dest_data the buffer to receive the output data
   */
  private void doFilter (FIRFilter filter, double[] src_before, double[] src_data,
	  double[] src_after, double[] dest_data)
  {
    
    int n_coeffs, half_n_coeffs;
    int points_per_mean;     // Number of data points per mean value
    
    n_coeffs = filter.getNCoeffs();
    half_n_coeffs = n_coeffs / 2;
    points_per_mean = src_data.length / dest_data.length;
    
    // Null neighbours become zero-length arrays, so the edge branches below fill points past the
    // day with 99999.0 instead of dereferencing null.
    if (src_before == null) src_before = new double[0];
    if (src_after == null)  src_after = new double[0];
    
    for (int min_count=0; min_count<dest_data.length; ++min_count)
    {
      
      // Each output minute's window is centred on the first second of that minute. With 91
      // coefficients (half 45), minute 0 spans seconds -45..45, so 45 points come from the day
      // before.
      int start_index = min_count * points_per_mean - half_n_coeffs;
      int end_index = start_index + n_coeffs - 1;
      
      if (start_index < 0)
      {
	
	/* Filter window starts before this day - take the leading points from the day before */
	
	double[] array = new double[n_coeffs];
	int data_offset, before_offset;

	for (int sec_count=0; sec_count<array.length; ++sec_count)
	{
	  data_offset = start_index + sec_count;
	  // Negative offsets index back from the end of the previous day: data_offset -1 gives its
	  // last element. With an empty array every such point becomes 99999.0.
	  before_offset = src_before.length + data_offset;
	  if (data_offset >= 0)
	    array[sec_count] = src_data[data_offset];
	  else if (before_offset >= src_before.length)
	    array[sec_count] = 99999.0;
	  else if (before_offset < 0)
	    array[sec_count] = 99999.0;
	  else
	    array[sec_count] = src_before[before_offset];
	} // for sec_count
	
	dest_data[min_count] = filter.applyFilter (array);
	
      } // if (start_index < 0)
      else if (end_index >= src_data.length)
      {
	
	/* Filter window ends after this day - take the trailing points from the day after */
	
	double[] array = new double[n_coeffs];
	int data_offset, after_offset;

	for (int sec_count=0; sec_count<array.length; ++sec_count)
	{
	  data_offset = start_index + sec_count;
	  // Offsets past the end of this day index from the start of the following day. An empty array
	  // yields 99999.0 for those points.
	  after_offset = data_offset - src_data.length;
	  if (data_offset < src_data.length)
	    array[sec_count] = src_data[data_offset];
	  else if (after_offset >= src_after.length)
	    array[sec_count] = 99999.0;
	  else if (after_offset < 0)
	    array[sec_count] = 99999.0;
	  else
	    array[sec_count] = src_after[after_offset];
	} // for sec_count
	
	
	dest_data[min_count] = filter.applyFilter (array);
	
      } // if (end_index >= src_data.length)
      
      else
      {
	
	/* Do it all on one day */
	dest_data[min_count] = filter.applyFilter (src_data, start_index);
	
      } // else
      
    } // for min_count
    

  }
  
  /**
   * Converts this objects 4th data column from type f_diff to F, or vice versa
   * @param forward true to convert from f_diff to F, false to convert from F to f_diff
   * @return true if the conversion took place, false if not
   */
  private boolean convertFDiffToF (boolean forward)
  {
    
    int orientation;
    int f_type;
    GeomagAbsoluteValue g;

    f_type = getFScalarType();

    switch (f_type)
    {
      case 8:
	if (forward)  return false;  // Already F type
	break;
      case 9:
	if (!forward) return false; // Already f_diff type
	break;
      default:
	return false;		 // Type not supported
    } // switch

    /* OK, get the orientation */
    if ((getElementCode (0) == 1) && (getElementCode (1) == 2) &&
	(getElementCode (2) == 3))
      orientation = 1;
    else if ((getElementCode (0) == 4) && (getElementCode (1) == 5) &&
	(getElementCode (2) == 3))
      orientation = 2;
    else if ((getElementCode (0) == 5) && (getElementCode (1) == 6) &&
	(getElementCode (2) == 7))
      orientation = 3;
    else return false;	// Fault.

    /* Do the business */
    for (int i=0; i<data[3].length; ++i)
    {

      // Each sample is rebuilt with 99999.0 as the missing value so the library can derive F or
      // f_diff from the three vector components.
      g = new GeomagAbsoluteValue (data[0][i], data[1][i], data[2][i], data[3][i
	    ], f_type, 99999.0, orientation, 2);
      if (forward)
      {
	data[3][i] = g.getFScalar();
      } // if forward
      else
      {
	data[3][i] = g.getFDiff();
      } // else

    } // for i (each data point)

    // Updating the code last means a repeated call in the same direction returns false and leaves
    // the data untouched.
    if (forward)
      setFScalarCode (8);
    else
      setFScalarCode (9);

    return true;

  } // convertFDiffToF

  // </editor-fold>

}
