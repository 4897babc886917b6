/*
 * Presents a dialog for the settings used when generating a model from imported geometry, and
 * copies those settings to and from an IPropertySet. The constructor builds every control and lays
 * them out with GridBagHelper in titled, indented sections. It also wires Load Defaults to reload
 * from an empty property set. load and save both go through processProps, which pairs each control
 * with its property key in one fixed list, so the two directions stay symmetric. The constructor
 * never calls load, so the controls keep their initial state until load runs or Load Defaults is
 * pressed.
 */
package merlin.actions.floorextract;

import static merlin.Intl.intl;
import static merlin.actions.floorextract.GenerateModelFromBIMProps.*;

import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;

import merlin.data.ImportType;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

public class GenerateModelPropsDlg extends guiDialog
{
	private static final long serialVersionUID = 3835847081061528527L;
	
	/**
	 * Each setting has one control, and processProps pairs each control with its property key, so
	 * adding a control here also needs a matching line there.
	 */
	private final guiCheckBox d_nameFromImportedGeom;
	private final ValueField<UnitDouble> d_maxSlope;
	private final ValueField<UnitDouble> d_maxHeadHeight, d_maxStairRiser, d_maxStairTreadGap;
	private final guiCheckBox d_closeGaps;
	private final ValueField<UnitDouble> d_gapTolerance;
	private final guiCheckBox d_delSmallRooms;
	private final ValueField<UnitDouble> d_minRoomArea;
	private final guiCheckBox d_delRoomsInSolids;
	private final guiCheckBox d_topsOfSolids;
	private final guiCheckBox d_extractDoors;
	private final guiCheckBox d_extractStairs;
	private final ValueField<UnitDouble> d_minStairWidth;
	/**
	 * These two are built even when genOccupantsAndProfiles is false. They are then left out of
	 * the layout but are still loaded and saved by processProps, so a load followed by a save
	 * writes back the loaded values.
	 */
	private final guiCheckBox d_generateOccupants;
	private final guiCheckBox d_generateProfiles;
	
	/**
	 * Creates a dialog for editing the settings used to generate a model from imported geometry.
	 * 
	 * @param parent
	 * @param genOccupantsAndProfiles whether to show the occupant and profile settings
	 */
	public GenerateModelPropsDlg(Window parent, boolean genOccupantsAndProfiles)
	{
		super(parent, intl("Generate Settings"), 9);
		
		// Builds a label that carries a tooltip, for rows whose label is a separate component from
		// the field it describes.
		BiFunction<String, String, guiLabel> labSet = (text, tip) -> {
			guiLabel lab = new guiLabel(text);
			lab.setToolTipText(tip);
			return lab;
		};
		
		/*
		 * Global settings
		 */
		
		d_nameFromImportedGeom = new guiCheckBox(intl("Use imported names"));
		d_nameFromImportedGeom.setToolTipText(intl("Sets the names of resulting objects to the names of the imported objects from which they derived."));
		
		/*
		 * Model props
		 */
		
		guiLabel lab_maxSlope = labSet.apply(intl("Max slope:"), intl("Maximum traversable slope of 3D geometry."));
		// The slope filter is given in radians. The length fields below use metres and the area
		// field uses square metres.
		d_maxSlope = MerlinValueFields.udFld(7);
		d_maxSlope.setFilter(UnitDoubleVR.above(0, SI.RADIAN, true));
		
		guiLabel lab_headHeight = labSet.apply(intl("Max head height:"), intl("Height at which to cut obstructions from the floor."));
		d_maxHeadHeight = MerlinValueFields.udFld(0);
		d_maxHeadHeight.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		// The riser, tread gap and stair width fields have no label variables because their
		// labelled rows are built inline in the stair group below.
		d_maxStairRiser = MerlinValueFields.udFld(0);
		d_maxStairRiser.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		d_maxStairTreadGap = MerlinValueFields.udFld(0);
		d_maxStairTreadGap.setFilter(UnitDoubleVR.above(0, SI.METER, true));
		
		d_delRoomsInSolids = new guiCheckBox(intl("Exclude rooms in solids"));
		d_delRoomsInSolids.setToolTipText(intl("Whether to exclude rooms from the result that appear to "
				+ "be inside solid objects, such as walls."));
		
		d_topsOfSolids = new guiCheckBox(intl("Generate from tops of solids"));
		d_topsOfSolids.setToolTipText(intl("For solid floor objects, only try to generate rooms from the top faces of the objects."));
		
		d_closeGaps = new guiCheckBox(intl("Close gaps smaller than:"));
		d_closeGaps.setToolTipText(intl("Whether to close gaps between room boundaries that are smaller than "
				+ "the specified value (e.g. area behind a desk)."));
		d_gapTolerance = MerlinValueFields.udFld(0);
		d_gapTolerance.setFilter(UnitDoubleVR.above(0, SI.METER, true));
		
		d_delSmallRooms = new guiCheckBox(intl("Exclude rooms with area less than:"));
		d_delSmallRooms.setToolTipText(intl("Whether to exclude rooms with area less than the specified value."));
		d_minRoomArea = MerlinValueFields.udFld(4);
		d_minRoomArea.setFilter(UnitDoubleVR.above(0, SI.METER.pow(2), true));
		
		d_extractStairs = new guiCheckBox(intl("Generate stairs"));
		// The tooltip starts with <html> so Swing renders the bold markup. The import type name is
		// inserted by String.format after translation, so a translated string must keep its %s
		// placeholder.
		d_extractStairs.setToolTipText("<html>" + String.format(intl("Whether to generate Pathfinder stairs from imported objects "
				+ "with <b>Import Type</b>, %s."), ImportType.STAIR.name));
		d_extractDoors = new guiCheckBox(intl("Generate doors"));
		d_extractDoors.setToolTipText("<html>" + String.format(intl("Whether to generate Pathfinder doors "
				+ "from imported objects with <b>Import Type</b>, %s."), ImportType.DOOR.name));
		d_minStairWidth = MerlinValueFields.udFld(0);
		d_minStairWidth.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		d_generateOccupants = new guiCheckBox(intl("Generate occupants"));
		d_generateOccupants.setToolTipText("<html>" + String.format(intl("Whether to generate occupants "
				+ "from properties of imported objects with <b>Import Type</b>, %s."), ImportType.ROOM.name));
		d_generateProfiles = new guiCheckBox(intl("Generate profiles"));
		d_generateProfiles.setToolTipText("<html>" + String.format(intl("Whether to generate profiles "
				+ "defined by imported objects with <b>Import Type</b>, %s."), ImportType.BUILDING.name));
		
		JButton b_loadDefaults = new JButton(intl("Load Defaults"));
		// endGroup assigns this inside the layout block, and it is used after the block to link
		// the stair rows to the stairs checkbox.
		ComponentGroup2 stairProps;
		{
			// Rows are added in display order, and every indent must be matched by an unindent,
			// including the nested pair around the stair group.
			final GridBagHelper gbh = new GridBagHelper(getDialogPane());
			gbh.addTitle(intl("Walking Surface"));
			gbh.indent();
			gbh.addRow(lab_maxSlope, d_maxSlope, 0);
			gbh.addRow(lab_headHeight, d_maxHeadHeight, 0);
			gbh.addRow(d_topsOfSolids, 0);
			gbh.addRow(d_delRoomsInSolids, 0);
			gbh.addRow(d_closeGaps, d_gapTolerance, 0);
			gbh.addRow(d_delSmallRooms, d_minRoomArea, 0);
			gbh.unindent();
			
			gbh.addTitle(intl("Components"));
			gbh.indent();
			gbh.addRow(d_nameFromImportedGeom, 0);
			gbh.addRow(d_extractDoors, 0);
			gbh.addRow(d_extractStairs, 0);
			{
				gbh.indent();
				// The three stair rows are collected into one group so they can be linked to the
				// stairs checkbox as a unit.
				gbh.beginGroup("stair");
				{
					gbh.addRow(labSet.apply(intl("Max vertical step distance:"), intl("The maximum distance between one step and the next above or below.")), d_maxStairRiser);
					gbh.addRow(labSet.apply(intl("Max horizontal step distance:"), intl("The maximum horizontal distance between the end of one step and the beginning of another.")), d_maxStairTreadGap);
					gbh.addRow(labSet.apply(intl("Min stair width:"), intl("The minimum width of resulting stairs.")), d_minStairWidth);
				}
				stairProps = gbh.endGroup();
				gbh.unindent();
			}
			gbh.unindent();
			
			// The occupant and profile rows are laid out only on request, but their controls exist
			// either way.
			if (genOccupantsAndProfiles)
			{
				gbh.addTitle(intl("Occupants"));
				gbh.indent();
				gbh.addRow(d_generateOccupants);
				gbh.addRow(d_generateProfiles);
				gbh.unindent();
			}
			
			gbh.finalizeRows();
		}
		// Load Defaults reads from a fresh, empty PropertySet, so each control shows whatever that
		// set returns for a property that was never set. Nothing is written anywhere until save is
		// called.
		b_loadDefaults.addActionListener((e) -> {
			load(new PropertySet());
		});
		
		// Set proper button text.
		JButton b_generate = getButton(1);
		b_generate.setText(intl("Generate"));
		// Clearing the preferred size lets Swing recompute it from the new text, and setting it
		// again pins that computed size.
		b_generate.setPreferredSize(null);
		b_generate.setPreferredSize(b_generate.getPreferredSize());
		// Replaces the button row with Load Defaults first, then Generate, then the dialog's
		// existing button from getButton(8).
		setButtons(b_loadDefaults, b_generate, getButton(8));
		
		// Link controls within dialog.
		guiUtil.link(d_closeGaps, d_gapTolerance);
		guiUtil.link(d_delSmallRooms, d_minRoomArea);
		guiUtil.link(d_extractStairs, stairProps);
	}
	
	/**
	 * Loads GUI values from the given property set.
	 * 
	 * @param props
	 */
	public void load(IPropertySet props)
	{
		// Each control is set from props.get under its key. The typed Prop keys make the Boolean
		// and UnitDouble values match the kind of control.
		processProps((prop, cb) -> { cb.setSelected(props.get(prop)); },
				(prop, vf) -> { vf.setValue(props.get(prop)); });
	}
	
	/**
	 * Saves GUI settings to given property set.
	 * 
	 * @param props
	 */
	public void save(IPropertySet props)
	{
		// Writes every control into props under its key, including the occupant and profile
		// checkboxes when they are not shown.
		processProps((prop, cb) -> { props.set(prop, cb.isSelected()); },
				(prop, vf) -> { props.set(prop, vf.getValue()); });
	}
	
	/**
	 * A single ordered table of control and key pairs shared by load and save. Checkboxes go to
	 * the first callback with Boolean keys, and value fields go to the second with UnitDouble
	 * keys. All 16 controls declared above appear here exactly once.
	 */
	private void processProps(BiConsumer<Prop<Boolean>, guiCheckBox> checkbox,
			BiConsumer<Prop<UnitDouble>, ValueField<UnitDouble>> valueFields)
	{
		checkbox.accept(NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom);
		
		valueFields.accept(MAX_SLOPE, d_maxSlope);
		valueFields.accept(HEAD_HEIGHT, d_maxHeadHeight);
		checkbox.accept(EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids);
		checkbox.accept(DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids);
		checkbox.accept(CLOSE_GAPS, d_closeGaps);
		valueFields.accept(CLOSE_GAP_TOLERANCE, d_gapTolerance);
		checkbox.accept(DEL_SMALL_ROOMS, d_delSmallRooms);
		valueFields.accept(MIN_ROOM_AREA, d_minRoomArea);
		checkbox.accept(EXTRACT_DOORS, d_extractDoors);
		checkbox.accept(EXTRACT_STAIRS, d_extractStairs);
		valueFields.accept(MAX_STAIR_RISER, d_maxStairRiser);
		valueFields.accept(MAX_STAIR_TREAD_GAP, d_maxStairTreadGap);
		// The stair width field is stored under MIN_COMP_WIDTH.
		valueFields.accept(MIN_COMP_WIDTH, d_minStairWidth);
		checkbox.accept(GENERATE_OCCUPANTS, d_generateOccupants);
		checkbox.accept(GENERATE_PROFILES, d_generateProfiles);
	}
}
