/*
 * Edits a JsonObj's text in a monospaced text area. init loads an object and enables the panel,
 * typing marks it modified and fires a VALUE change, validateData checks that the text parses with
 * json-simple, and commit writes the text back as one undoable write under the data's write lock.
 * d_loading keeps init's own setText from counting as an edit.
 */
package merlin.gui;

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
import merlin.data.JsonObj;
import merlin.data.MerlinData;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits the text of a JSON object. The text must be valid JSON.
 */
public class JsonPnl extends guiPanel implements IEditor<JsonObj>
{
    private static final long serialVersionUID = 1L;

    private final JTextArea d_json;
    private JsonObj d_obj;
    /** Set while init fills the text, so that filling does not count as an edit. */
    private boolean d_loading = false;

    public JsonPnl()
    {
        d_json = new JTextArea(20, 60);
        // Keeps the default font size while switching to a monospaced face.
        d_json.setFont(new Font(Font.MONOSPACED, Font.PLAIN, d_json.getFont().getSize()));
        d_json.setTabSize(2);
        d_json.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            // Attribute changes don't alter the text, so they aren't edits.
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        // The supplier reads d_obj on each call, so the label follows whatever object init last
        // set.
        final guiUtil.ScenarioComp<guiLabel> lbl = guiUtil.newScenarioLbl(() -> d_obj, JsonObj.PROP_JSON);
        final GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(lbl);
        gbh.addRow(new Object[] { new JScrollPane(d_json), new double[] { 1.0, 1.0 } });
        // Disabled until init receives an object.
        setEnabled(false);
    }

    private void edited()
    {
        if (d_loading)
            return;
        setModified(true);
        // The old value is null, so java.beans fires this event on every edit.
        firePropertyChange(IValEditor.VALUE, null, d_json.getText());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        d_json.setEnabled(enabled);
    }

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }

    /** Valid when the text parses as JSON (an empty text counts as valid). */
    @Override
    public boolean validateData(boolean showErrors, boolean other)
    {
        // The superclass checks come first; a false there skips the JSON parse.
        if (!super.validateData(showErrors, other))
            return false;
        final String text = d_json.getText();
        if (text.isBlank())
            return true;
        try
        {
            new JSONParser().parse(text);
            return true;
        }
        catch (ParseException e)
        {
            if (showErrors)
                guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("The JSON text is not valid: %s"), e));
            return false;
        }
    }

    /** Shows the text of obj; null clears it and disables the editor. */
    @Override
    public void init(JsonObj obj)
    {
        d_obj = obj;
        // Set before the try and cleared in finally, so a failing setText can't leave later typing
        // ignored.
        d_loading = true;
        try
        {
            d_json.setText(obj != null ? obj.getJson() : "");
            d_json.setCaretPosition(0);
        }
        finally
        {
            d_loading = false;
        }
        setEnabled(obj != null);
        // Cleared after setText, since loading is not a user change.
        setModified(false);
        repaint();
    }

    /** Writes the edited text into obj as one undo step. */
    @Override
    public JsonObj commit(JsonObj obj)
    {
        if (obj != null)
        {
            // The text is read now, before the operation runs, so the operation writes the text as
            // it was at commit.
            final String json = d_json.getText();
            UIHook.run(this, "JsonPnl.commit", new AMerlinOp()
            {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    try (MerlinData.WriteLock lock = data.lockWrite())
                    {
                        Undo.begin(Intl.intl("Edit JSON Object"));
                        // The restore entry is recorded before setProperty so that undo returns
                        // obj to its state before the edit.
                        Undo.insertUndoEntry_restore(data, obj);
                        obj.setProperty(JsonObj.PROP_JSON, json);
                        Undo.end(data);
                    }
                }
            }, 0);
        }
        // Cleared even when obj is null, so a commit with nothing to write still drops the
        // modified mark.
        setModified(false);
        return obj;
    }
}
