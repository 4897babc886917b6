// Stand-in for the maker's native renderer (its video encoders): reports that no encoder is installed.
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;
import thunderheadeng.video.IVideoCompressor;

/** An encoder of the native renderer, known to it by key. None exist with this stand-in. */
public class VideoCompressor extends ANativeObject implements IVideoCompressor {
	private static final long serialVersionUID = 1L;

	private final Map<RProp<?>, Object> d_settings = new HashMap<>();

	protected VideoCompressor(Integer id, long nativePointer) {
		super(id, nativePointer);
	}

	@Override
	public Class<?> resolveNativeClass() {
		return VideoCompressor.class;
	}

	@Override
	public <T> T get(RProp<T> prop) {
		@SuppressWarnings("unchecked")
		T v = (T) d_settings.get(prop);
		return v != null ? v : prop.defVal;
	}

	@Override
	public <T> void set(RWProp<T> prop, T val) {
		d_settings.put(prop, val);
	}

	@Override
	public boolean isSupported(RProp<?> prop) {
		return prop == QUALITY || prop == KEYFRAME_INTERVAL || prop == DATARATE;
	}
}
