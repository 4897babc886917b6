/*
 * Pairs a spacing type with a distribution of spacing values; SpacingType decides how a sampled
 * value becomes a comfort distance. toString prints the type's description, an equals sign and the
 * curve, e.g. Comfort Distance=<curve>.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.stat.ICurve;

public class OccProfileSim$Spacing implements Serializable {

    static final long serialVersionUID = 1L;

    public final OccProfileSim$SpacingType type;

    public final ICurve val;

    public OccProfileSim$Spacing(OccProfileSim$SpacingType type, ICurve val) {
        this.type = type;
        this.val = val;
    }

    @Override
    public boolean equals(Object o) {
        // Types are enum constants and compare by identity; val must be non-null for equals.
        return o == this || (o instanceof OccProfileSim$Spacing
                && ((OccProfileSim$Spacing) o).type == type
                && ((OccProfileSim$Spacing) o).val.equals(val));
    }

    @Override
    public int hashCode() {
        return 0xa234ff3e ^ Objects.hash(type, val);
    }

    @Override
    public String toString() {

        String typeStr = type.desc;
        return String.format("%s=%s", typeStr, val.toString());
    }
}
