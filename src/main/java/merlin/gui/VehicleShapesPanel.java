package merlin.gui;

import static merlin.Intl.intl;
import static thunderheadeng.gui.GridBagHelper.REMAINING;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.BoundedStack;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.SimParams;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShape$AnimType;
import merlin.data.property.IDisplayProp;
import merlin.geom.Geometry;
import merlin.gui.guiUtil.ScenarioComp;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.Urn;

/**
 * A specialized panel for editing vehicle shapes.
 *
 */
public class VehicleShapesPanel  extends guiPanel implements IEditor<VehicleShape> { 
	
	private static final long serialVersionUID = 3499492051062585124L;

	/**
	 * The maximum distance allowed between an attached occupant position and the nearest edge of
	 * the vehicle shape.
	 */
	private static final UnitDouble MAX_NURSE_DIST = new UnitDouble(1.5, SI.METER);

	private final guiTextField d_name;
	final guiTextField d_desc;
	final ValueField<UnitDouble> d_height;
	final PolygonEditor d_vehicleShapeEditor, d_attachedAgentsSpotsEditor;
	final PointListEditor d_pivotEditor;
	final ScenarioComp<guiMultiStateCheckBox> d_allowSideways;
	/**
	 * The animation tags of the vehicle
	 */
	final IValEditor<Set<String>> d_animTags;
	final AvatarEditor d_model;
	final ValueField<UnitDouble> d_offsetx, d_offsety, d_offsetz;
	final VehicleShape2DViewCanvas d_vehicleShapeView;
	private final guiLabel d_errorLbl;
	private final ImageIcon d_warnIcon ;
	
	VehicleShapeUndo d_undo;

	JButton d_undoBtn;
	JButton d_redoBtn;
	public final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	public final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");

	private MerlinUDF d_areaField;
	private guiIntField d_corrOccField;	

	private VehicleShape d_dataObj;

	/**
	 * @param data the Merlin data object to use
	 */
	public VehicleShapesPanel(MerlinData data) {
		super();
		
		setLayout(new GridBagLayout());
		
		ScenarioComp<guiLabel> lall = lbl(VehicleShape.PROP_NAME);
		d_name = new guiTextField();
		d_name.setEditable(false); //the name is not editable here

		ScenarioComp<guiLabel> locd = lbl(VehicleShape.PROP_DESC);
		d_desc = new guiTextField();
		//editable
		d_desc.getDocument().addDocumentListener(d_comm);

		ScenarioComp<guiLabel> ib = lbl(VehicleShape.PROP_HEIGHT);
		d_height = MerlinValueFields.udFld(0);

		Supplier<ValueField<UnitDouble>> makeOffsetVal
			= ()->{ValueField<UnitDouble> val = MerlinValueFields.udFld(0); val.setColumns(6); return val;};
		ScenarioComp<guiLabel> lfl = lbl(VehicleShape.PROP_OCCAVATAR_OFFSET);
		d_offsetx = makeOffsetVal.get();
		d_offsety = makeOffsetVal.get();
		d_offsetz = makeOffsetVal.get();

		d_allowSideways = newCheckBox(VehicleShape.PROP_ALLOW_LATERAL);

		List<MultiValEditor.Entry<Set<String>, Set<String>>> combos = new ArrayList<>();
		for (VehicleShape$AnimType val : VehicleShape$AnimType.values())
			combos.add(new MultiValEditor.Entry<Set<String>, Set<String>>(val.displayName, guiUtil.encodeToHtmlLabel(val.displayDesc),
					Set.class, val.tags));

		//the 'custom' editor lets the user specify the tags directly
		StrTagsEditor localTagEditor = new StrTagsEditor(new StrTagsField(true, Collections.emptySet()));
		MultiValEditor.Entry<Set<String>, Set<String>> custom = new MultiValEditor.Entry<>(intl("<custom>"),
				intl("The occupant will use an animation that matches the specified tags."),
				localTagEditor, Predicates.alwaysTrue(), ()->true, s->s);
		combos.add(custom);
		d_animTags = new MultiValEditor<>(Set.class, combos, false);
		//default to the normal animation tags
		d_animTags.setValue(VehicleShape$AnimType.NORMAL.tags);

		d_model = new AvatarEditor(6, ResourceAvatar.Type.VEHICLE);
		d_model.addValueListener(e->setModified(true));

		guiPanel pnlMain = new guiPanel(new GridBagLayout());
		GridBagHelper ghmain = new GridBagHelper(pnlMain);

		ghmain.addRow(new Object[] { lall, d_name, 1.0d, REMAINING });
		ghmain.addRow(new Object[] { locd, d_desc, 1.0d, REMAINING });
		ghmain.addRow(new Object[] { ib, d_height, 1.0d, REMAINING });
		ghmain.addRow(new Object[] { lbl(VehicleShape.PROP_MODEL), d_model, 1.0d, GridBagConstraints.NONE });
		ghmain.addRow(new Object[] { lbl(VehicleShape.PROP_ANIM_TAGS), d_animTags, 0.0, GridBagConstraints.NONE });
		ghmain.addRow(new Object[] { lfl, intl("X:"), d_offsetx, intl("Y:"), d_offsety, intl("Z:"), d_offsetz, GridBagConstraints.NONE });
		
		//add the lateral-related stuff if necessary
		if (data.simParams.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS))
			ghmain.addRow(new Object[] { d_allowSideways, 1.0, REMAINING });
		
		// The canvas must exist before the table and selection listeners are added, because they
		// call it. Its constructor also creates the undo and redo buttons.
		d_vehicleShapeView = new VehicleShape2DViewCanvas();

		d_vehicleShapeEditor = new PolygonEditor(false, 14, true);
		d_attachedAgentsSpotsEditor = new PolygonEditor(false, 2, false);
		d_pivotEditor = new PointListEditor(false, false, 0, false);
		d_pivotEditor.setPreferredSize(new Dimension(223, 43));
		d_pivotEditor.setMinimumSize(new Dimension(223, 0));
		//area and corresponding occupant count of the shape
		d_areaField = new MerlinUDF(4);
		d_areaField.setEditable(false);
		String toolTipStr = intl("The area of the vehicle shape (not including attached occupants)");
		d_areaField.setToolTipText(toolTipStr);
		guiLabel areaLbl = new guiLabel(intl("Shape Area:"));
		areaLbl.setToolTipText(toolTipStr);
		d_corrOccField = new guiIntField();
		d_corrOccField.setEditable(false);
		toolTipStr = intl("The number of occupants corresponding to the shape area (not including attached occupants)");
		d_corrOccField.setToolTipText(toolTipStr);
		guiLabel corrOccLbl = new guiLabel(intl("Corresponding occupant count:")); 
		corrOccLbl.setToolTipText(toolTipStr);

		addTableChangedListeners();
		addSelectionListeners();

		//////////////////////////
		//2D VISUALIZATION PANEL
		//////////////////////////
		guiPanel pnl2DView = new guiPanel(new GridBagLayout());
		GridBagHelper ghVis = new GridBagHelper(pnl2DView);
		ghVis.addIdentRow(new Object[] { d_vehicleShapeView, new double[] {1.0, 1.0}, REMAINING });
		pnl2DView.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

		//////////////////////
		//EDIT PANEL
		//////////////////////
		guiPanel pnlEditor = new guiPanel(new GridBagLayout());
		GridBagHelper ghEditor = new GridBagHelper(pnlEditor);
		ScenarioComp<guiLabel> ScenarioCompLbl = lbl(VehicleShape.PROP_POINTS);
		
		ghEditor.addRow(new Object[] { ScenarioCompLbl, new double[] { 0, 0 }, REMAINING });
		ghEditor.addIdentRow(new Object[] { d_vehicleShapeEditor, new double[] {1.0, 1.0}, REMAINING });
		ScenarioCompLbl = lbl(VehicleShape.PROP_PIVOT);
		ghEditor.addRow(new Object[] { ScenarioCompLbl, 1.0, REMAINING });
		ghEditor.addIdentRow(new Object[] { d_pivotEditor, new double[] {0, 0}, REMAINING });
		ScenarioCompLbl = lbl(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
		ghEditor.addRow(new Object[] { ScenarioCompLbl, 1.0, REMAINING });
		ghEditor.addIdentRow(new Object[] { d_attachedAgentsSpotsEditor, new double[] {1.0, 1.0}, REMAINING });
		ghEditor.addRow(new Object[] {areaLbl, d_areaField, new double[] { 0, 0 }, REMAINING });
		ghEditor.addRow(new Object[] { corrOccLbl, d_corrOccField, new double[] { 0, 0 }, REMAINING });
		/////////////////////

		GridBagHelper gh = new GridBagHelper(this);
		gh.addRow(new Object[] { pnlMain, 1.0, REMAINING });
		gh.addFilledRow(new guiSeparator());
		gh.addCol(pnlEditor, new Object[] { new double[] { 0., 1. } });
		gh.addCol(pnl2DView, new Object[] { new double[] { 1., 1. }, REMAINING });
		
		d_errorLbl = new guiLabel();
		d_errorLbl.setPreferredSize(new Dimension(500, 15));
		d_errorLbl.setForeground(Color.red);

		d_warnIcon = guiUtil.loadMerlinIcon("warn16.gif");
		
		gh.nextRow();
		gh.addRow(new Object[]{d_errorLbl, REMAINING});
		setMinimumSize(getMinimumSize());
	}

	//////////////////////////////////////////////////// INITIALIZATION
	//////////////////////////////
	//////////////////////////////

	/**
	 * Add the necessary listeners the ensure the synchronization between the 2D view and the vehicle shape, attached occupants, and pivot
	 * point editors. 
	 */
	private void addTableChangedListeners() {
		//the vehicle shape data changed
		d_vehicleShapeEditor.getModel().addTableModelListener(e->{
			Point3d[] points = d_vehicleShapeEditor.savePoints();
			// Redrawing and error checks run on every table change, including the ones fired by
			// load and setPoint.
			d_vehicleShapeView.setVehicleShape(points);
			checkForErrors();
			refreshAreaAndOccCount();
		});

		//same with the attached occupants' positions
		d_attachedAgentsSpotsEditor.getModel().addTableModelListener(e->{
			Point3d[] points = d_attachedAgentsSpotsEditor.savePoints();
			d_vehicleShapeView.setAttachedPositions(points);
			checkForErrors();
		});

		//and with the pivot point
		d_pivotEditor.getModel().addTableModelListener(e->{
			List<Point3d> pivotList = d_pivotEditor.save();
			// An empty pivot list leaves the view's pivot unchanged. The focus listener below then
			// relies on this as the last valid value.
			if(!pivotList.isEmpty())
				d_vehicleShapeView.setPivot(pivotList.get(0));
			checkForErrors();
		});

		//restore the last valid pivot point when losing focus with invalid data
		d_pivotEditor.getTable().addFocusListener(new FocusAdapter() {
			@Override 
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				if(!d_pivotEditor.validateData(false, false))
					d_pivotEditor.setPoint(d_vehicleShapeView.getPivot(), 0);
			}
		});
	}

	/**
	 * Synchronize the selection between the 2D canvas and the corresponding polygon editor values.
	 */
	private void addSelectionListeners() {
		//selection of a vehicle shape point
		d_vehicleShapeEditor.getSelectionModel().addListSelectionListener(e->{
			int[] rows = d_vehicleShapeEditor.getSelectedRows();
			// A single-row selection highlights that point on the canvas and clears the other
			// table, so only one table holds a selection. Selecting several rows clears the canvas
			// highlight, and an empty selection changes nothing.
			if(rows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(rows[0], true);
				d_attachedAgentsSpotsEditor.clearSelection();
			} else if(rows.length > 1)
				//do not keep the selected point
				d_vehicleShapeView.clearSelection();
		});

		//same with the attached occupants' positions point selection
		d_attachedAgentsSpotsEditor.getSelectionModel().addListSelectionListener(e->{
			int[] rows = d_attachedAgentsSpotsEditor.getSelectedRows();
			if(rows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(rows[0], false);
				d_vehicleShapeEditor.clearSelection();
			} else if(rows.length > 1)
				//do not keep the selected point
				d_vehicleShapeView.clearSelection();
		});
	}

	/**
	 * Check the current shape for constraints such as convexity, non-intersection...
	 */
	private void checkForErrors() {
		//clear any previous error
		error(null);
		
		Point3d[] shape = d_vehicleShapeView.getVehicleShape();
		Point3d[] attached = d_vehicleShapeView.getAttachedPositions();
		
		//nothing to check at all
		if(shape == null)
			return;
		
		//invalid data
		if(!d_vehicleShapeEditor.validateData(false, false) || 
				!d_attachedAgentsSpotsEditor.getPointListEditor().validateData(false, false))
			error(intl("Invalid data"));
		
		// Each later error() call overwrites the previous message, so the label shows only the
		// last failure found. The polygon, convexity and origin checks end the scan at once.
		if(!d_pivotEditor.validateData(false, false))
			error(intl("Invalid pivot data"));
			
		//not a polygon
		if(shape.length <= 2) {
			error(intl("Vehicle shape is not a polygon"));
			return;
		}
		
		//verify that the convexity condition holds
		if(!Util3D.isConvex(1e-6, shape)) {
			error(intl("Vehicle shape is non-convex"));
			return;
		}
			
		//check if the origin is contained within the polygon.
		if(!Inter3D.pointInPoly(0, new Point3d(0,0,0), shape)) {
			error(intl("Vehicle shape does not contain the origin"));
			return;
		}
		
		//check if the attached occupants' positions are contained within the polygon. 
		if(attached != null && attached.length != 0) 
			for(int i=0;i<attached.length;i++) 
				//do any of the points lie inside the polygon? 
				if(Inter3D.pointInPoly(0, attached[i], shape)) {
					error(intl("Some assisting occupants are intersecting with the vehicle shape"));
					return;
				}
				else { //the point is not contained in the polygon
					//check if the point is within predetermined distance
					Pair<Double,Integer> pair = findClosestEdge(shape, attached[i]); 

					// MAX_NURSE_DIST is converted to the geometry length unit so that it matches
					// the model-coordinate distance from findClosestEdge. The loop keeps going
					// after this message, so a later intersecting position can replace it.
					if(pair.v1 > MAX_NURSE_DIST.get(Geometry.LENGTH_UNIT)) 
						error(intl("Some assisting occupants are too far away from the vehicle"));
				}
	}
	/////////////////////////////////// END INITIALIZATION
	//////////////////////////////
	//////////////////////////////
	
	/**
	 * Set the error value.
	 */
	private void error(String msg) {
		// The warning icon is shown only with a non-empty message. A null message also clears the
		// label text.
		if (msg==null || msg.isEmpty())
			d_errorLbl.setIcon(null); //clear the warning symbol...
		else
			d_errorLbl.setIcon(d_warnIcon); //...until an error needs to be displayed
		d_errorLbl.setText(msg);
	}

	@Override public void init(VehicleShape shape) {
		if (shape != null) {
			
			try (ReadLock lock = MerlinApp.getApp().getData().lockRead()) {
				// The labels made by lbl() read d_dataObj through a supplier, so they follow
				// whichever object was last passed to init.
				d_dataObj = shape;
				d_name.setText(shape.getProperty(VehicleShape.PROP_NAME));
				d_desc.setText(shape.getProperty(VehicleShape.PROP_DESC));
			}
		}
		
		initData(shape);
		// Filling the fields fires value listeners that mark the panel as modified, so the flag is
		// reset afterwards.
		setModified(false);
		repaint();
	}

	public void initData(VehicleShape shape) {
		if (shape != null) {
			try (ReadLock lock = MerlinApp.getApp().getData().lockRead()) {
				//init value editors and table editors.
				d_height.setValue(shape.getProperty(VehicleShape.PROP_HEIGHT));
				d_allowSideways.comp.setSelected(shape.getProperty(VehicleShape.PROP_ALLOW_LATERAL));
				d_animTags.setValue(shape.getProperty(VehicleShape.PROP_ANIM_TAGS));
				IAvatar avatar = shape.getProperty(VehicleShape.PROP_MODEL);
				Urn avatarUrn = new Urn(avatar);
				d_model.setValue(Property.of(avatarUrn));
				//init local shape polygon, attached occupants' position points and pivot point copies
				d_vehicleShapeEditor.load(shape.getProperty(VehicleShape.PROP_POINTS));
				d_attachedAgentsSpotsEditor.load(shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
				// The pivot editor holds a single row, so index 0.
				d_pivotEditor.setPoint(shape.getProperty(VehicleShape.PROP_PIVOT), 0); 
				//init the 2D view
				d_vehicleShapeView.clearAll(true);
				d_vehicleShapeView.setVehicleShape(d_vehicleShapeEditor.savePoints());
				d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());

				//and the occupant avatar offsets
				UnitPoint3D off = shape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
				d_offsetx.setValue(off.xu());
				d_offsety.setValue(off.yu());
				d_offsetz.setValue(off.zu());

				//reset the undo/redo stacks
				d_undo = new VehicleShapeUndo();
				// The undo and redo buttons already exist at this point, because the canvas
				// creates them in the panel constructor.
				d_undo.refreshButtons();
				refreshAreaAndOccCount();
			}
		}
		setModified(false);
	}

	/**
	 * Method for committing the shape into the given object
	 * @param shape the given shape
	 * @return the updated shape
	 */
	@Override public VehicleShape commit(final VehicleShape shape) {
		if (shape != null) {
			UIHook.run(this, "VehicleShapesPanel.commit", new AMerlinOp() {
				@Override public void run(MerlinApp app, MerlinData data) {
					// All property writes happen under the data write lock, inside one undo group
					// named "Edit Vehicle Shape".
					try (WriteLock lock = data.lockWrite()) {
						Undo.begin(intl("Edit Vehicle Shape"));
						// Records the shape's state before any property is changed, so the
						// application-level undo can restore it.
						Undo.insertUndoEntry_restore(data, shape);

						shape.setProperty(VehicleShape.PROP_DESC, d_desc.getText());
						shape.setProperty(VehicleShape.PROP_HEIGHT, d_height.getValue());
						shape.setProperty(VehicleShape.PROP_ALLOW_LATERAL, d_allowSideways.comp.isSelected());
						shape.setProperty(VehicleShape.PROP_ANIM_TAGS, d_animTags.getValue());
						List<IAvatar> avatar = new ArrayList<>();
						d_model.getValue().get().getUnique(avatar);
						// The model value must resolve to at least one avatar. Only the first is
						// stored.
						assert !avatar.isEmpty();
						IAvatar avat = avatar.get(0);
						shape.setProperty(VehicleShape.PROP_MODEL, avat);
						UnitDouble x = d_offsetx.getValue();
						UnitDouble y = d_offsety.getValue();
						UnitDouble z = d_offsetz.getValue();
						shape.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(x, y, z));

						//set the geometric primitives for each attribute
						shape.setProperty(VehicleShape.PROP_POINTS, d_vehicleShapeEditor.savePolygon());
						shape.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, d_attachedAgentsSpotsEditor.savePoints());
						List<Point3d> pivot = d_pivotEditor.save();
						// An empty pivot table falls back to the last pivot the view received.
						if(pivot.isEmpty())
							pivot.add(d_vehicleShapeView.getPivot());
						shape.setProperty(VehicleShape.PROP_PIVOT, pivot.get(0));

						Undo.end(MerlinApp.getApp().getData());
					}
				}
			}, 0);
		}
		setModified(false);
		return shape;
	}
	
	@Override public guiPanel getEditorPanel() {
		return this;
	}
	
	@Override public boolean validateData(boolean strict, boolean checkEmpty) {
		if(!super.validateData(strict, checkEmpty))
			return false;
		
		// checkForErrors clears the label with error(null), so a null text means the last check
		// found nothing.
		if(d_errorLbl.getText() == null)
			return true;
		
		JOptionPane.showMessageDialog(this, d_errorLbl.getText(), intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
		return false;
	}
	
	/**
	 * 
	 * @param S vehicle shape
	 * @param pt the given point
	 * @return the distance to the closest edge and the index of that edge's first point
	 */
	public static Pair<Double,Integer> findClosestEdge(Point3d[] S, Point3d pt) {
		//the idea here is that we want to know the smallest distance between one of the 
		//polygon's edge and the given point. then we want to return this distance.
		// we can do this by projecting the point on each edge, and taking the 
		// minimum distance.
		double mindist = Double.MAX_VALUE;
		int minj = 0;
		for(int j=0;j<S.length;j++) {
			//compute the distance between the given point and the current edge; this is done by 
			//projecting point onto line drawn by p1 and p2
			int p1 = j;
			// The modulo makes the last edge run from the last vertex back to the first, so the
			// closing edge is included.
			int p2 = (j+1) % S.length;
			Point3d project = Inter3D.nearestPointOnLineSeg(S[p1], S[p2], pt);
			double d = project.distance(pt);
			// The strict comparison keeps the first edge on ties. An empty array returns
			// Double.MAX_VALUE with index 0.
			if(d < mindist) {
				mindist = d;
				minj  = j;
			}
		}
		// For example, with the square (0,0),(2,0),(2,2),(0,2) and pt (1,-1), edge 0 is closest at
		// distance 1. The caller then inserts the new vertex at index 1.
		return new Pair<>(mindist, minj);
	}
	
	/**
	 * Refresh the 2D area and the corresponding occupants count estimate.
	 */
	private void refreshAreaAndOccCount() {
		//the area is computed locally
		Point3d[] shapePts = d_vehicleShapeEditor.savePoints();
		// With no shape points the previous area and count stay on display.
		if(shapePts != null) {
			double area = Util3D.simplePolygonArea(Arrays.asList(shapePts));
			Unit unit = MerlinApp.getApp().getUnitSystem().getArea();
			UnitDouble areaMetric = UnitDouble.from(area, Geometry.AREA_UNIT, unit);
			d_areaField.setValue(areaMetric);
			//based on the (average) shoulder width of one occupant, compute the equivalent number of occupant with this shape
			double occRadius = ((OccShape)OccProfile.PROP_SHAPE.defVal).shoulderWidth.getAvg().get(SI.METER) / 2;
			double occArea = Math.PI * Math.pow(occRadius, 2);
			int occCount = (int) Math.round(area / occArea);
			d_corrOccField.setValue(occCount);
		}
	}
	
	/** wrapper for guiUtil.newScenarioLbl(), using d_dataObj as its target object */
	private ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
		return guiUtil.newScenarioLbl(()->d_dataObj, prop);
	}
	
	/** wrapper for guiUtil.newScenarioCB(), using d_dataObj as its target object */
	private ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> prop) {
		return guiUtil.newScenarioCB(()->d_dataObj, prop);
	}

	public class SelectedPoint implements Comparable<Object>  { 
		Point3i d_point;
		/**
		 * That point is one of the (current) 2D polygon shape points
		 */
		boolean d_isSelectedShapePoint;
		/**
		 * That point is the position of an attached occupant
		 */
		boolean d_isSelectedAttachedPosPoint;
		/**
		 * The pivot point is selected
		 */
		boolean d_isSelectedPivot;
		/**
		 * The distance of the selected point from the actual position of the mouse.
		 */
		private double d_dist;
		/**
		 * The index within the points set of the point 
		 */
		int d_index;

		public SelectedPoint(Point3i pt, boolean isShapePt, 
				boolean isAttachedPt, boolean isPivot, double dist, int index) {
			d_point = pt;
			d_isSelectedShapePoint = isShapePt;
			d_isSelectedAttachedPosPoint = isAttachedPt;
			d_isSelectedPivot = isPivot;
			d_dist = dist;
			d_index = index;
		}

		public SelectedPoint(SelectedPoint pt) {
			// The point is copied, so later in-place drag updates to the source do not affect the
			// copy.
			d_point = new Point3i(pt.d_point);
			d_isSelectedShapePoint = pt.d_isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = pt.d_isSelectedAttachedPosPoint;
			d_dist = pt.d_dist;
			d_index = pt.d_index;
		}
		
		@Override
		public int compareTo(Object o) {
			if(!(o instanceof SelectedPoint))
				return 0;
			
			SelectedPoint pt = (SelectedPoint)o;
			
			// Orders by d_dist only, with -1, 0 or 1 taken from the sign of the difference. Any
			// other type of object compares as equal.
			return (int) Math.signum(d_dist - pt.d_dist);
		}
	}

	/**
	 * The Swing canvas for editing and visualizing in 2D a vehicle shape.
	 *
	 */
	public class VehicleShape2DViewCanvas extends JComponent { 
		
		private static final long serialVersionUID = -4686011813667920716L;

		/**
		 * The points that define the vehicle shape (in graphics coordinates). 
		 */
		Point3i[] d_shapePoints;
		
		/**
		 * The pivot point (w.r.t. to the vehicle shape)
		 */
		Point3i d_pivot;
		
		/**
		 * The center of the canvas after translation is applied
		 */
		Point2d d_origin;
		
		/**
		 * The default size of the view in the x/y directions. Note that it can be updated by the 
		 * listeners when resizing the view. 
		 */
		int d_viewSizeX = 450, d_viewSizeY = 450;
		
		/** current zoom factor, in pixels per model length unit */
		public double d_zoom;
		
		/**
		 * Whether the currently active view is the default one
		 */
		boolean d_isDefaultView = true;
		
		/**
		 * The positions of the attached occupants (in graphics coordinates).
		 */
		Point3i[] d_attachedPositions;
		
		/**
		 * If not <code>null</code>, the current mouse position, whose value is set and unset upon the mouse moving in/exiting the
		 * drawing view.
		 */
		Point3d d_mousePos;
		
		/** sub-panel containing details about the paint component, such as the mouse position */
		guiPanel d_bottomPnl;
		
		/** the label containing the current position of the mouse */
		guiLabel d_mousePosLbl;
		
		/**
		 * The original positions of the attached occupants and points defining the shape
		 */
		private Point3d[] d_attachedPositionsOrig;
		Point3d[] d_shapePointsOrig;
		
		/**
		 * The original pivot point, will never be changed when setting a new zoom/position
		 */
		private Point3d d_pivotOrig;
		
		/** the currently selected shape point (during mouse dragging events) */
		SelectedPoint d_selectedPoint;
		/** the currently hovered shape point (during mouse dragging events) */
		SelectedPoint d_closestPoint;
		
		/**
		 * Whether the user is currently dragging one point onto the view
		 */
		boolean d_isDragging = false;
		
		//separator between the coordinates, depending on the locale's decimal separator
		private final char d_separator;
		
		//visualization properties
		private final float[] dash1 = { 3.0f };							//dash pattern of the dashed stroke
		private final float[] dash2 = { 1.5f };							//dash pattern of the dotted stroke
		private final BasicStroke d_dashedStroke = new BasicStroke(1.0f,//width of a BasicStroke
		    BasicStroke.CAP_BUTT,										//end cap
		    BasicStroke.JOIN_MITER,										//join style
		    10.0f,														//miter limit
		    dash1,														//line pattern
		    0.0f);														//dash phase
		private final BasicStroke d_dottedStroke = new BasicStroke(1.0f, //width of a BasicStroke
				BasicStroke.CAP_BUTT, 									//end cap
				BasicStroke.JOIN_MITER,									//join style
				10.0f,													//miter limit
				dash2,													//line pattern
				0.0f);													//dash phase
		
		private final BasicStroke d_fullStroke = new BasicStroke(2); 
		
		//need to determine if the selection is close enough to consider the point as selected
		double selectDistEps = 10;
		
		//used by listeners for ease of access
		final VehicleShapesPanel panel;
		
		/**
		 * Constructor
		 */
		public VehicleShape2DViewCanvas() {	
			
			panel = VehicleShapesPanel.this;
			setPreferredSize(new Dimension(d_viewSizeX, d_viewSizeY));
			setMinimumSize(new Dimension(d_viewSizeX, d_viewSizeY));
			
			//add mouse adapters
			VehicleMouseAdapter adapter = new VehicleMouseAdapter();
			addMouseListener(adapter);
			addMouseMotionListener(adapter);
			addMouseWheelListener(adapter);
			
			char sep = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
			// The coordinate separator must differ from the locale's decimal separator. With a
			// comma decimal separator the label reads like "(1,5; 2,0)"; otherwise it reads like
			// "(1.5, 2.0)".
			d_separator = (sep != ',') ? ',' : ';';
			
			d_bottomPnl = new guiPanel();
			d_mousePosLbl = new guiLabel("");
			setLayout(new BorderLayout());
			d_bottomPnl.add(d_mousePosLbl, BorderLayout.LINE_END);
			
			//add buttons for undoing/redoing the previous operations
			guiPanel btnsPanel = createBtnsPnl();
			d_bottomPnl.add(btnsPanel, BorderLayout.LINE_START);
			
			d_bottomPnl.setBorder(BorderFactory.createLineBorder(Color.gray));
			
			add(d_bottomPnl, BorderLayout.PAGE_END);
			
			setBorder(BorderFactory.createLineBorder(Color.gray));
			setVisible(true);
			
			//compute default views.
			d_viewSizeY-=d_bottomPnl.getSize().height;
			d_pivot = new Point3i(d_viewSizeX/2, d_viewSizeY/2, 0);
			
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);
			d_pivotOrig = new Point3d(0,0,0);
			
			addComponentListener(new VehicleShape2DViewListener());
		}
		
		/**
		 * Reset the view into its default setting, centered in the middle of the panel. 
		 */
		public void clearAll(boolean clearSelected) {
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);
			d_isDefaultView = true;
			
			if(clearSelected)
				clearSelection();
			computeZoom();
			recomputePoints();
		}
		
		/**
		 * Save the currently selected point and trigger a repaint.
		 * @param index the index of the point
		 * @param isShapePt a shape point (if <code>true</code>) or an attached occupant position point
		 */
		public void setSelectedPoint(int index, boolean isShapePt) {
			Point3i selected = null;
			//be careful not to access an index that exceeds the array lengths
			if(isShapePt && index < d_shapePoints.length)
				selected = d_shapePoints[index]; 
			if(!isShapePt && index < d_attachedPositions.length)
				selected = d_attachedPositions[index]; 
			
			if(selected == null) {
				clearSelection();
				return;
			}
			
			// The distance is 0 because this selection comes from a table row, not from the mouse.
			d_selectedPoint = new SelectedPoint(selected, isShapePt, !isShapePt, false, 0, index);
			repaint();
		}
		
		@Override 
		protected void paintComponent(Graphics g) { //This is where all the drawing happen (basically)
			Graphics2D g2d = (Graphics2D) g;

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	//anti-aliasing

			//default background color
			g2d.setColor(Color.white);

			//rectangle the size of the canvas
			g2d.fillRect(0,0, d_viewSizeX, d_viewSizeY);

			//draw axes (default color, dashed stroke)
			float alpha = .15f; //transparency value, needed for the polygon representation
			g2d.setColor(Color.gray);   
			g2d.setStroke(d_dashedStroke);

			//draw x-axis and y-axis
			g2d.drawLine(0, d_pivot.y, d_viewSizeX, d_pivot.y);
			g2d.drawLine(d_pivot.x, 0, d_pivot.x, d_viewSizeY);
			
			//draw origin if it's different that the pivot point
			if(d_origin.distance(new Point2d(d_pivot.x, d_pivot.y)) > 0.1) {
				g2d.setColor(Color.gray);   
				g2d.setStroke(d_dottedStroke);
				g2d.drawLine(0, (int)d_origin.y, d_viewSizeX, (int)d_origin.y);
				g2d.drawLine((int)d_origin.x, 0, (int)d_origin.x, d_viewSizeY);
			}
				
			//red point and an arrow heading right
			g2d.setColor(Color.red);

			//set full stroke for both objects
			g2d.setStroke(d_fullStroke);    

			g2d.drawOval(d_pivot.x - 1, d_pivot.y - 1, 2, 2);
			g2d.drawLine(d_pivot.x, d_pivot.y, d_pivot.x + 30, d_pivot.y);

			Polygon head = new Polygon();
			head.addPoint(d_pivot.x + 35, d_pivot.y);
			head.addPoint(d_pivot.x + 30, d_pivot.y + 4);
			head.addPoint(d_pivot.x + 30, d_pivot.y - 4);

			g2d.drawPolygon(head);
			g2d.fillPolygon(head);

			//draw the end points of the (contour of the) shape, then the polygon shape	 as well
			g2d.setColor(Color.black); 
			int i;
			// After this loop i equals length-1, and the closing edge and last vertex below use
			// that value. The length checks keep an empty array from indexing element 0.
			for(i=0;i<d_shapePoints.length-1;i++) {
				g2d.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[i+1].x, d_shapePoints[i+1].y);
				drawPoint(g2d, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);
			}
			if(d_shapePoints.length > 1) //for at least two points, draw the line from last to first point of the polygon
				g2d.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[0].x, d_shapePoints[0].y);

			//really draw the last point
			if(d_shapePoints.length > 0)
				drawPoint(g2d, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);

			//draw polygon
			Polygon vehicleShape = new Polygon();
			for(i=0;i<d_shapePoints.length;i++)
				vehicleShape.addPoint(d_shapePoints[i].x, d_shapePoints[i].y);
			g2d.setColor(new Color(1.0f, 0.0f, 0.0f, alpha)); //transparent red shade
			g2d.fillPolygon(vehicleShape);

			//draw occupant attached position 
			//radius of the circle representing an occupant
			int r = (int) (0.5 * d_zoom / 2), cx, cy;
			for(i=0;i<d_attachedPositions.length;i++) {
				cx = d_attachedPositions[i].x - r;
				cy = d_attachedPositions[i].y - r;
				g2d.setColor(Color.blue); 
				//circle representing an occupant
				g2d.drawOval(cx, cy, 2*r, 2*r);
				drawPoint(g2d, d_attachedPositions[i].x, d_attachedPositions[i].y, Color.blue);
				//filled in transparent blue
				g2d.setColor(new Color(0.0f, 0.0f, 1.0f, alpha));
				g2d.fillOval(cx, cy, 2*r, 2*r);
			}

			//update the selected point, if one has been selected (and passed on to this view).
			if(d_selectedPoint != null)
				drawPoint(g2d, d_selectedPoint.d_point.x, d_selectedPoint.d_point.y, Color.yellow);

			if(d_closestPoint != null && !d_isDragging)
				drawPoint(g2d, d_closestPoint.d_point.x, d_closestPoint.d_point.y, Color.orange);

			//update the current mouse position
			if(d_mousePos != null)
				d_mousePosLbl.setText(format(d_mousePos));
			else
				d_mousePosLbl.setText(" "); //reset label if no mouse position is known at this time

			super.paintComponent(g);
		}

		
		/**
		 * Paint a point on the Canvas. The color of the point describes the role it is given within the VehicleShape itself, such as vertex or 
		 * attached occupant. 
		 * @param g2d the {@link Graphics2D} object
		 * @param x x-coordinate of the point (in the 2D view)
		 * @param y y-coordinate of the point (in the 2D view)
		 * @param c the color used to display the specified point
		 */
		private void drawPoint(Graphics2D g2d, int x, int y, Color c) {
			//save the previous color
			Color pre = g2d.getColor();
			
			g2d.setColor(c);
			int diam = 2;
			g2d.drawOval(x - diam, y - diam, 2*diam, 2*diam);
			//fill the oval based on the coordinates and the specified diameter
			g2d.fillOval(x - diam, y - diam, 2*diam, 2*diam);

			//reset color to the previous one
			g2d.setColor(pre);
		}

		/**
		 * Set the original vehicle shape coordinates. The view will be computed accordingly. 
		 * @param points the given geometric primitives
		 */
		public void setVehicleShape(Point3d[] points) {
			if(points == null)
				return;
			d_shapePointsOrig = points;
			if(d_isDefaultView)
				computeZoom();
			clearSelection();
			recomputePoints();
		}
		
		/**
		 * Same as for {@link #setVehicleShape(Point3d[])}, but for attached occupants' positions. 
		 */
		public void setAttachedPositions(Point3d[] points) {
			if(points == null)
				return;
			d_attachedPositionsOrig = points;
			if(d_isDefaultView)
				computeZoom();
			clearSelection();
			recomputePoints(); 
		}
		
		/**
		 * Change the pivot point
		 */
		public void setPivot(Point3d p) {
			d_pivotOrig = p;
			if(d_isDefaultView)
				computeZoom();
			clearSelection();
			recomputePoints(); 
		}

		/**
		 * @return the raw user-provided vehicle shape points, with respect to which all coordinates will be
		 * given/updated
		 */
		public Point3d[] getVehicleShape() {
			return d_shapePointsOrig;
		}

		/**
		 * @return the raw user-provided position points of occupants outside of the vehicle shape, with respect to 
		 * which all coordinates will be given/updated
		 */
		public Point3d[] getAttachedPositions() {
			return d_attachedPositionsOrig;
		}
		
		/**
		 * @return the current pivot point (with respect to which the vehicle shape will be rotated)
		 * by the user. 
		 */
		public Point3d getPivot() {
			return d_pivotOrig;
		}
		
		/**
		 * Re-compute all points based on the pre-set "zoom" factor and the origin origin to properly locate
		 * all of the geometric primitives (e.g. vehicle shape, attached occupants).
		 * <p>
		 * The 2D transformation is done in two steps: first the points are dilated by the zoom 
		 * factor, then the resulting shape is shifted to align with the origin point.
		 */
		final void recomputePoints() {
			
			if(d_shapePointsOrig != null) {
				d_shapePoints = new Point3i[d_shapePointsOrig.length];
				for(int i=0;i<d_shapePoints.length;i++)
					d_shapePoints[i] = convertToGraphicsCoord(d_shapePointsOrig[i]);
			}

			if(d_attachedPositionsOrig != null) {
				d_attachedPositions = new Point3i[d_attachedPositionsOrig.length];
				for(int i=0;i<d_attachedPositionsOrig.length;i++)
					d_attachedPositions[i] = convertToGraphicsCoord(d_attachedPositionsOrig[i]);
			}
			
			d_pivot = convertToGraphicsCoord(d_pivotOrig);
			
			// recomputePoints replaces every Point3i with a new object. The selection and hover
			// entries are therefore re-bound by index to the new element. Otherwise later drags
			// would mutate an object that is no longer drawn.
			if(d_selectedPoint != null) {
				//can be the pivot, a shape point or an attached occupant position
				d_selectedPoint.d_point = d_selectedPoint.d_isSelectedPivot
						? new Point3i(d_pivot.x, d_pivot.y, 0)
						: d_selectedPoint.d_isSelectedShapePoint
						? d_shapePoints[d_selectedPoint.d_index]
						: d_attachedPositions[d_selectedPoint.d_index]; 
			}
			if(d_closestPoint != null)
				//same as above
				d_closestPoint.d_point = d_closestPoint.d_isSelectedPivot
					? new Point3i(d_pivot.x, d_pivot.y, 0)
					: d_closestPoint.d_isSelectedShapePoint
					? d_shapePoints[d_closestPoint.d_index]
					: d_attachedPositions[d_closestPoint.d_index];

			repaint();
		}

		/**
		 * Reset the selected point, if any.
		 */
		final void clearSelection() {
			d_selectedPoint = null;
			d_closestPoint = null;
			repaint();
		}
		
		/**
		 * Update the {@link #d_zoom} value such that the shape, the attached occupants and the pivot point
		 * can be shown in the visualization panel. 
		 * <br>
		 * The zoom factor is computed from the largest absolute extent (x value or y value) of the points,
		 * relative to the view size.
		 */
		private void computeZoom() {
			Point3d[] points = null;
			
			//still works if one of the points set is null
			points = concat(concat(d_shapePointsOrig, d_attachedPositionsOrig), new Point3d[] {d_pivotOrig});
			
			//no points / no shape
			if(points == null) return;
			
			if(points.length == 0)
				return;
			
			//initialize the extents to the opposite extreme values
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

			//loop over all points or positions and remember the min and max value for 
			//X and Y (real-world coordinates), respectively
			for(int i=0;i<points.length;i++) {
				if(points[i].x < minX) minX = points[i].x;
				if(points[i].x > maxX) maxX = points[i].x;
				if(points[i].y < minY) minY = points[i].y;
				if(points[i].y > maxY) maxY = points[i].y;
			}

			//take the largest absolute value in x / y directions
			maxX = Math.max(Math.abs(maxX), Math.abs(minX)); 
			maxY = Math.max(Math.abs(maxY), Math.abs(minY));

			//leave a margin around the points (factor 1.5)
			d_isDefaultView = true;
			
			//if the absolute value in x dimension is larger than the absolute value in
			//y dimension, should depend on the viewing view's relation between its x-dimension and y-dimension
			if(maxX > maxY * ((double)d_viewSizeX/d_viewSizeY))
				d_zoom = d_viewSizeX / (1.5 * 2 * maxX);
			else
				//same, but in opposite direction (y dimension is larger). 
				d_zoom = d_viewSizeY / (1.5 * 2 * maxY);
		}
		
		/**
		 * Concatenates two given arrays of points. 
		 * @param a1 first given set of points
		 * @param a2 second given set of points
		 * @return the concatenation of the two arrays, or the other one if one of them is <code>null</code>
		 */
		public Point3d[] concat(Point3d[] a1, Point3d[] a2) {
			
			if(a1 == null)
				return a2;
			
			if(a2 == null)
				return a1;
			
			Point3d[] ret = Arrays.copyOf(a1, a1.length + a2.length);
		    System.arraycopy(a2, 0, ret, a1.length, a2.length);
		    
		    return ret;
		}

		/**
		 * Return the real-world coordinates related to the given graphics coordinates.  
		 * @param x view x-coordinate
		 * @param y view y-coordinate
		 * @return the point transformation of the specified pixel coordinates
		 */
		final Point3d convertToModelCoord(int x, int y) {
			// Screen y grows downward while model y grows upward, hence the negated y term. For
			// example, with origin (225,225) and zoom 50, pixel (275,125) maps to model (1,2).
			return new Point3d((x - d_origin.x) / d_zoom, -(y - d_origin.y) / d_zoom, 0);
		}

		/**
		 * Reverse of {@link #convertToModelCoord(int, int)}, used in a similar way. 
		 * @param pt a point in modeling coordinates
		 * @return a point in graphics (pixel) coordinates
		 */
		final Point3i convertToGraphicsCoord(Point3d pt) {
			// This is the inverse of convertToModelCoord. The int cast truncates toward zero, so a
			// round trip can be off by up to one pixel.
			return new Point3i((int)(d_origin.x + d_zoom * pt.x), (int)(d_origin.y - d_zoom * pt.y), 0);
		}
		
		/**
		 * 
		 * @param pt some given point 
		 * @return the x- and y- coordinates of the specified point formatted in the current length unit
		 */
		private String format(Point3d pt) {
			Unit<?> lengthUnit = MerlinApp.getApp().getUnitSystem().getLength();
			double x = UnitDouble.from(pt.x, Geometry.LENGTH_UNIT, lengthUnit).getRawValue();
			double y = UnitDouble.from(pt.y, Geometry.LENGTH_UNIT, lengthUnit).getRawValue();

			int numDecimals = 3;
			return "(" + Global.format(x, numDecimals) + d_separator + " " + Global.format(y, numDecimals) + ") " + lengthUnit + " ";
		}
		
		/**
		 * Creates the panel with the paint canvas's buttons.
		 */
		private guiPanel createBtnsPnl() {
			int sizeBt = 24;
			//undo/redo buttons
			panel.d_undoBtn = new JButton();
			panel.d_undoBtn.setIcon(panel.ICON_UNDO);
			panel.d_undoBtn.setPreferredSize(new Dimension(sizeBt, sizeBt));
			panel.d_undoBtn.addActionListener(e-> {
				panel.d_undo.performUndo();
			});

			panel.d_redoBtn = new JButton();
			panel.d_redoBtn.setIcon(panel.ICON_REDO);
			panel.d_redoBtn.setPreferredSize(new Dimension(sizeBt, sizeBt));
			panel.d_redoBtn.addActionListener(e-> {
				panel.d_undo.performRedo();
			});
			
			//button resetting the view
			JButton fitbt = new JButton();
			fitbt.addActionListener(e -> {
				//reset to default view
				clearAll(false);
			});
			fitbt.setIcon(thunderheadeng.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"));
			fitbt.setPreferredSize(new Dimension(sizeBt, sizeBt));
			fitbt.setToolTipText(intl("Reset View"));
			fitbt.setFocusable(false);
			
			guiPanel pnlBtns = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 3));
		
			pnlBtns.add(panel.d_undoBtn);
			pnlBtns.add(panel.d_redoBtn);
			pnlBtns.add(fitbt);

			pnlBtns.setPreferredSize(new Dimension(90, 30));
			pnlBtns.setMinimumSize(pnlBtns.getPreferredSize());
			
			return pnlBtns;
		}

		/**
		 * Mouse adapter for processing events related to reshaping the polygon directly within the 2D view.
		 *
		 */
		class VehicleMouseAdapter extends MouseAdapter {

			private Point d_dragPoint;
			final VehicleShape2DViewCanvas canvas;

			VehicleMouseAdapter() {
				this.canvas = VehicleShape2DViewCanvas.this;
			}

			@Override 
			public void mousePressed(MouseEvent e) {
				//check for the popup trigger
				if(e.isPopupTrigger())
					showMenu(e);
				else {
					//reset selection
					select(e.getPoint());
					d_dragPoint = e.getPoint();
				}
			}

			private void select(Point pt) {
				canvas.clearSelection();
				canvas.d_selectedPoint = findSelected(pt);
				if(canvas.d_selectedPoint != null) {
					//clear both editors' selection
					canvas.panel.d_vehicleShapeEditor.clearSelection();
					canvas.panel.d_attachedAgentsSpotsEditor.clearSelection();
					//notify that we selected a specific point
					if(canvas.d_selectedPoint.d_isSelectedShapePoint)
						canvas.panel.d_vehicleShapeEditor.selectRow(canvas.d_selectedPoint.d_index);
					if(canvas.d_selectedPoint.d_isSelectedAttachedPosPoint)
						canvas.panel.d_attachedAgentsSpotsEditor.selectRow(canvas.d_selectedPoint.d_index);
				}
				canvas.repaint();
			}

			/** determine the closest point to the current mouse position (in graphics coordinate) */
			private SelectedPoint findSelected(Point p) {

				PriorityQueue<SelectedPoint> selection = new PriorityQueue<>();

				//we can have several points in the vicinity of the mouse (if we zoom in a lot, for example).
				//we choose the closest to the mouse.
				for(int i=0;i<canvas.d_shapePoints.length;i++) {
					double d = distance(canvas.d_shapePoints[i], p);
					// The threshold is in pixels, so the pick radius stays the same on screen at
					// every zoom level.
					if(d < canvas.selectDistEps)
						selection.add(new SelectedPoint(canvas.d_shapePoints[i], true, false, false, d, i));
				}
				for(int i=0;i<canvas.d_attachedPositions.length;i++) {
					double d = distance(canvas.d_attachedPositions[i], p);
					if(d < canvas.selectDistEps)
						selection.add(new SelectedPoint(canvas.d_attachedPositions[i], false, true, false, d, i));
				}
				//z-value of pivot point has no meaning since we're in 2D
				Point3i pt = new Point3i(canvas.d_pivot.x, canvas.d_pivot.y, 0);
				double d = distance(pt, p);
				if(d < canvas.selectDistEps)
					selection.add(new SelectedPoint(pt, false, false, true, d, 0));

				// The queue orders candidates by distance to the mouse, so poll returns the
				// nearest one. It returns null when nothing lies within selectDistEps. Equal
				// distances come out in no defined order.
				return selection.poll();
			}
			
			/** 2D distance between the given graphics point and the mouse position */
			private double distance(Point3i pt, Point p) {
				return Math.sqrt(Math.pow(pt.x - p.x, 2) + Math.pow(pt.y - p.y, 2));
			}

			@Override 
			public void mouseReleased(MouseEvent e) {

				if(e.isPopupTrigger())
					showMenu(e);
				else
					//finished dragging an existing point into a given direction
					if(!canvas.d_isDragging)
						select(e.getPoint());
				else {
					//convert back to model coordinates that current graphics coordinate
					if(canvas.d_selectedPoint != null) {
						//record the state before applying the move
						canvas.panel.d_undo.createUndo(intl("Move point"), true);
						//convert to modeling units
						Point3d pt = canvas.convertToModelCoord(canvas.d_selectedPoint.d_point.x, canvas.d_selectedPoint.d_point.y);
						//keep a copy of the selection, since updating the editors clears it
						SelectedPoint old = new SelectedPoint(canvas.d_selectedPoint);
						// Setting an editor point fires its table listener. That listener calls
						// setVehicleShape, setAttachedPositions or setPivot, each of which clears
						// the view's selection.
						if(canvas.d_selectedPoint.d_isSelectedShapePoint)
							canvas.panel.d_vehicleShapeEditor.setPoint(pt, canvas.d_selectedPoint.d_index);
						else if(canvas.d_selectedPoint.d_isSelectedAttachedPosPoint)
							canvas.panel.d_attachedAgentsSpotsEditor.setPoint(pt, canvas.d_selectedPoint.d_index);
						else if(canvas.d_selectedPoint.d_isSelectedPivot)
							canvas.panel.d_pivotEditor.setPoint(pt, 0);
						canvas.d_selectedPoint = old;
						//update the graphics position of the selected point
						canvas.d_selectedPoint.d_point = canvas.convertToGraphicsCoord(pt);
					}
					canvas.d_isDragging = false;
				}
			}

			private void showMenu(MouseEvent e) {
				// The menu keeps the pressed pixel position, so add actions place points where the
				// menu was opened.
				VehiclePopUpMenu menu = new VehiclePopUpMenu(e.getPoint(), canvas.d_selectedPoint);
				menu.show(e.getComponent(), e.getX(), e.getY());
			}

			@Override 
			public void mouseMoved(MouseEvent e) {
				//update the mouse position in real/model coordinates.
				canvas.d_mousePos = canvas.convertToModelCoord(e.getX(), e.getY());
				// The cursor is reset on every move, which replaces the move cursor set while
				// panning.
				canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				canvas.d_closestPoint = findSelected(e.getPoint());
				canvas.repaint();
			}

			@Override 
			public void mouseDragged(MouseEvent e) {
				
				//if nothing is being currently re-positioned, then it means that user wants to 
				//drag the view around
				if(canvas.d_selectedPoint == null)
					select(e.getPoint());
				
				if(canvas.d_selectedPoint == null && d_dragPoint != null) { 
					canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		        	int shiftX = e.getX() - (int)d_dragPoint.getX();
		        	int shiftY = e.getY() - (int)d_dragPoint.getY();
		        	// d_dragPoint advances on every event, so each shift is the step since the
		        	// last event. For example, dragging from x=100 to 103 and then to 110 moves
		        	// the origin by 3 and then by 7.
		        	d_dragPoint = e.getPoint();
		        	//move origin
		        	canvas.d_origin.x+=shiftX;
		        	canvas.d_origin.y+=shiftY;
		    		// Once panned, the view is no longer the default, so resizes and data changes
		    		// keep the user's pan and zoom instead of re-fitting.
		    		canvas.d_isDefaultView = false;
					canvas.recomputePoints();
				} else if(canvas.d_selectedPoint != null) {
					//re-position given vertex
					canvas.d_selectedPoint.d_point.x = e.getX();
					canvas.d_selectedPoint.d_point.y = e.getY();
					// The pivot's SelectedPoint holds a separate Point3i copy, so d_pivot has to
					// be moved explicitly for the axes and arrow to follow.
					if(canvas.d_selectedPoint.d_isSelectedPivot) {
						canvas.d_pivot.x = e.getX();
						canvas.d_pivot.y = e.getY();
					}
					canvas.d_isDragging = true;
				}	
				
				//the mouse move listener must also be triggered
				mouseMoved(e);
				canvas.repaint();
				super.mouseDragged(e);
			}

			@Override 
			public void mouseWheelMoved(MouseWheelEvent e) {
				//convert to model coordinates
				Point3d old = canvas.convertToModelCoord(e.getPoint().x, e.getPoint().y);
				//change zoom factor
				double shift = -.1 * e.getWheelRotation() * canvas.d_zoom;
				canvas.d_zoom+=shift;
				//compute a new origin point, by converting back from modeling coordinates to graphics coordinates
				Point3d pt = canvas.convertToModelCoord(e.getPoint().x, e.getPoint().y);
				pt.sub(old);
				Point3i gr_pt = canvas.convertToGraphicsCoord(pt);
				//modify the origin point
				canvas.d_origin.x = gr_pt.x;
				canvas.d_origin.y = gr_pt.y;
				//make sure that we can't reset the view again (zooming overrides the default view location)
				canvas.d_isDefaultView = false;
				canvas.recomputePoints();

				super.mouseWheelMoved(e);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				canvas.d_mousePos = null;
				canvas.d_mousePosLbl.setText(null);
				super.mouseExited(e);
			}
		}

		/**
		 * Pop-up menu for adding and deleting points in the vehicle shape 2D view.
		 */
		class VehiclePopUpMenu extends JPopupMenu {
			private static final long serialVersionUID = -7675816130834243468L;

			private JMenuItem d_addAttachedAgent, d_addPoint;

			private JMenuItem d_deletePoint;

			private Point d_point;

			private final String addAttachedStr = intl("Add a position of an attached occupant");
			private final String deletePointStr = intl("Delete point");
			private final String addPointStr = intl("Add a point to the shape");

			final VehicleShape2DViewCanvas canvas;

			public VehiclePopUpMenu(Point pt, SelectedPoint selected) {
				this.canvas = VehicleShape2DViewCanvas.this; //needed by listeners
				d_point = pt;

				//create menu
				d_addPoint = new JMenuItem(addPointStr);
				d_addAttachedAgent = new JMenuItem(addAttachedStr);
				d_deletePoint = new JMenuItem(deletePointStr);

				//add action listeners
				d_addPoint.addActionListener(e->{
					canvas.panel.d_undo.createUndo(addPointStr, true);
					Point3d pt1 = canvas.convertToModelCoord(d_point.x, d_point.y);
					//if no point, then put it first
					if(canvas.d_shapePointsOrig.length == 0)
						canvas.panel.d_vehicleShapeEditor.addPoint(pt1, 0);
					else {
						//delegate to VehicleShapesPanel for computing where to put the point. 
						Pair<Double, Integer> res = VehicleShapesPanel.findClosestEdge(canvas.d_shapePointsOrig, pt1);
						//place it after that one
						canvas.panel.d_vehicleShapeEditor.addPoint(pt1, res.v2 + 1);
					}
				});
				d_addAttachedAgent.addActionListener(e->{
					canvas.panel.d_undo.createUndo(addAttachedStr, true);
					Point3d pt2 = canvas.convertToModelCoord(d_point.x, d_point.y);
					canvas.panel.d_attachedAgentsSpotsEditor.addPoint(pt2);
				});
				d_deletePoint.addActionListener(e->{
					//delete the selected point, if any (or else the hovered one)
					SelectedPoint selectedPoint = canvas.d_selectedPoint != null ? canvas.d_selectedPoint : canvas.d_closestPoint;
					if(selectedPoint == null)
						return;
					
					//else remove point from the shape/attached occupants
					canvas.panel.d_undo.createUndo(deletePointStr, true);
					if(selectedPoint.d_isSelectedAttachedPosPoint)
						canvas.panel.d_attachedAgentsSpotsEditor.removePoint(selectedPoint.d_index);
					if(selectedPoint.d_isSelectedShapePoint)
						canvas.panel.d_vehicleShapeEditor.removePoint(selectedPoint.d_index);
					canvas.clearSelection();
					canvas.panel.d_vehicleShapeEditor.clearSelection();
					canvas.panel.d_attachedAgentsSpotsEditor.clearSelection();
				});

				//fill menu
				//can we delete a point?
				if(selected != null && (selected.d_isSelectedShapePoint || selected.d_isSelectedAttachedPosPoint)) {
					add(d_deletePoint);
					addSeparator();
				}

				//add point operations
				add(d_addAttachedAgent);
				add(d_addPoint);
			}

		}

		/**
		 * Listener updating the view size when the component is resized or shown.
		 *
		 */
		public class VehicleShape2DViewListener implements ComponentListener { 

			final VehicleShape2DViewCanvas canvas;

			public VehicleShape2DViewListener() {
				this.canvas = VehicleShape2DViewCanvas.this;
			}

			@Override 
			public void componentHidden(ComponentEvent e) {}

			@Override 
			public void componentMoved(ComponentEvent e) {}

			@Override 
			public void componentResized(ComponentEvent e) {
				canvas.d_viewSizeX = e.getComponent().getWidth();
				//subtract the height of the bottom panel
				canvas.d_viewSizeY = e.getComponent().getHeight() - canvas.d_bottomPnl.getSize().height;

				//if the previous view was the default one, move the shape back to the center
				//of the view, and recompute the zoom factor
				if(canvas.d_isDefaultView) 
					canvas.clearAll(false);
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// Showing is handled like a resize, so the first real size is picked up when the
				// panel appears.
				componentResized(e);
			}
		}
	}

	/**
	 * Class taking care of re-implementing the Undo/Redo operations in the Vehicle Shapes Editor
	 * (outside of the normal Undo values at Merlin scope). 
	 *
	 */
	public class VehicleShapeUndo {

		private static final int STACK_SIZE = 10;

		private final BoundedStack<VehicleShapeUndoItem> STACK_UNDO;
		private final BoundedStack<VehicleShapeUndoItem> STACK_REDO;
		
		private final String undoText, redoText;
		
		final VehicleShapesPanel panel;

		public VehicleShapeUndo() {
			this.panel = VehicleShapesPanel.this;
			// Capacity passed to each BoundedStack.
			STACK_UNDO = new BoundedStack<>(STACK_SIZE);
			STACK_REDO = new BoundedStack<>(STACK_SIZE);
			
			undoText = intl("Undo");
			redoText = intl("Redo");
		}

		/**
		 * Create a new Undo entry and place it onto the Undo stack
		 * @param text info about the current state
		 * @param clearRedo whether we should clear the Redo stack
		 */
		public void createUndo(String text, boolean clearRedo) {
			// Stores a snapshot of the view's current model arrays. It must be called before the
			// edit it guards is applied.
			VehicleShapeUndoItem item = new VehicleShapeUndoItem(panel.d_vehicleShapeView.getVehicleShape(), 
					panel.d_vehicleShapeView.getAttachedPositions(), panel.d_vehicleShapeView.getPivot(), text);
			STACK_UNDO.push(item);
			// A new user action makes the redo history invalid. Redo passes false here so its own
			// stack survives.
			if(clearRedo)
				STACK_REDO.clear();
			refreshButtons();
		}

		/**
		 * Perform Undo operation
		 */
		public void performUndo() {
			if(STACK_UNDO.size() == 0)
				return;
			
			VehicleShapeUndoItem item = STACK_UNDO.pop();
			
			//make a Redo call for this action, we must change the values to save the current view
			//for redo
			createRedo(item.getText());
			//change back the current values 
			panel.d_vehicleShapeEditor.load(item.vehicleShape);
			panel.d_attachedAgentsSpotsEditor.load(item.attachedAgentsPositions);
			panel.d_pivotEditor.setPoint(item.pivot, 0);
			// Undo and redo always return the view to the default fitted zoom, with no selection.
			panel.d_vehicleShapeView.clearAll(true);
			refreshButtons();
		}

		/**
		 * Create Redo operation
		 * @param text info about the current state
		 */
		private void createRedo(String text) {
			VehicleShapeUndoItem item = new VehicleShapeUndoItem(panel.d_vehicleShapeView.getVehicleShape(), 
					panel.d_vehicleShapeView.getAttachedPositions(), panel.d_vehicleShapeView.getPivot(), text);
			STACK_REDO.push(item);
			refreshButtons();
		}

		/**
		 * Perform Redo operation
		 */
		public void performRedo() {
			if(STACK_REDO.size() == 0)
				return;
			
			VehicleShapeUndoItem item = STACK_REDO.pop();
			//make an Undo call for this action, we must change the values to save the current view
			createUndo(item.getText(), false);
			
			//change back the current values 
			panel.d_vehicleShapeEditor.load(item.vehicleShape);
			panel.d_attachedAgentsSpotsEditor.load(item.attachedAgentsPositions);
			panel.d_pivotEditor.setPoint(item.pivot, 0);
			panel.d_vehicleShapeView.clearAll(true);
			refreshButtons();
		}

		public String getUndoText() {
			if(STACK_UNDO.size() == 0)
				return "";
			
			return STACK_UNDO.peek().getText();
		}

		/**
		 * Update the text in the Undo/Redo buttons, as well as updating the buttons' states.
		 */
		public void refreshButtons(){
			if(STACK_UNDO.size() == 0) {
				panel.d_undoBtn.setToolTipText(null);
				panel.d_undoBtn.setEnabled(false);
			} else {
				panel.d_undoBtn.setToolTipText(undoText + " " + STACK_UNDO.peek().getText());
				panel.d_undoBtn.setEnabled(true);
			}

			if(STACK_REDO.size() == 0){
				panel.d_redoBtn.setToolTipText(null);
				panel.d_redoBtn.setEnabled(false);
			} else {
				panel.d_redoBtn.setToolTipText(redoText + " " + STACK_REDO.peek().getText());
				panel.d_redoBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Individual entry of the Undo/Redo stacks of the 2D shape editing view within the shape editor view.
	 *
	 */
	public class VehicleShapeUndoItem { 

		Point3d[] vehicleShape;
		Point3d[] attachedAgentsPositions;
		Point3d pivot;
		
		private String d_text;

		public VehicleShapeUndoItem(Point3d[] vehicle, Point3d[] attached, Point3d pivotPt, 
				String text) {	

			// Deep copies keep the entry from changing when the view's arrays or points are later
			// edited.
			vehicleShape = clone(vehicle);
			attachedAgentsPositions = clone(attached);
			// A non-null pivot is required here. The view's pivot starts at (0,0,0) and is
			// replaced only by a non-empty pivot list.
			pivot = new Point3d(pivotPt);
			
			d_text = text;
		}

		private Point3d[] clone(Point3d[] shape) {
			if(shape == null)
				return null;
			Point3d[] toRet = new Point3d[shape.length];
			for(int i=0;i<shape.length;i++)
				toRet[i] = new Point3d(shape[i]);
			return toRet;
		}

		public String getText() {
			return d_text;
		}
	}
}
