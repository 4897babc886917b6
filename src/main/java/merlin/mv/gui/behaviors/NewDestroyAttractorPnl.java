/*
 * Creates a destroy-trigger action by opening the attractor chooser that AttractorPanel stores in
 * d_attractorChooser. activate shows an error and cancels when the model has no trigger templates.
 * Otherwise it creates the action only if the chooser's edit returns true, and cancels in any
 * other case.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

public class NewDestroyAttractorPnl extends ANewBehaviorActionPnl<DestroyAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;

    /**
     * AttractorPanel's constructor sets this field, and that constructor runs inside this class's
     * constructor.
     */
    SetChooser<Attractor> d_attractorChooser;

    public NewDestroyAttractorPnl(MerlinData data) {
        super(DestroyAttractor.PROP_ATTRACTORS);
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new AttractorPanel(this, data));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
    
    @Override
    public void activate() {
        // When both the selected and the unselected lists are empty, the chooser has no template
        // it could offer.
        if(d_attractorChooser.getObjs().isEmpty() && d_attractorChooser.getUnselectedObjs().isEmpty()) {
            JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                    Intl.intl("No trigger templates exist in the model.\nAdd a trigger template to destroy."),
                    Intl.intl("Cannot create Destroy Trigger action"),
                    JOptionPane.ERROR_MESSAGE);
            cancel();
        } else if(d_attractorChooser.edit()){
            create();
        } else {
            cancel();
        }
    }
}
