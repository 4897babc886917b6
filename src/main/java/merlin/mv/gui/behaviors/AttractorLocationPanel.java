/*
 * Edits the trigger templates and placement mode held by a CreateAttractorActionBuilder. The
 * constructor builds a SetChooser limited to template attractors and a combo over every
 * LocationMode, laid out as two labeled rows. updateFromProps loads the builder's attractors and
 * mode into those widgets. updateToProps writes the chosen set and the selected mode back. Each
 * chooser value change is routed through the update command, so an edit reaches the builder
 * without any extra step.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.CreateAttractor.LocationMode;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

/**
 * A panel for selecting the attractors to create and their location.
 */
class AttractorLocationPanel extends APropEditPanel<CreateAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;

    private final SetChooser<Attractor> d_chooser;
    private final guiComboBox<LocationMode> d_locationCombo;

    
    public AttractorLocationPanel(MerlinData data) {
        super(CreateAttractor.PROP_ATTRACTORS);
        guiLabel chooserLbl = guiUtil.lbl(CreateAttractor.PROP_ATTRACTORS.getNameWithColon(),
                CreateAttractor.PROP_ATTRACTORS.getDisplayDesc());
        d_chooser = new SetChooser<>(data, Intl.intl("Triggers"), "", 0, data.attractorTemplates, 
                Attractor.class, (a) -> a.isTemplate());
        d_chooser.addValueListener((e) -> getUpdateToCommand().updateProp(d_chooser, true));
        guiLabel locationLbl = guiUtil.lbl(Intl.intl("Location:"), Intl.intl("The location where triggers will be placed."));
        // Each entry is shown by its name paired with its desc, but the combo holds the
        // LocationMode values themselves, which is why updateToProps can cast the selection
        // straight back to LocationMode.
        d_locationCombo = initComboBox(guiUtil.newCombo((m) -> new Pair<>(m.name, m.desc), LocationMode.values()));
        GridBagHelper g = new GridBagHelper(this);
        g.addRow(chooserLbl, d_chooser);
        g.addRow(locationLbl, d_locationCombo);
    }
    
    @Override protected void updateFromProps(CreateAttractorActionBuilder props) {
        d_chooser.setObjs(props.getAttractors());
        d_locationCombo.setSelectedItem(props.getLocationMode());
    }

    @Override protected void updateToProps(CreateAttractorActionBuilder props) {
        props.setAttractors(d_chooser.getObjs());
        props.setLocationMode((LocationMode) d_locationCombo.getSelectedItem());
    }
}
