// Stand-in for the maker's video encoders: reports that no encoder is installed.
package thunderheadeng.video;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

/** A video encoder and its settings. */
public interface IVideoCompressor {
	/** The encoder's name. */
	RProp<String> DESCRIPTION = new RProp<>("IVideoCompressor.DESCRIPTION", String.class, "");
	/** Whether the encoder writes frames uncompressed. */
	RProp<Boolean> UNCOMPRESSED = new RProp<>("IVideoCompressor.UNCOMPRESSED", Boolean.class, false);
	/** Quality (a fraction). */
	RWProp<UnitDouble> QUALITY = new RWProp<>("IVideoCompressor.QUALITY", UnitDouble.class);
	/** Data rate. */
	RWProp<UnitDouble> DATARATE = new RWProp<>("IVideoCompressor.DATARATE", UnitDouble.class);
	/** Frames between key frames. */
	RWProp<Integer> KEYFRAME_INTERVAL = new RWProp<>("IVideoCompressor.KEYFRAME_INTERVAL", Integer.class, 15);

	<T> T get(RProp<T> prop);

	<T> void set(RWProp<T> prop, T val);

	/** Whether the encoder has the setting prop. */
	boolean isSupported(RProp<?> prop);
}
