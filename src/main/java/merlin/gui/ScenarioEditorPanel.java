/*
 * Edits a scenario's description and color in a form, following the editor contract of init to
 * load and commit to write back. Typing in the description or picking a color marks the editor
 * modified and fires a value change, except while init fills the controls. commit runs the write
 * as one operation through UIHook under the model's write lock, recording an undo entry before
 * changing the scenario.
 */
package merlin.gui;

import java.awt.Color;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits a scenario: its description and the color that marks the values it customizes. The name
 * is changed through the rename action of the dialog.
 */
public class ScenarioEditorPanel extends guiPanel implements IEditor<Scenario> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ColorButton d_colorBtn;
	/** Set while init fills the controls, so that filling does not count as an edit. */
	private boolean d_loading = false;

	public ScenarioEditorPanel() {
		d_name = new guiTextField();
		// Read-only here; commit never writes the name back.
		d_name.setEditable(false);

		d_desc = new guiTextField();
		d_desc.setColumns(25);
		d_desc.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { edited(); }
			@Override public void removeUpdate(DocumentEvent e) { edited(); }
			// Attribute changes do not alter the text, so they are not counted as edits.
			@Override public void changedUpdate(DocumentEvent e) { }
		});

		d_colorBtn = new ColorButton(1);
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
		d_colorBtn.addObserver((o, arg) -> edited());

		final GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(new Object[] { Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING });
		gbh.addRow(new Object[] { Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING });
		gbh.addRow(new Object[] { Intl.intl("Color:"), d_colorBtn });
		gbh.finalizeRows();
		// The editor stays disabled until init receives a scenario.
		setEnabled(false);
	}

	private void edited() {
		if (d_loading)
			return;
		setModified(true);
		// The event always carries the description text, even when only the color changed.
		firePropertyChange(IValEditor.VALUE, null, d_desc.getText());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_desc.setEnabled(enabled);
		d_colorBtn.setEnabled(enabled);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/** Shows the scenario; null clears the controls and disables the editor. */
	@Override
	public void init(Scenario scenario) {
		d_loading = true;
		try {
			d_name.setText(scenario != null ? scenario.getName() : "");
			d_desc.setText(scenario != null ? scenario.getDescription() : "");
			// With null the color button keeps its previous color.
			if (scenario != null)
				d_colorBtn.setColor(scenario.getColor());
		} finally {
			// Reset in finally so that an exception while filling cannot leave later edits muted.
			d_loading = false;
		}
		// Enabling and clearing the modified flag come after filling, so init never leaves the
		// editor marked modified.
		setEnabled(scenario != null);
		setModified(false);
	}

	/** Writes the description and color into the scenario as one undo step. */
	@Override
	public Scenario commit(Scenario scenario) {
		if (scenario != null) {
			// The values are read here on the calling thread, so the operation writes what the
			// controls held at commit time.
			final String desc = d_desc.getText();
			final Color color = d_colorBtn.getColor();
			UIHook.run(this, "ScenarioEditorPanel.commit", new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					try (MerlinData.WriteLock lock = data.lockWrite()) {
						Undo.begin(Intl.intl("Edit Scenario"));
						// The restore entry is taken before the setters so that undo brings back
						// the old description and color.
						Undo.insertUndoEntry_restore(data, scenario);
						scenario.setDescription(desc);
						scenario.setColor(color);
						Undo.end(data);
					}
				}
			}, 0);
		}
		// Cleared even when the scenario is null and nothing was written.
		setModified(false);
		return scenario;
	}
}
