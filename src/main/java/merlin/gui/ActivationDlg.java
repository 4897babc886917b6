/*
 * Specializes the base activation dialog by supplying the localized title, the product name and
 * version strings, a top banner with its colour and icon, and the application preferences with the
 * two keys under which the license directory and license server settings are stored.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.license3.TopBanner;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg {
    private static final long serialVersionUID = 128935243219437023L;

    public ActivationDlg(JFrame owner, PathfinderLM lm) {
        super(owner, lm,
            Intl.intl("Licensing and Activation"),
            "Pathfinder",
            "Pathfinder 2024.2.1224",
            new TopBanner("Pathfinder 2024.2.1224",
                          "",
                          new Color(0.61f, 0.93f, 0.76f),
                          guiUtil.loadMerlinIcon("pathfinder_40x40.png")),

            MerlinApp.getApp().getPrefs(),
            MerlinPrefs.KEY_LICENSEDIR_PROP,
            MerlinPrefs.KEY_LICENSEDSERVER_PROP
        );
    }
}
