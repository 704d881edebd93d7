package com.ge.med.terra.tap.util.dicom;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A DICOM data set kept by tag, in tag order. A value is a String, a byte[], a number, or a
 * sequence: a List of items, each a Map from tag ((group << 16) | element) to value.
 */
public class DicomComposite {
  private final SortedMap<Integer, Object> values = new TreeMap<>(Integer::compareUnsigned);

  public void setValue(int group, int element, Object value) {
    values.put((group << 16) | element, value);
  }

  /** Sets the DICOM DA text (yyyyMMdd) of the date. */
  public void setDateValue(int group, int element, Date date) {
    setValue(group, element, new SimpleDateFormat("yyyyMMdd").format(date));
  }

  /** Sets the DICOM TM text (HHmmss) of the date. */
  public void setTimeValue(int group, int element, Date date) {
    setValue(group, element, new SimpleDateFormat("HHmmss").format(date));
  }

  public void removeTag(int group, int element) {
    values.remove((group << 16) | element);
  }

  /** Prints one line a tag, in tag order; a sequence's items follow it, indented. */
  public void printDebugInfo(PrintStream out) {
    print(out, values, "");
  }

  private static void print(PrintStream out, Map<?, ?> items, String indent) {
    for (Map.Entry<?, ?> entry : items.entrySet()) {
      int tag = (Integer) entry.getKey();
      String line = String.format("%s(%04X,%04X) ", indent, tag >>> 16, tag & 0xFFFF);
      Object value = entry.getValue();
      if (value instanceof List) {
        List<?> sequence = (List<?>) value;
        out.println(line + "sequence of " + sequence.size() + " item(s)");
        for (int i = 0; i < sequence.size(); i++) {
          out.println(indent + "  item " + (i + 1));
          print(out, (Map<?, ?>) sequence.get(i), indent + "    ");
        }
      } else if (value instanceof byte[]) {
        out.println(line + Arrays.toString((byte[]) value));
      } else {
        out.println(line + value);
      }
    }
  }
}
