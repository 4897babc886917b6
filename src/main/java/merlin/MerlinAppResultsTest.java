/*
 * Test variant of MerlinApp that embeds a results model view beside the designer. The constructor
 * builds a results API, a root session and a mediator wired to ResultsCallbacks. It then
 * rearranges the main frame so the 3D panel and the results view share a bottom tab strip to the
 * right of the tree. It queues an operation that attaches two fixed result files, and starts a
 * thread that forwards each line of standard input to the API as a command on the Swing event
 * thread. Run calls connect after showing the frame.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import results.DefaultResultsFactory;
import results.api.IApi;
import results.api.IView;
import results.api.ViewType;

import thunderheadeng.gui.Application;

public class MerlinAppResultsTest extends MerlinApp {
    private final IView d_resultsMV;

    public MerlinAppResultsTest(String[] args) {
        super(args);

        var resultsFactory = new DefaultResultsFactory();
        var api = resultsFactory.newApi();
        var rootSession = api.newRootSession(Application.getPrefsFilename(getAppDataDir("Pathfinder"), "Behemoth"));
        var mediator = api.newMediator(rootSession, new MerlinAppResultsTest$ResultsCallbacks(this));
        d_resultsMV = resultsFactory.newView(ViewType.MODELVIEW, mediator);

        // This must come after the view is created, since hijackLayout puts the view's UI into a
        // tab.
        hijackLayout();

        String pfrfn = "D:/jdoe/Documents/Pathfinder/Validation/Simulator/2017.1.1222/elevators/disabled_doors/disabled_doors_STEERING.pfr";
        String smvfn = "Z:/temp/fdsoutput/Particles/carport/carport.smv";
        UIHook.run(null, "Open initialize results", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                var cbArgs = new ArrayList<String>();
                // Each attach is tried separately, so a failure on the Pathfinder file still lets
                // the FDS file load. Both calls share cbArgs.
                try {
                    api.attachResults(rootSession, IApi.ResultsType.PATHFINDER, pfrfn, cbArgs);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    api.attachResults(rootSession, IApi.ResultsType.FDS, smvfn, cbArgs);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0);

        // The reader thread ends at end of input. Each line is handed to the Swing event thread,
        // so commands run there rather than on the reader.
        new Thread(() -> {
            var inp = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (;;) {
                    var line = inp.readLine();
                    if (line == null) {
                        break;
                    }
                    // line is a fresh effectively final variable on each pass, so each queued task
                    // runs its own command.
                    EventQueue.invokeLater(() -> {
                        api.executeCommand(rootSession, line);
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void connect() {
        d_resultsMV.connect();
    }

    /**
     * Finds three components by name anywhere in the main frame. It then swaps the original split
     * pane for a new one with the tree on the left and the tabs on the right.
     */
    private void hijackLayout() {
        // find components
        var panel3d = (JPanel)null;
        var treePanel = (JPanel)null;
        var splitPane = (JSplitPane)null;
        var mainFrame = getMainFrame();
        {
            var stack = new ArrayList<Component>();
            stack.addAll(Arrays.asList(mainFrame.getComponents()));
            while (!stack.isEmpty()) {
                // Taking from the front and appending children gives a breadth-first walk. If a
                // name repeats, the last match wins.
                var comp = stack.remove(0);
                if (comp instanceof Container) {
                    stack.addAll(Arrays.asList(((Container)comp).getComponents()));
                }
                // Unnamed components are skipped, but their children have already been queued.
                if (comp.getName() == null) {
                    continue;
                }
                if (comp.getName().equals("MerlinApp.panel3dCont")) {
                    panel3d = (JPanel)comp;
                }
                if (comp.getName().equals("MerlinApp.treePanel")) {
                    treePanel = (JPanel)comp;
                }
                if (comp.getName().equals("MerlinApp.splitPane")) {
                    splitPane = (JSplitPane)comp;
                }
            }
            // These checks run only when assertions are enabled.
            assert panel3d != null;
            assert treePanel != null;
            assert splitPane != null;
        }

        // reparent
        var tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        // Negative insets pull the tab strip slightly past its edges.
        tabs.setBorder(BorderFactory.createEmptyBorder(-2, -2, -1, -4));
        tabs.add("Designer", panel3d);
        tabs.add("Results", d_resultsMV.getViewUI());


        var treeSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, tabs);
        // The tree starts 200 pixels wide, with a 9-pixel divider.
        treeSplit.setDividerLocation(200);
        treeSplit.setDividerSize(9);
        // Adding panel3d and treePanel to the new containers detaches them from their old parents.
        // The old split pane is then removed, and validate lays out the changed hierarchy.
        mainFrame.getContentPane().remove(splitPane);
        mainFrame.getContentPane().add(treeSplit, BorderLayout.CENTER);
        mainFrame.getContentPane().validate();
    }
}
