// Stand-in for GE's idc library, which can't be had: only the members that GSPSComposite uses.
package com.ge.med.idc;

/**
 * A DICOM object whose values are read by tag.
 */
public interface XjDicomObject {
  /** The value of the tag, or null when the object lacks it. */
  Object getValue(int group, int element);

  /** Sets the value of each entry in place; returns how many are non-null. */
  int getValues(XjTagValue[] tvs);
}
