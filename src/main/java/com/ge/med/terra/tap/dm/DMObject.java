package com.ge.med.terra.tap.dm;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.ValueRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values of one DICOM object, by tag ((group << 16) | element). A text attribute's value is a
 * String, several values joined with a backslash; a binary one's is a byte[]; a sequence's is the
 * List of its items, each a Map of the same kind.
 */
public class DMObject {
  private final Map<Integer, Object> values;

  DMObject(AttributeList list) throws DicomException {
    values = toValues(list);
  }

  /** The value of the tag, or null when the object lacks it or holds it without a value. */
  public Object getValue(int group, int element) {
    return values.get((group << 16) | element);
  }

  /** Stores each element on this object, replacing what it held. */
  public void setValues(DMElement[] elements) {
    for (DMElement e : elements)
      values.put((e.group << 16) | e.element, e.value);
  }

  private static Map<Integer, Object> toValues(AttributeList list) throws DicomException {
    Map<Integer, Object> values = new TreeMap<>(Integer::compareUnsigned);
    for (Attribute a : list.values()) {
      Object value;
      byte[] vr = a.getVR();
      if (a instanceof SequenceAttribute) {
        List<Map<Integer, Object>> items = new ArrayList<>();
        for (int i = 0; i < ((SequenceAttribute) a).getNumberOfItems(); i++) {
          SequenceItem item = ((SequenceAttribute) a).getItem(i);
          items.add(toValues(item.getAttributeList()));
        }
        value = items;
      } else if (ValueRepresentation.isOtherByteOrWordVR(vr) || ValueRepresentation.isUnknownVR(vr)) {
        value = a.getByteValues();
      } else {
        value = a.getDelimitedStringValuesOrEmptyString();
      }
      values.put((a.getGroup() << 16) | a.getElement(), value);
    }
    return values;
  }
}
