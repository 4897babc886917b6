/*
 * A value editor for component restrictions that appears as a single HTML link instead of inline
 * fields. Clicking the link opens CompRestrictionsEditor$CompRestrictionsDlg, seeded with the
 * current value. If the dialog returns 1, the committed restrictions become the new value.
 * loadValue changes only the link text, and saveValue returns the held value unchanged, so every
 * real edit goes through the dialog.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile$CompRestrictions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;

public class CompRestrictionsEditor
    extends AValEditor<OccProfile$CompRestrictions> {
    private static final long serialVersionUID = -271678286277304540L;

    private final JEditorPane d_editor;

    public CompRestrictionsEditor(final MerlinData data,
                                  final Function<Object,Boolean> isActiveOverride) {
        super(OccProfile$CompRestrictions.class);

        // The click handler finds the owning window from the event's source component so that the
        // dialog is parented to it.
        d_editor =
            guiUtil.getHtmlLabel("",
                                 event -> {
                                     final CompRestrictionsEditor$CompRestrictionsDlg dlg =
                                         new CompRestrictionsEditor$CompRestrictionsDlg(SwingUtilities.getWindowAncestor((Component)event.getSource()),
                                                                                 data,
                                                                                 getValue(),
                                                                                 isActiveOverride);
                                     // Any return from doModal other than 1 leaves the value
                                     // untouched.
                                     if(dlg.doModal()==1) {
                                         this.setValue(dlg.commit());
                                     }
                                 });

        new GridBagHelper(this)
            .addRow(d_editor,
                    new double[]{1.0, 1.0});

        // Sets the link text for whatever value is present at construction.
        this.loadValue(getValue());
    }

    @Override
    protected OccProfile$CompRestrictions saveValue(final Mediator med) {
        return (getValue());
    }

    @Override
    protected void loadValue(final OccProfile$CompRestrictions restrictions) {
        // The link text never describes the restrictions themselves: any non-null value shows
        // "Edit...", and null shows an HTML-escaped "<mixed>".
        if(restrictions!=null) {
            d_editor.setText("<html><a href=\"blank\">"+intl("Edit...")+"</a></html>");
        }
        else {
            d_editor.setText("<html><a href=\"blank\">"+intl("&lt;mixed&gt;")+"</a></html>");
        }
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(final GridBagHelper gbh) {
        // Only the link is placed, with weight 1.0.
        gbh.add(d_editor, 1.0);
    }

    @Override
    public boolean isLive() {
        return(true);
    }
}
