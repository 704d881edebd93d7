// Stand-in for GE's idc library, which can't be had: only the members that GSPSComposite uses.
package com.ge.med.idc;

/**
 * A DICOM tag and its value; ordered by group, then element.
 */
public class XjTagValue implements Comparable<XjTagValue> {
  public int group;
  public int element;
  public Object value;

  public XjTagValue(int group, int element) {
    this.group = group;
    this.element = element;
  }

  public int compareTo(XjTagValue other) {
    int byGroup = Integer.compare(group, other.group);
    return byGroup != 0 ? byGroup : Integer.compare(element, other.element);
  }
}
