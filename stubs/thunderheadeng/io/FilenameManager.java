// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/** Helpers for file names: splitting off extensions, relative names, safe and unused names. */
public final class FilenameManager
{
	private FilenameManager()
	{
	}

	/**
	 * Splits a file name (or path) at its last '.' into the part before it and the extension; a name
	 * without a '.' in its last path element has an empty extension.
	 */
	public static String[] splitFilename(final String filename)
	{
		final int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		final int dot = filename.lastIndexOf('.');
		if (dot <= sep)
			return new String[] { filename, "" };
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}

	/** The extension of filename, without the '.' ("" when there is none). */
	public static String getExtension(final String filename)
	{
		return splitFilename(filename)[1];
	}

	/**
	 * The name made fit for a file name: characters that file systems reject or treat specially
	 * (path separators, : * ? " < > |, control characters) become '_', and leading and trailing
	 * blanks and trailing dots are dropped.
	 */
	public static String formatFilename(final String name)
	{
		if (name == null)
			return null;
		final StringBuilder sb = new StringBuilder(name.length());
		for (final char c : name.toCharArray())
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		String s = sb.toString().trim();
		while (s.endsWith("."))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}

	/**
	 * A name based on name that available accepts: name itself, or name with "_1", "_2", ... added
	 * before its extension. An empty name is replaced by defName.
	 */
	public static String getAvailableFilename(final String name, final Predicate<String> available, final String defName)
	{
		final String base = name == null || name.trim().isEmpty() ? defName : name;
		if (available.test(base))
			return base;
		final String[] parts = splitFilename(base);
		final String ext = parts[1].isEmpty() ? "" : "." + parts[1];
		for (int i = 1;; i++)
		{
			final String candidate = parts[0] + "_" + i + ext;
			if (available.test(candidate))
				return candidate;
		}
	}

	/** A file name based on filename that no file in dir has yet (see getAvailableFilename(String, Predicate, String)). */
	public static String getAvailableFilename(final Path dir, final String filename, final String defName)
	{
		return getAvailableFilename(filename, (s) -> Files.notExists(dir.resolve(s)), defName);
	}

	/**
	 * The path of to relative to from. When fromIsFile, from names a file and the path is relative to
	 * the folder holding it; otherwise from is a folder. Files on different roots keep their absolute
	 * path. Separators are those of the system.
	 */
	public static String getRelativeFilename(final File from, final File to, final boolean fromIsFile)
	{
		if (to == null)
			return null;
		File base = from == null ? null : from.getAbsoluteFile();
		if (base != null && fromIsFile)
			base = base.getParentFile();
		final Path target = normalized(to);
		if (base == null)
			return target.toString();
		final Path basePath = normalized(base);
		if (basePath.getRoot() == null || !basePath.getRoot().equals(target.getRoot()))
			return target.toString();
		return basePath.relativize(target).toString();
	}

	/** As getRelativeFilename(File, File, boolean), for names. */
	public static String getRelativeFilename(final String from, final String to, final boolean fromIsFile)
	{
		if (to == null)
			return null;
		return getRelativeFilename(from == null ? null : new File(from), new File(to), fromIsFile);
	}

	private static Path normalized(final File f)
	{
		return f.getAbsoluteFile().toPath().normalize();
	}

	/**
	 * The file named by path: path itself when absolute, otherwise path taken relative to dir (or, when
	 * dirIsFile, to the folder holding dir).
	 */
	public static File resolveFile(final File dir, final String path, final boolean dirIsFile)
	{
		final File f = new File(path);
		if (f.isAbsolute() || dir == null)
			return f;
		final File base = dirIsFile ? dir.getAbsoluteFile().getParentFile() : dir;
		return new File(base, path);
	}

	/** True when file lies inside the folder dir (at any depth). */
	public static boolean isAncestor(final File dir, final File file)
	{
		Path d;
		Path f;
		try
		{
			d = dir.getCanonicalFile().toPath();
			f = file.getCanonicalFile().toPath();
		}
		catch (final IOException e)
		{
			d = normalized(dir);
			f = normalized(file);
		}
		return !d.equals(f) && f.startsWith(d);
	}
}
