package uk.ac.draviren.convert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import bgs.geophys.library.Misc.DateUtils;

/**
 * The files of one IAGA code, grouped by quality level (highest first) and then by each year
 * that a file's first-to-last sample times touch (earliest first). A file that spans a year
 * boundary stands in both years.
 */
public class GroupedGeomagFile
{
  /** The files of one quality level, by year */
  public class QualityLevel
  {
    private final int quality_level;
    private final List <DataYear> data_years = new ArrayList <DataYear>();

    private QualityLevel (int quality_level)
    {
      this.quality_level = quality_level;
    }

    public int getQualityLevel ()
    {
      return quality_level;
    }

    public int getNDataYears ()
    {
      return data_years.size ();
    }

    public DataYear getDataYear (int index)
    {
      return data_years.get (index);
    }

    private void addGeomagFile (GeomagFile geomag_file)
    {
      GregorianCalendar cal = new GregorianCalendar (DateUtils.gmtTimeZone);
      cal.setTime (geomag_file.getGeomagMetadata ().getStartDate ());
      int first_year = cal.get (Calendar.YEAR);
      cal.setTime (geomag_file.getGeomagMetadata ().getEndDate ());
      for (int year = first_year; year <= cal.get (Calendar.YEAR); year++)
      {
        int index = 0;
        while (index < data_years.size () && data_years.get (index).year < year) index++;
        if (index == data_years.size () || data_years.get (index).year != year)
        {
          data_years.add (index, new DataYear (year));
        }
        data_years.get (index).geomag_files.add (geomag_file);
      }
    }
  }

  /** The files of one quality level that hold data in one year */
  public class DataYear
  {
    private final int year;
    private final List <GeomagFile> geomag_files = new ArrayList <GeomagFile>();

    private DataYear (int year)
    {
      this.year = year;
    }

    public int getYear ()
    {
      return year;
    }

    public int getNGeomagFiles ()
    {
      return geomag_files.size ();
    }

    public GeomagFile getGeomagFile (int index)
    {
      return geomag_files.get (index);
    }
  }

  private final String iaga_code;
  private final List <QualityLevel> quality_levels = new ArrayList <QualityLevel>();

  /** @param geomag_file the first file of the group, whose metadata has been loaded */
  public GroupedGeomagFile (GeomagFile geomag_file)
  {
    iaga_code = geomag_file.getGeomagMetadata ().getIagaCode ();
    addGeomagFile (geomag_file);
  }

  public String getIagaCode ()
  {
    return iaga_code;
  }

  /** Adds a file of this group's IAGA code, whose metadata has been loaded */
  public void addGeomagFile (GeomagFile geomag_file)
  {
    int level = geomag_file.getGeomagMetadata ().getQualityLevel ();
    int index = 0;
    while (index < quality_levels.size () && quality_levels.get (index).quality_level > level) index++;
    if (index == quality_levels.size () || quality_levels.get (index).quality_level != level)
    {
      quality_levels.add (index, new QualityLevel (level));
    }
    quality_levels.get (index).addGeomagFile (geomag_file);
  }

  public int getNQualityLevels ()
  {
    return quality_levels.size ();
  }

  public QualityLevel getQualityLevel (int index)
  {
    return quality_levels.get (index);
  }
}
