/*
 * Converts selected geomagnetic source files (IAF, IAGA 2002, ImagCDF, IMF, WDC minute and WDC
 * hour) into IAGA 2002 files: one per day for second and minute data, one per month for hourly
 * data and one per year for daily data. doConversion groups the in-use files by IAGA code. For
 * each code, quality level and year it then runs four stages in order: second, minute, hour and
 * day. Each stage uses isEnoughData to choose which days, months or years to write. It fills a
 * PrepareImagCDFData buffer through loadIntoDataArray, or derives means from the previous stage's
 * buffer, and writes through WriteIaga2002. Errors go to a capped summary list and written files
 * to a list of IAGA2002Info records, while a volatile abort flag stops the loops between files and
 * periods.
 */
package uk.ac.draviren.convert.IAGA2002;

import bgs.geophys.library.Data.GeomagAbsoluteValue;
import bgs.geophys.library.Data.GeomagDataException;
import bgs.geophys.library.Data.GeomagDataFilename;
import bgs.geophys.library.Data.GeomagDataFormat;
import bgs.geophys.library.Data.GeomagDataFormat.IntervalType;
import bgs.geophys.library.Data.IMFV122;
import bgs.geophys.library.Data.Iaga2002;
import bgs.geophys.library.Data.Iaga2002Filename;
import bgs.geophys.library.Data.ImagCD.ImagCDFile;
import bgs.geophys.library.Data.ImagCDF.IMCDFException;
import bgs.geophys.library.Data.ImagCDF.IMCDFWriteProgressListener;
import bgs.geophys.library.Data.ImagCDF.ImagCDF;
import bgs.geophys.library.Data.ImagCDF.ImagCDFFactory;
import bgs.geophys.library.Data.ImagCDF.ImagCDFVariable;
import bgs.geophys.library.Data.WDCHour;
import bgs.geophys.library.Data.WDCMinute;
import bgs.geophys.library.Misc.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import uk.ac.draviren.convert.ConversionOptionsCommon;
import uk.ac.draviren.convert.ConvertTo;
import uk.ac.draviren.convert.ConvertedFileDetails;
import uk.ac.draviren.convert.ConvertedItemDetails;
import uk.ac.draviren.convert.GeomagFile;
import uk.ac.draviren.convert.GroupedGeomagFile;
import uk.ac.draviren.convert.ProgressInfo;
import uk.ac.draviren.convert.ImagCDF.PrepareImagCDFData;

/**
 * Acts both as the conversion job and as the ImagCDF write progress listener; the listener
 * callback only reports whether the job has been aborted.
 */
public class ConvertToIAGA2002 implements ConvertTo, IMCDFWriteProgressListener
{
  // =================================== TYPE DEFINITIONS  ===================================
  enum IagaFileLengths
  {
    /**
     * Length of an output file: DAY is used for second and minute data, MONTH for hourly data and
     * YEAR for daily data. isEnoughData returns one flag per day, one per month or a single flag
     * to match, and WriteIaga2002 picks its sample range from it.
     */
    DAY,
    MONTH, 
    YEAR
  }
  
  /**
   * Record for one written file: holds its generated name and folder and, when constructed, checks
   * the in-memory Iaga2002 object to build lists of header and data problems that the details
   * interface exposes by index.
   */
  private class IAGA2002Info implements ConvertedFileDetails
  {
    private final Iaga2002Filename             iaga2002_filename;
    private final File                         dir_for_iaga_file;
    private final ConversionOptionsIAGA2002    conversion_options_iaga2002;

    /**
     * Both lists are replaced, not appended to, each time the private calcFileStats runs, so they
     * describe only the most recent data given to it.
     */
    private List <ConvertedItemDetails> header_items;
    private List <ConvertedItemDetails> data_items;

    
    
    public IAGA2002Info(Iaga2002Filename iaga2002_filename, File dir_for_iaga_file, Iaga2002 iaga_file, ConversionOptionsIAGA2002 conversion_options_iaga2002)
    {
      this.iaga2002_filename = iaga2002_filename;
      this.dir_for_iaga_file = dir_for_iaga_file;
      this.conversion_options_iaga2002 = conversion_options_iaga2002;
      
      // Stats come from the in-memory object that was just written, not from rereading the file on
      // disk.
      calcFileStats(iaga_file);
    }

    
    /** Calculates the stats for an IAGA 2002 file.
     * 
     * @param file The file to get details about
     * @return Null if successful, or an error message
     */
    @Override
    public String calcFileStats(File file)
    {
      FileInputStream stream = null;
      
      try
      {
        // If the read throws, the rebuild below is skipped, so both item lists keep whatever an
        // earlier call produced and only the message is returned.
        stream = new FileInputStream (file);
        calcFileStats (Iaga2002.read(stream));
        stream.close();
      }
      catch (IOException e)
      {
        return "Error reading IAGA2002 file: " + file.getAbsolutePath();
      }
      finally
      {
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      
      return null;
    }
    
    private void calcFileStats (Iaga2002 iaga_file)
    {
      // Calendar in GMT so that the year and month taken from the start date are not shifted by
      // the local time zone.
      GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
      
      header_items = new ArrayList<ConvertedItemDetails>();
      data_items = new ArrayList<ConvertedItemDetails>();
      
      // Report on metadata problems
      if (iaga_file.getStationCode().length() != 3)
      {
        header_items.add(new ConvertedItemDetails("IagaCode", iaga_file.getStationCode(), "", "Should be 3 characters long"));
      }
      
      String elems_rec = iaga_file.getComponentCodes();
      // The check is a substring search of this space-separated list, so codes such as HDZ or XYZG
      // pass.
      if ("HDZ XYZ DIF HDZS HDZG XYZS XYZG DIFS DIFG".indexOf(elems_rec) < 0)
      {
        header_items.add(new ConvertedItemDetails("ElementsRecorded", elems_rec, "", "Unrecognised geoamgentic element codes"));
      }
          
      // Null and empty values are caught by separate branches with the same message; the
      // institution, station name and GIN checks below follow the same pattern.
      if (iaga_file.getOriginalComponentCodes() == null)
      {
        header_items.add(new ConvertedItemDetails("OriginalComponentCodes", iaga_file.getOriginalComponentCodes(), "", "Missing original component codes"));
      }
      else if (iaga_file.getOriginalComponentCodes().length() <= 0)
      {
        header_items.add(new ConvertedItemDetails("OriginalComponentCodes", iaga_file.getOriginalComponentCodes(), "", "Missing original component codes"));
      }

      // Check the institute name
      if (iaga_file.getInstituteName() == null)
      {
        header_items.add(new ConvertedItemDetails("Institution", iaga_file.getInstituteName(), "", "Missing institution name"));
      }
      else if (iaga_file.getInstituteName().length() <= 0)
      {
        header_items.add(new ConvertedItemDetails("Institution", iaga_file.getInstituteName(), "", "Missing institution name"));
      }
      
      // Check the name of the observatory
      if (iaga_file.getStationName() == null)
      {
        header_items.add(new ConvertedItemDetails("StationName", iaga_file.getStationName(), "", "Missing observatory name"));
      }
      else if (iaga_file.getStationName().length() <= 0)
      {
        header_items.add(new ConvertedItemDetails("StationName", iaga_file.getStationName(), "", "Missing observatory name"));
      }

      // Check the GIN code
      if (iaga_file.getGINCode() == null)
      {
        header_items.add(new ConvertedItemDetails("GINCode", iaga_file.getGINCode(), "", "Missing GIN code name"));
      }
      else if (iaga_file.getGINCode().length() <= 0)
      {
        header_items.add(new ConvertedItemDetails("GINCode", iaga_file.getGINCode(), "", "Missing GIN code name"));
      }

      {
        int expected_samples = -1;
        
        // Now do a data spot check
        Date start_date = iaga_file.getStartDate();
        cal.setTime(start_date);
        
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        
        // The number of samples in the file's own day (second and minute files), month (hourly
        // files) or year (daily files). For example, a 60000 ms period gives 1440.
        long period_ms = iaga_file.getSamplePeriod();
        int n_days = period_ms >= 86400000L ? DateUtils.daysInYear(year) : (period_ms >= 3600000L ? DateUtils.daysInMonth(month, year) : 1);
        // Worked example: an hourly file starting in February 2016 gives 29 days, so 29 * 86400000
        // / 3600000 = 696 expected samples; a daily file for 2015 gives 365. The day count is
        // multiplied as a long before the division, so a year of milliseconds does not overflow
        // int.
        expected_samples = (int)((n_days * 86400000L) / period_ms);
        
        // Any mismatch, whether short or long, adds one data item that compares the file's figure
        // with the expected count.
        if (iaga_file.getDataLength() != expected_samples)
        {
          data_items.add(new ConvertedItemDetails("Number of data samples", iaga_file.getDataMeanLength(), expected_samples));
        }
      }      
    }
    
    
    @Override
    public boolean hasInformation()
    {
      return true; // Will always have information
    }
    

    @Override
    public boolean isError()
    {
      // True when at least one item in either list reports itself as an error.
      return isHeaderError () | isDataError();
    }

    
    @Override
    public boolean isHeaderError()
    {
      Iterator <ConvertedItemDetails> i = header_items.iterator();
      
      while (i.hasNext() == true)
      {
        ConvertedItemDetails details = i.next();
        
        if (details.isError()) return true;
      }
      
      return false;
    }

    
    @Override
    public boolean isDataError()
    {
      Iterator <ConvertedItemDetails> i = data_items.iterator();
      
      while (i.hasNext() == true)
      {
        ConvertedItemDetails details = i.next();
        
        if (details.isError()) return true;
      }
      
      return false;
    }


    @Override
    public String getFilename()
    {
      return iaga2002_filename.getFilename();
    }


    @Override
    public File getFileDir()
    {
      return dir_for_iaga_file;
    }

    
    @Override
    public File getFile()
    {
      // Rebuilt from the stored folder and generated name, which is the same path WriteIaga2002
      // wrote to.
      return new File (dir_for_iaga_file, iaga2002_filename.getFilename());
    }
    
    
    @Override
    public String toString()
    {
      String string = iaga2002_filename.getFilename();
      
      // The display name is marked when either list holds an error item.
      if (isDataError() || isHeaderError()) string += " (has errors)";
      
      return string;
    }

    
    @Override
    public int getNHeaderItems()
    {
      return header_items.size();
    }

    
    @Override
    public ConvertedItemDetails getHeaderItem(int index)
    {
      return header_items.get(index);
    }

    
    @Override
    public int getNDataItems()
    {
      return data_items.size();
    }


    @Override
    public ConvertedItemDetails getDataItem(int index)
    {
      return data_items.get(index);
    }
  }


  
  // ================================ INSTANCE DATA MEMBERS ================================
  
  private final ConversionOptionsCommon             conversion_options_common;

  /**
   * Files offered for conversion; only those whose isInUse is true are read, in list order.
   */
  private final Vector <GeomagFile>                 source_file_list;
  /**
   * Output options that control orientation, F scalar handling, which means are calculated, the
   * minimum data percentage and whether subfolders are created.
   */
  private       ConversionOptionsIAGA2002           conversion_options_iaga2002;
  
  /**
   * Volatile because abort is called from another thread while doConversion runs; every loop in
   * doConversion tests it, and percentComplete passes it on to the ImagCDF library.
   */
  private volatile boolean                          abort_flag;
  /**
   * Grows by one entry for each file that WriteIaga2002 writes successfully, in write order;
   * getConvertedFile reads it by index.
   */
  private final List <IAGA2002Info>                 dest_file_list;
  private       ProgressInfo                        progress_info;
  /**
   * Stays false until doConversion reaches its end.
   */
  private       boolean                             conversion_successful;
  /**
   * Messages from every stage, capped by addToConversionSummary at 200 messages plus one final
   * notice.
   */
  private final Vector <String>                     conversion_summary;
  

  
  // ==================================== INSTANCE METHODS ====================================

  public ConvertToIAGA2002 (ConversionOptionsCommon conversion_options_common, Vector <GeomagFile> source_file_list, ConversionOptionsIAGA2002 conversion_options_iaga2002)
  {
    // Only references are stored here; no file is read until doConversion runs.
    this.conversion_options_common = conversion_options_common;
    
    this.source_file_list = source_file_list;
    this.conversion_options_iaga2002 = conversion_options_iaga2002;
    
    abort_flag = false;
    dest_file_list = new ArrayList <IAGA2002Info>();
    progress_info = new ProgressInfo ();
    conversion_successful = false;
    conversion_summary = new Vector <String>();
  }


  @Override
  public void abort ()
  {
    abort_flag = true;
  }
  
  
  @Override
  public boolean isAborted ()
  {
    return abort_flag;
  }

  
  @Override
  public boolean isConversionSuccessful()
  {
    return conversion_successful;
  }
  
  
  @Override
  public ProgressInfo getProgressInfo ()
  {
    return progress_info;
  }

  
  @Override
  public int getNConversionSummaryLines ()
  {
    return conversion_summary.size();
  }
  
  
  @Override
  public String getConversionSummaryLine (int index)
  {
    return conversion_summary.get (index);
  }
  
  
  @Override
  public int getNConvertedFiles ()
  {
    return dest_file_list.size();
  }


  @Override
  public ConvertedFileDetails getConvertedFile(int index)
  {
    return dest_file_list.get (index);
  }

  
  /** Converts many different formats of files to Iaga2002 format.
   */
  @Override
  public void doConversion ()
  {
    progress_info.setOverallInfo ("Loading metadata from files");
    progress_info.setIndeterminateModeInfo ("Step 1");
    
    List <GroupedGeomagFile> grouped_source_files = new ArrayList <GroupedGeomagFile>();
    int file_count;
    
    // =================================================================================================================
    // Find out what data we have and group them so that they belong to one IAGA code only
    // =================================================================================================================

    for (file_count = 0; file_count < source_file_list.size() && abort_flag == false; file_count++)
    {
      // First pass: each in-use file's metadata is read and the file joins the group whose IAGA
      // code matches ignoring case, or starts a new group. A file whose metadata fails to load is
      // only reported and takes no further part.
      GeomagFile source_file = source_file_list.get (file_count);
      
      if (source_file.isInUse() == true)
      { // It wasn't deleted and is selected
        progress_info.setFileInfo ("Reading " + source_file.getName());
        
        String errmsg = source_file.loadGeomagMetadata();
        
        if (errmsg != null)
        {
          addToConversionSummary (errmsg);
        }
        else
        {
          boolean found = false;
          
          for (int station_count = 0; station_count < grouped_source_files.size(); station_count++)
          {
            // Groups are created only when no match exists, so at most one group matches, although
            // the loop still visits all of them.
            if (grouped_source_files.get(station_count).getIagaCode().equalsIgnoreCase(source_file.getGeomagMetadata().getIagaCode()) == true)
            {
              grouped_source_files.get(station_count).addGeomagFile (source_file);
              found = true;
            }
          }
          
          if (found == false)
          { // We need to create a new grouping
            grouped_source_files.add (new GroupedGeomagFile (source_file));
          }
        }
      } 
    }
    
    progress_info.setFileInfo ("");
    
    // =================================================================================================================
    // Work out number of steps on the progress bar (0..second+minute+hour+day)
    // =================================================================================================================
    
    int n_iterations = 0;
    int station_count;
    
    // Counts one iteration per IAGA code, quality level and data year; each iteration later
    // advances the progress bar four times, once per stage.
    for (station_count = 0; station_count < grouped_source_files.size() && abort_flag == false; station_count++)
    {
      // Make life a bit easier to read
      GroupedGeomagFile grouped_source_file = grouped_source_files.get (station_count);
      
      for (int quality_count = 0; quality_count < grouped_source_file.getNQualityLevels() && abort_flag == false; quality_count++)
      {
        // Make life a bit easier to read
        GroupedGeomagFile.QualityLevel quality_level = grouped_source_file.getQualityLevel (quality_count);
        
        for (int year_count = 0; year_count < quality_level.getNDataYears() && abort_flag == false; year_count++)
        {
          n_iterations++;
        }
      }
    }

    // Example: two data years give 2 * 4 + 1 = 9 steps; the count starts at 1 and four increments
    // per year bring it to exactly 9.
    int n_steps = (n_iterations * 4) + 1; // One for seconds, etc.

    // =================================================================================================================
    // Convert the data to second orientated array format and then write it to IAGA2002 file
    // =================================================================================================================
    
    int step_count = 1;
    progress_info.setOverallStepCount (step_count, n_steps);
    
    for (station_count = 0; station_count < grouped_source_files.size() && abort_flag == false; station_count++)
    {
      // Make life a bit easier to read
      GroupedGeomagFile grouped_source_file = grouped_source_files.get (station_count);
      
      for (int quality_count = 0; quality_count < grouped_source_file.getNQualityLevels() && abort_flag == false; quality_count++)
      {
        // Make life a bit easier to read
        GroupedGeomagFile.QualityLevel quality_level = grouped_source_file.getQualityLevel (quality_count);
        
        for (int year_count = 0; year_count < quality_level.getNDataYears() && abort_flag == false; year_count++)
        {
          // Make life a bit easier to read
          GroupedGeomagFile.DataYear data_year = quality_level.getDataYear (year_count);

          // =================================================================================================================
          // Load second data to determine availability
          // =================================================================================================================
          
          List <GeomagFile> found_files = findData (IntervalType.SECOND, data_year); // Get a list of all second files

          // Day flags for the second stage come from the second files alone. Null means no day in
          // this year has enough second data, which skips the stage and leaves second_data null.
          boolean[] day_flags = isEnoughData (data_year.getYear(), IagaFileLengths.DAY, found_files, null);
  
          progress_info.setOverallInfo ("Converting second data for " + grouped_source_file.getIagaCode() + " / " + data_year.getYear());
          
          PrepareImagCDFData second_data;
          
          if (abort_flag == false && day_flags != null)
          { // We have some second data - initialise the data array ready for loading
            second_data = new PrepareImagCDFData (
              grouped_source_file.getIagaCode(),
              quality_level.getQualityLevel(),
              IntervalType.SECOND,
              data_year.getYear(), 
              conversion_options_iaga2002.getOrientation(), 
              conversion_options_iaga2002.getFScalarType(),
              PrepareImagCDFData.DataHeld.ALL);
          
            // Every second file for the year is merged into one year-long buffer before any day is
            // written.
            for (file_count = 0; file_count < found_files.size() && abort_flag == false; file_count++)
            {
              progress_info.setFileInfo ("Reading: " + found_files.get(file_count).getName());
              
              String errmsg = loadIntoDataArray (found_files.get(file_count), second_data);
              if (errmsg != null)
              {
                addToConversionSummary(errmsg);
              }
            }
            
            progress_info.setFileInfo ("");
            
            // Write out the seconds data for each day that has data
            for (int day_count = 0; day_count < day_flags.length; day_count++)
            {
              if (day_flags[day_count] == true)
              {
                String errmsg = WriteIaga2002 (second_data, IagaFileLengths.DAY, day_count);
                if (errmsg != null)
                {
                  addToConversionSummary (errmsg);
                }
              }
            }
          }
          else
          {
            // A null second buffer tells the minute stage that minute means cannot be derived.
            second_data = null;
          }
          
          // Advanced even when a stage was skipped, so the bar always moves four steps per year.
          progress_info.setOverallStepCount (++step_count, n_steps);
          
          // =================================================================================================================
          // Load minute data to determine availability, or calculation of mean hours and days
          // =================================================================================================================

          found_files = findData (IntervalType.MINUTE, data_year); // Get a list of all minute files
          
          PrepareImagCDFData minute_data;
          
          {          
          
            progress_info.setOverallInfo ("Converting minute data for " + grouped_source_file.getIagaCode() + " / " + data_year.getYear());
            
            // When minute means are computed from seconds, the second stage's day flags are passed
            // on. A day with enough second data is then written at minute level even without
            // minute files; otherwise only the minute files decide.
            day_flags = isEnoughData (data_year.getYear(), IagaFileLengths.DAY, found_files, (conversion_options_iaga2002.isCalcMinuteMeans() && second_data != null) ? day_flags : null);
            
            if (day_flags != null && abort_flag == false)
            { // We have some minute data - initialise the data array ready for loading
              PrepareImagCDFData second_day_before;
              PrepareImagCDFData second_day_after;
              
              if (second_data != null && conversion_options_iaga2002.isCalcMinuteMeans() == true)
              { // Calculate minute averages from second data
                // Loads the previous and next year's second files from the same quality level, if
                // they are grouped, in the DataHeld modes for the day before and the day after;
                // each call returns null when that year has no second files.
                second_day_before = findExtraSecondData (grouped_source_file.getIagaCode(), quality_level, data_year.getYear() - 1, PrepareImagCDFData.DataHeld.SPECIAL_DAY_BEFORE);
                second_day_after = findExtraSecondData (grouped_source_file.getIagaCode(), quality_level, data_year.getYear() + 1, PrepareImagCDFData.DataHeld.SPECIAL_DAY_AFTER);
  
                minute_data = new PrepareImagCDFData (
                  second_data, 
                  IntervalType.MINUTE, 
                  conversion_options_common.getMaxMissingPC(),
                  second_day_before, 
                  second_day_after);
              }
              else
              { // Load any minute data directly from minute files
                minute_data = new PrepareImagCDFData (
                  grouped_source_file.getIagaCode(),
                  quality_level.getQualityLevel(),
                  IntervalType.MINUTE,
                  data_year.getYear(), 
                  conversion_options_iaga2002.getOrientation(), 
                  conversion_options_iaga2002.getFScalarType(),
                  PrepareImagCDFData.DataHeld.ALL);
              }

              // Any minute files found are loaded into the buffer in both cases, so in the derived
              // case they go into the same buffer as the means.
              for (file_count = 0; file_count < found_files.size() && abort_flag == false; file_count++)
              {
                String errmsg = loadIntoDataArray (found_files.get(file_count), minute_data);
                if (errmsg != null)
                {
                  addToConversionSummary(errmsg);
                }
              }
              
              // Write out the minute data for each day that has data
              for (int day_count = 0, n_days = DateUtils.daysInYear (data_year.getYear()); day_count < n_days; day_count++)
              {
                boolean do_write;

                if (day_flags == null)
                {
                  do_write = true;
                }
                else
                {
                  do_write = day_flags[day_count];
                }
                
                if (do_write == true)
                {
                  // Each flagged day becomes one file; a failed write is reported and the
                  // remaining days are still tried.
                  String errmsg = WriteIaga2002 (minute_data, IagaFileLengths.DAY, day_count);
                  if (errmsg != null)
                  {
                    addToConversionSummary(errmsg);
                  }
                }
              }
            }
            else
            {
              minute_data = null;
            }
          }
          
          progress_info.setOverallStepCount (++step_count, n_steps);
          
          // =================================================================================================================
          // Load hourly data to determine availability, or calculation of mean days
          // =================================================================================================================
          
          found_files = findData (IntervalType.HOUR, data_year); // Get a list of all hour files

          boolean[] month_flags;
          PrepareImagCDFData hourly_data;
          
          {          
            progress_info.setOverallInfo ("Converting hourly data for " + grouped_source_file.getIagaCode() + " / " + data_year.getYear());
    
            // These are day flags, not month flags: isEnoughData merges them at its day level,
            // where their length matches the days in the year, and then judges months from the
            // merged days.
            month_flags = isEnoughData (data_year.getYear(), IagaFileLengths.MONTH, found_files, (conversion_options_iaga2002.isCalcHourlyMeans() && minute_data != null) ? day_flags : null);
            
            if (month_flags != null && abort_flag == false)
            { // We have some hourly data - initialise the data array ready for loading
              if (minute_data != null && conversion_options_iaga2002.isCalcHourlyMeans() == true)
              { // Calculate hourly averages from minute data
                // Hourly means are built from the minute buffer; no neighbouring-year data is
                // passed at this level.
                hourly_data = new PrepareImagCDFData (minute_data, IntervalType.HOUR, conversion_options_common.getMaxMissingPC(), null, null);
  
              }
              else
              {
               hourly_data = new PrepareImagCDFData (
                 grouped_source_file.getIagaCode(),
                 quality_level.getQualityLevel(),
                 IntervalType.HOUR, 
                 data_year.getYear(), 
                 conversion_options_iaga2002.getOrientation(), 
                 conversion_options_iaga2002.getFScalarType(),
                 PrepareImagCDFData.DataHeld.ALL);
              }
              
              for (file_count = 0; file_count < found_files.size() && abort_flag == false; file_count++)
              {
                String errmsg = loadIntoDataArray (found_files.get(file_count), hourly_data);
                if (errmsg != null)
                {
                  addToConversionSummary(errmsg);
                }
              }
              
              // Write out the hourly data for each month that has data
              for (int month_count = 0; month_count < 12; month_count++)
              {
                boolean do_write;

                if (month_flags == null)
                {
                  do_write = true;
                }
                else
                {
                  do_write = month_flags[month_count];
                }
                
                if (do_write == true)
                {
                  // The month index 0..11 is passed as the offset, and WriteIaga2002 turns it into
                  // a start day and a month-long sample range.
                  String errmsg = WriteIaga2002 (hourly_data, IagaFileLengths.MONTH, month_count);
                  if (errmsg != null)
                  {
                    addToConversionSummary(errmsg);
                  }
                }
              }
            }
            else
            {
              hourly_data = null;
            }
          }
          
          progress_info.setOverallStepCount (++step_count, n_steps);
          
          // =================================================================================================================
          // Load day data to determine availability
          // =================================================================================================================
          
          found_files = findData (IntervalType.DAY, data_year); // Get a list of all day files

          boolean[] year_flags;
          
          {          
            progress_info.setOverallInfo ("Converting daily data for " + grouped_source_file.getIagaCode() + " / " + data_year.getYear());
    
            // Month flags are passed here: isEnoughData ignores them at its day level, because 12
            // does not match the days in the year, and merges them at its month level before
            // judging the year.
            year_flags = isEnoughData (data_year.getYear(), IagaFileLengths.YEAR, found_files, (conversion_options_iaga2002.isCalcDailyMeans() && hourly_data != null) ? month_flags : null);
      
            PrepareImagCDFData daily_data;
            
            // isEnoughData never returns null for a year request, so only the single flag is
            // tested.
            if (year_flags[0] != false && abort_flag == false)
            { // We have some daily data - initialise the data array ready for loading
              if (hourly_data != null && conversion_options_iaga2002.isCalcDailyMeans() == true)
              { // Calculate daily averages from hourly data
                daily_data = new PrepareImagCDFData (hourly_data, IntervalType.DAY, conversion_options_common.getMaxMissingPC(), null, null);
              }
              else
              {
                daily_data = new PrepareImagCDFData (
                  grouped_source_file.getIagaCode(),
                  quality_level.getQualityLevel(),
                  IntervalType.DAY, 
                  data_year.getYear(), 
                  conversion_options_iaga2002.getOrientation(), 
                  conversion_options_iaga2002.getFScalarType(),
                  PrepareImagCDFData.DataHeld.ALL);
              }
              
              for (file_count = 0; file_count < found_files.size() && abort_flag == false; file_count++)
              {
                String errmsg = loadIntoDataArray (found_files.get(file_count), daily_data);
                if (errmsg != null)
                {
                  addToConversionSummary(errmsg);
                }
              }
              
              // Write out the daily data for each year that has data
              String errmsg = WriteIaga2002 (daily_data, IagaFileLengths.YEAR, 0);
              if (errmsg != null)
              {
                addToConversionSummary(errmsg);
              }
            }
            else
            {
              daily_data = null;
            }
          }
          
          progress_info.setOverallStepCount (++step_count, n_steps);
        }
      }
    }      
    
    progress_info.setOverallInfo ("Complete");
    
    // Set once the loops end; the summary lists any per-file failures met along the way.
    conversion_successful = true;
  }


  /** Determines which parts of the year have enough data in terms of days, months or the whole year.
   * Note that hours will be flagged as being available if a sample falls in that hour
   * @param year The year to work from
   * @param file_length The file length to use (months, days, etc.)
   * @param geomag_files The geomagnetic files to work with
   * @param previous_stage_flags True if there is enough data to output this month/day
   * @return Data flags for months (12 of them), days (up to 366 of them) or just the year (ie. 1 of them);
   *         null for days or months if none of them has enough data
   */
  public boolean[] isEnoughData (int year, IagaFileLengths file_length, List <GeomagFile> geomag_files, boolean[] previous_stage_flags)
  {
    // Works at hour granularity first, whatever the target. Every file marks the hours it spans,
    // days are judged from hours, months from days and the year from months, and the method stops
    // at the level asked for.
    int days_in_year = DateUtils.daysInYear (year);

    // Create empty hour structure (flag for every hour in the year)
    boolean[] hour_list = new boolean [days_in_year * 24];
  
    int hour_count;
    
    // Initialise the hour flags to be false
    for (hour_count = 0; hour_count < hour_list.length; hour_count++)
    {
      hour_list[hour_count] = false;
    }
    
    // Determine what hours have data
    GregorianCalendar year_start_cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    GregorianCalendar cal;
    // Year start at midnight GMT on 1 January with milliseconds cleared, so hour numbers below are
    // exact offsets from it.
    year_start_cal.set (year, Calendar.JANUARY, 1, 0, 0, 0);
    year_start_cal.set (Calendar.MILLISECOND, 0);
    
    for (GeomagFile geomag_file: geomag_files)
    {
      cal = new GregorianCalendar (DateUtils.gmtTimeZone);
      GregorianCalendar end_cal = new GregorianCalendar (DateUtils.gmtTimeZone);
      
      end_cal.setTimeInMillis (geomag_file.getGeomagMetadata().getEndDate().getTime());
      
      cal.setTimeInMillis (geomag_file.getGeomagMetadata().getStartDate().getTime());
      
      // Steps through the file one hour at a time from its start. Hours before or after this year
      // fall outside the array and are skipped, so a file that spans two years marks only its part
      // of this one.
      while (cal.getTimeInMillis() <= end_cal.getTimeInMillis())
      { // Work out which hour within the year falls on
        long span_ms = cal.getTimeInMillis() - year_start_cal.getTimeInMillis();
        int hour_no = (int)(span_ms / 3600000L);
        
        if (hour_no >= 0 && hour_no < hour_list.length)
        {
          hour_list[hour_no] = true;
        }
 
        cal.setTimeInMillis (cal.getTimeInMillis() + 3600000L);
      }

      // Handle the end date, which may only last a second or so
      long span_ms = end_cal.getTimeInMillis() - year_start_cal.getTimeInMillis();
      // Needed because the hourly steps can jump past the end: a file from 00:30 to 02:10 marks
      // hours 0 and 1 while stepping (the next step, 02:30, is past the end) and marks hour 2 only
      // here.
      int hour_no = (int)(span_ms / 3600000L);
      
      if (hour_no >= 0 && hour_no < hour_list.length)
      {
        hour_list[hour_no] = true;
      }
    }
    
    // Determine what days have enough hourly data on them
    boolean[] day_list;
    int day_count;
    int min_hours_of_data;

    // Integer division rounds down: 50 percent gives 12 hours, and 10 percent gives 2 (240 / 100).
    min_hours_of_data = (conversion_options_iaga2002.getMinPCData() * 24) / 100;
    
    day_list = new boolean [days_in_year];
    
    for (day_count = 0; day_count < days_in_year; day_count++)
    {
      int hour_index = day_count * 24;
      int hour_counter;
      
      hour_counter = 0;
      
      for (hour_count = 0; hour_count < 24; hour_count++)
      {
        if (hour_list[hour_index + hour_count] == true)
        {
          hour_counter++;
        }
      }

      // A day needs at least one marked hour, even when the minimum works out as 0.
      if (hour_counter > 0 && hour_counter >= min_hours_of_data)
      { // Give the day its thumbs up
        day_list[day_count] = true;
      }
      else
      {
        // Previous-stage flags apply at this level only when there is one per day; a list of 12
        // month flags is left for the month level.
        if (previous_stage_flags != null && previous_stage_flags.length == days_in_year && previous_stage_flags[day_count] == true)
        { // Day flags from previous stage - keep day flagged
          day_list[day_count] = true;
        }
        else
        { // Otherwise we don't want to know you!
          day_list[day_count] = false;
        }
      }
    }
    
    // If wanting days then give the day_list as output
    if (file_length == IagaFileLengths.DAY)
    {
      // Returns null rather than an all-false array when no day qualifies; callers take null to
      // mean that the stage is skipped.
      boolean overall = false;
      
      for (day_count = 0; day_count < day_list.length; day_count++)
      {
        if (day_list[day_count] == true) overall = true;
      }
      
      if (overall == false) 
      {
        return null;
      }
      
      return day_list;
    }
    
    // Determine what months have enough data on them
    boolean[] month_list;
    int month_count;
    int min_days_of_data;

    boolean[] day_flags_local; // Day flags used to count the days in each month
    
    // Reuses the day array under a new name. day_index walks it continuously across months, so
    // each month reads the days that follow the previous month's; for example, March in a leap
    // year starts at index 31 + 29 = 60.
    day_flags_local = day_list; // Steal a reference for now

    day_list = null;
    
    int day_index = 0;
    
    month_list = new boolean [12];

    for (month_count = 0; month_count < 12; month_count++)
    {
      int days_in_month = DateUtils.daysInMonth (month_count, year);
      
      // Example: 50 percent of a 31-day month gives 15 days (1550 / 100), and of February 2015
      // gives 14 days.
      min_days_of_data = (conversion_options_iaga2002.getMinPCData() * days_in_month) / 100;

      int day_counter = 0;
      
      for (day_count = 0; day_count < days_in_month; day_count++)
      {
        if (day_flags_local[day_index++] == true)
        {
          day_counter++;
        }
      }

      if (day_counter > 0 && day_counter >= min_days_of_data)
      { // Give the month its thumbs up
        month_list[month_count] = true;
      }
      else
      {
        // Month flags from a previous stage apply here only when there are exactly 12 of them.
        if (previous_stage_flags != null && previous_stage_flags.length == 12 && previous_stage_flags[month_count] == true)
        { // Month flags from previous stage - keep month flagged
          month_list[month_count] = true;
        }
        else
        {
          month_list[month_count] = false;
        }
      }
    }
    
    // If wanting months then give the month_list as output
    if (file_length == IagaFileLengths.MONTH) // months
    {
      boolean overall = false;
      
      for (month_count = 0; month_count < month_list.length; month_count++)
      {
        if (month_list[month_count] == true) overall = true;
      }
      
      if (overall == false) 
      {
        return null;
      }
      
      return month_list;
    }
    
    // Determine if the year (1 flag) has enough data on it
    boolean[] year_list;
    int n_months_data = 0;
    int min_months_in_year;

    for (month_count = 0; month_count < 12; month_count++)
    {
      if (month_list[month_count] == true)
      {
        n_months_data++;
      }
    }
    
    year_list = new boolean [1]; // We only really need 1 flag now
    // The year passes when the count of flagged months reaches this minimum, for example 6 of 12
    // at 50 percent; there is no separate at-least-one test as there is for days and months.
    min_months_in_year = (conversion_options_iaga2002.getMinPCData() * 12) / 100;

    if (n_months_data >= min_months_in_year)
    { // Give the year its thumbs up
      year_list[0] = true;
    }
    else
    {
      year_list[0] = false;
    }
  
    // Always a one-element array and never null, so the caller can test index 0 directly.
    return year_list;
  }
  
  
  private List <GeomagFile> findData (IntervalType interval_type, GroupedGeomagFile.DataYear data_year)
  {
    // Picks out the files of one data year whose metadata reports the given interval, keeping
    // their order.
    List <GeomagFile> geomag_files = new ArrayList <GeomagFile>();
    
    for (int count = 0; count < data_year.getNGeomagFiles(); count++)
    {
      if (data_year.getGeomagFile (count).getGeomagMetadata().getInterval() == interval_type)
      {
        geomag_files.add (data_year.getGeomagFile (count));
      }
    }
    
    return geomag_files;
  }

  
  /**
   * Loads all second files of another year in the same quality level into a buffer held in the
   * given DataHeld mode. Returns null when that year is not grouped or has no second files; load
   * errors go to the summary and do not stop the load.
   */
  private PrepareImagCDFData findExtraSecondData (String iaga_code, GroupedGeomagFile.QualityLevel quality_level, int year, PrepareImagCDFData.DataHeld data_held)
  {
    PrepareImagCDFData extra_data = null;

    for (int year_count = 0; year_count < quality_level.getNDataYears(); year_count++)
    {
      GroupedGeomagFile.DataYear data_year = quality_level.getDataYear (year_count);
      
      if (data_year.getYear() == year)
      {
        List <GeomagFile> found_files = findData (IntervalType.SECOND, data_year);
        
        if (found_files.size() > 0)
        {
          extra_data = new PrepareImagCDFData(
            iaga_code, 
            quality_level.getQualityLevel(), 
            IntervalType.SECOND, 
            data_year.getYear(), 
            conversion_options_iaga2002.getOrientation(), 
            conversion_options_iaga2002.getFScalarType(),
            data_held);
          
          for (int file_count = 0; file_count < found_files.size(); file_count++)
          {
            String errmsg = loadIntoDataArray (found_files.get (file_count), extra_data);
            if (errmsg != null)
            {
              addToConversionSummary (errmsg);
            }
          }
        }
      }        
    }
          
    return extra_data;
  }
  
  
  /** Loads a file into a PrepareImagCDFData object.
   * 
   * @param geomag_file The source data to read from
   * @param prepared_data The data to be added to
   * @return Null for no error, or an error message otherwise
   */
  private String loadIntoDataArray (GeomagFile geomag_file, PrepareImagCDFData prepared_data)
  {
    String err_msg = null;
    // Reused for every sample; the IAF and ImagCDF loops overwrite all four slots before reading
    // them.
    double[] samples = new double [4];

    // Stays -1 for K_INDEX files, which set no reader object, so none of the harvest blocks below
    // runs for them.
    int n_samples_in_file = -1;
   
    // Create a null object for each conceivably open file (only one of them is used)
    ImagCDFile iaf_data = null;
    // At most one of these three ends up non-null, and that one decides which harvest block below
    // runs.
    GeomagDataFormat geomag_data = null;
    ImagCDF imag_cdf_data = null;
    
    // Stream for the file types that are read from an input stream
    FileInputStream is = null;
    
    try
    {
      switch (geomag_file.getType())
      {
        case IAF:
          iaf_data = new ImagCDFile();
          err_msg = iaf_data.loadFromFile (geomag_file);
          
          // IAF reports its length in days, and the switch below scales it to samples: a 31-day
          // minute file holds 31 * 1440 = 44640.
          n_samples_in_file = iaf_data.getNDays();

          // Convert the number of daily records to the number of individual data records
          switch (geomag_file.getGeomagMetadata().getInterval())
          {
            case MINUTE:
              n_samples_in_file *= 1440;
              break;
            case HOUR:
              n_samples_in_file *= 24;
              break;
            case DAY:
              break;
            default:
              // Second data cannot come from an IAF file; such a file raises an exception rather
              // than returning an error message.
              throw new IllegalArgumentException ("interval type from IAF must be minute, hour or day");
          }
          break;

        case IAGA_2002:
          is = new FileInputStream (geomag_file);
          geomag_data = Iaga2002.read (is);
          
          n_samples_in_file = geomag_data.getDataLength();
          break;
          
        case IMAGCDF:
          imag_cdf_data = ImagCDFFactory.readImagCDF(geomag_file);
          
          // The ImagCDF length is the number of vector time stamps, so the vector series sets the
          // read range and the scalar is aligned to it further down.
          n_samples_in_file = imag_cdf_data.findVectorTimeStamps().getNSamples();
          break;
          
        case IMF:
          is = new FileInputStream (geomag_file);
          geomag_data = IMFV122.read (is);
          
          n_samples_in_file = geomag_data.getDataLength();
          break;
          
        case K_INDEX:
          break;
          
        case WDC_MINUTE:
          is = new FileInputStream (geomag_file);
          geomag_data = WDCMinute.read (is);
         
          n_samples_in_file = geomag_data.getDataLength();
          break;
          
        case WDC_HOUR:
          is = new FileInputStream (geomag_file);
          geomag_data = WDCHour.read (is);
         
          n_samples_in_file = geomag_data.getDataLength();
          break;

        default:
          err_msg = "Unrecognised file: " + geomag_file.getAbsolutePath();
      }
    }
    catch (FileNotFoundException e)
    {
      geomag_data = null;
      err_msg = "Unable to open file: " + geomag_file.getAbsolutePath();
    }
    catch (IOException | IMCDFException e)
    {
      if (e.getMessage() == null)
      {
        err_msg = "Error reading file: " + geomag_file.getAbsolutePath();
      }
      else
      {
        err_msg = e.getMessage() + ": " + geomag_file.getAbsolutePath();
      }
    }
    finally
    { // Close the stream if it was opened
      // Closing in finally covers both the success and the exception paths for the stream-based
      // readers; the IAF and ImagCDF readers are given the file itself and open no stream here.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    
    // If we had a problem then we could not read the file in
    if (err_msg != null) return err_msg;

    // ==================================================================================================
    // Time measurement things
    // ==================================================================================================
    long milli_to_sample;
    int n_samples_in_memory;
    
    // The interval gives both the sample length and the size of a full-year buffer; for example,
    // minutes in a leap year: 1440 * 366 = 527040.
    switch (geomag_file.getGeomagMetadata().getInterval())
    {
      case MINUTE:
        milli_to_sample = 60000L;
        n_samples_in_memory = 1440 * DateUtils.daysInYear (prepared_data.getYear());
        break;
      case HOUR:
        milli_to_sample = 3600000L;
        n_samples_in_memory = 24 * DateUtils.daysInYear (prepared_data.getYear());
        break;
      case DAY:
        milli_to_sample = 86400000L;
        n_samples_in_memory = DateUtils.daysInYear (prepared_data.getYear());
        break;
      case SECOND:
        milli_to_sample = 1000L;
        n_samples_in_memory = 86400 * DateUtils.daysInYear (prepared_data.getYear());
        break;
      default:
        throw new IllegalArgumentException ("interval type must be second, minute, hour or day");
    }
    
    GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    
    long file_data_time;
    long memory_data_time;
    int memory_data_start_sample;
    int file_data_start_sample;
    
    // Work out the place in the file from which we start to read the data
    file_data_time = geomag_file.getGeomagMetadata().getStartDate().getTime();
    
    cal.set (prepared_data.getYear(), Calendar.JANUARY, 1, 0, 0, 0);
    cal.set (Calendar.MILLISECOND, 0);
    
    memory_data_time = cal.getTimeInMillis ();

    // Example with minute data: a file starting at 23:00 on 31 December of the previous year
    // starts 60 samples before the buffer, so reading begins at file sample 60 and buffer sample
    // 0. A file starting at 00:00 on 2 January begins at buffer sample 1440.
    if (file_data_time < memory_data_time)
    { // Part of the file is out of bounds - so read from point where the data starts
      memory_data_start_sample = 0;
      file_data_start_sample = (int)((memory_data_time - file_data_time) / milli_to_sample);
    }
    else
    { // The file starts within the year bounds 
      memory_data_start_sample = (int)((file_data_time - memory_data_time) / milli_to_sample);
      file_data_start_sample = 0;
    }

    // Work out the place in the file at which we end the read
    file_data_time = geomag_file.getGeomagMetadata().getEndDate().getTime();
    
    // Midnight on 1 January of the next year marks the end of the buffer.
    cal.set (prepared_data.getYear() + 1, Calendar.JANUARY, 1, 0, 0, 0);
    cal.set (Calendar.MILLISECOND, 0);
    
    memory_data_time = cal.getTimeInMillis ();
    
    int n_samples;

    // A file ending inside the year contributes all its remaining samples, and one that runs into
    // the next year is cut at the buffer end. For example, a minute file from 00:00 on 31 December
    // of a 365-day year starts at buffer sample 524160 and gives 525600 - 524160 = 1440 samples.
    if (file_data_time < memory_data_time)
    {
      n_samples = n_samples_in_file - file_data_start_sample; // Read the rest of the input file
    }
    else
    {
      n_samples = n_samples_in_memory - memory_data_start_sample; // Read only up till the end of the memory buffer
    }

    // ==================================================================================================
    // Harvest data from each type of file
    // ==================================================================================================
    if (geomag_data != null)
    {
      // Import the metadata (locations, orientation, etc.)
      prepared_data.harvestMetadata (geomag_data);

      // Handle the orientation
      int orientation = findOrientation(geomag_data.getComponentCodes());
      // Orientation 4 is findOrientation's code for an unrecognised element prefix. The file is
      // rejected before any sample is added, although its metadata has already been harvested.
      if (orientation == 4)
      {
        return "Unrecognised orientation code " + geomag_data.getComponentCodes() + ": " + geomag_file.getAbsolutePath();
      }
      int f_scalar_type = findFScalarType(geomag_data.getComponentCodes(), conversion_options_iaga2002.isReadFAsS());
      
      // Convert the core to GeomagAbsoluteValues
      for (int sample_count = 0; sample_count < n_samples; sample_count++)
      {
        // The fourth column is passed as read, with its type from findFScalarType; 999999.0 and
        // 888888.0 are the same two marker values that the IAF block keeps unscaled.
        GeomagAbsoluteValue abs_val = new GeomagAbsoluteValue(
                  geomag_data.getData(0, sample_count + file_data_start_sample), 
                  geomag_data.getData(1, sample_count + file_data_start_sample), 
                  geomag_data.getData(2, sample_count + file_data_start_sample), 
                  geomag_data.getData(3, sample_count + file_data_start_sample),
                  f_scalar_type, 
                  999999.0,
                  888888.0,
                  orientation, 
                  3);
        
        // Sample i is read from file position i + file_data_start_sample and stored at buffer
        // position i + memory_data_start_sample.
        prepared_data.addSample(abs_val, sample_count + memory_data_start_sample);
      }
    }
    
    if  (iaf_data != null)
    {
      // Import the metadata (locations, orientation, etc.)
      prepared_data.harvestMetadata (iaf_data);

      // Handle the orientation
      int orientation = findOrientation(iaf_data.getRecordedElements().trim());
      int f_scalar_type = findFScalarType(iaf_data.getRecordedElements().trim(), conversion_options_iaga2002.isReadFAsS());
      if (orientation == 4)
      {
        return "Unrecognised orientation code " + iaf_data.getRecordedElements() + ": " + geomag_file.getAbsolutePath();
      }
      
      // Convert the core to GeomagAbsoluteValues
      for (int sample_count = 0; sample_count < n_samples; sample_count++)
      {
        int file_sample_count = sample_count + file_data_start_sample;
        
        switch (geomag_file.getGeomagMetadata().getInterval())
        {
          case MINUTE:
          {
            // IAF stores minutes day by day: file sample 3000 is day 3000 / 1440 = 2 (fetched as
            // day 3, because getDataDay counts from 1) and minute 3000 - 2880 = 120 of that day.
            int file_day_no = file_sample_count / 1440;
            int day_sample_count = file_sample_count - (file_day_no * 1440);

            for (int element_count = 0; element_count < 4; element_count++)
            {
              int int_sample = iaf_data.getDataDay (file_day_no + 1).getMinuteData(element_count, day_sample_count);
              
              // The two marker values are copied unscaled; every other value is stored in tenths
              // and divided by 10, so 201234 becomes 20123.4.
              if (int_sample == 999999)
              {
                samples[element_count] = 999999.0;
              }
              else if (int_sample == 888888)
              {
                samples[element_count] = 888888.0;
              }
              else
              {
                samples[element_count] = (double)int_sample / 10;
              }
            }
            break;
          }
          case HOUR:
          {
            // Same scheme with 24 samples per day: file sample 50 is day 2 (fetched as day 3),
            // hour 2.
            int file_day_no = file_sample_count / 24;
            int day_sample_count = file_sample_count - (file_day_no * 24);

            for (int element_count = 0; element_count < 4; element_count++)
            {
              int int_sample = iaf_data.getDataDay (file_day_no + 1).getHourData(element_count, day_sample_count);
              
              if (int_sample == 999999)
              {
                samples[element_count] = 999999.0;
              }
              else if (int_sample == 888888)
              {
                samples[element_count] = 888888.0;
              }
              else
              {
                samples[element_count] = (double)int_sample / 10;
              }
            }
            break;
          }
          case DAY:
          {
            // Daily data holds one sample per day, so the sample index is the day index.
            int file_day_no = file_sample_count;

            for (int element_count = 0; element_count < 4; element_count++)
            {
              int int_sample = iaf_data.getDataDay (file_day_no + 1).getDayData(element_count);
              
              if (int_sample == 999999)
              {
                samples[element_count] = 999999.0;
              }
              else if (int_sample == 888888)
              {
                samples[element_count] = 888888.0;
              }
              else
              {
                samples[element_count] = (double)int_sample / 10;
              }
            }
            break;
          }
          default:
            break;
        }
        
        GeomagAbsoluteValue abs_val = new GeomagAbsoluteValue(samples[0], samples[1], samples[2], samples[3], f_scalar_type, 999999.0,
                888888.0, orientation, 3);
        
        prepared_data.addSample(abs_val, sample_count + memory_data_start_sample);
      }
    }
    
    if (imag_cdf_data != null)
    {
      // Import the metadata (locations, orientation, etc.)
      prepared_data.harvestMetadata (imag_cdf_data);

      // Handle the orientation
      int[] vector_indices;
      int scalar_index;
      int orientation, f_scalar_type;

      // Vector and scalar elements are located separately in the CDF, and the element codes of
      // both feed the orientation and F scalar checks.
      vector_indices = imag_cdf_data.findVectorElements();
      scalar_index = imag_cdf_data.findScalarElement();
      
      orientation = findOrientation (imag_cdf_data.getElementCodes(vector_indices, scalar_index));
      f_scalar_type = findFScalarType(imag_cdf_data.getElementCodes(vector_indices, scalar_index), conversion_options_iaga2002.isReadFAsS());
      if (orientation == 4)
      {
        return "Unrecognised orientation code " + imag_cdf_data.getElementCodes(vector_indices, scalar_index) + ": " + geomag_file.getAbsolutePath();
      }
      
      ImagCDFVariable[] imag_cdf_vars = new ImagCDFVariable [4];
      
      // When no vector elements are found, the first three inputs stay null and every sample of
      // them is filled as missing below.
      if (vector_indices == null)
      {
        imag_cdf_vars[2] = null;
        imag_cdf_vars[1] = null;
        imag_cdf_vars[0] = null;
      }
      else
      {
        imag_cdf_vars[0] = imag_cdf_data.getElement(vector_indices[0]);
        imag_cdf_vars[1] = imag_cdf_data.getElement(vector_indices[1]);
        imag_cdf_vars[2] = imag_cdf_data.getElement(vector_indices[2]);
      }
      
      // A scalar that starts later than the vector data is read that many samples behind it
      int scalar_offset = 0;
      if (scalar_index < 0 || imag_cdf_data.findScalarTimeStamps() == null)
      {
        imag_cdf_vars[3] = null;
      }
      else
      {
        imag_cdf_vars[3] = imag_cdf_data.getElement(scalar_index);
        // Example: with one-second data and a scalar series that starts 10 s after the file start,
        // the offset is 10. Buffer sample 0 then asks for scalar sample -10, which is outside the
        // series and is stored as missing.
        scalar_offset = (int)((imag_cdf_data.findScalarTimeStamps().getStartDate().getTime() - geomag_file.getGeomagMetadata().getStartDate().getTime()) / milli_to_sample);
      }
      
      // Convert the core to GeomagAbsoluteValues
      for (int sample_count = 0; sample_count < n_samples; sample_count++)
      {
        int file_sample_count = sample_count + file_data_start_sample;
        
        for (int element_count = 0; element_count < 4; element_count++)
        {
          // Elements that are absent, that hold the CDF fill value or whose data has no sample
          // here, are stored as 99999, which matches the missing value passed to
          // GeomagAbsoluteValue below.
          samples[element_count] = 99999;
          int element_sample_count = file_sample_count - (element_count == 3 ? scalar_offset : 0);
          
          if (imag_cdf_vars[element_count] != null && element_sample_count >= 0 && element_sample_count < imag_cdf_vars[element_count].getData().length)
          {
            // Values equal to the variable's own fill value keep the missing marker set above.
            if (imag_cdf_vars[element_count].getData()[element_sample_count] != imag_cdf_vars[element_count].getFillValue())
            {
              samples[element_count] = imag_cdf_vars[element_count].getData()[element_sample_count];
            }
          }
        }
        
        GeomagAbsoluteValue abs_val = new GeomagAbsoluteValue(samples[0], samples[1], samples[2], samples[3], f_scalar_type, 99999.0, orientation, 2);
        
        prepared_data.addSample(abs_val, sample_count + memory_data_start_sample);
      }
    }
    
    // Every earlier error returns directly, so reaching this line means success and the value is
    // null.
    return err_msg;
  }

  
  /**
   * Writes one IAGA 2002 file from a slice of a year-long buffer: offset is a day index for DAY, a
   * month index 0..11 for MONTH and is ignored for YEAR. Returns null on success or an error
   * message; on success the file's details are added to dest_file_list.
   */
  private String WriteIaga2002 (PrepareImagCDFData data, IagaFileLengths file_length, int offset)
  {
    GregorianCalendar data_start_cal = new GregorianCalendar (DateUtils.gmtTimeZone);
    int index_offset;
    int n_samples;
    
    switch (file_length)
    {
      case DAY:
        // Example: day 32 (2 February) of minute data starts at 32 * 1440 = 46080 and runs for
        // 1440 samples.
        index_offset =  offset * data.getSampsPerDay();
        n_samples = data.getSampsPerDay();
        data_start_cal.set(data.getYear(), Calendar.JANUARY, 1, 0, 0, 0);
        data_start_cal.add(Calendar.DAY_OF_YEAR, offset);
        break;

      case MONTH:
        int day_offset = 0;
        int days_in_month;
        
        // Sums the lengths of the months before the one wanted: for offset 2 (March) in 2015 that
        // is 31 + 28 = 59 days, so hourly data starts at 59 * 24 = 1416 and March gives 24 * 31 =
        // 744 samples.
        for (int count = 0; count < offset; count++)
        {
          day_offset += (days_in_month = DateUtils.daysInMonth (count, data.getYear()));
        }
        
        index_offset =  day_offset * data.getSampsPerDay();
        days_in_month = DateUtils.daysInMonth(offset, data.getYear());
        n_samples = data.getSampsPerDay() * days_in_month ;
        data_start_cal.set(data.getYear(), Calendar.JANUARY, 1, 0, 0, 0);
        data_start_cal.add(Calendar.DAY_OF_YEAR, day_offset);

        break;
        
      default:
      // The default case falls through into YEAR, so the whole buffer is written from 1 January.
      case YEAR:
        index_offset =  0;
        n_samples = data.getData()[0].length;
        data_start_cal.set(data.getYear(), Calendar.JANUARY, 1, 0, 0, 0);
        break;
    }
   
    // A new GregorianCalendar holds the current time, and set with six fields leaves its
    // milliseconds alone, so they are cleared here for all three cases before the start date is
    // taken.
    data_start_cal.set(Calendar.MILLISECOND, 0);
    
    int n_elements = data.getNElements();
    
    // At least three element codes are needed to build the element name below, and anything beyond
    // four is dropped; whether a fourth is kept depends on the rules that follow.
    if (n_elements < 3)
    {
      return "Not enough geomagnetic elements in data (must be at least 3)";
    }
    
    if (n_elements > 4)
    {
      n_elements = 4;
    }
   
    // -1 is the unknown element code; if any of the first three is unknown, the write stops before
    // a file is made.
    if (data.getElementCode(0) == -1)
    {
      return "Unknown geomagnetic element (1)";
    }
  
    if (data.getElementCode(1) == -1)
    {
      return "Unknown geomagnetic element (2)";
    }
  
    if (data.getElementCode(2) == -1)
    {
      return "Unknown geomagnetic element (3)";
    }
  
    // A fourth element is kept when its code is 8 or 9, the codes findFScalarType gives for S
    // and G endings, or for F when F is read as S; or when it is 7 (F) and is written as S.
    if (n_elements > 3)
    {
      switch (data.getElementCode(3))
      {
        case 8:
        case 9:
          break;
          
        case 7:
          if (conversion_options_iaga2002.isWriteFAsS() == false)
          {
            n_elements = 3;
          }
          break;
          
        default:
          n_elements = 3; // Ignore the extra data we don't want
          break;
      }
    }
   
    // Example: codes naming X, Y and Z with a kept S element give XYZS; an F element written as S
    // takes code 8's name instead of its own.
    String element_name = 
      GeomagAbsoluteValue.getComponentName(data.getElementCode(0)) +
      GeomagAbsoluteValue.getComponentName(data.getElementCode(1)) +
      GeomagAbsoluteValue.getComponentName(data.getElementCode(2));
    
    if (n_elements > 3)
    {
      if (data.getElementCode(3) == 7 && conversion_options_iaga2002.isWriteFAsS() == true)
      { // Output the F scalar as S scalar in the IAGA 2002 file
        element_name += GeomagAbsoluteValue.getComponentName(8);
      }
      else
      {
        element_name += GeomagAbsoluteValue.getComponentName(data.getElementCode(3));
      }
    }
    
    String data_type;
    
    // Quality level thresholds: 40 and above is Definitive, 30 to 39 is Quasi-Definitive, 20 to 29
    // is Provisional and anything lower is Variation.
    if (data.getQualityLevel () >= 40)
    {
      data_type = "Definitive";
    }
    else if (data.getQualityLevel () >= 30)
    {
      data_type = "Quasi-Definitive";
    }
    else if (data.getQualityLevel () >= 20)
    {
      data_type = "Provisional";
    }
    else
    {
      data_type = "Variation";
    }

    try
    {
      // Header fields come from the metadata harvested into the buffer, together with the element
      // name and data type built above.
      Iaga2002 iaga_2002 = new Iaga2002 (
        data.getIagaCode(), 
        data.getStationName(), 
        data.getLatitude(), 
        data.getLongitude(), 
        data.getElevation(), 
        element_name, 
        data_type, 
        data.getInstituteName(), 
        data.getVectorSensorOrientation(),
        "",
        "1-" + data.getIntervalType().toString()); 
  
      {
        double[] c1, c2, c3, c4;
        
        c1 = new double [n_samples];
        c2 = new double [n_samples];
        c3 = new double [n_samples];
        
        // c4 stays null when only three elements are written, which is how the fourth column is
        // left out of the file.
        if (n_elements > 3)
        {
          c4 = new double [n_samples];
        }
        else
        {
          c4 = null;
        }
        
        // Copies the slice out of the year buffer: output sample count is taken from buffer sample
        // count + index_offset.
        for (int count = 0; count < n_samples; count++)
        {
          c1[count] = data.getData()[0][count + index_offset];
          c2[count] = data.getData()[1][count + index_offset];
          c3[count] = data.getData()[2][count + index_offset];
          
          if (c4 != null)
          {
            c4[count] = data.getData()[3][count + index_offset];
          }
        }
        
        // PrepareImagCDFData holds D and I in degrees; IAGA 2002 holds them in minutes of arc.
        double[][] columns = {c1, c2, c3, c4};
        // Codes 5 and 6 are D and I, and only those columns are scaled. Values of 99999.0 are
        // skipped so the missing marker is not turned into 5999940; for example, 1.5 degrees
        // becomes 90 minutes.
        for (int element = 0; element < 4; element++)
        {
          int code = data.getElementCode(element);
          for (int count = 0; columns[element] != null && (code == 5 || code == 6) && count < n_samples; count++)
          {
            if (columns[element][count] != 99999.0) columns[element][count] *= 60.0;
          }
        }

        // Example: 1440 samples per day give 60000 ms, 24 give 3600000 ms and a daily buffer with
        // one sample per day gives 86400000 ms.
        long sample_interval_ms = 86400000L / data.getSampsPerDay();

        {
          Date sample_date = new Date (data_start_cal.getTimeInMillis());
          // All columns start at the slice's first time and advance by the sample interval;
          // 99999.0 and 88888.0 are passed as the two marker values.
          iaga_2002.addData(sample_date, sample_interval_ms, 99999.0, 88888.0, c1, c2, c3, c4);
        }
      }
  
      File dir = conversion_options_common.getOutputDir();
      
      if (conversion_options_iaga2002.isCreateSubFolders() == true)
      {
        // With subfolders switched on, files go to the output folder, then the slice's start year,
        // then the lower-case IAGA code, for example 2015/abc.
        dir = new File (dir, Integer.toString (data_start_cal.get (Calendar.YEAR)));
        dir = new File (dir, data.getIagaCode().toLowerCase());
      }
  
      // mkdirs returns false when the folder already exists, so success is judged by isDirectory
      // instead.
      dir.mkdirs(); // Create any missing directories
      
      if (dir.isDirectory () == false)
      {
        return "Unable to create folder for data: " + dir.getAbsolutePath();
      }
      
      Iaga2002Filename iaga_filename;
  
      // The filename is generated in lower case from the data object; a failure during generation
      // surfaces as a ParseException, caught below.
      iaga_filename = new Iaga2002Filename (iaga_2002, GeomagDataFilename.Case.LOWER);
  
      progress_info.setFileInfo ("Writing: " + iaga_filename.getFilename());
      
      File file = new File (dir, iaga_filename.getFilename());
      iaga_2002.write (file);
      
      progress_info.setFileInfo ("");
      
      // Added only after the write succeeds, so each entry corresponds to a written file.
      dest_file_list.add (new IAGA2002Info (iaga_filename, dir, iaga_2002, conversion_options_iaga2002)); // Current file is the last one on the list
    }
    catch (GeomagDataException e)
    {
      if (e.getMessage() != null)
      {
        return "Error creating IAGA 2002 data: " + e.getMessage();
      }
      else
      {
        return "Error creating IAGA 2002 data";
      }
    }
    catch (ParseException e)
    {
      if (e.getMessage() != null)
      {
        return "Error generating IAGA 2002 filename: " + e.getMessage();
      }
      else
      {
        return "Error generating IAGA 2002 filename";
      }
    }
    catch (FileNotFoundException e)
    {
      if (e.getMessage() != null)
      {
        return "Unable to write to file: " + e.getMessage();
      }
      else
      {
        return "Unable to write to file";
      }
    }
    catch (IOException e)
    {
      if (e.getMessage() != null)
      {
        return "Error writing to file: " + e.getMessage();
      }
      else
      {
        return "Error writing to file";
      }        
    }
    
    return null; // All ok
  }
  
  
  /**
   * Maps the first three letters of the element codes, ignoring case, to 1 for XYZ, 2 for HDZ and
   * 3 for DIF, and to 4 otherwise, which every caller treats as an error. Only the prefix matters,
   * so HDZF and HDZ both give 2.
   */
  private int findOrientation (String elements)
  {
    elements = elements.toUpperCase();
    
    if (elements.startsWith ("XYZ"))
    {
      return 1;
    }
    
    if (elements.startsWith ("HDZ"))
    {
      return 2;
    }
    
    if (elements.startsWith ("DIF"))
    {
      return 3;
    }
    
    return 4; // Orientation unknown
  }

  /**
   * Classifies the fourth element by the last letter of the codes: F gives 8 when the flag is set
   * (callers pass the read-F-as-S option) and 7 otherwise, G gives 9, S gives 8 and anything else
   * gives -1, while codes shorter than four characters give 13. For example, XYZF with the flag
   * set gives 8.
   */
  private int findFScalarType (String elements, boolean treat_f_as_f_scalar)
  {
    if (elements.length() < 4) return 13; // No F scalar codes available
    
    elements = elements.toUpperCase();
    
    if (elements.endsWith ("F"))
    {
      if (treat_f_as_f_scalar == true)
      {
        return 8;
      }
      else
      {
        return 7;
      }
    }
    
    if (elements.endsWith ("G"))
    {
      return 9;
    }
    
    if (elements.endsWith ("S"))
    {
      return 8;
    }
    
    return -1; // F scalar type unknown
  }

  
  /**
   * Keeps at most 200 messages: the call that finds 200 entries adds one notice instead of its
   * message, and every later call is dropped, so the list never exceeds 201 lines.
   */
  private void addToConversionSummary (String line)
  {
    switch (conversion_summary.size())
    {
      case 200:
        conversion_summary.add ("Too many errors, no further errors will be reported");
        break;
      case 201:
        break;
      default:
        conversion_summary.add (line);
        break;
    }
  }


  /**
   * Called by the ImagCDF library during a write; returning false asks it to stop, which happens
   * once abort has been called.
   */
  @Override
  public boolean percentComplete(int percent_complete)
  {
    if (abort_flag == true) return false; // Tell ImagCDF to abort itself
    return true; // Keep working
  }
}
