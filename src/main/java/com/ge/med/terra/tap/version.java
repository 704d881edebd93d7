/*
 * Builds one version object with the string "1.0" when the class loads; callers reach it only
 * through getVersion, because the constructor is private.
 */
package com.ge.med.terra.tap;

/**
 * The program's version.
 */
public class version {
  private static final version VERSION = new version("1.0");

  private final String versionString;

  private version(String versionString) {
    this.versionString = versionString;
  }

  public static version getVersion() {
    return VERSION;
  }

  public String getVersionString() {
    return versionString;
  }
}
