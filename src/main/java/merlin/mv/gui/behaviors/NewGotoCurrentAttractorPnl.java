/*
 * Builds a go-to-current-trigger action through a modal dialog. activate creates combos for the
 * Tracking and TargetUnreachable enums and a length field for the arrival radius. It loads all
 * three from the props and lays them out as labeled rows. If the dialog returns 1, the result of
 * the button relabeled CREATE, the three values are written back between pause and resume, and
 * then create is called. Any other result calls cancel and leaves the props unchanged.
 */
package merlin.mv.gui.behaviors;

import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoCurrentAttractor.TargetUnreachable;
import merlin.data.egress.scripting.GotoCurrentAttractor.Tracking;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewGotoCurrentAttractorPnl extends ANewBehaviorActionPnl<GotoCurrentAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewGotoCurrentAttractorPnl() {
        super();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
    
    @Override
    public void activate() {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Goto Current Trigger"), 9);
        dlg.getButton(1).setText(CREATE);        
        
        // Each row label comes from the property's display name formatted with the localized "%s:"
        // pattern, so a translation controls the punctuation; the property's description is also
        // passed to the label.
        Function<IDisplayProp,guiLabel> label = (prop) -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), 
                prop.getDisplayName()), prop.getDisplayDesc());
        guiComboBox<Tracking> trackingCombo = guiUtil.newEnumCombo(Tracking.class);
        // The radius is edited in SI meters, and DoubleVR.above(0, true) sets its allowed range.
        ValueField radiusField = MerlinValueFields.udFld(0, DoubleVR.above(0, true), SI.METER, 0);
        guiComboBox<TargetUnreachable> unreachableCombo = guiUtil.newEnumCombo(TargetUnreachable.class);
        trackingCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_TRACKING));
        // The field is loaded with the stored arrival radius, which is why its value is later read
        // back as a UnitDouble.
        radiusField.setTypedValue(props().get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS));
        unreachableCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_UNREACHABLE));
        
        guiPanel pnl = dlg.getDialogPane();
        GridBagHelper g = new GridBagHelper(pnl);
        g.addRow(label.apply(GotoCurrentAttractor.PROP_TRACKING), trackingCombo, 1.0);
        g.addRow(label.apply(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), radiusField, 1.0);
        g.addRow(label.apply(GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo, 1.0);
        g.finalizeRows();

        
        if(dlg.doModal() != 1) {
            cancel();
            return;
        }

        props().pause();
        props().set(GotoCurrentAttractor.PROP_TRACKING, (Tracking) trackingCombo.getSelectedItem());
        // Each stored value is cast to the exact type of its property: the enum combos yield their
        // enum constants and the radius field yields a UnitDouble.
        props().set(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS, (UnitDouble) radiusField.getValue());
        props().set(GotoCurrentAttractor.PROP_UNREACHABLE, (TargetUnreachable) unreachableCombo.getSelectedItem());
        props().resume();
        create();
    }
}
