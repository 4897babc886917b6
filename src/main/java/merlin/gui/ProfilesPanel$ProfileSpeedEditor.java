package merlin.gui;

import merlin.data.egress.agents.OccProfile;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.ICurve;

/**
 * This editor is similar to a curve editor, but it edits a profile directly.
 */
class ProfilesPanel$ProfileSpeedEditor extends AValEditor<OccProfile> {
	//ID for serialization
	private static final long serialVersionUID = 1L;
	//Components:
	private final IValEditor<? extends ICurve> d_curveEditor;
	
	//Main constructor:
	public ProfilesPanel$ProfileSpeedEditor(IValEditor<? extends ICurve> ed) {
		// Wraps a curve editor so that it edits PROP_MAXVEL inside a profile.
		super(OccProfile.class);
		//Propagate curve editor value changes:
		d_curveEditor = ed;
		// Every curve edit recomputes this editor's value, so listeners receive a new profile.
		d_curveEditor.addValueListener(e -> updateValue());
		add(d_curveEditor.getComponent());
	}
	
	/*----SUPER METHODS----*/
	
	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	public void add(GridBagHelper gbh){
		// Only the curve editor's component goes into the grid, not this panel.
		gbh.add(d_curveEditor.getComponent(), 1.0);
	}
	
	/**
	 * The wildcard curve editor is cast so that the stored curve can be set on it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void loadValue(OccProfile o) {
		((IValEditor<ICurve>)d_curveEditor).setValue((ICurve)o.getProperty(OccProfile.PROP_MAXVEL));
	}

	@Override
	protected OccProfile saveValue(Mediator med) {
		// Only PROP_MAXVEL is set, and setProperty stores it even when it equals the default.
		OccProfile ret = new OccProfile();
		ret.setProperty(OccProfile.PROP_MAXVEL, d_curveEditor.getValue());
		return ret;
	}
}
