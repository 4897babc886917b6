/*
 * Selects the trigger templates that a DestroyAttractorActionBuilder will remove. The chooser is
 * not kept privately: the constructor stores it in the owning NewDestroyAttractorPnl's
 * d_attractorChooser field, so the owner's activate opens and inspects the same instance.
 * updateFromProps and updateToProps move the attractor set between that shared chooser and the
 * builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * Panel that allows the selection of templates of attractors to destroy.
 */
class AttractorPanel extends APropEditPanel<DestroyAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;
    final NewDestroyAttractorPnl owner;

    public AttractorPanel(NewDestroyAttractorPnl owner, MerlinData data) {
        super(DestroyAttractor.PROP_ATTRACTORS);
        this.owner = owner;
        guiLabel label = guiUtil.lbl(Intl.intl("Triggers:"),
                "<html>" + Intl.intl("The set of triggers to destroy.<br>"
                        + "Only triggers previously created by this occupant will be destroyed."));
        // This assignment is what makes the owner's field usable, and NewDestroyAttractorPnl
        // builds this panel inside its own constructor. As a result, the field is set before
        // activate can read it.
        owner.d_attractorChooser = new SetChooser<>(data, Intl.intl("Triggers"), "", 8,
                data.attractorTemplates, Attractor.class, (a) -> a.isTemplate());
        owner.d_attractorChooser.addValueListener((e) -> getUpdateToCommand().updateProp(owner.d_attractorChooser, true));
        // One chooser button takes the same CREATE text that the owner's create-action flow uses.
        owner.d_attractorChooser.setButtonLabel(1, NewDestroyAttractorPnl.CREATE);
        
        new GridBagHelper(this).addRow(label, owner.d_attractorChooser);
    }

    @Override protected void updateFromProps(DestroyAttractorActionBuilder props) {
        owner.d_attractorChooser.setObjs(props.getAttractors());
    }

    @Override protected void updateToProps(DestroyAttractorActionBuilder props) {
        props.setAttractors(owner.d_attractorChooser.getObjs());
    }
}
