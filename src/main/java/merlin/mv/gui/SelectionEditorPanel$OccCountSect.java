/*
 * Shows the occupant count of the selection in a read-only integer field. The field is bound
 * through an integer connection to the count property, which calls back into numEgressAgents.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiIntField;

class SelectionEditorPanel$OccCountSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 554407319421097453L;

    private final MerlinData d_md;
    private final guiIntField occCountFld;

    public SelectionEditorPanel$OccCountSect(MerlinData md) {
        d_md = md;
        occCountFld = new guiIntField(0);
        occCountFld.setEditable(false);
        // Passing this section lets the count property reach numEgressAgents and, through it,
        // d_md.
        addConnection(new SelectionEditorPanel$IntPropConn(new SelectionEditorPanel$OccCountSect$1(this), occCountFld));

        GridBagHelper h = new GridBagHelper(this);
        h.rowSpace = 3;
        h.addRow(new Object[] { Intl.intl("Occupant Count: ") });
        h.addRow(new Object[] { occCountFld, 1.0d });
    }

    /**
     * Counts recursively: each EgressAgent adds one, each occupant source adds its occupant count
     * from the model, each composite adds the count of its members, and anything else adds zero.
     * Example: a composite holding two agents and a source of 5 gives 7.
     */
    public int numEgressAgents(Collection<? extends ICompElement> objs) {
        int egrAgs = 0;
        for (ICompElement o : objs) {
            if (o instanceof EgressAgent) {
                egrAgs++;
            } else if (o instanceof OccSourceObj) {
                egrAgs += SelectionEditorPanel.countOccupants(d_md, (OccSourceObj) o);
            } else if (o instanceof Composite) {
                egrAgs += numEgressAgents(((Composite) o).getMembers());
            }
        }
        return egrAgs;
    }
}
