package uk.ac.draviren.convert.ImagCDF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.draviren.convert.TestFiles.iaga;

import bgs.geophys.library.Data.ImagCDF.IMCDFPublicationLevel;
import bgs.geophys.library.Data.ImagCDF.IMCDFVariableType;
import bgs.geophys.library.Data.ImagCDF.ImagCDFFactory;
import bgs.geophys.library.Data.ImagCDF.ImagCDFVariable;
import bgs.geophys.library.Data.ImagCDF.ImagCDFVariableTS;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.bristol.star.cdf.CdfContent;
import uk.ac.bristol.star.cdf.CdfReader;
import uk.ac.bristol.star.cdf.GlobalAttribute;
import uk.ac.bristol.star.cdf.Variable;
import uk.ac.bristol.star.cdf.VariableAttribute;
import uk.ac.draviren.convert.Convert;
import uk.ac.draviren.convert.ConvertTo;
import uk.ac.draviren.convert.ConvertedFileDetails;
import uk.ac.draviren.convert.ConvertedItemDetails;
import uk.ac.draviren.convert.GeomagFile;

/**
 * Conversion to ImagCDF (and from ImagCDF to IAF and IAGA-2002) as the start runs it, on files
 * made here, with the written CDF files read back through jcdf; then the rules of the file
 * findings and of the months with enough data that these conversions rest on.
 */
public class ConvertToImagCDFTest
{
  @TempDir
  Path dir;

  /** The first element (X or H) of the given sample of a made IAGA-2002 file */
  private static double x (int sample)
  {
    return 17000.0 + 0.01 * sample;
  }

  /**
   * Writes an ImagCDF of n samples from start: the first element 20000 + i, the second i / 1000
   * (D in degrees), the third 40000 + i and the fourth 50000 + i. A broken file has a 4-letter
   * IAGA code, no name, institution or source, the second element in Gauss and the third
   * named "Q". The fourth element has time stamps of its own, which start scalar_delay samples
   * later: its sample i is then 50000 + i, and it has n - scalar_delay samples.
   */
  private String cdf (String name, String codes, String start, double period_s, int n, boolean broken, int scalar_delay) throws Exception
  {
    Instant start_time = Instant.parse (start);
    ImagCDFVariableTS [] stamps = {
      ImagCDFFactory.createImagCDFVariableTS (Date.from (start_time), period_s, n, "GeomagneticVectorTimes"),
      ImagCDFFactory.createImagCDFVariableTS (Date.from (start_time.plusMillis (Math.round (scalar_delay * period_s * 1000.0))),
                                              period_s, n - scalar_delay, "GeomagneticScalarTimes")};
    ImagCDFVariable [] elements = new ImagCDFVariable [codes.length ()];
    for (int element = 0; element < elements.length; element++)
    {
      String code = codes.substring (element, element + 1);
      // the vector elements have the first time stamps, the fourth element the second
      ImagCDFVariableTS own_stamps = stamps [element / 3];
      double [] data = new double [own_stamps.getNSamples ()];
      for (int sample = 0; sample < data.length; sample++)
      {
        data [sample] = element == 1 ? sample / 1000.0 : 10000.0 * (element + 2) + sample;
      }
      elements [element] = ImagCDFFactory.createImagCDFVariable (
        new IMCDFVariableType (IMCDFVariableType.VariableTypeCode.GeomagneticFieldElement),
        "Geomagnetic Field Element " + (broken && element == 2 ? "Q" : code), -90000.0, 90000.0,
        broken && element == 1 ? "Gauss" : ImagCDFFactory.getUnits (code), 99999.0, own_stamps.getVarName (), code, data, 0,
        data.length);
    }
    String text = broken ? "" : "Test";
    ImagCDFFactory.createImagCDF (broken ? "SPNX" : "SPN", new IMCDFPublicationLevel (IMCDFPublicationLevel.PublicationLevel.LEVEL_4),
                                  new Date (), text, 50.0, 10.0, 100.0, text, codes, null, null, null, null, text, null, null,
                                  null, elements, null, codes.length () > 3 ? stamps : new ImagCDFVariableTS [] {stamps [0]})
      .write (dir.resolve (name).toFile (), true, true);
    return dir.resolve (name).toString ();
  }

  /** Runs a conversion as the start does: FORMAT, the output folder dir/OUT, then options and files */
  private ConvertTo convert (String format, String out, String ... args) throws Exception
  {
    List <String> line = new ArrayList <String>(Arrays.asList (format, dir.resolve (out).toString ()));
    line.addAll (Arrays.asList (args));
    ConvertTo converter = Convert.makeConverter (line.toArray (new String [0]));
    converter.doConversion ();
    return converter;
  }

  /** @return the names of the files a conversion wrote, each followed by ! when its findings hold an error */
  private static String written (ConvertTo converter)
  {
    String names = "";
    for (int count = 0; count < converter.getNConvertedFiles (); count++)
    {
      names += (count > 0 ? " " : "") + converter.getConvertedFile (count).getFilename ()
        + (converter.getConvertedFile (count).isError () ? "!" : "");
    }
    return names;
  }

  /** A written CDF file, read with jcdf */
  private class Cdf
  {
    private final CdfContent content;

    Cdf (String out, String name) throws Exception
    {
      content = new CdfContent (new CdfReader (dir.resolve (out).resolve (name).toFile ()));
    }

    Variable variable (String name)
    {
      return Arrays.stream (content.getVariables ()).filter (v -> v.getName ().equals (name)).findFirst ().get ();
    }

    String global (String name)
    {
      GlobalAttribute attribute = Arrays.stream (content.getGlobalAttributes ()).filter (a -> a.getName ().equals (name)).findFirst ().get ();
      return String.valueOf (attribute.getEntries () [0].getShapedValue ());
    }

    String attribute (String var_name, String name)
    {
      VariableAttribute attribute = Arrays.stream (content.getVariableAttributes ()).filter (a -> a.getName ().equals (name)).findFirst ().get ();
      return String.valueOf (attribute.getEntry (variable (var_name)).getShapedValue ());
    }

    /** @return the values of GeomagneticField + the codes at a record */
    double [] values (String codes, int record) throws Exception
    {
      double [] values = new double [codes.length ()];
      for (int count = 0; count < values.length; count++)
      {
        Variable variable = variable ("GeomagneticField" + codes.charAt (count));
        values [count] = (Double) variable.readShapedRecord (record, true, variable.createRawValueArray ());
      }
      return values;
    }

    /** @return the time stamp of a record, as jcdf writes it */
    String time (int record) throws Exception
    {
      Variable times = variable ("GeomagneticVectorTimes");
      Object raw = times.createRawValueArray ();
      times.readRawRecord (record, raw);
      return times.getDataType ().formatArrayValue (raw, 0);
    }
  }

  /** @return the four values of a minute of a day (1-31) in an IAF file of dir/iaf */
  private String iafMinute (String name, int day, int minute) throws Exception
  {
    ByteBuffer bytes = ByteBuffer.wrap (Files.readAllBytes (dir.resolve ("iaf").resolve (name))).order (ByteOrder.LITTLE_ENDIAN);
    int word = (day - 1) * 5888 + 16 + minute;
    return bytes.getInt (4 * word) + " " + bytes.getInt (4 * (word + 1440)) + " " + bytes.getInt (4 * (word + 2880)) + " "
      + bytes.getInt (4 * (word + 4320));
  }

  @Test
  public void minuteFilesBecomeAYearlyCdf () throws Exception
  {
    String first_day = iaga (dir, "tst20030101dmin.min", "HDZF", 60, 1440, ConvertToImagCDFTest::x).getPath ();
    ConvertTo converter = convert ("imagcdf", "out", "-minpc", "0", "-readfass", first_day,
                                   iaga (dir, "tst20030102dmin.min", "HDZF", 60, 1440, ConvertToImagCDFTest::x).getPath ());

    assertEquals ("tst_2003_pt1m_4.cdf", written (converter));
    Cdf cdf = new Cdf ("out", "tst_2003_pt1m_4.cdf");
    assertEquals (525600, cdf.variable ("GeomagneticVectorTimes").getRecordCount ());
    assertArrayEquals (new double [] {x (1), -100.5 / 60.0, 47000.0, 49000.0}, cdf.values ("HDZS", 1441), 1e-9);
    assertArrayEquals (new double [] {99999.0, 99999.0, 99999.0, 99999.0}, cdf.values ("HDZS", 2880));
    assertEquals ("2003-01-02T00:01:00.000000000", cdf.time (1441));
    assertEquals ("1.2 TST HDZS 4 55.314", String.join (" ", cdf.global ("FormatVersion"), cdf.global ("IagaCode"),
                                                         cdf.global ("ElementsRecorded"), cdf.global ("PublicationLevel"), cdf.global ("Latitude")));
    assertEquals ("Degrees of arc 99999.0 GeomagneticVectorTimes", String.join (" ", cdf.attribute ("GeomagneticFieldD", "UNITS"),
                  cdf.attribute ("GeomagneticFieldD", "FILLVAL"), cdf.attribute ("GeomagneticFieldD", "DEPEND_0")));

    convert ("imagcdf", "dif", "-minpc", "0", "-orientation", "DIF", "-writefass", first_day);
    assertEquals ("DIF", new Cdf ("dif", "tst_2003_pt1m_4.cdf").global ("ElementsRecorded"));
  }

  @Test
  public void secondFilesAreMonthlyOrYearlyWithMeansAndStandards () throws Exception
  {
    String second_file = iaga (dir, "tst20030201dsec.sec", "XYZF", 1, 3 * 3600, ConvertToImagCDFTest::x).getPath ();
    ConvertTo converter = convert ("imagcdf", "out", "-minpc", "0", "-minutemeans", "-hourlymeans", "-dailymeans", "-standardlevel",
                                   "Partial", "-standardname", "INTERMAGNET_1-Second", "-standardversion", "1.1", "-partialdesc",
                                   "IMOS-01", second_file);

    assertEquals ("tst_200302_pt1s_4.cdf tst_2003_pt1m_4.cdf tst_2003_pt1h_4.cdf tst_2003_p1d_4.cdf", written (converter));
    Cdf seconds = new Cdf ("out", "tst_200302_pt1s_4.cdf");
    assertEquals (28 * 86400, seconds.variable ("GeomagneticFieldX").getRecordCount ());
    assertEquals ("2003-02-01T02:00:00.000000000", seconds.time (7200));
    assertEquals (x (7200), seconds.values ("X", 7200) [0]);
    assertEquals ("Partial INTERMAGNET_1-Second 1.1 IMOS-01", String.join (" ", seconds.global ("StandardLevel"),
                  seconds.global ("StandardName"), seconds.global ("StandardVersion"), seconds.global ("PartialStandDesc")));
    // the data rise linearly, so a mean is the value at the middle of its window
    Cdf minutes = new Cdf ("out", "tst_2003_pt1m_4.cdf");
    assertEquals ("2003-02-01T00:30:00.000000000", minutes.time (31 * 1440 + 30));
    assertEquals (x (1800), minutes.values ("X", 31 * 1440 + 30) [0], 0.01);
    Cdf hours = new Cdf ("out", "tst_2003_pt1h_4.cdf");
    assertEquals (x (5370), hours.values ("X", 31 * 24 + 1) [0], 0.01);
    assertEquals (365, new Cdf ("out", "tst_2003_p1d_4.cdf").variable ("GeomagneticFieldX").getRecordCount ());
  }

  @Test
  public void iafSourceBecomesACdf () throws Exception
  {
    convert ("iaf", "iaf", iaga (dir, "tst20030101dmin.min", "HDZF", 60, 1440, ConvertToImagCDFTest::x).getPath ());
    ConvertTo converter = convert ("imagcdf", "out", "-minpc", "0", dir.resolve ("iaf").resolve ("tst03jan.bin").toString ());

    assertEquals ("tst_2003_pt1m_4.cdf", written (converter));
    assertArrayEquals (new double [] {17001.2, -1.675, 47000.0}, new Cdf ("out", "tst_2003_pt1m_4.cdf").values ("HDZ", 120), 1e-9);
  }

  @Test
  public void hdzCdfStartingTheYearBeforeWithALaterScalarBecomesIafIaga2002AndCdf () throws Exception
  {
    // the scalar starts two minutes after the vector, so at the source's sample i it is 50000 + i - 2
    String source = cdf ("spn.cdf", "HDZS", "2016-12-31T00:00:00Z", 60.0, 2880, false, 2);

    // D in tenths of minutes of arc; 1 January 2017 is the source's sample 1440, after a leap second
    convert ("iaf", "iaf", "-fscalar", "S", source);
    assertEquals ("214390 863 414390 514370", iafMinute ("spn16dec.bin", 31, 1439));
    assertEquals ("214400 864 414400 514380", iafMinute ("spn17jan.bin", 1, 0));

    convert ("iaga2002", "iaga", source);
    assertTrue (Files.readAllLines (dir.resolve ("iaga").resolve ("spn20170101dmin.min")).contains (
                  "2017-01-01 00:00:00.000 001     21440.00     86.40  41440.00  51438.00"));

    assertEquals ("spn_2016_pt1m_4.cdf spn_2017_pt1m_4.cdf", written (convert ("imagcdf", "out", "-minpc", "0", source)));
    Cdf year_2016 = new Cdf ("out", "spn_2016_pt1m_4.cdf");
    assertArrayEquals (new double [] {21439.0, 1.439, 41439.0, 51437.0}, year_2016.values ("HDZS", 366 * 1440 - 1), 1e-9);
    Cdf year_2017 = new Cdf ("out", "spn_2017_pt1m_4.cdf");
    assertEquals ("2017-01-01T00:00:00.000000000", year_2017.time (0));
    assertArrayEquals (new double [] {21440.0, 1.44, 41440.0, 51438.0}, year_2017.values ("HDZS", 0), 1e-9);
    assertArrayEquals (new double [] {22879.0, 2.879, 42879.0, 52877.0}, year_2017.values ("HDZS", 1439), 1e-9);
    assertEquals (99999.0, year_2017.values ("H", 1440) [0]);
  }

  @Test
  public void badSourcesAndExistingFilesGiveSummaryLines () throws Exception
  {
    Files.writeString (dir.resolve ("bad.cdf"), "not a CDF file");
    String good = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 60, ConvertToImagCDFTest::x).getPath ();
    ConvertTo converter = convert ("imagcdf", "out", "-minpc", "0", dir.resolve ("bad.cdf").toString (), good);
    assertEquals ("tst_2003_pt1m_4.cdf", written (converter));
    assertEquals (1, converter.getNConversionSummaryLines ());
    assertTrue (converter.getConversionSummaryLine (0).contains ("bad.cdf"));

    File cdf_file = dir.resolve ("out").resolve ("tst_2003_pt1m_4.cdf").toFile ();
    assertTrue (cdf_file.setLastModified (0));
    converter = convert ("imagcdf", "out", "-minpc", "0", good);
    assertEquals ("", written (converter));
    assertEquals (1, converter.getNConversionSummaryLines ());
    assertTrue (converter.getConversionSummaryLine (0).contains ("tst_2003_pt1m_4.cdf"));
    assertEquals (0, cdf_file.lastModified ());
    assertEquals ("tst_2003_pt1m_4.cdf", written (convert ("imagcdf", "out", "-minpc", "0", "-overwrite", good)));
    assertTrue (cdf_file.lastModified () > 0);
  }

  /** @return the findings of a file re-read by a written file's details, as "name=value units" */
  private static List <String> findings (ConvertedFileDetails details, String file)
  {
    assertNull (details.calcFileStats (new File (file)));
    List <String> items = new ArrayList <String>();
    for (int count = 0; count < details.getNHeaderItems () + details.getNDataItems (); count++)
    {
      ConvertedItemDetails item = count < details.getNHeaderItems () ? details.getHeaderItem (count)
        : details.getDataItem (count - details.getNHeaderItems ());
      items.add (item.getName () + "=" + item.getValue () + " " + item.getUnits ());
    }
    return items;
  }

  @Test
  public void fileFindingsCheckHeaderElementsAndSampleCountsByTheSecondFileLength () throws Exception
  {
    String minute_file = iaga (dir, "tst20030101dmin.min", "XYZF", 60, 60, ConvertToImagCDFTest::x).getPath ();
    ConvertedFileDetails by_month = convert ("imagcdf", "month", "-minpc", "0", minute_file).getConvertedFile (0);
    ConvertedFileDetails by_year = convert ("imagcdf", "year", "-minpc", "0", "-secondfile", "year", minute_file).getConvertedFile (0);
    assertFalse (by_month.isError ());

    String broken = cdf ("broken.cdf", "HDZF", "2003-02-01T00:00:00Z", 60.0, 2880, true, 0);
    assertEquals (Arrays.asList ("IagaCode=SPNX ", "ElementsRecorded=HDZF ", "ObservatoryName= ", "Institution= ", "Source= ",
                                 "Element 0 data=2880 of 525600", "Element1.UNITS=Gauss ", "Element 1 data=2880 of 525600",
                                 "Element2.FIELDNAM=Geomagnetic Field Element Q ", "Element 2 data=2880 of 525600",
                                 "Element 3 data=2880 of 525600"), findings (by_month, broken));
    assertTrue (by_month.isHeaderError () && by_month.isDataError ());
    // a file that can't be read leaves the findings as they were
    assertNotNull (by_month.calcFileStats (dir.resolve ("tst20030101dmin.min").toFile ()));
    assertEquals (11, by_month.getNHeaderItems () + by_month.getNDataItems ());

    // one-second data is counted against the month it starts in, or the year, as the options say
    String seconds = cdf ("seconds.cdf", "XYZ", "2003-02-01T00:00:00Z", 1.0, 3600, false, 0);
    assertEquals (Arrays.asList ("Element 0 data=3600 of 2419200", "Element 1 data=3600 of 2419200", "Element 2 data=3600 of 2419200"),
                  findings (by_month, seconds));
    assertEquals ("Element 0 data=3600 of 31536000", findings (by_year, seconds).get (0));
  }

  /** @return the month flags of isEnoughData for a year, a -minpc setting and files, as a string of 0 and 1, or null */
  private String enough (int min_pc, int year, boolean [] previous_stage_flags, String ... files) throws Exception
  {
    ConvertToImagCDF converter = (ConvertToImagCDF) Convert.makeConverter (new String [] {"imagcdf", dir.resolve ("out").toString (),
                                                                                          "-minpc", Integer.toString (min_pc), files [0]});
    List <GeomagFile> geomag_files = new ArrayList <GeomagFile>();
    for (String file : files)
    {
      GeomagFile geomag_file = new GeomagFile (file);
      assertNull (geomag_file.loadGeomagMetadata ());
      geomag_files.add (geomag_file);
    }
    boolean [] flags = converter.isEnoughData (year, geomag_files, previous_stage_flags);
    String months = null;
    for (int month = 0; flags != null && month < 12; month++)
    {
      months = (month == 0 ? "" : months) + (flags [month] ? "1" : "0");
    }
    return months;
  }

  @Test
  public void monthsNeedTheirPercentageOfDaysWithData () throws Exception
  {
    // hourly files: 16 days of January (50% is 15 days) and 13 days of February (50% is 14)
    String january = cdf ("jan.cdf", "XYZ", "2003-01-01T00:00:00Z", 3600.0, 16 * 24, false, 0);
    String february = cdf ("feb.cdf", "XYZ", "2003-02-01T00:00:00Z", 3600.0, 13 * 24, false, 0);
    assertEquals ("100000000000", enough (50, 2003, null, january, february));
    assertNull (enough (50, 2003, null, february));
    assertEquals ("010000000000", enough (0, 2003, null, february));
    boolean [] previous = new boolean [12];
    previous [11] = true;
    assertEquals ("000000000001", enough (50, 2003, previous, february));

    // 12:00 on 1 March to 06:00 on 3 March touches 3 days, as 11% of March (31 * 11 / 100) needs
    String march = cdf ("mar.cdf", "XYZ", "2003-03-01T12:00:00Z", 3600.0, 43, false, 0);
    assertEquals ("001000000000", enough (11, 2003, null, march));

    // a file across the new year counts in its first year only that year's days
    String new_year = cdf ("newyear.cdf", "XYZ", "2002-12-31T12:00:00Z", 3600.0, 25, false, 0);
    assertEquals ("000000000001", enough (0, 2002, null, new_year));
  }
}
