/*
 * A dialog that hosts MoviePnl, which edits movie export settings: compressor, quality preset or
 * custom size and frame rate, playback speed, time range, level of detail and whether to watch the
 * result. Settings move between the panel and an IPropertySet through load and save, keyed by the
 * TypedProp constants. Picking a preset fills the size and frame-rate fields and hides them, while
 * CUSTOM shows them for editing. load selects the preset that matches the loaded values.
 * validateData rejects a missing compressor or an empty time range and, for custom sizes, can
 * round width and height up to multiples of 4.
 */
package results.nativebuffered.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.video.VideoCompressorDlg;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

public class MovieDlg extends guiDialog {
	private static final long serialVersionUID = -5036518071295187830L;
	private final MoviePnl d_pnl;
	
	public MovieDlg(final Window owner, final String title, final IVideoCompressors.Type defaultCompressor,
			final List<IVideoCompressor> compressors, final Supplier<Dimension> dfltSize, final IUnitSrc unitSrc,
			final UnitDouble tmin, final UnitDouble tmax) {
		super(owner, title, 9);
		
		d_pnl = new MoviePnl(defaultCompressor, compressors, dfltSize, unitSrc, tmin, tmax);
		
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(d_pnl, BorderLayout.CENTER);
	}
	
	public void load(IPropertySet src) { d_pnl.load(src); }
	public void save(IPropertySet tgt) { d_pnl.save(tgt); }
	
	/**
	 * Rounds up, not to the nearest value: 1918 gives 4*(479+1)=1920, while 1080 is returned
	 * unchanged.
	 */
	static int roundNearestMultipleOf4(int x) {
		if(x % 4 == 0) return x;
		return 4 * ((x / 4) + 1);
	}

	/**
	 * The panel keeps the chosen compressor in a field, since it has no editor of its own, and
	 * keeps every other setting in its widgets. load and save read and write those widgets
	 * directly.
	 */
	public static class MoviePnl extends guiPanel {
		private static final long serialVersionUID = -3726290301854534931L;

		/**
		 * Frames-per-second unit used for FRAMERATE, for every preset frame rate and when loading
		 * or saving the rate field.
		 */
		final static Unit FPS_UNIT = Unit.ONE.label(Intl.intl("frames")).divide(SI.SECOND);
		/**
		 * Property keys used by load and save, each with a numeric id. The values after the id act
		 * as defaults: a 1080p30 size, 30 fps, speed 1.0, a range of 0 to 0 s, LOD off and
		 * watching on.
		 */
		public final static TypedProp<IVideoCompressor> COMPRESSOR = TypedProps.newProp(622474, IVideoCompressor.class);
		public final static TypedProp<Dimension> SIZE = TypedProps.newProp(1017850, Dimension.class, Quality.HD_1080p30.size);
		public final static TypedProp<UnitDouble> FRAMERATE = TypedProps.newProp(11110219, UnitDouble.class, new UnitDouble(30.0, FPS_UNIT));
		public final static TypedProp<Double> SPEED = TypedProps.newProp(17970303, 1.0);
		/**
		 * The default range runs from 0 s to 0 s, which validateData rejects as start not less
		 * than end until one bound is changed.
		 */
		public final static TypedProp<UnitDouble[]> TRANGE = TypedProps.newGenericProp(159099567, UnitDouble[].class,
				new UnitDouble[] {new UnitDouble(0.0, SI.SECOND), new UnitDouble(0.0, SI.SECOND)});
		public final static TypedProp<Boolean> LOD = TypedProps.newProp(4401551, false);
		public final static TypedProp<Boolean> WATCH_WHEN_FINISHED = TypedProps.newProp(10060794, true);

		private final List<IVideoCompressor> d_compressors;
		private final HTMLBtn d_compressorBtn;
		private final guiComboBox<Quality> d_qualityCombo;
		private final ValueField<Integer> d_widthFld, d_heightFld;
		private final ValueField<Double> d_frameRateFld, d_speedFld;
		private final ValueField<UnitDouble> d_tmin, d_tmax;
		private final guiCheckBox d_lodCB, d_watchCB;
		
		/**
		 * Current compressor, or null when there is none. It is shown as the button text and must
		 * be non-null for validateData to pass.
		 */
		private IVideoCompressor d_compressor = null;

		public MoviePnl(IVideoCompressors.Type defaultCompressor,
						final List<IVideoCompressor> compressors,
						final Supplier<Dimension> dfltSize,
						final IUnitSrc unitSrc,
						final UnitDouble tmin, final UnitDouble tmax) {
			// CODEC SETTINGS GROUP
			d_compressor = !compressors.isEmpty() ? compressors.iterator().next() : null;
			d_compressors = compressors;
			d_compressorBtn = new HTMLBtn("");
			// The chooser opens seeded with the current compressor. Only a doModal result of 1
			// adopts the chosen one, marks the panel modified and refreshes the button label.
			d_compressorBtn.addActionListener(e -> {
				VideoCompressorDlg dlg = new VideoCompressorDlg(SwingUtilities.getWindowAncestor(MoviePnl.this),
						Intl.intl("Choose Video Compressor"), defaultCompressor, compressors, true);
				dlg.load(d_compressor);
				if(dlg.doModal() == 1) {
					d_compressor = dlg.save();
					setModified(true);
					syncCompressor();
				}
			});
	
			// VIDEO SIZE GROUP
			d_qualityCombo = new guiComboBox<>(Quality.values());
			// Shows each preset's description, for example "1080p 30fps (1920x1080)", instead of
			// the enum constant name.
			d_qualityCombo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 3702490324781075158L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int i, boolean b1, boolean b2) {
					super.getListCellRendererComponent(list, value, i, b1, b2);
					setText(((Quality)value).description);
					return this;
				}
			});
			
			d_widthFld = format(ValueFields.intFld(IntVR.above(0, false)));
			d_heightFld = format(ValueFields.intFld(IntVR.above(0, false)));
			JButton windSizeBtn = new JButton(Intl.intl("Use window size"));
			// This button sits in the row hidden for presets, so it can only be pressed under
			// CUSTOM. It copies the supplier's size into both fields.
			windSizeBtn.addActionListener(e -> {
				Dimension dim = dfltSize.get();
				d_widthFld.setValue(dim.width);
				d_heightFld.setValue(dim.height);
			});
			
			d_frameRateFld = format(ValueFields.doubleFld(DoubleVR.above(0.0, false)));
			// Swing also fires a DESELECTED event for the previous item, so filtering on SELECTED
			// keeps syncQuality to one run per change.
			d_qualityCombo.addItemListener(e -> { if(e.getStateChange() != ItemEvent.SELECTED) return;
				syncQuality();
			});
			
			d_speedFld = format(ValueFields.doubleFld(DoubleVR.above(0.0, false)));
			// Both time fields are each bounded to [tmin, tmax] inclusive. The ordering between
			// them is checked only in validateData.
			d_tmin = format(ValueFields.udFld(unitSrc, UnitDoubleVR.between(tmin, tmax, true, true)));
			d_tmax = format(ValueFields.udFld(unitSrc, UnitDoubleVR.between(tmin, tmax, true, true)));
			d_lodCB = new guiCheckBox(Intl.intl("Enabled Level of Detail"));
			
			d_watchCB = new guiCheckBox(Intl.intl("Watch movie when finished"));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(Intl.intl("Compressor:"), d_compressorBtn, 0);
			gbh.addRow(Intl.intl("Quality:"), d_qualityCombo, 0);
			// The "quality" group wraps the size and frame-rate rows so syncQuality can show or
			// hide them together.
			gbh.beginGroup("quality");
			gbh.addRow(Intl.intl("Video Size:"), d_widthFld, "x", d_heightFld, Intl.intl("pixels"), windSizeBtn);
			gbh.addRow(Intl.intl("Framerate:"), d_frameRateFld, Intl.intl("frames/second"), 0);
			gbh.endGroup();
			gbh.addRow(Intl.intl("Speed:"), d_speedFld, "X", 0);
			gbh.addRow(Intl.intl("Time Range:"), d_tmin, Intl.intl("to"), d_tmax);
			gbh.addRow(d_lodCB, 0);
			gbh.addRow(d_watchCB, 0);
			gbh.finalizeRows();
			
			sync();
		}

		private static <T> ValueField<T> format(ValueField<T> fld) {
			fld.setColumns(6);
			return fld;
		}

		private void sync() {
			syncQuality(); syncCompressor();
		}
		/**
		 * A preset overwrites width, height and frame rate with its own values, while CUSTOM
		 * leaves whatever the fields hold. The frame rate is read in 1/s, and the panel is
		 * repacked because the group's visibility changes its size.
		 */
		private void syncQuality() {
			Quality quality = (Quality) d_qualityCombo.getSelectedItem();
			boolean use_custom = (quality == Quality.CUSTOM);
			setGroupVisible("quality", use_custom);

			if(!use_custom) {
				d_widthFld.setValue(quality.size.width);
				d_heightFld.setValue(quality.size.height);
				d_frameRateFld.setValue(quality.framerate.get(Unit.ONE.divide(SI.SECOND)));
			}
			
			repack();
		}
		/**
		 * Does nothing while the panel is not yet in a window, as during the constructor.
		 */
		private void repack() {
			Window w = SwingUtilities.getWindowAncestor(this);
			if(w != null) w.pack();
		}
		private void syncCompressor() {
			String descr = (d_compressor != null) ? (String) d_compressor.get(IVideoCompressor.DESCRIPTION)
					: Intl.intl("<none>");
			d_compressorBtn.setText(descr);
			repack();
		}

		/**
		 * The fields are filled first and the preset is matched afterwards. For example, 1920x1080
		 * at 30 fps selects HD_1080p30, whose listener rewrites the same values, while 1920x1080
		 * at 25 fps selects CUSTOM and keeps the loaded numbers.
		 */
		public void load(IPropertySet src) {
			d_compressor = src.get(COMPRESSOR);
			
			Dimension dim = src.get(SIZE);
			d_widthFld.setValue(dim.width);
			d_heightFld.setValue(dim.height);

			UnitDouble ud_frate = src.get(FRAMERATE);
			d_frameRateFld.setValue(ud_frate.get(FPS_UNIT));

			UnitDouble[] tminmax = src.get(TRANGE);
			d_tmin.setValue(tminmax[0]);
			d_tmax.setValue(tminmax[1]);
			d_lodCB.setSelected(src.get(LOD));
			d_watchCB.setSelected(src.get(WATCH_WHEN_FINISHED));
			d_speedFld.setValue(src.get(SPEED));
			
			Quality quality = Quality.get(dim.width, dim.height, ud_frate);
			d_qualityCombo.setSelectedItem(quality);
			sync();
		}
		/**
		 * Size and frame rate always come from the fields. Under a preset the hidden fields still
		 * hold that preset's values, so the saved data matches the selection.
		 */
		public void save(IPropertySet tgt) {
			tgt.setIfNotDefault(COMPRESSOR, d_compressor);
			tgt.setIfNotDefault(SIZE, new Dimension(d_widthFld.getValue(), d_heightFld.getValue()));
			tgt.setIfNotDefault(FRAMERATE, new UnitDouble(d_frameRateFld.getValue(), FPS_UNIT));
			tgt.setIfNotDefault(TRANGE, new UnitDouble[] { d_tmin.getValue(), d_tmax.getValue()});
			tgt.setIfNotDefault(LOD, d_lodCB.isSelected());
			tgt.setIfNotDefault(WATCH_WHEN_FINISHED, d_watchCB.isSelected());
			tgt.setIfNotDefault(SPEED, d_speedFld.getValue());
		}
		/**
		 * Checks run in order: the superclass check, the compressor, the time range, then the
		 * custom size. The first failure returns false. Message dialogs appear only when
		 * userInitiated is true.
		 */
		@Override
		public boolean validateData(boolean userInitiated, boolean showError) {
			if(!super.validateData(userInitiated, showError)) return false;
			
			if(d_compressor == null) {
				if(userInitiated) JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
						Intl.intl("A compressor must be selected."), Intl.intl("No Compressor Selected"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// The comparison uses zero tolerance, so equal start and end times also fail.
			if(d_tmin.getValue().ge(d_tmax.getValue(), 0.0)) {
				if(userInitiated) JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
						Intl.intl("The start time must be less than the end time."),
						Intl.intl("Time Range Invalid"), JOptionPane.ERROR_MESSAGE);
				if(showError) d_tmin.requestFocus();
				return false;
			}
			
			if(d_qualityCombo.getSelectedItem() == Quality.CUSTOM) {
				int width = d_widthFld.getValue(), height = d_heightFld.getValue();
				
				if((width % 4 != 0) || (height % 4 != 0)) {
					// Interactive checks ask Yes/No/Cancel. Otherwise, showError rounds without
					// asking and the remaining case keeps the size. Cancel, or closing the prompt,
					// falls to the final branch and fails validation. Example: 1918x1080 becomes
					// 1920x1080.
					int choice = -1;
					
					if(userInitiated) choice = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
							Intl.intl("Some compressors require that the video width and/or height be a\n"
									+ "multiple of 4. Do you want the width and height to be rounded up\n"
									+ "to the nearest multiple of 4?"),
							Intl.intl("Possible Size Incompatibility"), JOptionPane.YES_NO_CANCEL_OPTION);
					else if(showError) choice = JOptionPane.YES_OPTION;
					else choice = JOptionPane.NO_OPTION;
					
					if(choice == JOptionPane.YES_OPTION) {
						width = roundNearestMultipleOf4(width);
						height = roundNearestMultipleOf4(height);
						d_widthFld.setValue(width);
						d_heightFld.setValue(height);
						
						System.out.printf("Setting resolution to %d x %d%n", width, height);
						
					} else if(choice == JOptionPane.NO_OPTION) {
						// do nothing
					} else {
						return false;
					}
				}
			}
			
			return true;
		}

		/**
		 * Presets pair a size with a frame rate. CUSTOM has a null size and frame rate, so code
		 * must check for it before reading either.
		 */
		enum Quality {
			UHD_4kp60(Intl.intl("4k UHD 60fps"), 3840, 2160, 60),
			UHD_4kp30(Intl.intl("4k UHD 30fps"), 3840, 2160, 30),
			UHD_4kp24(Intl.intl("4k UHD 24fps"), 3840, 2160, 24),
			
			HD_1080p60(Intl.intl("1080p 60fps"), 1920, 1080, 60),
			HD_1080p30(Intl.intl("1080p 30fps"), 1920, 1080, 30),
			HD_1080p24(Intl.intl("1080p 24fps"), 1920, 1080, 24),
			
			HD_720p60(Intl.intl("720p 60fps"), 1280, 720, 60),
			HD_720p30(Intl.intl("720p 30fps"), 1280, 720, 30),
			HD_720p24(Intl.intl("720p 24fps"), 1280, 720, 24),
			
			SD_480p60(Intl.intl("480p 60fps"), 640, 480, 60),
			SD_480p30(Intl.intl("480p 30fps"), 640, 480, 30),
			SD_480p24(Intl.intl("480p 24fps"), 640, 480, 24),
			
			CUSTOM(Intl.intl("Custom"));
			
			public final String description;
			public final Dimension size;
			public final UnitDouble framerate;
			
			Quality(String desc, int width, int height, double fps) {
				// Appends the size to the translated label, for example "720p 30fps (1280x720)".
				this.description = String.format("%s (%dx%d)", desc, width, height);
				this.size = new Dimension(width, height);
				this.framerate = new UnitDouble(fps, FPS_UNIT);
			}
			Quality(String custom) { this.description = custom; this.size = null; framerate = null; }
			
			/**
			 * Returns the first preset whose size matches exactly and whose frame rate is within
			 * 1e-9. When nothing matches, CUSTOM is returned. No two presets share a size and
			 * rate, so declaration order does not change the result.
			 */
			public static Quality get(int width, int height, UnitDouble fps) {
				for(Quality q : values()) {
					if(q.size != null && q.size.width == width && q.size.height == height && q.framerate.epsilonEquals(fps, 1.0e-9)) return q;
				}
				
				return Quality.CUSTOM;
			}
		}
	}
}
