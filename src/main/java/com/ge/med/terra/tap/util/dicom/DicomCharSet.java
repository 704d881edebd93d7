package com.ge.med.terra.tap.util.dicom;

/**
 * DICOM character sets of (0008,0005) Specific Character Set.
 */
public enum DicomCharSet {
  ISO_IR_100("ISO_IR 100");

  private final String definedTerm;

  DicomCharSet(String definedTerm) {
    this.definedTerm = definedTerm;
  }

  /** The DICOM defined term, as written in (0008,0005). */
  public String getDefinedTerm() {
    return definedTerm;
  }
}
