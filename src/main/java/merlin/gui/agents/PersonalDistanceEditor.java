/*
 * A value editor for spacing that appears as an HTML button showing the current spacing's
 * formatted text. Pressing the button opens a modal dialog holding a fresh SpacingPnl loaded from
 * the current value. If the dialog is confirmed and the result differs, the result becomes the
 * value, the editor is marked modified and the Comm is notified. setValue fires a "value" property
 * change, and commit clears the modified flag and returns the value.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.data.egress.agents.OccProfile;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.IValEditor;

public class PersonalDistanceEditor
    extends HTMLBtn
    implements Modifiable,
    IValEditor<OccProfile.Spacing> {
    private static final long serialVersionUID = 1L;

    private final Comm d_comm;
    private OccProfile.Spacing d_spacing;
    private boolean d_modified;

    public PersonalDistanceEditor(final Comm comm) {
        // Uses a field precision of 15 when none is given.
        this(comm,
             15);
    }

    public PersonalDistanceEditor(final Comm comm,
                                  final int fldPrecision) {
        super("");

        this.d_comm = comm;

        this.d_modified = false;

        this.addActionListener
            (actEv -> {
                // A new dialog and panel are built on every press, so nothing carries over between
                // openings except the current value.
                final guiDialog dlg =
                    new guiDialog(SwingUtilities.getWindowAncestor(this),
                                  intl("Personal Distance"),
                                  9);
                final PersonalDistanceEditor$SpacingPnl pnl =
                    new PersonalDistanceEditor$SpacingPnl(fldPrecision);
                pnl.load(this.d_spacing);
                dlg.getDialogPane().add(pnl);
                if(dlg.doModal()==1) {
                    final OccProfile.Spacing s =
                        pnl.save();
                    // Cancelling, or confirming an unchanged spacing, leaves the value, the
                    // modified flag and the Comm untouched.
                    if(!Objects.equals(s,
                                       this.d_spacing)) {
                        this.setValue(s);
                        // This must come after setValue, because setValue clears the modified
                        // flag; in the reverse order the flag would be lost.
                        this.setModified(true);
                        // Passes the originating action event to the Comm.
                        this.d_comm.touch(actEv);
                    }
                }
            });

        this.update();
    }

    @Override
    public boolean isLive() {
        return(true);
    }

    @Override
    public String formatNonLiveValue() {
        return("");
    }

    @Override
    public <T extends Mediator>
        OccProfile.Spacing commit(final T med) {
        // The flag is cleared before the value is returned, so a committed value counts as
        // unmodified.
        this.setModified(false);
        return(this.getValue());
    }

    @Override
    public void add(final GridBagHelper gbh) {
        gbh.add(this,
                1.0);
    }

    @Override
    public JComponent getComponent() {
        return(this);
    }

    @Override
    public Class<OccProfile.Spacing> getType() {
        return(OccProfile.Spacing.class);
    }

    @Override
    public boolean isModified() {
        return(this.d_modified);
    }

    @Override
    public void setModified(final boolean modified) {
        this.d_modified = modified;
    }

    @Override
    public void setValue(final OccProfile.Spacing spacing) {
        // Equal values, including both being null, return early without updating the text,
        // resetting the flag or firing an event.
        if(Objects.equals(spacing,
                          d_spacing)) {
            return;
        }
        final OccProfile.Spacing oldValue =
            this.d_spacing;
        this.d_spacing = spacing;
        this.update();
        // A value set from outside the button's dialog counts as unmodified.
        this.setModified(false);
        this.firePropertyChange("value",
                                oldValue,
                                this.d_spacing);
    }

    @Override
    public OccProfile.Spacing getValue() {
        return(this.d_spacing);
    }

    private void update() {
        // A null spacing is shown as an HTML-escaped "<mixed>".
        this.setText((this.d_spacing!=null) ?
                     format(this.d_spacing) :
                     intl("&lt;mixed&gt;"));
    }

    private static String format(final OccProfile.Spacing spacing) {
        return(spacing.format());
    }

    /**
     * Empty tooltip text is set unchanged. Any other text is wrapped in html tags with each
     * newline turned into a line break; for example, "a\nb" becomes "<html>a<br>b</html>". Returns
     * the same component so that calls can be chained.
     */
    static <T extends JComponent> T setTooltip(final T c,
                                               String tooltipText) {
        if(!tooltipText.isEmpty()) {
            tooltipText = ("<html>" + (tooltipText.replace("\n",
                                                           "<br>")) + "</html>");
        }
        c.setToolTipText(tooltipText);
        return(c);
    }
}
