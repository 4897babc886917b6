/*
 * Backs the scenario combo with a cached list: an "add new" entry, a separator, then every
 * scenario in the hierarchy, sorted. Choosing the "add new" entry runs the new-scenario action
 * instead of selecting anything. Choosing a scenario makes it the document's active scenario.
 * Document events rebuild the cache when scenarios are added or removed, and sync the selection
 * when the active scenario changes, without writing it back.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import merlin.actions.NewScenario;
import merlin.actions.SetActiveScenario;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.SortCache;

public class ScenarioComboModel extends AbstractListModel<Object>
		implements ComboBoxModel<Object>, IEventObserver {

	private static final long serialVersionUID = 1L;

	final private MerlinData d_data;
	/**
	 * This is a single permit that keeps `setSelectedItem` from running inside itself or at the
	 * same time on two threads. A call that cannot get the permit is dropped, not queued.
	 */
	private final Semaphore d_lock = new Semaphore(1);
	private SortCache<Object> d_scenarioCache;
	/**
	 * This is held weakly, so `getSelectedItem` returns null if the scenario is no longer
	 * referenced elsewhere.
	 */
	private WeakReference<Scenario> d_selectedScenario;
	private final UIHook NEW_SCENARIO = new UIHook(NewScenario.NEW_SCENARIO_OP, intl("New Scenario"));
	
	public static final Object NEW_SCENARIO_ITEM = intl("<Add New...>");
	public static final Object SEPARATOR = new JSeparator(SwingConstants.HORIZONTAL);
	
	/**
	 * Create a new Scenario combo box model for the given data and select
	 * its active scenario.
	 * @param data
	 */
	public ScenarioComboModel( MerlinData data) {
		d_data = data;
 		regenScenarioCache();
		updateSelectedScenario();
	}
	
	private void regenScenarioCache() {
		d_scenarioCache = new SortCache<>(getScenarios(d_data));		
	}
	
	private SortCache<Object> getScenarioCache() {
		return d_scenarioCache;
	}
	
	protected Collection<?> getScenarios(MerlinData data) {
		// Because of the two fixed entries placed first, scenarios sit at index 2 and above. For
		// example, three scenarios give a size of 5.
		List<Scenario> list = new ArrayList<>(data.scenarios.flatten(Scenario.class));
		list.sort(ScenarioUtil.SCENARIO_SORTER);
		ArrayList<Object> list2 = new ArrayList<>();
		list2.add(NEW_SCENARIO_ITEM);
		list2.add(SEPARATOR);
		list2.addAll(list);
		return list2;
	}

	public Object getScenario(int index) {
		return getScenarioCache().get(index);
	}
	
	private void updateSelectedScenario() {
		setSelectedItem(d_data.scenarios.getActive(), false);
	}
	
	@Override
	public int getSize() {
		return getScenarioCache().size();
	}

	@Override
	public Object getElementAt(int index) {
		return getScenario(index);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// Swing calls this when the user picks a row. The "add new" row launches scenario creation
		// and leaves the selection unchanged.
		if (anItem == NEW_SCENARIO_ITEM) {
			NEW_SCENARIO.run(null);
			return;
		}
		setSelectedItem(anItem, true);
	}
	
	public int indexOf(Scenario scenario) {
		return getScenarioCache().indexOf(scenario);
	}
	
	public void setSelectedItem(Object anItem, boolean update) {

		// The separator and any other non-scenario value are ignored, so they can never become the
		// selection.
		if (!(anItem instanceof Scenario)) {
			return;
		}

		if (!d_lock.tryAcquire()) {
			return;
		}
		
		try {
			Scenario item = (Scenario)anItem;
			d_selectedScenario = new WeakReference<>(item);
			int index = indexOf(item);
			fireContentsChanged(this, index, index);
			// This is false only when syncing from the document's active scenario, which stops
			// that sync from setting the active scenario again.
			if (update) {
				SetActiveScenario.setActiveScenario(null, (Scenario)anItem);
			}
		}
		finally {
			d_lock.release();
		}
	}

	@Override
	public Object getSelectedItem() {
		return d_selectedScenario.get();
	}
	
	@Override
	public void update(Events events) {
		IEventRecord scenarioRootEvent = events.getEvents(ScenarioRoot.class);
		if (scenarioRootEvent.hasChangedObjs(MerlinData.CHILD_ADDED) ||
			scenarioRootEvent.hasChangedObjs(MerlinData.CHILD_REMOVED)	) {	
			// The change range covers the larger of the old and new sizes, so rows that disappear
			// are also repainted. For example, going from 6 rows to 5 fires 0..5.
			int oldSize = getSize();
			regenScenarioCache();
			fireContentsChanged(this, 0, Math.max(oldSize, getSize()) - 1);
		}
		// Active-scenario changes only move the highlighted item. They go through the update=false
		// path, so nothing is written back.
		if (events.isChanged(d_data.scenarios, ScenarioRoot.ACTIVE_SCENARIO)) {
			updateSelectedScenario();
		}
	}
	
}//ENDCLASS
