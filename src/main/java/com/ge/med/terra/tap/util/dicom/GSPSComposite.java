/*
 * Builds a grayscale softcopy presentation state as a DICOM object and fills it from a reference
 * image. The constructor writes the fixed header values, new instance and series UIDs, one
 * creation timestamp, an instance number from a static counter and the local host name as the
 * creator. fill then copies every tag in tagsToFill from the reference, removing any the reference
 * lacks. It derives the 0x0028,0x1054 value and sets the series number to the reference's plus
 * 100000. fill(DMObject) wraps a DMObject in the GSPSDicomObject adapter and delegates to
 * fill(XjDicomObject), so construct first and then fill.
 */
package com.ge.med.terra.tap.util.dicom;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.version;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Grayscale softcopy presentation state template that is filled
 * from a reference image.
 */
public class GSPSComposite extends DicomComposite {
  // -------------------------------
  // static fields
  // -------------------------------
  private static int instanceNumber = 23;

  // -------------------------------
  // instance fields
  // -------------------------------
  private final Date creationDate;
  
  /** The tag values to be copied from the reference image to the GSPS image object */
  private final XjTagValue[] tagsToFill = {
    new XjTagValue(0x0008, 0x0005),
    new XjTagValue(0x0038, 0x0010),
    new XjTagValue(0x0010, 0x0010),
    new XjTagValue(0x0010, 0x0020),
    new XjTagValue(0x0010, 0x0030),
    new XjTagValue(0x0010, 0x0040),
    new XjTagValue(0x0010, 0x0032),
    new XjTagValue(0x0010, 0x1000),
    new XjTagValue(0x0010, 0x1001),
    new XjTagValue(0x0010, 0x1010),
    new XjTagValue(0x0010, 0x1030),
    new XjTagValue(0x0010, 0x2160),
    new XjTagValue(0x0010, 0x4000),
    new XjTagValue(0x0012, 0x0010),
    new XjTagValue(0x0012, 0x0020),
    new XjTagValue(0x0012, 0x0021),
    new XjTagValue(0x0012, 0x0030),
    new XjTagValue(0x0012, 0x0031),
    new XjTagValue(0x0012, 0x0040),
    new XjTagValue(0x0012, 0x0042),
    new XjTagValue(0x0020, 0x000D),

    new XjTagValue(0x0008, 0x0020),
    new XjTagValue(0x0008, 0x0030),
    new XjTagValue(0x0008, 0x0090),
    new XjTagValue(0x0008, 0x1050),
    new XjTagValue(0x0008, 0x1070),
    new XjTagValue(0x0020, 0x0010),
    new XjTagValue(0x0008, 0x0050),
    new XjTagValue(0x0008, 0x1080),
    new XjTagValue(0x0012, 0x0050),
    new XjTagValue(0x0012, 0x0051),
    new XjTagValue(0x0040, 0x1001),
    new XjTagValue(0x0040, 0x0009),
    new XjTagValue(0x0012, 0x0060),
    new XjTagValue(0x0008, 0x0070),
    new XjTagValue(0x0008, 0x0080),
    new XjTagValue(0x0008, 0x0081),
    new XjTagValue(0x0008, 0x1010),
    new XjTagValue(0x0008, 0x1040),
    new XjTagValue(0x0008, 0x1090),
    new XjTagValue(0x0018, 0x1000),
    new XjTagValue(0x0018, 0x1020),
    new XjTagValue(0x0018, 0x1050),
    new XjTagValue(0x0018, 0x1200),
    new XjTagValue(0x0018, 0x1201),
    new XjTagValue(0x0028, 0x1052),
    new XjTagValue(0x0028, 0x1053),
    new XjTagValue(0x0028, 0x1054),
    new XjTagValue(0x0040, 0x0275),
    new XjTagValue(0x0010, 0x21B0),
    new XjTagValue(0x0008, 0x1110),
  };
  
  // -------------------------------
  // constructor methods
  // -------------------------------

  public GSPSComposite() {
    super();

    // One captured time feeds both date/time pairs below, so the content and creation stamps
    // always agree.
    creationDate = Calendar.getInstance().getTime();

    // Sorts this instance's tag list in place, in the order XjTagValue defines, so setValues later
    // writes the tags in that order.
    Arrays.sort(tagsToFill);
    
    setValue(0x0002, 0x0001, new byte[] {0, 1});
    setValue(0x0002, 0x0012, "1.2.840.113619.6.311");
    String tapVer = version.getVersion().getVersionString();
    // A version string of up to 16 characters is kept whole. A longer one is cut to its first 16
    // characters, the most the field allows.
    if (tapVer.length() > 16)
      tapVer = tapVer.substring(0, 16); 
    setValue(0x0002, 0x0013, tapVer);
    setValue(0x0008, 0x0016, "1.2.840.10008.5.1.4.1.1.11.1");
    // Each new template gets its own instance UID here and its own series UID at 0x0020,0x000E.
    setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
    setValue(0x0008, 0x0005, DicomCharSet.ISO_IR_100.getDefinedTerm());
    setDateValue(0x0008, 0x0012, creationDate);
    setTimeValue(0x0008, 0x0013, creationDate);
    setValue(0x0008, 0x0060, "PR");
    setValue(0x0020, 0x000E, UidGenerator.newInstanceUID());
    setValue(0x0008, 0x103E, "Presentation Series");
    setDateValue(0x0070, 0x0082, creationDate);
    setTimeValue(0x0070, 0x0083, creationDate);
    // instanceNumber is static and shared by every instance, starting at 23. The first template built
    // gets "23" and the second "24".
    setValue(0x0020, 0x0013, instanceNumber+"");
    instanceNumber++;
    setValue(0x0070, 0x0080, "GEHC_GSPS");
    setValue(0x0070, 0x0081, "Template GSPS");
    // Stays empty only if the host name lookup itself returns an empty string; the catch below
    // replaces it on lookup failure.
    String psCreator = "";
    try{
       psCreator = InetAddress.getLocalHost().getHostName();
       // Keeps the part before the first dot, so a host name "ws1.lab" becomes "ws1".
       if(psCreator.indexOf(".") != -1){
         psCreator = psCreator.substring(0, psCreator.indexOf("."));
       }
    } catch(UnknownHostException ex){
      //If exception occurs, we assume that host machine has no network,
      //so we just set TAP version to psCreator.
      psCreator = version.getVersion().getVersionString();
    }    
    setValue(0x0070, 0x0084, psCreator);
  }
  
  public void fill(XjDicomObject obj) {
    // getValues overwrites each entry's value field, leaving null where the reference has no
    // value. The same array is therefore reused and refreshed by every fill call.
    obj.getValues(tagsToFill);
    // Tags set to null by the previous line are removed rather than kept from the constructor or
    // an earlier fill.
    setValues(tagsToFill);
    
    // The 0x1054 tag is only (re)set when both 0x1052 and 0x1053 are present. Since setValues has
    // just removed it if the reference lacks it, this restores a default: "HU" when the
    // reference's 0x0008,0x0060 value is "CT", "US" for anything else.
    if (obj.getValue(0x0028, 0x1052) != null && 
        obj.getValue(0x0028, 0x1053) != null) {
      if (obj.getValue(0x0028, 0x1054) != null) {
        setValue(0x0028, 0x1054, obj.getValue(0x0028, 0x1054));
      }
      else {
        if (obj.getValue(0x0008, 0x0060).equals("CT") == true) {
          setValue(0x0028, 0x1054, "HU");
        }
        else {
          setValue(0x0028, 0x1054, "US");
        }
      }
    }

    // Example: a reference series number "5" gives 100005.
    setValue(0x0020, 0x0011, getGSPSSeriesNo(obj));
  }
  
  public void fill(DMObject obj) {
    GSPSDicomObject ref = new GSPSDicomObject(obj);
    if (obj.getValue(0x0028, 0x1052) != null && 
        obj.getValue(0x0028, 0x1053) != null) {
      // Passes a DMElement for 0x0028,0x1054 to the wrapped DMObject's setValues before fill reads
      // the object through the adapter.
      ref.ref.setValues(new DMElement[] {new DMElement(0x0028, 0x1054)});
    }
    fill(ref);
  }
  
  // -------------------------------
  // private class methods
  // -------------------------------
  
  /**
	* Copies the given tag values into this object; tags without a value are removed.
	*/
	private void setValues(XjTagValue[] tvs) {
		for (XjTagValue tv : tvs)
			setValue(tv);
	}

	/**
	 * A null value removes the tag, so an absent reference tag leaves no stale value behind.
	 */
	private void setValue(XjTagValue tv) {
		if (null == tv.value)
			removeTag(tv.group, tv.element);
		else {
			setValue(tv.group, tv.element, tv.value);
		}
	}

	public static int getGSPSSeriesNo(DMObject refImage){
		return getGSPSSeriesNo((String)refImage.getValue(0x0020, 0x0011));
	}

        public static int getGSPSSeriesNo(XjDicomObject refImage){
          return getGSPSSeriesNo((String)refImage.getValue(0x0020, 0x0011));
	}

         /**
          * Integer.parseInt throws NumberFormatException for null or non-numeric text. The
          * overloads above pass the reference's 0x0020,0x0011 value cast to String.
          */
         public static int getGSPSSeriesNo(String seriesNo){
                int gspsSeriesNo = Integer.parseInt(seriesNo);
		gspsSeriesNo += 100000;
		return gspsSeriesNo;
	}
  /**
   * Prints the bare template, opens a DMSession from the arguments or a built-in "file" source,
   * fills from its first child and prints again.
   */
  public static void main(String[] args) {
    try {
      GSPSComposite gsps = new GSPSComposite();
      System.out.println("\nBasic GSPS Template\n");
      gsps.printDebugInfo(System.out);

      DMSession ses = new DMSession(args.length == 0 ? new String[] {"file", "D:/data/test/i18n/Japanese2"} : args);
      gsps.fill(ses.getChildren()[0]);
      System.out.println("\nAfter fill()\n");
      gsps.printDebugInfo(System.out);

      
    } catch (IOException ex) {
      ex.printStackTrace();
      
    }
  }
  
  /**
   * Adapts a DMObject to XjDicomObject by forwarding every lookup to the wrapped object.
   */
  private static class GSPSDicomObject implements XjDicomObject {
    private DMObject ref;
    public GSPSDicomObject(DMObject src) {
      ref = src;
    }
    public Object getValue(int group, int element) {
      return ref.getValue(group, element);
    }
    /**
     * Returns how many tags were found; for three tags with two present, all three value fields
     * are overwritten and 2 is returned.
     */
    public int getValues(XjTagValue[] tvs) {
      int counter = 0;
      for (int i = 0; i < tvs.length; i++) {
        tvs[i].value = getValue(tvs[i].group, tvs[i].element);
        if (null != tvs[i].value)
          counter++;
      }
      return counter;
    }
  }
}
