/*
 * Converts between stored preference keys and the property sets that the movie and screenshot
 * dialogs load and save. Each load builds a fresh PropertySet from the stored values, falling back
 * to the defaults declared on the keys, and each save writes the dialog's values back key by key.
 * The movie framerate is stored as a plain number of frames per second and wrapped in a per-second
 * unit when loaded.
 */
package results.nativebuffered.mv;

import static org.jscience.physics.units.SI.SECOND;

import java.awt.Dimension;
import java.util.List;

import org.jscience.physics.units.Unit;

import results.nativebuffered.gui.MovieDlg.MoviePnl;
import results.nativebuffered.gui.ScreenshotDlg.ScreenshotPnl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.video.IVideoCompressor;

public class MVPrefs {

  // - CONSTANTS---------------------------------------------------------------------------------------------------------------

  private static final Unit FPS_UNIT = Unit.ONE.divide(SECOND);

  // live video compressor
  public static final VideoCompressorPrefs LIVEVIDEO_COMPRESSOR = new VideoCompressorPrefs("RTVideo");

  // movie prefs
  public static final VideoCompressorPrefs MOVIE_COMPRESSOR = new VideoCompressorPrefs("VideoCreate");
  /**
   * These defaults, 1920 by 1080 at 30 fps, apply when nothing is stored; the width and height are
   * kept as separate keys and joined into a Dimension on load.
   */
  public static final TypedProp<Integer> MOVIE_WIDTH = TypedProps.newProp("VideoCreate.width", 1920);
  public static final TypedProp<Integer> MOVIE_HEIGHT = TypedProps.newProp("VideoCreate.height", 1080);
  public static final TypedProp<Double> MOVIE_FRAMERATE = TypedProps.newProp("VideoCreate.framerate", 30.);
  public static final TypedProp<Boolean> MOVIE_LOD = TypedProps.newProp("VideoCreate.enableLOD", false);
  public static final TypedProp<Boolean> MOVIE_WATCH_WHEN_FINISHED = TypedProps.newProp("VideoCreate.watchWhenFinished", true);

  // screenshot prefs
  public static final TypedProp<Integer> SCREENSHOT_WIDTH = TypedProps.newProp("SSCreate.width", 1920);
  public static final TypedProp<Integer> SCREENSHOT_HEIGHT = TypedProps.newProp("SSCreate.height", 1080);
  public static final TypedProp<Boolean> SCREENSHOT_LOD = TypedProps.newProp("SSCreate.enableLOD", false);
  public static final TypedProp<Boolean> SCREENSHOT_VIEW_WHEN_FINISHED = TypedProps.newProp("SSCreate.viewWhenFinished", true);

  // - OPERATIONS--------------------------------------------------------------------------------------------------------------

  public static IPropertySet loadMoviePrefs(TeciProps props, List<IVideoCompressor> compressors) {
    // The stored compressor is resolved against the compressors available for the chosen type;
    // createMovie fills in a default when COMPRESSOR comes back null.
    PropertySet vals = new PropertySet();
    vals.setIfNotDefault(MoviePnl.COMPRESSOR, MOVIE_COMPRESSOR.load(props, compressors));
    // A stored 30.0 becomes a UnitDouble of 30 per second.
    vals.setIfNotDefault(MoviePnl.FRAMERATE, new UnitDouble(props.get(MOVIE_FRAMERATE), FPS_UNIT));
    vals.setIfNotDefault(MoviePnl.SIZE, new Dimension(props.get(MOVIE_WIDTH), props.get(MOVIE_HEIGHT)));
    vals.setIfNotDefault(MoviePnl.LOD, props.get(MOVIE_LOD));
    vals.setIfNotDefault(MoviePnl.WATCH_WHEN_FINISHED, props.get(MOVIE_WATCH_WHEN_FINISHED));
    return vals;
  }

  /**
   * The casts rely on the dialog leaving SIZE as a Dimension and FRAMERATE as a UnitDouble; the
   * framerate is converted back to frames per second, so 25 per second is stored as 25.0.
   */
  public static void saveMoviePrefs(TeciProps props, IPropertySet vals) {
    MOVIE_COMPRESSOR.save(props, vals.get(MoviePnl.COMPRESSOR));
    props.setIfNotDefault(MOVIE_WIDTH, ((Dimension) vals.get(MoviePnl.SIZE)).width);
    props.setIfNotDefault(MOVIE_HEIGHT, ((Dimension) vals.get(MoviePnl.SIZE)).height);
    props.setIfNotDefault(MOVIE_FRAMERATE, ((UnitDouble) vals.get(MoviePnl.FRAMERATE)).get(FPS_UNIT));
    props.setIfNotDefault(MOVIE_LOD, vals.get(MoviePnl.LOD));
    props.setIfNotDefault(MOVIE_WATCH_WHEN_FINISHED, vals.get(MoviePnl.WATCH_WHEN_FINISHED));
  }

  /**
   * Screenshots have no compressor or framerate, only size, LOD and view-when-finished.
   */
  public static IPropertySet loadScreenshotPrefs(TeciProps props) {
    PropertySet vals = new PropertySet();
    vals.setIfNotDefault(ScreenshotPnl.SIZE, new Dimension(props.get(SCREENSHOT_WIDTH), props.get(SCREENSHOT_HEIGHT)));
    vals.setIfNotDefault(ScreenshotPnl.LOD, props.get(SCREENSHOT_LOD));
    vals.setIfNotDefault(ScreenshotPnl.VIEW_WHEN_FINISHED, props.get(SCREENSHOT_VIEW_WHEN_FINISHED));
    return vals;
  }

  /**
   * A Dimension of 800 by 600 is split into 800 under width and 600 under height.
   */
  public static void saveScreenshotPrefs(TeciProps props, IPropertySet vals) {
    props.setIfNotDefault(SCREENSHOT_WIDTH, ((Dimension) vals.get(ScreenshotPnl.SIZE)).width);
    props.setIfNotDefault(SCREENSHOT_HEIGHT, ((Dimension) vals.get(ScreenshotPnl.SIZE)).height);
    props.setIfNotDefault(SCREENSHOT_LOD, vals.get(ScreenshotPnl.LOD));
    props.setIfNotDefault(SCREENSHOT_VIEW_WHEN_FINISHED, vals.get(ScreenshotPnl.VIEW_WHEN_FINISHED));
  }
}
