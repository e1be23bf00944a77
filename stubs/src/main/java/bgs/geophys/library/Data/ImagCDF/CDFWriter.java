/*
 * A helper of the stand-in for the library package bgs.geophys.library.Data.ImagCDF, written for
 * this project from the public CDF internal format description. It is not the library's code.
 */
package bgs.geophys.library.Data.ImagCDF;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Writes a CDF version 3 single file: network (big-endian) encoding, row major, zVariables of
 * no dimensions with one value a record, all the records of a variable in one VVR; not
 * compressed.
 */
class CDFWriter
{
  private static final int CDF_DOUBLE = 45;
  private static final int CDF_TIME_TT2000 = 33;
  private static final int CDF_CHAR = 51;
  private static final int CDR_SIZE = 312;
  private static final int GDR_SIZE = 84;
  private static final int ADR_SIZE = 324;
  private static final int AEDR_HEAD_SIZE = 56;
  private static final int ZVDR_SIZE = 344;
  private static final int VXR_SIZE = 44;
  private static final int VVR_HEAD_SIZE = 12;
  private static final int NAME_SIZE = 256;

  /** One attribute entry: for a global attribute its number counts from 0, for a variable one it is the variable's number */
  private static class Entry
  {
    int num;
    int type;
    int n_elems;
    byte[] value;
    long offset;
  }

  private static class Attribute
  {
    String name;
    boolean global;
    List<Entry> entries = new ArrayList<Entry> ();
    long offset;
  }

  private static class Variable
  {
    String name;
    int type;
    double[] doubles;
    long[] longs;
    long offset;

    int nRecords ()
    {
      return type == CDF_DOUBLE ? doubles.length : longs.length;
    }
  }

  private final List<Attribute> attributes = new ArrayList<Attribute> ();
  private final List<Variable> variables = new ArrayList<Variable> ();
  private long eof;

  /**
   * Add a global attribute, one entry per value (String, Double or Date); null, empty and NaN
   * values are left out, and an attribute with no values at all is left out
   */
  void addGlobal (String name, Object... values)
  {
    Attribute attribute = new Attribute ();
    attribute.name = name;
    attribute.global = true;
    for (Object value : values)
    {
      Entry entry = makeEntry (value);
      if (entry != null)
      {
        entry.num = attribute.entries.size ();
        attribute.entries.add (entry);
      }
    }
    if (! attribute.entries.isEmpty ())
    {
      attributes.add (attribute);
    }
  }

  /** Give a variable attribute (made on first use) a value (String, Double or Date) for a variable; null, empty and NaN values are left out */
  void addVariableAttribute (String name, int var_num, Object value)
  {
    Entry entry = makeEntry (value);
    if (entry == null)
    {
      return;
    }
    entry.num = var_num;
    Attribute attribute = null;
    for (Attribute known : attributes)
    {
      if (! known.global && known.name.equals (name))
      {
        attribute = known;
      }
    }
    if (attribute == null)
    {
      attribute = new Attribute ();
      attribute.name = name;
      attributes.add (attribute);
    }
    attribute.entries.add (entry);
  }

  /** @return the number of the new CDF_DOUBLE variable */
  int addVariable (String name, double[] data)
  {
    Variable variable = new Variable ();
    variable.name = name;
    variable.type = CDF_DOUBLE;
    variable.doubles = data;
    variables.add (variable);
    return variables.size () - 1;
  }

  /** @return the number of the new CDF_TIME_TT2000 variable */
  int addTimeVariable (String name, long[] tt2000)
  {
    Variable variable = new Variable ();
    variable.name = name;
    variable.type = CDF_TIME_TT2000;
    variable.longs = tt2000;
    variables.add (variable);
    return variables.size () - 1;
  }

  private static Entry makeEntry (Object value)
  {
    Entry entry = new Entry ();
    if (value instanceof String && ! ((String) value).isEmpty ())
    {
      entry.type = CDF_CHAR;
      entry.value = ((String) value).getBytes (StandardCharsets.UTF_8);
      entry.n_elems = entry.value.length;
    }
    else if (value instanceof Double && ! ((Double) value).isNaN ())
    {
      entry.type = CDF_DOUBLE;
      entry.value = ByteBuffer.allocate (8).putDouble ((Double) value).array ();
      entry.n_elems = 1;
    }
    else if (value instanceof Date)
    {
      entry.type = CDF_TIME_TT2000;
      entry.value = ByteBuffer.allocate (8).putLong (TT2000.fromUtcMillis (((Date) value).getTime ())).array ();
      entry.n_elems = 1;
    }
    else
    {
      return null;
    }
    return entry;
  }

  /** Work out where each record goes */
  private void layout ()
  {
    long position = 8 + CDR_SIZE + GDR_SIZE;
    for (Attribute attribute : attributes)
    {
      attribute.offset = position;
      position += ADR_SIZE;
      for (Entry entry : attribute.entries)
      {
        entry.offset = position;
        position += AEDR_HEAD_SIZE + entry.value.length;
      }
    }
    for (Variable variable : variables)
    {
      variable.offset = position;
      position += ZVDR_SIZE;
      if (variable.nRecords () > 0)
      {
        position += VXR_SIZE + VVR_HEAD_SIZE + 8L * variable.nRecords ();
      }
    }
    eof = position;
  }

  /**
   * Write the file.
   *
   * @param file the file
   * @param progress told the percentage written, and answers false to stop
   * @return false if progress stopped the write (the file is then incomplete)
   * @throws IOException if the file can't be written
   */
  boolean write (File file, IntPredicate progress) throws IOException
  {
    layout ();
    try (DataOutputStream out = new DataOutputStream (new BufferedOutputStream (new FileOutputStream (file), 65536)))
    {
      // magic numbers: version 3, not compressed
      out.writeInt (0xCDF30001);
      out.writeInt (0x0000FFFF);
      return writeBody (out, progress);
    }
  }

  /** Write everything after the magic numbers */
  private boolean writeBody (DataOutputStream out, IntPredicate progress) throws IOException
  {
    int percent = 0;
    if (! progress.test (percent))
    {
      return false;
    }
    // CDR: version 3.9, network encoding, row major single file
    out.writeLong (CDR_SIZE);
    out.writeInt (1);
    out.writeLong (8 + CDR_SIZE);
    writeInts (out, 3, 9, 1, 3, 0, 0, 0, -1, -1);
    writeName (out, "Common Data Format (CDF)\n");
    // GDR
    out.writeLong (GDR_SIZE);
    out.writeInt (2);
    out.writeLong (0);
    out.writeLong (variables.isEmpty () ? 0 : variables.get (0).offset);
    out.writeLong (attributes.isEmpty () ? 0 : attributes.get (0).offset);
    out.writeLong (eof);
    writeInts (out, 0, attributes.size (), -1, 0, variables.size ());
    out.writeLong (0);
    writeInts (out, 0, TT2000.LEAP_SECOND_LAST_UPDATED, -1);
    for (int attr_num = 0; attr_num < attributes.size (); attr_num++)
    {
      Attribute attribute = attributes.get (attr_num);
      long first = attribute.entries.get (0).offset;
      int max_num = -1;
      for (Entry entry : attribute.entries)
      {
        max_num = Math.max (max_num, entry.num);
      }
      int n_entries = attribute.entries.size ();
      out.writeLong (ADR_SIZE);
      out.writeInt (4);
      out.writeLong (attr_num + 1 < attributes.size () ? attributes.get (attr_num + 1).offset : 0);
      out.writeLong (attribute.global ? first : 0);
      writeInts (out, attribute.global ? 1 : 2, attr_num, attribute.global ? n_entries : 0,
                 attribute.global ? max_num : -1, 0);
      out.writeLong (attribute.global ? 0 : first);
      writeInts (out, attribute.global ? 0 : n_entries, attribute.global ? -1 : max_num, -1);
      writeName (out, attribute.name);
      for (int count = 0; count < n_entries; count++)
      {
        Entry entry = attribute.entries.get (count);
        out.writeLong (AEDR_HEAD_SIZE + entry.value.length);
        out.writeInt (attribute.global ? 5 : 9);
        out.writeLong (count + 1 < n_entries ? attribute.entries.get (count + 1).offset : 0);
        writeInts (out, attr_num, entry.type, entry.num, entry.n_elems, 0, 0, 0, -1, -1);
        out.write (entry.value);
      }
    }
    for (int var_num = 0; var_num < variables.size (); var_num++)
    {
      Variable variable = variables.get (var_num);
      int n_records = variable.nRecords ();
      long vxr_offset = n_records > 0 ? variable.offset + ZVDR_SIZE : 0;
      out.writeLong (ZVDR_SIZE);
      out.writeInt (8);
      out.writeLong (var_num + 1 < variables.size () ? variables.get (var_num + 1).offset : 0);
      writeInts (out, variable.type, n_records - 1);
      out.writeLong (vxr_offset);
      out.writeLong (vxr_offset);
      writeInts (out, 1, 0, 0, -1, -1, 1, var_num);
      out.writeLong (-1);
      out.writeInt (0);
      writeName (out, variable.name);
      out.writeInt (0);
      if (n_records > 0)
      {
        // VXR with one entry, pointing at the VVR that follows it
        out.writeLong (VXR_SIZE);
        out.writeInt (6);
        out.writeLong (0);
        writeInts (out, 1, 1, 0, n_records - 1);
        out.writeLong (vxr_offset + VXR_SIZE);
        out.writeLong (VVR_HEAD_SIZE + 8L * n_records);
        out.writeInt (7);
        long data_offset = vxr_offset + VXR_SIZE + VVR_HEAD_SIZE;
        // the values go out in chunks, each followed by a word to the listener
        ByteBuffer chunk = ByteBuffer.allocate (8 * 65536);
        for (int start = 0; start < n_records; start += 65536)
        {
          int end = Math.min (n_records, start + 65536);
          chunk.clear ();
          if (variable.type == CDF_DOUBLE)
          {
            chunk.asDoubleBuffer ().put (variable.doubles, start, end - start);
          }
          else
          {
            chunk.asLongBuffer ().put (variable.longs, start, end - start);
          }
          out.write (chunk.array (), 0, 8 * (end - start));
          int new_percent = (int) ((data_offset + 8L * end) * 100 / eof);
          if (new_percent != percent)
          {
            percent = new_percent;
            if (! progress.test (percent))
            {
              return false;
            }
          }
        }
      }
    }
    return percent == 100 || progress.test (100);
  }

  private static void writeInts (DataOutputStream out, int... values) throws IOException
  {
    for (int value : values)
    {
      out.writeInt (value);
    }
  }

  /** Write a name NUL padded (or cut) to 256 bytes */
  private static void writeName (DataOutputStream out, String name) throws IOException
  {
    byte[] bytes = new byte[NAME_SIZE];
    byte[] name_bytes = name.getBytes (StandardCharsets.US_ASCII);
    System.arraycopy (name_bytes, 0, bytes, 0, Math.min (name_bytes.length, NAME_SIZE));
    out.write (bytes);
  }
}
