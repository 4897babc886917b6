/*
 * Adds a new background image. run takes the active floor's working Z as the default height and
 * shows the background-image dialog through data.ui. If the dialog is cancelled it stops.
 * Otherwise it builds a BGImage from the result and, under the write lock and inside one undo
 * step, places it in the scene's image group and selects it. editBGImage and applyBGInfo let other
 * code reuse the same dialog and copy its result onto an existing image.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.mv.MerlinColors;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.gui.BGImageDlg.Colors;
import thunderheadeng.scene3d.gui.BGImageDlg.IImageLoader;
import thunderheadeng.scene3d.gui.BGImageDlg.ImageInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

// add a new background image
public class AddBGImage extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("New Background Image..."), EntryPointFactory.backgroundImageIcon);

	@Override public void run(final MerlinApp app, final MerlinData data)
	{
		final IntermediateGraphicsXfer<String> xfer = new IntermediateGraphicsXfer<>();
		try
		{
			// The new image's model anchor starts at this Z, passed through to ImageLoader.
			final UnitDouble defZ = data.activeFloor().getWorkingZ();
			final BGImageDlg.ImageInfo info = data.ui(() -> newBGImage(app.getMainFrame(), defZ, xfer));
			// A null result means the dialog was cancelled, so nothing is added and no undo step
			// is opened.
			if (info == null)
				return;

			final BGImage bgImage = new BGImage(info.image.getFilename(), info.image);
			applyBGInfo(bgImage, info);

			try (MerlinData.WriteLock dummy = data.lockWrite())
			{
				Undo.begin(Intl.intl("New Image"));
				addBGImage(data, bgImage);
				Undo.end(data);
			}
		}
		finally
		{
			// Runs on every exit path, including cancel and exceptions, so the transfer is always
			// released once the dialog is done.
			xfer.release();
		}
	}

	public static ImageInfo newBGImage(final Window parent, final UnitDouble defZ, final IntermediateGraphicsXfer<String> xfer)
	{
		return showBGImageDlg(parent, null, xfer, defZ);
	}

	public static ImageInfo editBGImage(final Window parent, final BGImage bgImage, final IntermediateGraphicsXfer<String> xfer)
	{
		// Seeds the dialog with the image's current anchor height, wrapped in the geometry length
		// unit, so reloading keeps the image at its existing Z.
		final double currentZ = bgImage.getAnchorModel().z();

		return showBGImageDlg(parent, bgImage, xfer, new UnitDouble(currentZ,Geometry.LENGTH_UNIT));
	}

	private static ImageInfo showBGImageDlg(final Window parent, final BGImage bgImage, final IntermediateGraphicsXfer<String> xfer, final UnitDouble defZ)
	{
		final MerlinApp app = MerlinApp.getApp();

		// Axis, axis box, axis text, background and origin colours come from the app's colour
		// manager, so the dialog preview matches the main view.
		final Map<Colors, java.awt.Color> colors = new HashMap<>();
		colors.put(Colors.AXIS, app.getColorManager().getColor(MerlinColors.AXIS_COLOR));
		colors.put(Colors.AXIS_BOX, app.getColorManager().getColor(MerlinColors.AXIS_BOX_COLOR));
		colors.put(Colors.AXIS_TEXT, app.getColorManager().getColor(MerlinColors.AXIS_TEXT_COLOR));
		colors.put(Colors.BACKGROUND, app.getColorManager().getColor(MerlinColors.BACKGROUND_COLOR));
		colors.put(Colors.ORIGIN, app.getColorManager().getColor(MerlinColors.ORIGIN2D_COLOR));

		final IImageLoader loader = new ImageLoader(defZ);

		// With no existing image the dialog opens empty (new-image mode); otherwise it starts from
		// the image, its transform and its opacity.
		ImageInfo active = null;
		if (bgImage != null)
			active = new ImageInfo(bgImage.getImage(), bgImage.getTransformInfo(), bgImage.getOpacity());
		return BGImageDlg.editImage(parent, app.getModelView().getRenderComp(), app.getColorManager(), colors, loader, app.getUnitSystem().getLength(), xfer, active);
	}

	public static void applyBGInfo(final BGImage bgImage, final ImageInfo info)
	{
		bgImage.setImage(info.image);
		bgImage.setFilename(info.image.getFilename());
		// Raw model-space values from the dialog are wrapped in the geometry length and angle
		// units before being stored.
		bgImage.setTransformInfo(info.xform.anchorImage, new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT), info.xform.aImage, info.xform.bImage, new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT), new UnitDouble(info.xform.abAngle, Geometry.ANGLE_UNIT));
		bgImage.setOpacity(info.opacity);
	}

	public static void addBGImage(final MerlinData data, final RasterImage bgImage)
	{
		final ImageGroup parent = getBGGroup(data);

		// The delete undo entry is recorded before the insert, so undo removes the image. The
		// selection snapshot is taken before the selection is replaced, so undo restores what was
		// selected before.
		Undo.insertUndoEntry_delete(data, parent, bgImage);
		parent.add(bgImage);
		Undo.insertUndoEntry_restoreSelection(data);
		data.selection.set(bgImage);
	}

	// gets the bg image group, creating it if it doesn't exist (in which case an undo entry is added)
	private static ImageGroup getBGGroup(final MerlinData data)
	{
		final Collection<ImageGroup> groups = data.sceneGeom.getMembers(ImageGroup.class);
		// If several image groups exist, the first one found is used.
		if (!groups.isEmpty())
			return groups.iterator().next();

		final ImageGroup group = new ImageGroup();

		Undo.insertUndoEntry_delete(data, data.sceneGeom, group);
		// Index 0 puts the group at the front of the scene members. Its own undo entry means
		// undoing a first image also removes the group it created.
		data.sceneGeom.insert(Arrays.asList(group), 0); // insert background group at the start

		return group;
	}
}
