/*
 * Editor for the automatic time choice, which carries no data. It adds no components and loads
 * nothing, and whatever the mediator holds, it saves the shared INSTANCE.
 */
package merlin.data.egress.scripting.attractors;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class IAttractorTime$AutoEditor extends AValEditor<IAttractorTime$Auto> {
    private static final long serialVersionUID = 1L;

    public IAttractorTime$AutoEditor() {
        super(IAttractorTime$Auto.class);
    }

    @Override
    public boolean isLive() {
        // The editor reports itself live at all times, so the empty text from formatNonLiveValue
        // goes unused by this class.
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper gbh) {
    }

    @Override
    protected void loadValue(IAttractorTime$Auto value) {
    }

    @Override
    protected IAttractorTime$Auto saveValue(Mediator m) {
        return IAttractorTime$Auto.INSTANCE;
    }
}
