/*
 * Creates the value connection for a PropField; live decides whether edits are applied as they
 * happen or only when committed.
 */
package merlin.mv.gui;

import java.awt.Component;

interface OccEditorPanel$INewConnection<OccT, ProfT, CompT extends Component> {
    SelectionEditorPanel$IPropConnection create(OccEditorPanel$PropField<OccT, ProfT, CompT> field,
                                                boolean live);
}
