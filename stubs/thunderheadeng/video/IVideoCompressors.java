// Stand-in for the maker's video encoders: reports that no encoder is installed.
package thunderheadeng.video;

import java.util.List;

/** The video encoders installed. */
public interface IVideoCompressors {
	/** Video container formats. */
	enum Type {
		AVI,
		WMV
	}

	/** The encoders that write the format type. */
	List<IVideoCompressor> getCompressors(Type type);
}
