// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

/** Writes the data of an object mirrored in the native viewer. */
public interface INativeStream {
	void writeInt(int v);

	void writeLong(long v);

	void writeFloat(float v);

	void writeFloats(float[] v);

	void writeBoolean(boolean v);

	void writeBooleans(boolean... v);

	void writeString(String s);
}
