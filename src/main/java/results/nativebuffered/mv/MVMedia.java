/*
 * Drives the scene view's media controls: a record/pause button and a stop button for live video
 * recording, plus actions that render a movie or a screenshot from the view. Live recording is a
 * state machine held in the session's VIDEO_RECORD property: the record button starts, pauses or
 * resumes it, the stop button sets STOPPED, and update calls sync to redraw the buttons whenever
 * that property changes. Movie and screenshot creation each follow the same steps: refuse while
 * recording, pick a save file, show a settings dialog whose values MVPrefs loads from and saves
 * back to preferences, then hand rendering to forkWorkerThread. The buttons only follow session
 * changes after connect has registered this object for events.
 */
package results.nativebuffered.mv;

import static org.jscience.physics.units.SI.SECOND;
import static results.api.Events.PATHFINDER_RESULTS_ATTACHED;
import static results.api.Events.PATHFINDER_RESULTS_DETACHED;
import static results.nativebuffered.mv.MVPrefs.LIVEVIDEO_COMPRESSOR;
import static thunderheadeng.gui.guiUtil.showError;
import static thunderheadeng.io.FilenameManager.splitFilename;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import results.Intl;
import results.api.FileType;
import results.api.UnitType;
import results.nativebuffered.gui.MovieDlg;
import results.nativebuffered.gui.MovieDlg.MoviePnl;
import results.nativebuffered.gui.ScreenshotDlg;
import results.nativebuffered.gui.ScreenshotDlg.ScreenshotPnl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.VideoRecState;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.video.VideoCompressorDlg;
import thunderheadeng.scene3d.nativebuffered.VideoCompressors;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;
import thunderheadeng.video.IVideoCompressors.Type;

public class MVMedia implements IBindable, IEventObserver {

  /**
   * Supplies the session, the preferences, the filename manager and the event bus used by every
   * operation here.
   */
  private final SessionMediator d_mediator;

  // - MEMBERS-----------------------------------------------------------------------------------------------------------------

  // ui
  private final JButton d_record, d_stop;

  // actions
  public final guiAction createMovie, createScreenshot;

  // - CONSTRUCTION------------------------------------------------------------------------------------------------------------

  public MVMedia(SessionMediator mediator, ResultsSceneView view) {
    // The record button passes its event source on as the dialog parent only when that source is
    // an AWT Component, otherwise null.
    d_mediator = mediator;

    // setup record ui
    d_record = newMediaBtn(Intl.intl("Start Recording Video"), "Record",
        e -> recordOrPause(e.getSource() instanceof Component ? (Component) e.getSource() : null));
    d_stop = newMediaBtn(Intl.intl("Stop Recording Video"), "StopRec", e -> stop());

    // setup actions
    createMovie = new MVAction(Intl.intl("Movie"), null, info -> createMovie(info, view));
    // Each action receives an info object carrying the source component, the parent window and the
    // wait-cursor hooks, and renders from the view captured here.
    createScreenshot = new MVAction(Intl.intl("Screenshot"), null, info -> createScreenshot(info, view));

    // initial ui
    sync();
  }

  /**
   * Every early return (recording active, no file chosen, dialog cancelled) leaves preferences
   * unchanged; they are saved only after the dialog is confirmed and before the worker starts.
   */
  private void createMovie(MVAction.ActionInfo info, ResultsSceneView view) {
    // validate no record in progress
    if (!validateNotRecordingVideo(info.srcComp)) return;

    // choose video output file
    Pair<File, Type> pair = chooseVideoFile(info.srcComp, FileType.MOVIE, true);
    if (pair == null) return;

    // load prefs
    IVideoCompressors compressors = getCompressors();
    List<IVideoCompressor> videoComps = compressors.getCompressors(pair.v2);
    IPropertySet props = MVPrefs.loadMoviePrefs(d_mediator.callbacks.getPreferences(), videoComps);
    // When no stored compressor was resolved, fall back to the default for the chosen container
    // type; this can still be null if getDefaultCompressor finds no match.
    if (props.get(MoviePnl.COMPRESSOR) == null) {
      props.set(MoviePnl.COMPRESSOR, getDefaultCompressor(pair.v2, videoComps));
    }

    // get default time range
    double[] defTimeRange = d_mediator.session.get(Session.TIME_RANGE);
    // TIME_RANGE holds raw seconds as a {start, end} pair, wrapped here so the dialog can show it
    // in the user's time unit, e.g. {0.0, 120.0} becomes 0 s and 120 s.
    UnitDouble[] timeRange = new UnitDouble[] { new UnitDouble(defTimeRange[0], SECOND), new UnitDouble(defTimeRange[1], SECOND) };
    // Range and speed are written after the prefs are loaded, so each movie starts from the
    // session's current range and time scale instead of remembered values.
    props.set(MoviePnl.TRANGE, timeRange);
    props.set(MoviePnl.SPEED, d_mediator.session.get(Session.TIME_SCALE));

    // select video settings
    MovieDlg dlg = new MovieDlg(info.parentWindow, Intl.intl("Movie Properties"),
        pair.v2, videoComps, () -> view.getComponent().getSize(),
        d_mediator.callbacks.getUnit(UnitType.TIME), timeRange[0], timeRange[1]);
    dlg.load(props);
    // Any result other than 1 is treated as cancel.
    if (dlg.doModal() != 1) return;
    dlg.save(props);

    // backup prefs
    MVPrefs.saveMoviePrefs(d_mediator.callbacks.getPreferences(), props);

    // set up progress bar
    TaskProgress progress = new TaskProgress();
    // The monitor watches the same TaskProgress that view.createMovie updates from the worker
    // thread.
    guiProgressMonitor monitor = new guiProgressMonitor(info.parentWindow, Intl.intl("Movie Progress"),
        true, progress, 500, true);

    // create movie
    forkWorkerThread(info, () -> {
      // begin runs on the worker and end runs in finally, so the monitor closes even when
      // rendering throws.
      monitor.begin();
      try {
        view.createMovie(d_mediator.session, progress, pair.v1.getAbsolutePath(),
            props.get(MoviePnl.COMPRESSOR), props.get(MoviePnl.SIZE), props.get(MoviePnl.FRAMERATE),
            props.get(MoviePnl.SPEED), props.get(MoviePnl.TRANGE), props.get(MoviePnl.LOD));
      }
      catch (Throwable t) {
        // The worker is not the Swing thread, so the error dialog is built through invokeLater.
        SwingUtilities.invokeLater(() -> showError(info.srcComp,
          Intl.intl("Movie Error"), Intl.intl("Could not create movie"), t));
      } finally {
        monitor.end();

        // view
        if (props.get(MoviePnl.WATCH_WHEN_FINISHED) && pair.v1.exists()) {
          try {
            Desktop.getDesktop().open(pair.v1);
          }
          catch (Throwable t) {
            SwingUtilities.invokeLater(() -> showError(info.srcComp,
              Intl.intl("File Error"), Intl.intl("Could not open movie file"), t));
          }
        }
      }
    });
  }

  /**
   * Must be called on the Swing thread. Observers are detached and session updates paused before
   * the worker starts; after it finishes, whether or not it threw, the Swing thread reconnects
   * observers, resumes updates and ends the wait cursor, in that order.
   */
  private void forkWorkerThread(MVAction.ActionInfo info, Runnable runnable) {
    info.beginWaitCursor();

    // disconnect observers and pause session updates during workload
    Runnable reconnector = d_mediator.disconnectObservers();
    d_mediator.session.pauseSessionUpdates();

    // fork worker
    new Thread(() -> {
      try {
        runnable.run();
      }
      finally {
        // reconnect ui
        SwingUtilities.invokeLater(() -> {
          reconnector.run();
          d_mediator.session.resumeSessionUpdates();
          info.endWaitCursor();
        });
      }
    }).start();
  }

  /**
   * Unlike createMovie, there is no progress monitor, and opening the image is inside the try, so
   * it happens only after createScreenshot returns normally.
   */
  private void createScreenshot(MVAction.ActionInfo info, ResultsSceneView view) {
    // validate no record in progress
    if (!validateNotRecordingVideo(info.srcComp)) return;

    // choose image output file
    File file = chooseImageFile(info.srcComp);
    if (file == null) return;

    // select image settings
    IPropertySet props = MVPrefs.loadScreenshotPrefs(d_mediator.callbacks.getPreferences());
    ScreenshotDlg dlg = new ScreenshotDlg(info.parentWindow, Intl.intl("Screenshot Properties"),
        () -> view.getComponent().getSize());
    dlg.load(props);
    if (dlg.doModal() != 1) return;
    dlg.save(props);

    // backup prefs
    MVPrefs.saveScreenshotPrefs(d_mediator.callbacks.getPreferences(), props);

    // create screenshot
    forkWorkerThread(info, () -> {
      try {
        view.createScreenshot(d_mediator.session, file.getAbsolutePath(),
            props.get(ScreenshotPnl.SIZE), props.get(ScreenshotPnl.LOD));

        // view
        if (props.get(ScreenshotPnl.VIEW_WHEN_FINISHED) && file.exists()) {
          try {
            Desktop.getDesktop().open(file);
          }
          catch (Throwable t) {
            SwingUtilities.invokeLater(() -> showError(info.srcComp,
              Intl.intl("File Error"), Intl.intl("Could not open screenshot"), t));
          }
        }
      }
      catch (Throwable t) {
        SwingUtilities.invokeLater(() -> showError(info.srcComp,
          Intl.intl("Screenshot Error"), Intl.intl("Could not create screenshot"), t));
      }
    });
  }

  /**
   * Prefixes "media/" so short names such as "Record" resolve within the media icon set.
   */
  private static JButton newMediaBtn(String tt, String path, ActionListener action) {
    return guiUtil.newMediaBtn(tt, "media/" + path, action);
  }

  /**
   * sync uses this to swap the record button between its record and pause icons.
   */
  private static void setMediaIcons(JButton b, String path) {
    guiUtil.setMediaIcons(b, "media/" + path);
  }

  // - OPERATIONS--------------------------------------------------------------------------------------------------------------

  @Override
  public void connect() {
    // Without this registration update never runs, and the buttons keep the state sync gave them
    // in the constructor.
    d_mediator.getEvents().addObserver(this);
  }

  @Override
  public void disconnect() {
    d_mediator.getEvents().removeObserver(this);
  }

  /**
   * For WMV, tries the three descriptions newest first by exact match; for any other type, takes
   * the first uncompressed compressor, else the first in the list. Returns null when nothing
   * matches, e.g. an empty list, or a WMV list with none of the three names.
   */
  private static IVideoCompressor getDefaultCompressor(Type type, List<IVideoCompressor> comps) {
    if (type == Type.WMV) {
      // attempt to choose windows media video
      String[] WMV = { "Windows Media Video 9", "Windows Media Video V8", "Windows Media Video V7" };
      for (String name : WMV) {
        Optional<IVideoCompressor> comp = comps.stream()
          .filter(x -> ((String) x.get(IVideoCompressor.DESCRIPTION)).equals(name))
          .findFirst();
        if (comp.isPresent()) return comp.get();
      }
    }
    else {
      // attempt to choose uncompressed
      for (IVideoCompressor c : comps) {
        if ((boolean) c.get(IVideoCompressor.UNCOMPRESSED)) return c;
      }

      // attempt to choose the first available
      if (!comps.isEmpty()) return comps.iterator().next();
    }

    return null;
  }

  private static IVideoCompressors getCompressors() {
    // Each call builds a new VideoCompressors, so the lists are queried afresh every time.
    return new VideoCompressors();
  }

  private static void warnNoCompressors(Component src) {
    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(src),
      Intl.intl("Cannot create video. No video CODECs could be found."),
      Intl.intl("Missing CODECs"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Returns null after warning when no compressor exists for the type, or when the dialog is
   * cancelled. The stored choice under the given prefs group, else the default, is preselected,
   * and the choice is saved only on confirmation.
   */
  private IVideoCompressor chooseCompressor(Component src, Type type, VideoCompressorPrefs prefs) {
    List<IVideoCompressor> compressors = getCompressors().getCompressors(type);
    if (compressors.isEmpty()) {
      warnNoCompressors(src);
      return null;
    }

    // load previous setting
    TeciProps props = d_mediator.callbacks.getPreferences();
    IVideoCompressor ret = prefs.load(props, compressors);
    if (ret == null) ret = getDefaultCompressor(type, compressors);

    // select compressor
    VideoCompressorDlg dlg = new VideoCompressorDlg(SwingUtilities.getWindowAncestor(src),
        Intl.intl("Select Video Compressor"), type, compressors, true);
    dlg.load(ret);
    if (dlg.doModal() != 1) return null;
    ret = dlg.save();

    // save updated setting
    prefs.save(props, ret);

    return ret;
  }

  /**
   * The WMV filter appears only when WMV compressors exist, and AVI only when requested and
   * available; live recording passes false, so it can only offer WMV. With neither filter the user
   * is warned and null returned.
   */
  private Pair<File, Type> chooseVideoFile(Component src, FileType type, boolean showAVIFilter) {
    // choose output file
    String videoFn = d_mediator.filenames.generatePath(type, true);
    List<ExtensionFilter> filters = new ArrayList<>();
    IVideoCompressors comps = getCompressors();
    if (!comps.getCompressors(Type.WMV).isEmpty()) {
      filters.add(FileFilters.EXT_FILTER_WMV);
    }
    if (showAVIFilter && !comps.getCompressors(Type.AVI).isEmpty()) {
      filters.add(FileFilters.EXT_FILTER_AVI);
    }
    if (filters.isEmpty()) {
      warnNoCompressors(src);
      return null;
    }

    // choose file
    guiJFXFileChooser fc = new guiJFXFileChooser(new File(videoFn).getName(),
      new File(videoFn).getParent(), Intl.intl("Choose a Video File"), true, true, false, filters.toArray(new ExtensionFilter[0]));
    File path = fc.showSaveDialog();
    if (path == null) return null;
    d_mediator.filenames.commitPath(type, path.getAbsolutePath());

    // return selection
    Type t;
    // The container type comes from the extension alone: "run1.avi" gives AVI, while "wmv", any
    // other extension or none gives WMV.
    switch (splitFilename(path.getName())[1]) {
      case "avi":
        t = Type.AVI;
        break;
      default:
        t = Type.WMV;
        break;
    }
    return new Pair(path, t);
  }

  /**
   * Same flow as chooseVideoFile for a screenshot path offering five image filters; returns null
   * on cancel, and commits the chosen path first.
   */
  private File chooseImageFile(Component src) {
    // choose output file
    String imageFn = d_mediator.filenames.generatePath(FileType.SCREENSHOT, true);
    guiJFXFileChooser fc = new guiJFXFileChooser(new File(imageFn).getName(),
      new File(imageFn).getParent(), Intl.intl("Choose a Video File"), true, true, false,
      FileFilters.EXT_FILTER_BMP,
      FileFilters.EXT_FILTER_JPEG_ALL,
      FileFilters.EXT_FILTER_PNG,
      FileFilters.EXT_FILTER_TARGA,
      FileFilters.EXT_FILTER_TIFF);
    File path = fc.showSaveDialog();
    if (path == null) return null;
    d_mediator.filenames.commitPath(FileType.SCREENSHOT, path.getAbsolutePath());

    return path;
  }

  /**
   * From STOPPED, asks for a file and a compressor, then starts recording; from PAUSED it resumes;
   * any other state pauses. sync then switches the icon, so the same button means start, resume or
   * pause.
   */
  private void recordOrPause(Component src) {
    // get current state
    Session session = d_mediator.session;
    VideoRecState state = session.get(Session.VIDEO_RECORD);

    if (state == VideoRecState.STOPPED) {
      // choose video output file
      Pair<File, Type> pair = chooseVideoFile(src, FileType.LIVEVIDEO, false);
      if (pair == null) return;

      // choose compressor
      IVideoCompressor comp = chooseCompressor(src, pair.v2, LIVEVIDEO_COMPRESSOR);
      if (comp == null) return;

      // start recording
      try {
        session.startVideoRecord(pair.v1.getAbsolutePath(), comp);
      }
      catch (IOException e) {
        // This runs in the button handler on the Swing thread, so the error is shown directly
        // without invokeLater.
        showError(src, Intl.intl("Cannot Start Video"), Intl.intl("Cannot start recording video"), e);
      }
    }
    else if (state == VideoRecState.PAUSED) {
      session.set(Session.VIDEO_RECORD, VideoRecState.RECORDING);
    }
    else {
      session.set(Session.VIDEO_RECORD, VideoRecState.PAUSED);
    }
  }

  private void stop() {
    d_mediator.session.set(Session.VIDEO_RECORD, VideoRecState.STOPPED);
  }

  /**
   * Both PAUSED and RECORDING block movie and screenshot creation, as any state other than STOPPED
   * does.
   */
  private boolean validateNotRecordingVideo(Component src) {
    if (d_mediator.session.get(Session.VIDEO_RECORD) != VideoRecState.STOPPED) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(src),
        Intl.intl("A video is currently being recorded.  Please stop video and try again."),
        Intl.intl("Recording Video"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Builds a new panel on each call with fresh buttons for the two actions but the shared d_record
   * and d_stop instances; a Swing component has one parent, so a second call moves those two into
   * the new panel.
   */
  public Component createRecordUI() {
    JButton btnCreateMovie = new JButton(createMovie);
    guiPanel pnl = new guiPanel();
    GridBagHelper gbh = new GridBagHelper(pnl);
    gbh.colSpace = 3;
    gbh.addRow(d_record, d_stop, btnCreateMovie, new JButton(createScreenshot));
    gbh.finalizeRows();
    return pnl;
  }

  /**
   * Stop is enabled unless STOPPED. The record button shows the record icon when PAUSED or
   * STOPPED, since pressing it resumes or starts, and the pause icon while RECORDING.
   */
  private void sync() {
    // update icons
    VideoRecState state = d_mediator.session.get(Session.VIDEO_RECORD);
    d_stop.setEnabled(state != VideoRecState.STOPPED);
    switch (state) {
      case PAUSED:
      case STOPPED:
        setMediaIcons(d_record, "Record");
        break;
      case RECORDING:
        setMediaIcons(d_record, "PauseRec");
        break;
    }
  }

  // - OBSERVERS---------------------------------------------------------------------------------------------------------------

  @Override
  public void update(Events events) {
    // Only Session events for results being attached or detached, or a VIDEO_RECORD change,
    // trigger a redraw; other events are ignored.
    Session session = d_mediator.getSession();
    IEventRecord result = events.getEvents(Session.class);
    if (result.isChanged(session, PATHFINDER_RESULTS_ATTACHED) ||
        result.isChanged(session, PATHFINDER_RESULTS_DETACHED) ||
        result.isChanged(session, Session.VIDEO_RECORD)) {
      sync();
    }
  }
}
