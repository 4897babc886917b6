/*
 * Shows a SpeedInSmokeConfig as a button whose text summarizes it. Clicking opens a modal dialog
 * holding a fresh SpeedInSmokeEditor$SpeedInSmokePnl loaded from the current value. When the
 * dialog returns 1 and the saved config differs, the value is stored through setValue, the
 * modified flag is raised and the Comm is touched. setValue refreshes the text and fires a "value"
 * property change, while commit clears the flag and returns the value.
 */
package merlin.gui.agents;

import common.data.SpeedInSmoke;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.value.ConstFunction1d;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.IValEditor;

/**
 * editor and display for {@link OccProfile$SpeedInSmokeConfig}
 */
public class SpeedInSmokeEditor extends HTMLBtn implements Modifiable,
		IValEditor<OccProfile.SpeedInSmokeConfig> {
	private static final long serialVersionUID = 1L;

	private final Comm d_comm;
	private boolean d_modified;
	/**
	 * Current config. Null shows as the translated mixed text.
	 */
	private OccProfile.SpeedInSmokeConfig d_data;

	public SpeedInSmokeEditor(Comm comm) {
		super("");
		d_comm = comm;
		d_modified = false;

		addActionListener(e -> {
			//show dialog to edit
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(SpeedInSmokeEditor.this),
					Intl.intl("Speed in Smoke"), 9);
			// A new panel per click, so edits from a cancelled dialog do not carry into the next
			// one.
			SpeedInSmokeEditor$SpeedInSmokePnl editPnl = new SpeedInSmokeEditor$SpeedInSmokePnl();
			editPnl.load(d_data);
			dlg.getDialogPane().add(editPnl);
			if (dlg.doModal()==1) {
				OccProfile.SpeedInSmokeConfig newData = editPnl.save();
				// Unchanged results are dropped, so no property change, modified flag or touch
				// happens.
				if (!Objects.equals(newData, d_data)) {
					setValue(newData);
					// Must follow setValue, which clears the modified flag.
					setModified(true);
					d_comm.touch(e);
				}
			}
		});

		// d_data is still null here, so the button starts with the mixed text.
		update();
	}

	@Override
	public boolean isLive() { return true; }
	@Override
	public String formatNonLiveValue() { return ""; } //not supported
	@Override
	public <DomainT extends Mediator> OccProfile.SpeedInSmokeConfig commit(
			DomainT domain) {
		// Commit only clears the flag; the value itself was already stored by setValue.
		setModified(false);
		return getValue();
	}

	/** refresh the button text from the current value */
	public void update() {
		if (d_data!=null)
			setText(format(d_data));
		else
			setText(Intl.intl("&lt;mixed&gt;"));
	}

	/** format value for display */
	private static String format(OccProfile.SpeedInSmokeConfig data) {
		assert data!=null;
		StringBuilder sb = new StringBuilder();

		// Disabled mode shows only its name, with no threshold or type appended.
		if (data.mode==SpeedInSmoke.Mode.DISABLED)
			return data.mode.name;

		if (data.mode==SpeedInSmoke.Mode.CUSTOM_VISIBILITY && data.customFuncVis instanceof ConstFunction1d) {
			//uninteresting detail: constant
			int quantity = data.customFuncVisType==SpeedInSmoke.FuncType.AS_GIVEN ? 5 : 11;
			sb.append(guiUtil.format(((ConstFunction1d)data.customFuncVis).val, quantity));
		} else {
			sb.append(data.mode.name);
		}

		// Threshold and function type are appended only when they differ from
		// SpeedInSmoke.Data.DEFAULT. For example, Fridolf with the default threshold and type
		// shows just the mode name.
		if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisThreshold, data.customFuncVisThreshold))
			sb.append(String.format(Intl.intl(", threshold=%s"), guiUtil.format(data.customFuncVisThreshold, 0)));
		if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisType, data.customFuncVisType))
			sb.append(String.format(Intl.intl(", %s"), data.customFuncVisType));

		return sb.toString();
	}

	@Override
	public Class<OccProfile.SpeedInSmokeConfig> getType() { return OccProfile.SpeedInSmokeConfig.class; }
	@Override
	public OccProfile.SpeedInSmokeConfig getValue() { return d_data; }
	@Override
	public void setValue(OccProfile.SpeedInSmokeConfig newValue) {
		// Equal values skip everything, so no event fires and the modified flag is left unchanged.
		if (!Objects.equals(d_data, newValue)) {
			Object oldValue = d_data;
			d_data = newValue;
			update();
			setModified(false);
			firePropertyChange("value", oldValue, d_data);
		}
	}

	@Override
	public JComponent getComponent() { return this; }

	@Override
	public void add(GridBagHelper helper) {
		//add to helper as a single component
		helper.add(this, 1.0);
	}

	@Override
	public boolean isModified() { return d_modified; }
	@Override
	public void setModified(boolean mod) { d_modified = mod; }
}
