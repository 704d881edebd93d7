/*
 * Tests GSPSComposite, which starts as a presentation-state template and is then filled from an
 * XjDicomObject. A HashMap keyed by "gggg,eeee" text plays the caller's object. Values are read
 * back only through printDebugInfo, by matching each printed "(gggg,eeee) " prefix. The tests
 * cover the template's fixed and generated values, the rescale type rules, clearing on a second
 * fill, the series number offset and the failure on a non-numeric series number.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GSPSCompositeTest {

  /** A caller's object: values by "gggg,eeee". */
  static class MapObject extends HashMap<String, Object> implements XjDicomObject {
    MapObject with(String tag, Object value) {
      put(tag, value);
      return this;
    }

    /**
     * %04X gives four uppercase hex digits, so group 0x0008 and element 0x0060 become "0008,0060",
     * matching how the test keys are written.
     */
    public Object getValue(int group, int element) {
      return get(String.format("%04X,%04X", group, element));
    }

    public int getValues(XjTagValue[] tvs) {
      int n = 0;
      // Each entry's value is overwritten, with null where the map lacks the tag, and only the
      // non-null ones are counted.
      for (XjTagValue tv : tvs)
        if ((tv.value = getValue(tv.group, tv.element)) != null)
          n++;
      return n;
    }
  }

  /** The printed value of a tag, or null when the composite does not hold it. */
  static String value(DicomComposite composite, String tag) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    composite.printDebugInfo(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    // Items of a sequence print indented, so startsWith matches only top-level tags; the value
    // starts after "(" + tag + ") ", tag length plus 3 characters, so "(0008,0060) PR" yields
    // "PR".
    for (String line : bytes.toString(StandardCharsets.UTF_8).split("\n"))
      if (line.startsWith("(" + tag + ") "))
        return line.substring(tag.length() + 3);
    return null;
  }

  /**
   * A minimal image with modality, series number 5, rescale intercept -1024 and slope 1, which are
   * the values the rescale rules read.
   */
  private static MapObject image(String modality) {
    return new MapObject().with("0008,0060", modality).with("0020,0011", "5")
        .with("0028,1052", "-1024").with("0028,1053", "1");
  }

  @Test
  public void templateHoldsThePresentationStateOfToday() throws Exception {
    GSPSComposite first = new GSPSComposite();
    GSPSComposite second = new GSPSComposite();

    assertEquals("PR", value(first, "0008,0060"));
    assertEquals("1.2.840.10008.5.1.4.1.1.11.1", value(first, "0008,0016"));
    // A byte[] value prints through Arrays.toString, so the two-byte file meta version reads as
    // "[0, 1]".
    assertEquals("[0, 1]", value(first, "0002,0001"));
    assertEquals("ISO_IR 100", value(first, "0008,0005"));
    assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), value(first, "0008,0012"));
    assertTrue(value(first, "0008,0013").matches("\\d{6}"));
    // Each new composite's instance number is one more than that of the composite built just
    // before it.
    assertEquals(Integer.parseInt(value(first, "0020,0013")) + 1, Integer.parseInt(value(second, "0020,0013")));
    // The expected value is the local host name cut at its first dot.
    assertEquals(InetAddress.getLocalHost().getHostName().split("\\.")[0], value(first, "0070,0084"));
    for (String uid : new String[] {value(first, "0008,0018"), value(first, "0020,000E")}) {
      // A valid UID is dot-separated numbers without leading zeros, at most 64 characters long.
      assertTrue(uid, uid.matches("(0|[1-9]\\d*)(\\.(0|[1-9]\\d*))+") && uid.length() <= 64);
    }
    assertNotEquals(value(first, "0008,0018"), value(second, "0008,0018"));
    assertNotEquals(value(first, "0008,0018"), value(first, "0020,000E"));
  }

  @Test
  public void fillWritesTheRescaleTypeByTheRules() {
    GSPSComposite gsps = new GSPSComposite();
    // Reusing one composite: CT with intercept and slope gives HU, MR gives US, a rescale type
    // present in the image wins, and a missing intercept writes no rescale type while the slope is
    // still copied.
    gsps.fill(image("CT"));
    assertEquals("HU", value(gsps, "0028,1054"));
    gsps.fill(image("MR"));
    assertEquals("US", value(gsps, "0028,1054"));
    gsps.fill(image("CT").with("0028,1054", "OD"));
    assertEquals("OD", value(gsps, "0028,1054"));
    MapObject slopeOnly = image("CT");
    slopeOnly.remove("0028,1052");
    gsps.fill(slopeOnly);
    assertNull(value(gsps, "0028,1054"));
    assertEquals("1", value(gsps, "0028,1053"));
  }

  @Test
  public void secondFillRemovesWhatTheObjectLacks() {
    GSPSComposite gsps = new GSPSComposite();
    // Sequence items are keyed by int tags, as in DMObject's maps, not by "gggg,eeee" text.
    Map<Integer, Object> item = Map.of(0x00081155, "1.2.3");
    gsps.fill(image("CT").with("0010,0010", "Doe^John").with("0008,1110", List.of(item)));
    assertEquals("Doe^John", value(gsps, "0010,0010"));
    assertEquals("sequence of 1 item(s)", value(gsps, "0008,1110"));

    // A second fill from an image without these tags removes them, even the template's own
    // Specific Character Set, while the template's Modality PR stays.
    gsps.fill(image("CT"));
    assertNull(value(gsps, "0010,0010"));
    assertNull(value(gsps, "0008,1110"));
    assertNull(value(gsps, "0008,0005"));
    assertEquals("PR", value(gsps, "0008,0060"));
  }

  @Test
  public void seriesNumberIsOffsetBy100000() {
    GSPSComposite gsps = new GSPSComposite();
    gsps.fill(image("CT").with("0020,0011", "42"));
    assertEquals("100042", value(gsps, "0020,0011"));
  }

  /**
   * The series number is parsed as an integer, so text such as "five" makes fill throw
   * NumberFormatException.
   */
  @Test(expected = NumberFormatException.class)
  public void nonNumericSeriesNumberThrows() {
    new GSPSComposite().fill(image("CT").with("0020,0011", "five"));
  }
}
