/*
 * A button that shows an occupancy count as HTML text and edits it in a modal dialog. A click
 * opens an OccupancyPanel seeded with the current count; on result 1 a differing count is stored,
 * marked modified and announced through a "value" property change. The button registers with
 * UnitUpdator, and update(Unit) redraws the text so area-based counts reflect the current unit
 * system. commit clears the modified flag and returns the value.
 */
package merlin.mv.gui;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.OccAreaListCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

public class SelectionEditorPanel$CapacityEditor extends HTMLBtn implements UnitUpdatableComponent, Modifiable, IValEditor<IOccCount> {

	public SelectionEditorPanel$CapacityEditor() {
		super("");
		// Registers with UnitUpdator; unit changes reach update(Unit), which redraws the text.
		UnitUpdator.addComp(this);
		addActionListener(ev -> {
			final guiDialog dlg =
					new guiDialog(SwingUtilities.getWindowAncestor(SelectionEditorPanel$CapacityEditor.this), Intl.intl("Capacity"), 9);
			final MerlinApp a = MerlinApp.getApp();
			final MerlinData meun = a.getData();
			final OccupancyPanel op = new OccupancyPanel(a, meun);
			op.set(d_count, meun);
			d_pnl = op.getCountPanel();
			dlg.getDialogPane().add(d_pnl);
			// Only dialog result 1 applies the edit; any other result discards it.
			if (dlg.doModal() == 1) {
				final IOccCount newCount = op.getCount();
				if (!Objects.equals(newCount, d_count)) {
					final IOccCount old = d_count;
					// setValue clears the modified flag, so setModified(true) must come after it
					// or the change would read as unmodified.
					setValue(newCount);
					setModified(true);
					firePropertyChange("value", old, newCount);
				}
			}
		});
		update();
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public <DomainT extends Mediator> IOccCount commit(DomainT doman) {
		setModified(false);
		return getValue();
	}

	@Override
	public void add(GridBagHelper gbh) {
		gbh.add(this, 1.0);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Class<IOccCount> getType() {
		return IOccCount.class;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean mod) {
		d_modified = mod;
	}

	@Override
	public void setValue(IOccCount val) {
		// An equal value, including null replacing null, returns early without redrawing the text
		// or touching the modified flag.
		if (Objects.equals(val, d_count)) {
			return;
		}
		d_count = val;
		update();
		setModified(false);
	}

	@Override
	public IOccCount getValue() {
		return d_count;
	}

	public void update() {
		// A null count shows "<mixed>", written with HTML entities because the button renders its
		// text as HTML.
		setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
	}

	public static String format(IOccCount count) {
		if (count instanceof ConstOccCount) {
			// A constant count of 25 renders through the localized "%d pers" pattern as "25 pers".
			return String.format(Intl.intl("%d pers"), ((ConstOccCount) count).count);
		} else if (count instanceof IOccArea) {
			return OccAreaListCellRenderer.getOccAreaString((IOccArea) count, MerlinApp.getApp().getUnitSystem());
		} else {
			return count.toString();
		}
	}

	@Override
	public void update(Unit<?> u) {
		update();
	}

	@Override
	public Unit<?> getDisplayUnit() {
		return SI.METER;
	}

	private IOccCount d_count;
	private boolean d_modified = false; 

	/**
	 * Set to the count panel of the most recent dialog on each click.
	 */
	private guiPanel d_pnl;
	private static final long serialVersionUID = -8981797637304025722L;

}
