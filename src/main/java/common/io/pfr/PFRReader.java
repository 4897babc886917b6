/*
 * Reads a pfr results file into a property set, choosing how to decode its text from the version
 * number stored inside it; getVersion turns that stored number into a Version constant.
 */
package common.io.pfr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import thunderheadeng.util.TeciProps;

public class PFRReader {

    /**
     * @param pfr
     * @throws IOException
     */
    public static TeciProps read(File pfr) throws IOException {
    	try (BufferedReader in = new BufferedReader(
    	        new InputStreamReader(new FileInputStream(pfr), Charset.forName("UTF-8")))) {
    		// first read as UTF-8, which versions from V01 on use;
    		// older files are reloaded from the raw byte stream
    		TeciProps props = new TeciProps();
    		props.load(in);
    		// A file at V01 or later is returned from the UTF-8 pass. One reporting V00 falls
    		// through, and the file is opened and parsed a second time.
    		if (getVersion(props).compareTo(PFRFile.Version.V01) >= 0) 
    			return props;
    	} 
    	try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(pfr))) {
    		TeciProps props = new TeciProps();
    		props.load(in);
    		return props;
    	}
    }
    
    public static PFRFile.Version getVersion(TeciProps props) {
    	final int vn = props.getInt(PFRFile.VERSION);
    	// A stored number outside the enum's range falls back to V00 rather than throwing. With
    	// two constants, 7 or -1 both give V00.
    	if (vn >= 0 && vn < PFRFile.Version.values().length) {
    		return PFRFile.Version.values() [vn];
    	} else {
    		return PFRFile.Version.V00;
    	}
    }

}
