/*
 * Builds the filter editor components for Attractor objects. It hands the superclass a chooser
 * rooted at the data's attractors composite and titled "Triggers". The two constructors differ
 * only in how the row label is supplied: a flag that picks the fixed "Triggers" label or no label
 * at all, or a caller-given label text together with a factory that renders it.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.awt.Component;
import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.filter.ObjsFilterEditorComponents;

public class AttractorsFilterEditorComponents
    extends ObjsFilterEditorComponents<Attractor>
{

    public AttractorsFilterEditorComponents(final MerlinData data,
                                            final boolean hasLbl) {

        // When hasLbl is false the superclass receives a null label, but the chooser keeps the
        // "Triggers" title either way.
        super(hasLbl ? intl("Triggers") : null,
              Attractor.class,
              ObjsFilterEditorComponents.newChooser(data,
                                                    intl("Triggers"),
                                                    Attractor.class,
                                                    data.attractorsRoot));
    }

    public AttractorsFilterEditorComponents(final MerlinData data,
                                            final String lbl,
                                            final Function<String,? extends Component> lblRdrFactory) {
        super(lbl,
              lblRdrFactory,
              Attractor.class,
              ObjsFilterEditorComponents.newChooser(data,
                                                    intl("Triggers"),
                                                    Attractor.class,
                                                    data.attractorsRoot));
    }
}
