package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class AboutDlg extends guiDialog {
    private static final long serialVersionUID = -6241127823308207924L;

    public AboutDlg(JFrame parent, PathfinderLM lm, Supplier<IRenderSurface.OpenGLInfo> info) {
        super(parent, "Pathfinder 2024.2.1224", 1);

        // The white bordered canvas without padding is the visible background; the inner panel
        // carries the rows.
        final guiPanel bg = newCanvas(false);
        final guiPanel canvas = new guiPanel();
        // Fully transparent, so the white canvas behind it shows through.
        canvas.setBackground(new Color(0,0,0,0));
        bg.add(canvas);
        final GridBagHelper helper = new GridBagHelper(canvas, true);
        helper.rowSpace = 0;

        helper.addRow(new Object[] { String.format("%s: %s", Intl.intl("Revision"), "2024.2.1224"), 0 });
        addEmptyRow(helper);

        helper.addRow(new Object[] { new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png")) });
        addEmptyRow(helper);

        final String byLabel = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
        final Component teciLabel = init(new guiURLLabel("http://www.vendor.example"));
        final int curYear = Calendar.getInstance().get(Calendar.YEAR);
        final String copyLabel = String.format(
                Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), curYear);
        String localization = Intl.intl("Localization Credit");
        final String mouseLabel = lm.getDescription();
        final Runtime runtime = Runtime.getRuntime();
        // Each byte count is divided down to megabytes with integer division, so 536870912 bytes
        // shows as 512 and anything under 1048576 bytes shows as 0.
        final String memoryLabel = String.format(Intl.intl(
                "Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"),
                runtime.freeMemory() / 1024 /1024,
                runtime.totalMemory() / 1024 /1024,
                runtime.maxMemory() / 1024 /1024);

        helper.addFilledRow(byLabel);
        helper.addFilledRow(teciLabel);
        addEmptyRow(helper);

        helper.addFilledRow(copyLabel);
        // The row appears only when Intl.intl returns something other than the key text itself.
        if (!localization.equals("Localization Credit")) {
            helper.addFilledRow(localization);
        }
        // Passed through lbl so that any newlines in the license description become line breaks.
        helper.addFilledRow(lbl(mouseLabel));

        addEmptyRow(helper);
        helper.addFilledRow(lbl(memoryLabel));
        addEmptyRow(helper);
        helper.addTitle(Intl.intl("GPU Information"));
        addEmptyRow(helper);

        // The supplier is handed to the panel as is; this dialog never calls it itself.
        final GPUInfoPnl gpuInfoPnl = new GPUInfoPnl(info, true);
        helper.addIdentRow(new Object[] { gpuInfoPnl, 0, 1.0 });
        addEmptyRow(helper);

        helper.addRow(new Object[] {new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0});
        addEmptyRow(helper);

        // Called after every row has been added and before the canvas goes into the dialog pane.
        helper.finalizeRows();

        getDialogPane().add(bg, BorderLayout.CENTER);

        final JButton okButton = getButton(1);
        final JButton disclaimerButton = new JButton(Intl.intl("Disclaimer"));
        disclaimerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                showDisclaimer();
            }
        });
        final JButton creditsButton = new JButton(Intl.intl("Credits"));
        creditsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                showCredits();
            }
        });
        setButtons(new JComponent[] { disclaimerButton, creditsButton, okButton });
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Opens a child dialog owned by this one and blocks in doModal until it is closed.
     */
    final void showCredits() {
        final guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
        final guiPanel canvas = newCanvas(true);
        final GridBagHelper helper = new GridBagHelper(canvas, false);
        helper.rowSpace = 0;
        // Each entry is put on its own line with an eight-space indent under the heading, and the
        // whole text becomes a multi-line HTML label through lbl.
        final String[] openSourceLibs = new String[] {
                "FreeImage v3.18.0",
                "FreeType v2.2.1",
                "FTGL v2.15",
                "VTK v6.3.0"
        };
        StringBuilder builder = new StringBuilder(Intl.intl(
                "Pathfinder uses the following open source libraries:\n"));
        for(String lib : openSourceLibs) {
            builder.append('\n');
            builder.append("        ");
            builder.append(lib);
        }
        helper.addFilledRow(lbl(builder.toString()));
        addEmptyRow(helper);
        helper.addFilledRow(Intl.intl(
              "Pathfinder includes textures, 3D models, and animations from the following:"));
        helper.addRow(new Object[] {"        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0});
        helper.addRow(new Object[] {"        ", "GameTextures.com"});
        helper.addRow(new Object[] {"        ", "Font Awesome"});
        helper.finalizeRows();
        dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
        dlg.doModal();
    }

    /**
     * The disclaimer text is not passed through Intl, unlike the dialog title.
     */
    final void showDisclaimer() {
        final String disclaimer = "Vendor Software makes no warranty, expressed or implied, to \n"
                + "users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n"
                + "assume sole responsibility under Federal law for determining the appropriateness\n"
                + "of its use in any particular application, for any conclusions drawn from the\n"
                + "results of its use, and for any actions taken or not taken as a result of\n"
                + "analyses performed using these tools.";
        JOptionPane.showMessageDialog(this, disclaimer, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A 12-pixel vertical strut that separates groups of rows.
     */
    private static void addEmptyRow(final GridBagHelper helper) {
        helper.addRow(new Object[] {Box.createVerticalStrut(12), 0});
    }

    /**
     * Prefixes html and turns each newline into a br tag so the label wraps where the text does;
     * "a\nb" becomes "<html>a<br>b".
     */
    private static JComponent lbl(String text) {
        text = "<html>" + text.replaceAll("[\n]", "<br>");
        return new guiLabel(text);
    }

    /**
     * White with zero alpha, so the control shows the canvas background behind it.
     */
    private static <T extends Component> T init(final T control) {
        control.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
        return control;
    }

    /**
     * The main dialog asks for no inner padding, while the credits dialog asks for 6 pixels inside
     * the black line border.
     */
    private static guiPanel newCanvas(boolean padding) {
        final guiPanel bg = new guiPanel();
        bg.setBackground(Color.WHITE);
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        if (padding) {
            border = BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(6,6,6,6));
        }
        bg.setBorder(border);
        return bg;
    }
}
