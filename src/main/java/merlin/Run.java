/*
 * Entry point that builds and shows the application on the Swing event thread. It uses the results
 * test app when the iresults system property is set.
 */
package merlin;

import javax.swing.SwingUtilities;

public class Run {
    static final boolean DEBUG_RESULTS = System.getProperty("iresults") != null;

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (DEBUG_RESULTS) {
                    try {
                        // The test class is loaded by reflection, and connect runs only after the
                        // frame is shown. Any failure is printed and no app is shown.
                        var c = Class.forName("merlin.MerlinAppResultsTest");
                        var app = (MerlinApp) c.getConstructor(String[].class).newInstance((Object) args);
                        app.getMainFrame().setVisible(true);
                        c.getMethod("connect").invoke(app);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    new MerlinApp(args).getMainFrame().setVisible(true);
                }
            }
        });
    }
}
