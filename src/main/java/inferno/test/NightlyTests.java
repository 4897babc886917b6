/*
 * Builds the default suite by listing the test input root and making one problem per file, each
 * with the shared time limit and unchanged steering; getInputFiles also serves suites that read a
 * subfolder.
 */
package inferno.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The default suite: every input file (.txt, .pth or .zip) in the test input folder, run as it is.
 */
public class NightlyTests implements ITestSuite {
	/** run time limit of each problem, in seconds */
	public static final long TIME_LIMIT = 3600;

	@Override
	public Collection<Prob> getTests() {
		List<Prob> probs = new ArrayList<>();
		for(String file : getInputFiles("")) {
			probs.add(new Prob(file, TIME_LIMIT, Tweaks.NOCHANGE_STEERING));
		}
		return probs;
	}

	/**
	 * The input files in the given folder of the test input root (SOURCE_DIR, or INPUT_FILE_ROOT
	 * when it is not set), as paths relative to that root, sorted by name.
	 */
	public static List<String> getInputFiles(String subDir) {
		// An unset or empty SOURCE_DIR falls back to INPUT_FILE_ROOT.
		final String srcDir = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
		final File root = srcDir.isEmpty() ? new File(Prob.INPUT_FILE_ROOT) : EnvUtil.getDir(TestPrefs.SOURCE_DIR);
		final File dir = subDir.isEmpty() ? root : new File(root, subDir);
		final List<String> files = new ArrayList<>();
		final String[] names = dir.list((d, name) -> name.endsWith(".txt") || name.endsWith(".pth") || name.endsWith(".zip"));
		// File.list gives null when the folder is missing, is not a directory or cannot be read,
		// which yields an empty list.
		if(names != null) {
			// Sorted so problems run in the same order on every machine.
			Arrays.sort(names);
			for(String name : names) {
				files.add(subDir.isEmpty() ? name : subDir + File.separator + name);
			}
		}
		return files;
	}
}
