/*
 * Launches an external results viewer for a chosen scenario and keeps at most one viewer per path
 * string in s_runningBehemoths, reusing it on later requests. A loopback ServerSocket is opened at
 * class load so each viewer can connect back. The viewer identifies itself with the random commid
 * passed on its command line, then receives commands as big-endian ints and modified UTF-8
 * strings. The instance run builds per-scenario output directories, runScenarioPicker resolves the
 * results path, and the static run either refreshes an existing viewer or spawns one. A watcher
 * thread drops the entry and closes the socket when the process exits.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Win32Native;

public class Behemoth extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.intl("View &Results...") + ",-," + Intl.intl("View 3D Results"), guiUtil.loadMerlinIcon("pf_results_16.png"));


    // comms
    private static final int s_commPort;
    static {
        // The listener binds its port in its constructor, and -1 means binding failed. In that
        // case no accept thread starts, no -commport/-commid arguments are passed, and every
        // launch puts the results file on the command line instead.
        ClientListener c = new ClientListener();
        s_commPort = c.getCommPort();
        if (s_commPort != -1)
            new Thread(c).start();
    }

    /**
     * Keyed by the string given to the static run, which is null when no file is open (HashMap
     * accepts a null key). Every access synchronizes on the map itself: the static run, the exit
     * watcher and the listener thread all do this.
     */
    static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<String, ResultsProcess>();

    /**
     * Reduces the path to its root name with InfernoUtil.rootFn and asks FileUtil for the results
     * file of that root in the same parent directory. Null in gives null out.
     */
    private static File getDefaultFile(String _absolutePathToX) {
        if (_absolutePathToX == null)
            return null;

        File path = new File(_absolutePathToX);
        String rf = InfernoUtil.rootFn(path.getPath());
        path = FileUtil.getResultsFn(path.getParentFile(), rf);
        return path;
    }
    /**
     * Adds the switch and path only when the file exists, so the viewer is never handed a missing
     * file. A null path adds nothing.
     */
    private static void getFileArg(String _argSwitch, String _absolutePathToX, List<String> _args) {
        if (_absolutePathToX != null) {
            File path = new File(_absolutePathToX);
            if (path.exists()) {
                _args.add(_argSwitch);
                _args.add(_absolutePathToX);
            }
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData _data) {
        // Without a saved file name there are no output directories to resolve, so the viewer
        // opens with no file.
        if (_data.filename == null)
            Behemoth.run(null);
        else {
            try {
                // Copies the flattened scenarios into a list and sorts it, so the picker shows
                // them in a fixed order.
                List<Scenario> scenarios = new ArrayList<Scenario>(_data.scenarios.flatten(Scenario.class));
                scenarios.sort(ScenarioUtil.SCENARIO_SORTER);

                // IdentityHashMap keys by reference, so scenarios that compare equal still each
                // keep their own output directory.
                final Map<Scenario, ScenarioOutputDir> outData = new IdentityHashMap<Scenario, ScenarioOutputDir>();
                for (Scenario s : scenarios)
                    outData.put(s, ScenarioUtil.getOutputDir(_data.filename, s.getName(), scenarios.size()));

                runScenarioPicker(app.getActiveFrame(), scenarios, Scenario::getName, outData::get, _data.scenarios.getActive());
            } catch (IOException e) {
                // If resolving any output directory fails, the picker is skipped and the viewer
                // opens without a file.
                Behemoth.run(null);
            }
        }
    }
    /**
     * Asks the user for a scenario, starting at _initialScenario, then opens the viewer on that
     * scenario's results. A cancelled picker returns null and nothing happens.
     */
    public static void runScenarioPicker(
            Component _parent,
            Collection<? extends Scenario> _scenarios,
            Function<? super Scenario, String> _nameMapper,
            Function<? super Scenario, ? extends ScenarioOutputDir> _dirMapper,
            Scenario _initialScenario) {
        Scenario scenario = ResultsUtil.pickScenario(MerlinApp.getAppData(), _parent, _scenarios, _nameMapper, _initialScenario, Intl.intl("Show results for scenario:"));

        if (scenario == null)
            return;

        ScenarioOutputDir results = _dirMapper.apply(scenario);
        Path path = results.getResultsFilePath();

        // hack: fallback to results in PTH dir instead
        if (_scenarios.size() == 1
        &&  !getDefaultFile(path                 .toString()).exists()
        &&   getDefaultFile(results.pthFileName.toString()).exists()) {
            // The PTH-directory fallback is offered only with a single scenario whose expected
            // results file is missing while one exists beside the PTH file. Answering No opens
            // nothing. In every other case, including when neither file exists, the expected path
            // is passed on.
            if (JOptionPane.showConfirmDialog(_parent,
                Intl.intl("Results files were not found in the expected location. However, some existing results were found in the same directory as the PTH file. Do you want to show these results?"),
                Intl.intl("Current Results Not Found"),
                JOptionPane.YES_NO_OPTION
            ) == JOptionPane.YES_OPTION)
                Behemoth.run(results.pthFileName.toString());
        } else
            Behemoth.run(path.toString());
    }
    /**
     * Holding the map lock for the whole call keeps two requests for the same path from both
     * spawning a process.
     */
    public static void run(String _pthFileName) {
        synchronized (s_runningBehemoths) {
            ResultsProcess         rp = s_runningBehemoths.get(_pthFileName);

            // For an already running viewer, it is allowed to take the foreground and told to
            // refresh. If it has not connected back yet, call returns null and nothing is sent.
            if(        rp != null) {
                Integer pid = rp.call(ClientCommand.GET_PID, Integer.class);
                if (    pid != null) {
                    Win32Native.allowSetForegroundWindow(pid);
                                         rp.run(ClientCommand.REFRESH);
                }
            } else {
                Runtime R = Runtime.getRuntime();
                try {
                    // The socket route needs both a bound port and the user preference. Otherwise
                    // the results file is passed with -r.
                    boolean useSocket = s_commPort != -1 && MerlinPrefs.getBoolean(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET);
                    List<String> args = new ArrayList<String>();

                    args.add(getBehemothLoc());
                    if (     Application.isVerbose()) args.add("-debug");
                    // Null for a null path, so no file argument is added.
                    File pathToRes = getDefaultFile(_pthFileName);
                    if (pathToRes != null && !useSocket)
                        getFileArg("-r", pathToRes.getPath(), args);

                    // locale
                    args.add("-locale");
                    args.add(Locale.getDefault().toString());

                    // window position
                    Point p;
                    Dimension d;

                    JFrame mainFrame = MerlinApp.getApp().getMainFrame();
                    p = mainFrame.getLocationOnScreen();
                    // A maximized main frame is passed as Integer.MAX_VALUE for width and height
                    // rather than its real size. Otherwise the frame's current size is sent.
                    if ((mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
                        d = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    else
                        d = mainFrame.getSize();

                    args.add("-x"); args.add(Integer.toString(p.x));
                    args.add("-y"); args.add(Integer.toString(p.y));
                    args.add("-w"); args.add(Integer.toString(d.width));
                    args.add("-h"); args.add(Integer.toString(d.height));

                    // commport
                    int commid = (int)(Math.random() * Integer.MAX_VALUE);
                    // The commid is a random int in [0, Integer.MAX_VALUE). The listener compares
                    // it with the first int a connecting client sends to find this process.
                    if (s_commPort != -1) {
                        args.add("-commport"); args.add(Integer.toString(s_commPort));
                        args.add("-commid"); args.add(Integer.toString(commid));
                    }

                    // social distance
                    SimParams simParams = null;
                    // Reading the simulation parameters is guarded so a missing app or data can't
                    // stop the launch. A failure just leaves out the social distance.
                    try {
                        MerlinApp a = MerlinApp.getApp();
                        if (a != null)
                            simParams = a.getData().simParams;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The distance is converted to metres first. A stored value of 1.5 m, for
                    // example, is written as the argument 1.5.
                    if (simParams != null && simParams.get(SimParams.WRITE_SOCIAL_DISTANCE))
                        try {
                            args.add("-social_distance");
                            args.add(Double.toString(simParams.get(SimParams.SOCIAL_DISTANCE).get(SI.METER)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    System.out.println(args);

                    // Each list entry is passed as its own argument, with the executable first.
                    Process p1 = R.exec(args.toArray(new String[args.size()]));
                    final Process process = p1;

                    // Both child output streams are drained on their own threads into this
                    // console; an undrained pipe can fill and block the child.
                    Pipe pi = new Pipe(p1.getInputStream(), System.out);
                    new Thread(pi).start();

                    Pipe pe = new Pipe(p1.getErrorStream(), System.err);
                    new Thread(pe).start();
                    final ResultsProcess rp1 = new ResultsProcess(p1, commid);
                    // With the socket route, the file is opened by a callback queued until the
                    // viewer connects back. If the results file does not exist, the viewer starts
                    // empty.
                    if (useSocket) {
                        // open the correct scenario
                        if (pathToRes != null && pathToRes.exists())
                            rp1.onConnect(proc -> {
                                Integer pid = proc.call(ClientCommand.GET_PID, Integer.class);
                                if (pid != null)
                                    Win32Native.allowSetForegroundWindow(pid);

                                proc.openFile(pathToRes);
                            });
                    }

                    // Put while still holding the lock, so the watcher, which takes the same lock,
                    // can't remove anything before this entry exists.
                    s_runningBehemoths.put(_pthFileName, rp1);

                    // cleanup thread to remove from map when it leaves
                    Thread t = new Thread() {
                        // Waits for the viewer to exit, then drops its entry and closes its
                        // socket, so the next request for this path launches a fresh viewer. An
                        // interrupt ends the wait early and still removes the entry.
                        @Override public void run() {
                            try {
                                process.waitFor();
                            } catch (InterruptedException e) { }

                            synchronized (s_runningBehemoths) {
                                ResultsProcess removed = s_runningBehemoths.remove(_pthFileName);
                                if (removed != null)
                                    removed.close();
                            }
                        }
                    };
                    t.start();
                } catch (IOException e) {
                    // If the executable can't be started, nothing is registered and the request
                    // ends after printing the error.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The numeric ids, not the ordinals, are what goes over the socket, so they must match what
     * the viewer expects.
     */
    enum ClientCommand {
        REFRESH(0),
        GET_PID(1),
        LOAD_RESULTS(2);

        public final int id;
        ClientCommand(int id) { this.id = id; }
    }

    /**
     * Accepts viewer connections and hands each socket to the registered ResultsProcess whose
     * commId equals the first int the client sends.
     */
    static class ClientListener implements Runnable {
        private final int          d_commPort;
        private final ServerSocket   d_serverSkt;
        public ClientListener() {
            ServerSocket  s = null;
            int p = -1;
            // Backlog 0 selects the implementation default, and getByName(null) resolves to the
            // loopback address, so only local processes can reach the port.
            try {
                                                              // pick a localhost random port for communications
                        s = new ServerSocket(0, 0, InetAddress.getByName(null));
                p = s.getLocalPort();
            } catch (IOException e) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                e.printStackTrace();
            }
            // On failure the socket stays null and the port stays -1, which the static initializer
            // checks before starting run.
            d_serverSkt = s;
            d_commPort  = p;
        }

        public int getCommPort() { return d_commPort; }

        @Override
        public void run() {
            // Loops for the life of the application. readInt blocks until the client sends its id,
            // and the lookup runs under the map lock so it sees entries added by the static run.
            while (true) {
                try {
                    Socket s = d_serverSkt.accept();
                    DataInputStream cmdResp = new DataInputStream(s.getInputStream());
                    int commId = cmdResp.readInt();

                    synchronized (s_runningBehemoths) {
                        for (ResultsProcess rp : s_runningBehemoths.values()) {
                            // connect returns false when that process already has a socket, so the
                            // search goes on to any other process with the same id.
                            if (rp.commId == commId) {
                                if (rp.connect(s))
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // tolerate exceptions, try again in a second
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    // A failure, such as a client closing before it sends its id, is logged and
                    // followed by a one-second pause so a repeating error doesn't spin the loop.
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Represents one launched viewer and its connection. Every method synchronizes on the
     * instance, so UI-thread commands and the listener thread's connect don't interleave on the
     * streams.
     */
    static class ResultsProcess {
        public final Process process;
        public final int     commId;
        public Socket        resultsSocket;          // currently open (null if not connected)
        public DataOutputStream out;                 // commands to results process
        public DataInputStream  in;                  // responses from results process
        public List<Consumer<ResultsProcess>>
                           onConnect;                // when connected, do this afterwards

        public ResultsProcess(Process proc, int commId) {
            this.process = proc;
            this.commId  = commId;
            this.onConnect = new ArrayList<Consumer<ResultsProcess>>();
            this.resultsSocket = null;
            this.out = null;
            this.in = null;
        }

        /** call this but if already connected, just call the param */
        public synchronized void onConnect(Consumer<ResultsProcess> _fn) {
            // Checked under the instance lock, so a callback can't be queued just after connect
            // has drained the list.
            if (resultsSocket != null)
                _fn.accept(this);
            else
                onConnect.add(_fn);
        }
        /**
         * Accepts only the first socket. Callbacks run while the lock is held, and because the
         * lock is reentrant they can use call and openFile before any other thread sends commands.
         */
        public synchronized boolean connect(Socket s) {
            if (this.resultsSocket != null)
                return false;

            try {
                // Output is buffered, so every command written below ends with flush.
                this.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                this.in  = new DataInputStream(       s.getInputStream());
                // Set only after both streams open, so a failure leaves the process unconnected
                // and a later connection can still be accepted.
                this.resultsSocket = s;
                for (Consumer<ResultsProcess> onC : this.onConnect)
                        onC.accept(this);

                // Cleared so that each queued callback runs once.
                this.onConnect.clear();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                this.out = null;
                this.in  = null;
                return false;
            }
        }
        /**
         * Clearing the fields turns run, openFile and call into no-ops afterwards.
         */
        public synchronized void close() {
            if (this.resultsSocket != null) {
                try {
                    this.resultsSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.resultsSocket = null;
                this.out           = null;
                this.in            = null;
            }
        }

        /**
         * Sends only the command id and reads no reply. Does nothing when not connected.
         */
        public synchronized void run(ClientCommand _cmd) {
            if (resultsSocket == null)
                return;

            try {
                out.writeInt(_cmd.id);
                           out.flush();
            } catch (IOException _x) {
                   _x.printStackTrace();
            }
        }
        /**
         * LOAD_RESULTS is followed by the path as writeUTF encodes it: a two-byte length, then
         * modified UTF-8. A missing file is not sent.
         */
        public synchronized void openFile(File _f) {
            if (resultsSocket == null)
                return;
            if (!_f.exists())
                return;

            try {
                out.writeInt(ClientCommand.LOAD_RESULTS.id);
                out.writeUTF(_f.getPath());
                           out.flush();
            } catch (IOException _x) {
                   _x.printStackTrace();
            }
        }

        /**
         * Sends the command and blocks reading the reply. Only an Integer reply is read, as one
         * four-byte int. No connection, another expected type or an I/O error gives null.
         */
        public synchronized <T> T call(ClientCommand _cmd, Class<T> _expected) {
            if (resultsSocket == null)
                return null;

            try {
                out.writeInt(_cmd.id);
                           out.flush();

                if (_expected.equals(Integer.class))
                    return _expected.cast(in.readInt());
                else
                    return null;
            } catch (IOException _x) {
                return null;
            }
        }
    }

    /** locates the results viewer executable below the install directory */
    private static String getBehemothLoc() {
        String baseDir = Application.getApp().getInstallDir();

        // A missing install directory falls back to the working directory.
        if(baseDir == null)
            baseDir = ".";

        // Candidates are tried in insertion order, which LinkedHashSet keeps while dropping the
        // repeated entry. For example, a 64-bit release run checks the root executable, then
        // x64/Release, then x64/Debug, x86/Debug and x86/Release.
        Collection<String> toCheck = new LinkedHashSet<String>();
        toCheck.add("PathfinderResults.exe");

        boolean dbg = Application.isDebug();
        if( merlin.Version.is64Bit() &&  dbg) toCheck.add("bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe");
        if( merlin.Version.is64Bit() && !dbg) toCheck.add("bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe");
        if(!merlin.Version.is64Bit() &&  dbg) toCheck.add("bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe");
        if(!merlin.Version.is64Bit() && !dbg) toCheck.add("bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe");

        toCheck.add("bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe");
        toCheck.add("bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe");
        toCheck.add("bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe");
        toCheck.add("bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe");

        for(String fn : toCheck) {
            File fd = new File(baseDir, fn);
            if(fd.exists()) {
                System.out.println("Behemoth Loc: " + fd.getAbsolutePath());
                return fd.getAbsolutePath();
            }
        }

        assert false;
        return null;
    }
}
