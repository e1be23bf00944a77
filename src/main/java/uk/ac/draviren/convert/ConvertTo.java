package uk.ac.draviren.convert;

/**
 * A conversion of a list of geomagnetic files into one output format. The conversion runs in
 * doConversion(), which may be called on its own thread while another thread reads the
 * progress, and afterwards the summary lines and the details of every file written can be read.
 */
public interface ConvertTo
{
  /** @return true when the conversion wrote its files */
  public boolean isConversionSuccessful ();

  /** @return the progress of the conversion, safe to read from another thread */
  public ProgressInfo getProgressInfo ();

  /** Asks the conversion to stop as soon as it can */
  public void abort ();

  /** @return true once abort() has been called */
  public boolean isAborted ();

  /** @return the number of lines in the conversion summary */
  public int getNConversionSummaryLines ();

  /** @return one line of the conversion summary */
  public String getConversionSummaryLine (int index);

  /** @return the number of files written */
  public int getNConvertedFiles ();

  /** @return the details of one file written */
  public ConvertedFileDetails getConvertedFile (int index);

  /** Runs the conversion */
  public void doConversion ();
}
