package com.ge.med.terra.tap.dm;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomFileUtilities;
import com.pixelmed.dicom.TagFromName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DICOM objects of a source. "file" and a path opens the DICOM Part 10 files there: each
 * regular file of a folder, in name order, or the one file named.
 */
public class DMSession {
  private final DMObject[] children;

  public DMSession(String[] args) throws IOException {
    if (args.length < 2 || !"file".equals(args[0]))
      throw new IOException("Usage: file <folder or file of DICOM images>; got " + Arrays.toString(args));
    File path = new File(args[1]);
    File[] files = path.isDirectory() ? path.listFiles(File::isFile) : new File[] {path};
    if (!path.exists() || files == null)
      throw new IOException("No such file or folder: " + path);
    Arrays.sort(files);
    List<DMObject> objects = new ArrayList<>();
    for (File file : files)
      objects.add(read(file));
    children = objects.toArray(new DMObject[0]);
  }

  /** One DMObject a file. */
  public DMObject[] getChildren() {
    return children;
  }

  private static DMObject read(File file) throws IOException {
    if (!DicomFileUtilities.isDicomOrAcrNemaFile(file))
      throw new IOException("Not a DICOM file: " + file);
    try {
      AttributeList list = new AttributeList();
      list.read(file, TagFromName.PixelData);
      return new DMObject(list);
    } catch (DicomException | IOException ex) {
      throw new IOException("Cannot read DICOM file " + file + ": " + ex.getMessage(), ex);
    }
  }
}
