/*
 * Two shared toggle actions, one per unit system, switch the model to their system and store its
 * name in the preferences when selected. An observer registered when the class loads reselects the
 * matching action after a unit-system change. A one-permit semaphore shared with it makes either
 * side return without acting while the other holds the permit.
 */
package merlin.actions;

import java.util.concurrent.Semaphore;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.IEventObserver;

public class UnitsAction extends AMerlinBoolAction
{
	private static final long serialVersionUID = 1664063778508194962L;

	public final static Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
	public final static Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");

	public final static UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.intl("SI"), ICON_SI);
	public final static UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.intl("English"), ICON_EN);

	static Semaphore d_lock = new Semaphore(1);

	// updator for action selected state
	private static final IEventObserver s_actionUpdator = new UnitsActionUpdater();

	static
	{
		MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
	}

	public UnitSystem d_unitSys;

	public UnitsAction(UnitSystem unitSys, String name, Icon icon)
	{
		// Starts selected only when the data's current unit system is this very instance.
		super(name, MerlinApp.getApp().getData().getUnitSystem() == unitSys, icon);
		putValue(UIHook.SHORT_DESCRIPTION, String.format(Intl.intl("Show values in %s units"), unitSys.getSystemName()));
		d_unitSys = unitSys;
	}

	@Override
	protected void stateChanged()
	{
		// While the updater holds the permit, its setSelected calls skip the whole state change.
		if (! d_lock.tryAcquire())
			return;

		super.stateChanged();

		d_lock.release();
	}

	@Override
	protected void work(MerlinData data, boolean selected)
	{
		// Only selection acts; deselecting leaves the unit system and preferences as they are.
		if (selected)
		{
			MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
			MerlinApp.getApp().getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_unitSys.getSystemName());
		}
	}
}
