/*
 * Base scene object for model displays that holds a visible flag and a selected flag and forwards
 * each real change to the native side through Native.manager.execMethod with a method index.
 * writeNativeData sends both flags, visible first and then selected. A new display starts visible
 * and unselected.
 */
package merlin.mv.displays;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;

public abstract class AMerlinDisplay extends ISceneObject implements IMerlinDisplay {
    private static final long serialVersionUID = -3395722233530366213L;
    private static final int method_setVisible = 0;
    private static final int method_setSelected = 1;
    private boolean d_visible = true;
    private boolean d_selected = false;

    public void writeNativeData(INativeStream ns) {
        ns.writeBooleans(isVisible(), isSelected());
    }

    @Override
    public void setVisible(boolean visible) {
        // Setting the current value returns early, so repeated calls make no native call.
        if(d_visible == visible)
            return;
        d_visible = visible;
        Native.manager.execMethod(AMerlinDisplay.class, this, method_setVisible, d_visible);
    }

    public boolean isVisible() {
        return d_visible;
    }
    @Override
    public void setSelected(boolean selected) {
        if(d_selected == selected)
            return;
        d_selected = selected;
        Native.manager.execMethod(AMerlinDisplay.class, this, method_setSelected, d_selected);
    }

    public boolean isSelected() {
        return d_selected;
    }

}
