/*
 * A cursor tool with a pannable draw function that detects a lone tap of the Control key. A
 * Control press clears a flag. Any key typed while Control is held sets it. A Control release
 * calls toggleModifier only if the flag is still clear. Control shortcuts such as Ctrl+C therefore
 * do not toggle, and subclasses override toggleModifier to react to the bare tap.
 */
package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.NavtoolUtil;

public class AMerlinTool extends CursorTool {

    public AMerlinTool(ModelView mv) {
        this(mv, null);
    }

    public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> customToolFunction) {
        super(mv, NavtoolUtil.newPannableDrawTool(customToolFunction));
    }

    /**
     * True once a key was typed while Control was down since the last Control press; it decides
     * whether the next Control release toggles.
     */
    private boolean t_modifierConsumed = false;

    @Override
    public void keyPressed(KeyEvent e) {
        // Repaints are paused around the base handling and the flag update, so the view redraws at
        // most once per key event.
        pauseRepaint();
        super.keyPressed(e);
        if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
            t_modifierConsumed = false;
        }
        resumeRepaint();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        super.keyTyped(e);
        {
            // modifier mask belonging to the toggle key
            int modifierMask = 0;
            // The switch is on the toggle-key constant, which is VK_CONTROL, so the mask becomes
            // CTRL_DOWN_MASK.
            switch(KeyEvent.VK_CONTROL) {
                case KeyEvent.VK_SHIFT: {
                    modifierMask = InputEvent.SHIFT_DOWN_MASK;
                    break;
                }
                case KeyEvent.VK_CONTROL: {
                    modifierMask = InputEvent.CTRL_DOWN_MASK;
                    break;
                }
                case KeyEvent.VK_ALT: {
                    modifierMask = InputEvent.ALT_DOWN_MASK;
                    break;
                }
                case KeyEvent.VK_META: {
                    modifierMask = InputEvent.META_DOWN_MASK;
                    break;
                }
            }

            // The OR-assignment keeps the flag set until the next Control press. Example: holding
            // Control and typing C sets it, so releasing Control does not toggle.
            t_modifierConsumed |= modifierMask != 0 && testBit(e.getModifiersEx(), modifierMask);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        if(e.getKeyCode() == KeyEvent.VK_CONTROL && !t_modifierConsumed) {
            toggleModifier();
        }
        resumeRepaint();
    }

    protected void toggleModifier() {
        // no-op by default
    }
}
