// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.awt.Color;

/** A texture of a surface. */
public class PyroTexture
{
	public enum Mode
	{
		BLEND, DECAL, MODULATE, REPLACE
	}

	public enum Wrap
	{
		CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT
	}

	public final String filename;
	public final byte[] data;
	public final Mode mode;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;
	public final String uvset;

	public PyroTexture(final String filename, final byte[] data, final Mode mode, final Wrap wrapS, final Wrap wrapT, final Color borderColor,
		final String uvset)
	{
		this.filename = filename;
		this.data = data;
		this.mode = mode;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
		this.uvset = uvset;
	}
}
