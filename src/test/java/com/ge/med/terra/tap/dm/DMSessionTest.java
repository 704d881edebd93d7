/*
 * Tests DMSession end to end on real DICOM Part 10 files written with PixelMed into a temporary
 * folder. The first test writes one CT image with a Japanese patient name, a nested sequence and
 * rescale values. It opens the folder as a session, fills a GSPSComposite from the first object
 * and checks its printed lines. The second test checks that a path that does not exist gives an
 * IOException naming it.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.terra.tap.util.dicom.GSPSComposite;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMSessionTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
    list.putNewAttribute(tag).addValue(value);
  }

  /**
   * Writes a CT image whose patient name is Japanese in ISO 2022 IR 87. PixelMed reads that
   * character set but writes no escape sequences, so the name's encoded bytes are put in the file.
   */
  private void writeImage(String name) throws Exception {
    // ISO-2022-JP encoding adds escape sequences that switch into the kanji set and back, so the
    // byte count differs from the String's length.
    byte[] jis = "Yamada^Tarou=山田^太郎".getBytes("ISO-2022-JP");
    // A one-byte-per-character placeholder of exactly the encoded length reserves the value in the
    // file, so the value length PixelMed writes still fits when the real bytes are copied over it.
    String placeholder = "Z".repeat(jis.length);
    AttributeList list = new AttributeList();
    // The empty first value followed by "ISO 2022 IR 87" gives the two-valued term DICOM uses for
    // code extensions: the default repertoire first, with the kanji set reached by escape
    // sequences.
    put(list, TagFromName.SpecificCharacterSet, "");
    list.get(TagFromName.SpecificCharacterSet).addValue("ISO 2022 IR 87");
    put(list, TagFromName.PatientName, placeholder);
    put(list, TagFromName.SOPClassUID, "1.2.840.10008.5.1.4.1.1.2");
    put(list, TagFromName.SOPInstanceUID, "1.2.3.4.5.6");
    put(list, TagFromName.Modality, "CT");
    put(list, TagFromName.SeriesNumber, "5");
    put(list, TagFromName.RescaleIntercept, "-1024");
    put(list, TagFromName.RescaleSlope, "1");
    // One item holding a referenced UID lets the test check that nested items survive reading and
    // print indented under the sequence.
    SequenceAttribute studies = new SequenceAttribute(TagFromName.ReferencedStudySequence);
    AttributeList item = new AttributeList();
    put(item, TagFromName.ReferencedSOPInstanceUID, "1.2.3.9");
    studies.addItem(item);
    list.put(studies);
    // The file meta group is needed to write a Part 10 file, which DMSession's read checks for
    // before parsing.
    FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
    File file = new File(folder.getRoot(), name);
    list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
    byte[] data = Files.readAllBytes(file.toPath());
    // Decoding as ISO-8859-1 maps each byte to one char, so the placeholder's String index equals
    // its byte offset in the file.
    System.arraycopy(jis, 0, data, new String(data, StandardCharsets.ISO_8859_1).indexOf(placeholder), jis.length);
    Files.write(file.toPath(), data);
  }

  @Test
  public void fillsTheTemplateFromTheFirstImageOfAFolder() throws Exception {
    writeImage("1.dcm");
    // The folder holds only 1.dcm, so children[0] is that image.
    DMSession session = new DMSession(new String[] {"file", folder.getRoot().getPath()});
    GSPSComposite gsps = new GSPSComposite();
    gsps.fill(session.getChildren()[0]);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    gsps.printDebugInfo(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    String printed = bytes.toString(StandardCharsets.UTF_8);
    // The name must come back decoded from the escape sequences, which shows the file's character
    // set was honoured on reading.
    assertTrue(printed, printed.contains("(0010,0010) Yamada^Tarou=山田^太郎\n"));
    assertTrue(printed, printed.contains("(0008,1110) sequence of 1 item(s)\n  item 1\n    (0008,1155) 1.2.3.9\n"));
    // Modality CT with a rescale intercept gives rescale type HU, and series number 5 is printed
    // offset by 100000 as 100005.
    assertTrue(printed, printed.contains("(0028,1054) HU\n"));
    assertTrue(printed, printed.contains("(0020,0011) 100005\n"));
  }

  @Test
  public void missingFolderIsAnIOExceptionNamingIt() {
    // The path is never created, so DMSession wraps it as a one-file array, then finds that
    // path.exists() is false and throws with the path in the message.
    String missing = new File(folder.getRoot(), "missing").getPath();
    try {
      new DMSession(new String[] {"file", missing});
      fail();
    } catch (IOException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(missing));
    }
  }
}
