// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

import java.io.DataOutput;

/** Writes the data of an object mirrored in the native viewer; writes do not fail. */
public interface INativeStream extends DataOutput {
	@Override
	void writeInt(int v);

	@Override
	void writeLong(long v);

	@Override
	void writeFloat(float v);

	@Override
	void writeBoolean(boolean v);

	void writeFloats(float[] v);

	void writeBooleans(boolean... v);

	/** Writes s in the viewer's own string encoding. */
	void writeString(String s);
}
