/*
 * Adapts a live function editor so that it edits a ConstProfileFunction. loadValue passes the
 * profile function's inner function to the wrapped editor, and saveValue wraps the wrapped
 * editor's current function in a new ConstProfileFunction. Layout is delegated entirely to the
 * wrapped editor.
 */
package merlin.gui.agents;

import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

public class ProfileFunctionEditor
    extends AValEditor<OccProfile.ConstProfileFunction> {
    private static final long serialVersionUID = 1L;

    private final IValEditor<? extends IFunction1d> d_fed;

    public ProfileFunctionEditor(final IValEditor<? extends IFunction1d> fed) {
        super(OccProfile.ConstProfileFunction.class);

        // The wrapped editor must be live; this is checked only when assertions are enabled.
        assert(fed.isLive());

        this.d_fed = registerEd(fed);

        final GridBagHelper gbh =
            new GridBagHelper(this);
        // Places the wrapped editor's components into this editor's own grid.
        this.add(gbh);
        gbh.finalizeRows();
    }

    @Override
    public boolean isLive() {
        return(true);
    }

    @Override
    public String formatNonLiveValue() {
        return("");
    }

    @Override
    public void add(final GridBagHelper gbh) {
        this.d_fed.add(gbh);
    }

    /**
     * The cast lets the wildcard-typed editor accept the function; it is unchecked, so the
     * function must match the editor's actual type.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void loadValue(final OccProfile.ConstProfileFunction cpf) {
        ((IValEditor<IFunction1d>)this.d_fed).setValue(cpf.function);
    }

    @Override
    protected OccProfile.ConstProfileFunction saveValue(final Mediator med) {
        return(new OccProfile.ConstProfileFunction(this.d_fed.getValue()));
    }

}
