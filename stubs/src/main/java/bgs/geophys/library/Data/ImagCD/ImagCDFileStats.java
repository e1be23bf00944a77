/*
 * Stand-in for the library class bgs.geophys.library.Data.ImagCD.ImagCDFileStats, written for this project from its
 * callers and the public IAF format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCD;

import java.util.Date;

/** Checks of an IAF file's header and counts of its data */
public class ImagCDFileStats
{
  public ImagCDFileStats (ImagCDFile file)
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public void calcCDFileStats (ImagCDFile file)
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public boolean isHeaderError ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public boolean isDataError ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public Date getPublicationDate ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getPublicationDateErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getStationID ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getStationIDErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getDateErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getColatitude ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getColatitudeErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getLongitude ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getLongitudeErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getElevation ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getElevationErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getOrientation ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getOrientationErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getInstitute ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getInstituteErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getDConversion ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getDConversionErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getQualityCode ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getQualityCodeErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getInstrument ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getInstrumentErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getK9 ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getK9Errmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getSampRate ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getSampRateErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getSensorOrient ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public String getSensorOrientErrmsg ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNVectorMinuteSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedVectorMinuteSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNScalarMinuteSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedScalarMinuteSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNVectorHourSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedVectorHourSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNScalarHourSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedScalarHourSamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNVectorDaySamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedVectorDaySamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNScalarDaySamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedScalarDaySamples ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getNKIndices ()
  {
    throw new UnsupportedOperationException ("not yet");
  }

  public int getExpectedKIndices ()
  {
    throw new UnsupportedOperationException ("not yet");
  }
}
