/*
 * Shows the script of one ScriptObj in a monospaced text area and writes edits back to it. Each
 * insert or remove in the document marks the panel modified and fires a VALUE property change with
 * the full text, except while init is filling the text. init binds the object, refills the text
 * and clears the modified flag. commit writes the text through an AMerlinOp under the data write
 * lock, wrapped in one undo step. The panel stays disabled until init gets a non-null object.
 */
package merlin.gui.scripting;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits the Javascript of a custom script in a plain text area.
 */
public class ScriptEditorPanel extends guiPanel implements IEditor<ScriptObj>
{
	private static final long serialVersionUID = 1L;

	private final JTextArea d_script;
	private ScriptObj d_obj;
	/** Set while init fills the text, so that filling does not count as an edit. */
	private boolean d_loading = false;

	public ScriptEditorPanel()
	{
		d_script = new JTextArea(20, 60);
		d_script.setFont(new Font(Font.MONOSPACED, Font.PLAIN, d_script.getFont().getSize()));
		d_script.setTabSize(4);
		d_script.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override public void insertUpdate(DocumentEvent e) { edited(); }
			@Override public void removeUpdate(DocumentEvent e) { edited(); }
			// Attribute changes leave the text as it is, so they are not taken as edits.
			@Override public void changedUpdate(DocumentEvent e) { }
		});

		// The label reads d_obj through a supplier, so it follows whichever object init binds
		// later.
		final guiUtil.ScenarioComp<guiLabel> lbl = guiUtil.newScenarioLbl(() -> d_obj, ScriptObj.PROP_SCRIPT);
		final GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(lbl);
		gbh.addRow(new Object[] { new JScrollPane(d_script), new double[] { 1.0, 1.0 } });
		setEnabled(false);
	}

	private void edited()
	{
		if (d_loading)
			return;
		setModified(true);
		// Passing null as the old value makes the property change fire even when the text equals
		// the previous value.
		firePropertyChange(IValEditor.VALUE, null, d_script.getText());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// A Swing container does not pass setEnabled on to its children, so the text area is
		// switched separately.
		super.setEnabled(enabled);
		d_script.setEnabled(enabled);
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	/** Shows the script of obj; null clears the text and disables the editor. */
	@Override
	public void init(ScriptObj obj)
	{
		d_obj = obj;
		d_loading = true;
		try
		{
			d_script.setText(obj != null ? obj.getScript() : "");
			// The caret goes to the start so that a long script opens at its top.
			d_script.setCaretPosition(0);
		}
		finally
		{
			// The flag is reset in finally, so a failing setText cannot leave all later typing
			// ignored.
			d_loading = false;
		}
		// Enabling follows loading, so a null object leaves an empty, disabled area.
		setEnabled(obj != null);
		setModified(false);
		repaint();
	}

	/** Writes the edited script into obj as one undo step. */
	@Override
	public ScriptObj commit(ScriptObj obj)
	{
		if (obj != null)
		{
			// The text is read here, before the op is handed to UIHook.run, so the op works on a
			// plain string rather than on the text area.
			final String script = d_script.getText();
			UIHook.run(this, "ScriptEditorPanel.commit", new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData data)
				{
					try (MerlinData.WriteLock lock = data.lockWrite())
					{
						Undo.begin(Intl.intl("Edit Custom Script"));
						// The restore entry is recorded before setProperty, so undoing returns obj
						// to its script from before this commit.
						Undo.insertUndoEntry_restore(data, obj);
						obj.setProperty(ScriptObj.PROP_SCRIPT, script);
						Undo.end(data);
					}
				}
			}, 0);
		}
		// The flag is cleared even when obj is null, so a commit without an object just drops the
		// pending edit state.
		setModified(false);
		return obj;
	}
}
