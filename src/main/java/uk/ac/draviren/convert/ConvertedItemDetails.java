package uk.ac.draviren.convert;

/**
 * One item of a converted file's details: a name, its value and units, and an error message
 * when the value is wrong.
 */
public class ConvertedItemDetails
{
  private final String name;
  private final String value;
  private final String units;
  private final String errmsg;

  /**
   * An item with a value; it is an error when errmsg is not null.
   *
   * @param name the item's name
   * @param value the item's value (may be null)
   * @param units the value's units (may be null)
   * @param errmsg the error message, or null when the value is right
   */
  public ConvertedItemDetails (String name, String value, String units, String errmsg)
  {
    this.name = name;
    this.value = value;
    this.units = units;
    this.errmsg = errmsg;
  }

  /**
   * A count of samples; it is an error when the count found differs from the count expected.
   *
   * @param name the item's name
   * @param actual the count found
   * @param expected the count expected
   */
  public ConvertedItemDetails (String name, int actual, int expected)
  {
    this (name, Integer.toString (actual), "of " + expected,
          actual == expected ? null : "Found " + actual + " but expected " + expected);
  }

  public String getName ()
  {
    return name;
  }

  public String getValue ()
  {
    return value;
  }

  public String getUnits ()
  {
    return units;
  }

  public String getErrmsg ()
  {
    return errmsg;
  }

  /** @return true when the item has an error message */
  public boolean isError ()
  {
    return errmsg != null;
  }
}
