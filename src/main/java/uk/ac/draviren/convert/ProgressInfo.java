package uk.ac.draviren.convert;

/**
 * The progress of a conversion: an overall text, a step count or a percentage, and a text about
 * the file being worked on. The conversion thread sets it and another thread may read it, so
 * every member is synchronized.
 */
public class ProgressInfo
{
  private String overall_info;
  private String file_info;
  private String indeterminate_mode_info;
  private int percent_complete;
  private int step;
  private int n_steps;

  public ProgressInfo ()
  {
    overall_info = "";
    file_info = "";
    indeterminate_mode_info = null;
    percent_complete = -1;
    step = n_steps = 0;
  }

  public synchronized void setFileInfo (String file_info)
  {
    this.file_info = file_info;
  }

  public synchronized void setOverallInfo (String overall_info)
  {
    this.overall_info = overall_info;
  }

  /** Sets the overall progress as a percentage, leaving the indeterminate mode */
  public synchronized void setOverallPercentComplete (int percent_complete)
  {
    this.percent_complete = percent_complete;
    this.n_steps = 0;
    this.indeterminate_mode_info = null;
  }

  /** Sets a text to show while the amount of work is not yet known */
  public synchronized void setIndeterminateModeInfo (String indeterminate_mode_info)
  {
    this.indeterminate_mode_info = indeterminate_mode_info;
  }

  /** Sets the overall progress as a step of a number of steps, leaving the indeterminate mode */
  public synchronized void setOverallStepCount (int step, int n_steps)
  {
    this.step = step;
    this.n_steps = n_steps;
    this.percent_complete = n_steps > 0 ? (step * 100) / n_steps : 0;
    this.indeterminate_mode_info = null;
  }

  public synchronized String getFileInfo ()
  {
    return file_info;
  }

  public synchronized String getOverallInfo ()
  {
    return overall_info;
  }

  /** @return the overall progress as text: the indeterminate text, a step count or a percentage */
  public synchronized String getOverallProgress ()
  {
    if (indeterminate_mode_info != null) return indeterminate_mode_info;
    if (n_steps > 0) return "Step " + step + " of " + n_steps;
    return percent_complete < 0 ? "" : percent_complete + "%";
  }
}
