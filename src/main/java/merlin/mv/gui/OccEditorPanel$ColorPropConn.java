/*
 * Binds a ColorButton to the occupant colour through ColorProp. The connection observes the button
 * and reports each change through onControlChanged. Loading sets the shared colour, or null when
 * the selection has no single colour, and clears the modified flag; saving writes the button's
 * colour to the selection under an undo label.
 */
package merlin.mv.gui;

import java.awt.Color;
import java.awt.Insets;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.colorscheme.ColorButton;

class OccEditorPanel$ColorPropConn extends SelectionEditorPanel$ASinglePropConnection<ColorButton> implements Observer {
    public OccEditorPanel$ColorPropConn(ColorButton ctrl) {
        super(new OccEditorPanel$ColorProp(), ctrl);
        // This text is shown until a colour is set on the button.
        ctrl.setText(Intl.intl("<multiple>"));
        ctrl.addObserver(this);
        Insets margin = ctrl.getMargin();
        // Narrows only the left and right margins to 3 pixels and keeps the button's top and
        // bottom margins.
        ctrl.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
    }

    @Override
    public void update(Observable o, Object arg) {
        onControlChanged();
    }

    @Override
    public void initFromProp(Object obj, Collection<? extends ICompElement> objs, ColorButton ctrl) {
        Object color = ((CompElementActions.IObjectProp<ICompElement, Color>) obj).get(MerlinApp.getApp().getData(), objs);
        ctrl.setColor(color instanceof Color ? (Color) color : null);
        ctrl.setModified(false);
    }

    @Override
    public void setProp(Object obj, Collection<? extends ICompElement> objs, ColorButton ctrl) {
        SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ. Color"), (CompElementActions.IObjectProp<ICompElement, Color>) obj,
                objs, ctrl.getColor());
    }
}
