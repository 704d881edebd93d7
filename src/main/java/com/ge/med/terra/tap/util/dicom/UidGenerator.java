package com.ge.med.terra.tap.util.dicom;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Makes DICOM UIDs under the root 2.25, from a random UUID read as an unsigned decimal number.
 */
public class UidGenerator {
  public static String newInstanceUID() {
    UUID uuid = UUID.randomUUID();
    byte[] bytes = ByteBuffer.allocate(16)
        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    return "2.25." + new BigInteger(1, bytes);
  }
}
