/*
 * Saves and restores a video compressor's description and its supported settings in a props store,
 * using keys prefixed by a qualifier. With qualifier "export" the quality key becomes
 * "export.compressor.quality". Saving writes the description and then each setting the compressor
 * supports. Loading picks the first compressor whose description matches the stored one and
 * applies the stored settings to it. The description is only matched on and never set, so it is
 * kept apart from the settings list.
 */
package results.nativebuffered.mv;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.video.IVideoCompressor;

/**
 * Saves and loads video compressor preferences in a set of props.
 */
public class VideoCompressorPrefs {
    
    private final TypedProp<String> DESCRIPTION;
    private final PrefInfo<UnitDouble> QUALITY;
    private final PrefInfo<UnitDouble> DATARATE;
    private final PrefInfo<Integer> KEYFRAME_INTERVAL;
    private final List<PrefInfo<?>> d_all;
    

    public VideoCompressorPrefs(String qualifier) {
        // The preference takes its type and default from the compressor property, so a missing key
        // yields the compressor's default.
        DESCRIPTION = newPref(qualifier, IVideoCompressor.DESCRIPTION, "compressor.name");
        QUALITY = newPrefInfo(qualifier, IVideoCompressor.QUALITY, "compressor.quality");
        DATARATE = newPrefInfo(qualifier, IVideoCompressor.DATARATE, "compressor.datarate");
        KEYFRAME_INTERVAL = newPrefInfo(qualifier, IVideoCompressor.KEYFRAME_INTERVAL,
            "compressor.frameinterval");
        
        // The settings copied in both directions; DESCRIPTION is left out because it selects the
        // compressor.
        d_all = Arrays.asList(QUALITY, DATARATE, KEYFRAME_INTERVAL);
    }
    
    private static <T> PrefInfo<T> newPrefInfo(String qualifier, RWProp<T> compressorProp,
        String key) {
        return new PrefInfo<T>(newPref(qualifier, compressorProp, key), compressorProp);
    }
    
    private static <T> TypedProp<T> newPref(String qualifier,
        RProp<T> compressorProp, String key) {
        return TypedProps.newProp(qualifier + "." + key, compressorProp.type,
            compressorProp.defVal);
    }

    /** Saves the settings of the given compressor into the provided props. */
    public void save(TeciProps props, IVideoCompressor compressor) {
        // A null compressor removes only the description, so later loads return null while other
        // stored settings stay in props.
        if (compressor == null) {
            props.remove(DESCRIPTION);
            return;
        }

        props.set(DESCRIPTION, compressor.get(IVideoCompressor.DESCRIPTION));
        // Settings the compressor does not support are neither written nor removed, so older
        // values remain in props.
        for (PrefInfo pi : d_all) {
            if (compressor.isSupported(pi.cprop))
                props.set(pi.pref, compressor.get(pi.cprop));
        }
    }
    
    /** Initializes a compressor from the given props. */
    public IVideoCompressor load(TeciProps props, List<IVideoCompressor> allCompressors) {
        if (allCompressors.isEmpty())
            return null;
        
        String desc = props.get(DESCRIPTION);
        // A missing or empty description means nothing was saved, so no compressor is chosen.
        if (desc == null || desc.isEmpty())
            return null;
        
        // Matching is on exact description text; if nothing matches, null is returned and no
        // compressor is changed.
        Optional<IVideoCompressor> match = allCompressors.stream()
            .filter(c -> c.get(IVideoCompressor.DESCRIPTION).equals(desc))
            .findFirst();
        match.ifPresent(c -> initCompressor(c, props));
        return match.orElse(null);
    }
    
    private void initCompressor(IVideoCompressor compressor, TeciProps props) {
        // Only supported settings are applied; the values come from props or from the compressor
        // property's defaults.
        for (PrefInfo pi : d_all) {
            if (compressor.isSupported(pi.cprop))
                compressor.set(pi.cprop, props.get(pi.pref));
        }
    }


    /**
     * Pairs a stored preference key with the compressor property it mirrors, sharing one value
     * type.
     */
    static class PrefInfo<T> {

        public final TypedProp<T> pref;
        public final RWProp<T> cprop;


        public PrefInfo(TypedProp<T> pref, RWProp<T> cprop) {
            this.pref = pref;
            this.cprop = cprop;
        }
    }
}
