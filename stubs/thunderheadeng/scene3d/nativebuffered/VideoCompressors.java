// Stand-in for the maker's native renderer (its video encoders): reports that no encoder is installed.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Collections;
import java.util.List;

import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/** The encoders of the native renderer: none is installed with this stand-in. */
public class VideoCompressors implements IVideoCompressors {
	public VideoCompressors() {
	}

	@Override
	public List<IVideoCompressor> getCompressors(Type type) {
		return Collections.emptyList();
	}
}
