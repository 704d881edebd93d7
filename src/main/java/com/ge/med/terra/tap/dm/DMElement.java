package com.ge.med.terra.tap.dm;

/**
 * A tag of a DMObject and its value; a new element carries no value.
 */
public class DMElement {
  public final int group;
  public final int element;
  public Object value;

  public DMElement(int group, int element) {
    this.group = group;
    this.element = element;
  }
}
