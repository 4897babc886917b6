package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * What a paste handler learned from the copied data before the paste: whether the pasted geometry
 * meets existing components (so the user is asked for an offset), and the offset to apply.
 */
public class PasteHints {
    /** Set when the pasted geometry touches existing egress components. */
    public boolean geomTransformShouldPrompt=false;
    /** Transform applied to pasted geometry; no change unless the user gave an offset. */
    public TransformInfo geomTransform=TransformUtil.IDENTITY_INFO;
}
