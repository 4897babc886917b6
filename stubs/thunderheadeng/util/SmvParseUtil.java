// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Reads the sections of a Smokeview (.smv) file that point to FDS output files. Keywords start a
 * line. An XYZ section is the keyword (optionally followed by a mesh number) and a line with the
 * file name. A PL3D section is the keyword, the time and the mesh number, a line with the file
 * name, then three lines (name, short name, unit) for each of its five quantities.
 */
public final class SmvParseUtil {
	private SmvParseUtil() {
	}

	public enum SmvSectionType {
		XYZ, PL3D
	}

	/** A section that names an output file. */
	public interface ISmvSectionData {
		String getFilename();
	}

	/** The grid file of one mesh. */
	public static class XYZSectionData implements ISmvSectionData {
		public final int meshId;
		public final String fileName;

		public XYZSectionData(int meshId, String fileName) {
			this.meshId = meshId;
			this.fileName = fileName;
		}

		@Override
		public String getFilename() {
			return fileName;
		}
	}

	/** The Plot3D file of one mesh at one time, with its quantities (name, short name, unit). */
	public static class Pl3dSectionData implements ISmvSectionData {
		public final Float timeStep;
		public final int meshId;
		public final String fileName;
		public final List<String[]> quantInfos;

		public Pl3dSectionData(Float timeStep, int meshId, String fileName, List<String[]> quantInfos) {
			this.timeStep = timeStep;
			this.meshId = meshId;
			this.fileName = fileName;
			this.quantInfos = quantInfos;
		}

		@Override
		public String getFilename() {
			return fileName;
		}
	}

	private static final int PL3D_QUANTITIES = 5;

	/** The sections of the given types in the file, in file order. */
	public static Collection<ISmvSectionData> parseSmv(String path, SmvSectionType... types) throws IOException {
		EnumSet<SmvSectionType> wanted = EnumSet.noneOf(SmvSectionType.class);
		wanted.addAll(Arrays.asList(types));
		List<ISmvSectionData> res = new ArrayList<>();
		int xyzCount = 0;
		try (BufferedReader in = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.ISO_8859_1)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] tok = line.trim().split("\\s+");
				if (tok.length == 0 || line.isEmpty() || Character.isWhitespace(line.charAt(0))) continue;
				if (tok[0].equals("XYZ")) {
					xyzCount++;
					int mesh = tok.length > 1 ? parseInt(tok[1], xyzCount) : xyzCount;
					String file = nextLine(in);
					if (wanted.contains(SmvSectionType.XYZ)) res.add(new XYZSectionData(mesh, file.trim()));
				} else if (tok[0].equals("PL3D")) {
					if (tok.length < 3) throw new IOException("Malformed PL3D line: " + line);
					float time;
					int mesh;
					try {
						time = Float.parseFloat(tok[1]);
						mesh = Integer.parseInt(tok[2]);
					} catch (NumberFormatException e) {
						throw new IOException("Malformed PL3D line: " + line, e);
					}
					String file = nextLine(in).trim();
					List<String[]> quants = new ArrayList<>(PL3D_QUANTITIES);
					for (int q = 0; q < PL3D_QUANTITIES; q++) {
						quants.add(new String[] { nextLine(in).trim(), nextLine(in).trim(), nextLine(in).trim() });
					}
					if (wanted.contains(SmvSectionType.PL3D)) res.add(new Pl3dSectionData(time, mesh, file, quants));
				}
			}
		}
		return res;
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String nextLine(BufferedReader in) throws IOException {
		String s = in.readLine();
		if (s == null) throw new IOException("Unexpected end of Smokeview file");
		return s;
	}

	/** Whether the sections include a grid (XYZ) section. */
	public static boolean checkHasXYZ(Collection<?> sections) {
		for (Object s : sections) {
			if (s instanceof XYZSectionData) return true;
		}
		return false;
	}

	/** Whether there are sections of the given type and each names a readable file in dir. */
	public static boolean testValidityForResultType(File dir, Collection<?> sections, Class<? extends ISmvSectionData> type) {
		boolean any = false;
		for (Object s : sections) {
			if (!type.isInstance(s)) continue;
			any = true;
			File f = new File(dir, ((ISmvSectionData) s).getFilename());
			if (!f.isFile() || !f.canRead()) return false;
		}
		return any;
	}

	/** Whether the file is a readable Smokeview file with grid and Plot3D output in its folder. */
	public static boolean isSmvValid(File smv) {
		if (smv == null || !smv.isFile() || !smv.canRead()) return false;
		try {
			Collection<ISmvSectionData> sections = parseSmv(smv.getPath(), SmvSectionType.XYZ, SmvSectionType.PL3D);
			File dir = smv.getAbsoluteFile().getParentFile();
			return checkHasXYZ(sections) && testValidityForResultType(dir, sections, XYZSectionData.class)
					&& testValidityForResultType(dir, sections, Pl3dSectionData.class);
		} catch (IOException e) {
			return false;
		}
	}
}
