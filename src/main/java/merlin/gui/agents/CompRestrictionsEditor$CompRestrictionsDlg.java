/*
 * A modal dialog that wraps one CompRestrictionsPanel. The constructor builds the panel, adds its
 * rows to the dialog pane and then loads the given restrictions into them. Once the dialog closes,
 * commit reads a new restrictions object back from the panel. validateData chains the dialog's own
 * checks with the panel's checks.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.awt.Window;
import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile$CompRestrictions;

import thunderheadeng.gui.guiDialog;

public class CompRestrictionsEditor$CompRestrictionsDlg
    extends guiDialog {
    private static final long serialVersionUID = -4559761985821006640L;

    private final CompRestrictionsPanel d_compRestrictionsPnl;

    public CompRestrictionsEditor$CompRestrictionsDlg(final Window parent,
                               final MerlinData data,
                               final OccProfile$CompRestrictions restrictions,
                               final Function<Object,Boolean> isActiveOverride) {
        super(parent,
              intl("Restricted Components"),
              9);

        // isActiveOverride is passed through to the label of every per-type row the panel creates.
        this.d_compRestrictionsPnl =
            new CompRestrictionsPanel(data,
                                      isActiveOverride);
        this.d_compRestrictionsPnl.addToLayout(this.getDialogPane());

        // A null restrictions value loads every row with no mode, the accepted flag set and an
        // empty object set.
        this.d_compRestrictionsPnl.init(restrictions);
    }

    /**
     * Returns a freshly built restrictions object from the panel's current state; the object given
     * to the constructor is not written back to.
     */
    public OccProfile$CompRestrictions commit() {
        return(this.d_compRestrictionsPnl.commit());
    }

    @Override
    public boolean validateData(final boolean doBestEffort,
                                final boolean showUserError) {
        // The panel is validated only when the superclass checks pass, and it receives this dialog
        // as the parent for any error it shows.
        if(!super.validateData(doBestEffort,
                               showUserError)) {
            return(false);
        }
        if(!this.d_compRestrictionsPnl.validateData(this,
                                                    doBestEffort,
                                                    showUserError)) {
            return(false);
        }

        return (true);
    }
}
