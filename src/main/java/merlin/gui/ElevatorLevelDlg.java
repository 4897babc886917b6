/*
 * Edits per-floor elevator delay and open+close times in a table and lets the user replace the
 * elevator timing model through a nested dialog. Rows are built once from the floor mapping,
 * sorted by working Z, and every loop ties row i to entry i of that sorted list. The setTexts
 * consumer refreshes the timing-model label and, for a distance model, fills pickup and discharge
 * times from each floor's distance. validateData requires each row to be wholly filled or wholly
 * empty, getLevelData turns rows back into LevelData, and getTimingModel rebuilds a distance model
 * from the pickup and discharge columns.
 */
package merlin.gui;

import common.data.IElevatorTimingModel;
import common.data.IElevatorTimingModel.DistModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import static merlin.Intl.intl;
import merlin.data.ICompElement;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.Elevator.LevelData;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class ElevatorLevelDlg extends guiDialog
{
	private static final long serialVersionUID = -262599694019603607L;
	/**
	 * Current timing model, possibly null; it is replaced only when the nested timing dialog is
	 * accepted with a non-null result.
	 */
	private IElevatorTimingModel                   d_timingModel;
	/**
	 * Distance to pickup for each floor; a floor missing here gets no pickup or discharge times,
	 * and getTimingModel returns null if any row's floor is missing.
	 */
	private final Map<Floor, Double>               d_distsToPickup;
	private guiTable                               d_table;
	private guiUtil.ScenarioComp<guiLabel>         d_timingModelLabel;
	private JButton                                d_btnEditTiming;

	public ElevatorLevelDlg(
		Window window, Collection<? extends ICompElement> elevs, Map<Floor, LevelData> floorMapping,
		Map<Floor, Double> distsToPickup, IElevatorTimingModel timingModel
	)
	{
		super(window, intl("Elevator Levels"), 9);
		d_distsToPickup = distsToPickup;
		d_timingModel = timingModel;
		setResizable(true);
		final guiDefaultTableModel model =
			new guiDefaultTableModel(floorMapping.size(), 5, false, floorMapping.size(), false, 4);
		model.setColumnClass(UnitDouble.class);
		model.setColumnClass(0, Floor.class);
		List<Entry<Floor, LevelData>> floors = new ArrayList<>(floorMapping.entrySet());
		// Ascending working Z fixes the row order; setTexts reads floors by the same index i, so
		// the list must stay in this order after the rows are filled.
		Collections.sort(floors, (a, b) -> {
			return a.getKey().getWorkingZ().compareTo(b.getKey().getWorkingZ());
		});
		for(int i = 0; i < floors.size(); ++i)
		{
			LevelData ld = floors.get(i).getValue();
			model.setValueAt(floors.get(i).getKey(), i, 0);
			// A floor with no LevelData keeps empty Delay and Open+Close cells, which getLevelData
			// later skips.
			if(ld != null)
			{
				model.setValueAt(ld.delay, i, 1);
				// Open and close time are shown as one sum; getLevelData splits the sum back into
				// two equal halves.
				model.setValueAt(ld.openTime.add(ld.closeTime), i, 2);
			}
		}
		d_table = new guiTable(model, 0);
		d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -4522168946834984796L;

			@Override
			public Component
				getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
				)
			{
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 0 of every row holds the Floor set by the loop above, so the cell shows
				// the floor's name.
				setText(((Floor)value).getName());
				return this;
			}
		});
		d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
		d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(SI.SECOND));
		d_table.setColumnEditable(0, false);
		TableColumnModel columns = d_table.getColumnModel();
		columns.getColumn(0).setHeaderValue(intl("Floor"));
		columns.getColumn(1).setHeaderValue(intl("Delay"));
		columns.getColumn(2).setHeaderValue(intl("Open+Close Time"));
		columns.getColumn(3).setHeaderValue(intl("Pickup Time"));
		columns.getColumn(4).setHeaderValue(intl("Discharge Time"));
		// Column visibility is fixed by the initial model; setTexts checks the model it is given,
		// so hidden cells are still filled.
		IElevatorTimingModel fixedTimingModel = timingModel;
		if(!(fixedTimingModel instanceof DistModel))
		{
			// The higher index is removed first, so getColumn(3) still returns Pickup Time when it
			// is removed next.
			d_table.removeColumn(columns.getColumn(4));
			d_table.removeColumn(columns.getColumn(3));
		}
		d_table.autoSizeColumns();
		d_btnEditTiming           = new JButton(intl("Edit Elevator Timing..."));
		d_timingModelLabel        = guiUtil.newMultiSourceScenarioLbl(() -> elevs, Elevator.PROP_TIMING_MODEL);
		// This must run after the button and label exist, because updateButtonBar places both in
		// the button panel.
		updateButtonBar();
		/* Update label and (if using dist model) pickup/discharge times */
		Consumer<IElevatorTimingModel> setTexts = model_ -> {
			d_timingModelLabel.comp.setText(
				String.format(intl("Timing Model: %s"),
							  model_ == null ? "<mixed>" : model_.getModelName())
			);
			// Pickup is the model's time for +dist and discharge its time for -dist, the same sign
			// convention getTimingModel uses when it rebuilds the distance map.
			if(model_ instanceof DistModel)
			{
				for(int i = 0; i < floors.size(); ++i)
				{
					Double distObj = d_distsToPickup.get(floors.get(i).getKey());
					if(distObj == null)
						continue;
					double dist = distObj.doubleValue();
					UnitDouble pickup = new UnitDouble(model_.getTime(dist), SI.SECOND);
					UnitDouble disch = new UnitDouble(model_.getTime(-dist), SI.SECOND);
					d_table.getModel().setValueAt(pickup, i, 3);
					d_table.getModel().setValueAt(disch, i, 4);
				}
			}
		};
		setTexts.accept(fixedTimingModel);
		/* Timing dialog */
		d_btnEditTiming.addActionListener(e -> {
			final guiDialog timingFrm = new guiDialog(this, intl("Elevator Timing"), 9);
			final NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl(elevs);
			timingFrm.getDialogPane().add(timingPnl);
			// With no current model, the panel starts from the default model.
			timingPnl.load(d_timingModel == null ? IElevatorTimingModel.DEF_MODEL : d_timingModel);
			if(timingFrm.doModal() == 1)
			{
				IElevatorTimingModel newModel = timingPnl.save();
				if(newModel != null)
				{
					d_timingModel = newModel;
					setTexts.accept(newModel);
					// After a new model is accepted, the pickup and discharge cells become
					// read-only because setTexts has just refilled them from that model.
					d_table.setColumnEditable(3, false);
					d_table.setColumnEditable(4, false);
				}
			}
		});
		JScrollPane sp = new JScrollPane(d_table);
		{
			Dimension d = sp.getPreferredSize();
			// Fixing the preferred height makes a long floor list scroll instead of enlarging the
			// dialog.
			d.height = 200;
			sp.setPreferredSize(d);
		}
		getDialogPane().add(sp, BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the inherited button panel: the timing label on its own row, then the edit button,
	 * glue and buttons 1 and 8, with button 1 as the default button.
	 */
	private void
		updateButtonBar()
	{
		guiPanel p = getButtonPanel();
		p.removeAll();
		p.setLayout(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(6, 11, 11, 10));
		GridBagHelper lay = new GridBagHelper(p);
		lay.addRow(d_timingModelLabel);
		lay.addRow(d_btnEditTiming, Box.createHorizontalGlue(), 1.0, getButton(1), getButton(8));
		getRootPane().setDefaultButton(getButton(1));
	}

	@Override
	public boolean
		validateData(boolean showDlg, boolean selectAll)
	{
		if(!super.validateData(showDlg, selectAll))
			return false;
		// With fieldCount 3, only columns 1 and 2 are checked, so emptyCount ranges from 0 to 2; a
		// row fails only when exactly one is empty, e.g. a delay of 5 s with no time gives
		// emptyCount 1.
		int fieldCount = 3;
		/* Ensure that each row in the table is either completely filled out or
		 * completely empty */
		for(int i = 0; i < d_table.getModel().getRowCount(); ++i)
		{
			int emptyCount = 0;
			for(int j = 1; j < fieldCount; ++j)
				if(d_table.getModel().getValueAt(i, j) == null)
					++emptyCount;
			if(emptyCount > 0 && emptyCount < fieldCount - 1)
			{
				if(selectAll)
				{
					// Selects the failing row's Delay and Open+Close cells so the user can see
					// which row is wrong.
					d_table.setRowSelectionInterval(i, i);
					d_table.setColumnSelectionInterval(1, fieldCount - 1);
				}
				if(showDlg)
					showInvalidEntryMessage(this, intl("Delay and Open+Close Time must be completely filled on each row or left empty."));
				return false;
			}
		}
		return true;
	}

	public Map<Floor, LevelData>
		getLevelData()
	{
		// Floors are keyed by identity, not by equals.
		Map<Floor, LevelData> map = new IdentityHashMap<>();
		for(int i = 0; i < d_table.getModel().getRowCount(); ++i)
		{
			Floor floor      = (Floor)d_table.getModel().getValueAt(i, 0);
			UnitDouble delay = (UnitDouble)d_table.getModel().getValueAt(i, 1);
			UnitDouble time  = (UnitDouble)d_table.getModel().getValueAt(i, 2);
			if(delay == null || time == null)
				continue;

			// Example: an Open+Close of 6 s gives an open time of 3 s and a close time of 3 s,
			// passed before the delay.
			UnitDouble openClose = time.scale(0.5);
			map.put(floor, new LevelData(openClose, openClose, delay));
		}
		return map;
	}

	public IElevatorTimingModel
		getTimingModel()
	{
		// Non-distance models take nothing from the table, so the current model is returned
		// unchanged, even if it is null.
		if(!(d_timingModel instanceof DistModel))
			return d_timingModel;
		/* Collect dialog's current pickup/discharge times */
		Map<Floor, Pair<UnitDouble, UnitDouble>> pickupDischData = new IdentityHashMap<>();
		for(int i = 0; i < d_table.getModel().getRowCount(); ++i)
		{
			Floor floor = (Floor)d_table.getModel().getValueAt(i, 0);
			UnitDouble pickupTime = (UnitDouble)d_table.getModel().getValueAt(i, 3);
			UnitDouble dischTime = (UnitDouble)d_table.getModel().getValueAt(i, 4);
			// A row missing either time makes the whole result null rather than a partial model.
			if(dischTime == null || pickupTime == null)
				return null;
			pickupDischData.put(floor, new Pair<>(pickupTime, dischTime));
		}
		if(pickupDischData.keySet().stream().anyMatch(x -> !d_distsToPickup.containsKey(x)))
			return null;
		/* Construct distances-to-time map */
		Map<Double, Double> dists = new HashMap<>();
		for(Entry<Floor, Pair<UnitDouble, UnitDouble>> e : pickupDischData.entrySet())
		{
			Double distObj = d_distsToPickup.get(e.getKey());
			assert distObj != null;
			// Pickup time is keyed by +distance and discharge time by -distance; floors at equal
			// distances share a key, so only one floor's time is kept for it.
			dists.put(distObj, e.getValue().v1.get(SI.SECOND));
			dists.put(-distObj, e.getValue().v2.get(SI.SECOND));
		}
		/* Compute average velocity */
		double vel = dists.entrySet()
						  .stream()
						  .filter(x -> x.getValue() != 0)
						  .mapToDouble(x -> Math.abs(x.getKey())/x.getValue())
						  .average()
						  .orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel);
		return new DistModel(dists, vel);
	}
}
