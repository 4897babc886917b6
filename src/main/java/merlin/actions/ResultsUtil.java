/*
 * Lets the user pick one scenario from a collection, showing each through a caller-supplied naming
 * function. Empty input yields null at once, a single entry is returned without any dialog, and
 * larger collections go through a modal OK/Cancel prompt holding a combo box that starts on the
 * preferred scenario.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Font;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class ResultsUtil
{
    // lets user choose a scenario
    public static Scenario pickScenario(final MerlinData data, Component parent,
                                        final Collection<? extends Scenario> all,
                                        final Function<? super Scenario, String> scenarioName,
                                        Scenario preferredScenario, String title)
    {
        // No scenarios means nothing to choose, so null is returned before any UI is built.
        if(all.isEmpty()) return null;

        // A preferred scenario outside the collection falls back to the first in iteration order,
        // so with all = [A, B] and preferred C the box starts on A, and a one-entry collection
        // returns that entry.
        if(!all.contains(preferredScenario)) preferredScenario = all.iterator().next();

        Scenario scenario;
        if(all.size() == 1)
            scenario = preferredScenario;
        else
        {
            final guiComboBox box = new guiComboBox(all);
            box.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                                                              int index,
                                                              boolean isSelected, boolean hasFocus)
                {
                    super.getListCellRendererComponent(list, value, index,
                                                       isSelected, hasFocus);

                    // Scenario rows get the shared combo decoration and the caller's name instead
                    // of toString(), and the box font is copied from the renderer so the closed
                    // box matches the row; other values, such as an empty selection, fall back to
                    // a plain font.
                    if(value instanceof Scenario)
                    {
                        Scenario s = (Scenario) value;
                        guiUtil.decorateComboRenderer(MerlinApp.getAppData(),
                                                      box,
                                                      list, value, this, isSelected, hasFocus, true);
                        setText(scenarioName.apply(s));
                        box.setFont(this.getFont());
                    }
                    else
                        box.setFont(this.getFont().deriveFont(Font.PLAIN));

                    return this;
                }
            });
            box.setSelectedItem(preferredScenario);

            // put up a dialog to choose a scenario
            guiPanel selectPan = new guiPanel();
            GridBagHelper g = new GridBagHelper(selectPan);
            g.addRow(title);
            g.addFilledRow(box);
            g.finalizeRows();

            // Any answer other than OK, including closing the dialog, cancels the pick and returns
            // null.
            if(JOptionPane.showConfirmDialog(parent,
                                             selectPan,
                                             Intl.intl("Select Scenario"),
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
                return null;

            // Whatever the user left selected is returned, which may differ from the preferred
            // scenario.
            scenario = (Scenario) box.getSelectedItem();
        }
        return scenario;
    }

}
