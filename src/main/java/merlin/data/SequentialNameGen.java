/*
 * Generates names made of a base name and a zero-padded counter. nextName first increments the
 * index and then formats it, so the first name uses 1, and getCurrentName called before any
 * nextName uses 0. For example, base "Room" with width 3 gives the format "Room%03d" and a first
 * name of "Room001". readObject handles serialized data that lacks d_baseName by parsing it and
 * the width back out of d_formatStr.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;

import thunderheadeng.util.theUtil;

/**
 * Presents a series of sequential names programmatically based on a format string.
 */
public class SequentialNameGen implements INameGenerator {
	static final long serialVersionUID = 1L;
	
	private String d_baseName;
	private final int d_minNumWidth;
	
	private String d_formatStr;
	
	private int d_index = 0;
	
	public SequentialNameGen(String baseName, int minNumWidth) {
		d_minNumWidth = minNumWidth;
		setBaseName(baseName);
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if(d_baseName == null) {
			// For "Room%03d", numStart is 4, so the width is the substring from 6 to 7, which is
			// "3", and the base is "Room".
			int numStart = d_formatStr.lastIndexOf("%0");
			assert numStart != -1;
			int numWidth = Integer.parseInt(d_formatStr.substring(numStart+2, d_formatStr.length()-1));
			String baseName = d_formatStr.substring(0, numStart);
			
			try {
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_baseName", baseName);
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_minNumWidth", numWidth);
			} catch(Throwable e) {
				assert false;
				e.printStackTrace();
			}
		}
	}
	
	public String getBaseName() { return d_baseName; }
	
	public void setBaseName(String baseName) {
		// A null base name throws here. An unchanged name keeps the existing format string.
		if(baseName.equals(d_baseName)) return;
		d_baseName = baseName;
		d_formatStr = baseName + "%0" + d_minNumWidth + "d";
	}
	
	public int getMinNumWidth() { return d_minNumWidth; }
	
	@Override
	public String nextName() {
		d_index++;
		return getCurrentName();
	}

	@Override
	public String getCurrentName() {
		// The width is only a minimum, so index 1000 with width 3 gives "Room1000".
		return String.format(d_formatStr, d_index);
	}

	@Override
	public void reset() {
		d_index = 0;
	}
}
