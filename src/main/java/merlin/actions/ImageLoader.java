/*
 * Supplies BGImageDlg with a file chooser and an image loader. The chooser starts in the
 * remembered open directory and saves the chosen file's folder for next time. The loader reads the
 * file through ImageManager and pairs it with a default transform anchored at the model origin, at
 * the Z given in the constructor.
 */
package merlin.actions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.gui.BGImageDlg.IImageLoader;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;

/**
 * background image loader, used by BGImageDlg
 */
class ImageLoader implements IImageLoader
{
	/**
	 * The default height, in whatever unit it was given, for the model anchor of loaded images; it
	 * is converted to the geometry length unit on load.
	 */
	public final UnitDouble d_defZ;

	public ImageLoader(final UnitDouble defZ)
	{
		d_defZ = defZ;
	}

	@Override public File choose(Component parent, File current)
	{
		final File result = new guiJFXFileChooser(current == null ? null : current.getAbsolutePath(), (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA).showOpenDialog();
		// A cancelled chooser (null) leaves the remembered directory unchanged.
		if (result != null)
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, result.getParent());
		return result;
	}

	@Override public Pair<Image,BGImageXform> load(File file) throws IOException
	{
		final IImage img = ImageManager.getImage(file.getAbsolutePath());
		// A file ImageManager cannot read becomes an IOException with a translated message.
		if (img == null)
			throw new IOException(Intl.intl("Could not load image."));

		// default transformation: model anchor at the origin, at the default z
		BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)), null, null, Double.NaN, 0.0);

		// The loaded image is cast to Image, because the dialog's pair holds that concrete type
		// rather than IImage.
		return new Pair<Image, BGImageXform>((Image) img, xform);
	}
}
