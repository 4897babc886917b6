/*
 * Parses a text model through the inherited parser and, when tweaks are given, applies them to the
 * KB before the superclass finishes parsing; a NullPointerException in that step is printed rather
 * than thrown.
 */
package inferno.test;

import inferno.parse2.SimpleParser;
import inferno.parse2.SimpleParser$ParseData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ParseTxt extends SimpleParser {
	private Tweaks.ITweak d_tweaks;

	public ParseTxt(InputStream in, File file, String name, Tweaks.ITweak tweaks) {
		super(in, file, name);
		d_tweaks = tweaks;
	}

	@Override
	public void finishParsing(final SimpleParser$ParseData data) throws IOException {
		try {
			if(d_tweaks != null) {
				d_tweaks.tweak(getKB());
			}
			super.finishParsing(data);

		}
		catch(NullPointerException nullPt) {
			nullPt.printStackTrace();
		}
	}
}
