/*
 * Shows an occupant shape (OccShape) as a button whose text is the shape's format() output, or a
 * localized mixed marker when the value is null. Clicking the button opens a modal dialog holding
 * a fresh ShapePnl, loads the current shape into it and, on acceptance, saves the panel and stores
 * the result through setValue. ShapePnl switches between a cylinder card and a polygon card with a
 * shape-type combo. Its load method resets every field to property defaults before applying the
 * shape's non-null fields, and save builds a new OccShape from the selected card's controls only.
 * setValue fires a "value" property change and sets the modified flag, which commit clears.
 */
package merlin.gui.agents;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShape$ShapeType;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * The edited value lives in d_shape, and null stands for mixed values across a selection rather
 * than an empty shape.
 */
public class ShapeEditor extends HTMLBtn implements UnitUpdatableComponent, Modifiable, IValEditor<OccShape> {

  private static final long serialVersionUID = 1L;

  private ShapePnl     d_pnl;
  private OccShape     d_shape;
  /**
   * Set to true by setValue only when the value really changes, and cleared by commit.
   */
  private boolean      d_modified = false;

  public ShapeEditor( final MerlinData d, final int mode ) {
    super( "" );

    // In mode 1 the editor registers for unit updates, and update(Unit) only refreshes the text.
    // The same mode disables the curve editors' combo boxes inside ShapePnl.
    if ( mode == 1 ) UnitUpdator.addComp( this );

    // A new ShapePnl is built on every click, so d_pnl always points at the most recent dialog's
    // panel. load accepts a null d_shape and then leaves only the defaults.
    addActionListener( a -> {
        guiDialog dlg = new guiDialog( SwingUtilities.getWindowAncestor( this ), Intl.intl("Shape"), 9 );
        dlg.setResizable( true );
        d_pnl = new ShapePnl( d, mode );
        d_pnl.load( d_shape );
        dlg.getDialogPane().add( d_pnl );

        dlg.setResizable( false );

        // Only a result of 1 is treated as acceptance; any other result discards the panel's
        // edits.
        if (dlg.doModal() == 1) {
          OccShape s = d_pnl.save();
          // Confirming without edits yields an equal shape, so the editor is not marked modified
          // and no event fires.
          if (!Objects.equals( s, d_shape ))
            setValue( s );
        }
    } );

    // d_shape is still null here, so the button starts with the mixed marker until setValue is
    // called.
    update();
  }

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  @Override
  public <DomainT extends Mediator> OccShape commit( final DomainT dlg ) {
    // Clears the modified flag and returns the current value, which may be null.
    setModified( false );
    return getValue();
  }

  @Override
  public void add( GridBagHelper gh ) {
    gh.add( this, 1. );
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public Class<OccShape> getType() {
    return OccShape.class;
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified( final boolean bool ) {
    d_modified = bool;
  }

  @Override
  public void setValue( final OccShape o ) {
    // Equal values, including two nulls, return early, so neither the modified flag nor listeners
    // are touched.
    if (Objects.equals( o, d_shape ))
      return;
    final Object old = d_shape;
    d_shape = o;
    update();
    setModified( true );
    // The event fires after the field and the text are updated, so listeners calling getValue see
    // the new shape.
    firePropertyChange( "value", old, d_shape );
  }

  @Override
  public OccShape getValue() {
    return d_shape;
  }

  public void update() {
    setText( d_shape != null ? d_shape.format() : Intl.intl(
        "&lt;mixed&gt;" ) );
  }

  @Override
  public void update( Unit<?> unit ) {
    update();
  }

  @Override
  public Unit<?> getDisplayUnit() {
    // Always centimetres, whatever unit is passed to update(Unit).
    return SI.CENTI( SI.METER );
  }

  /**
   * Two-card form for one OccShape. The combo selects the card, and save reads only that card's
   * controls.
   */
  public static class ShapePnl extends guiPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Lists VehicleShape objects from the application's global data, not from the MerlinData
     * passed to the constructor.
     */
    final MerlinComboBox<VehicleShape> d_cbVehicleShape;

    private VerboseCurveEditor d_shoulderWidth;
    private VerboseCurveEditor d_height;

    private final guiPanel d_cardPanel;

    private final guiComboBox<ShapeTypeEnum> d_cbShapeType;

    /**
     * The two congestion checkboxes share one property key but sit on different cards. Each type
     * keeps its own selection, and save reads only the one for the chosen type.
     */
    private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamOccsCyl;
    private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamOccsPol;
    private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamGeom;

    private final guiDoubleField d_redFactorOccsCyl;
    private final guiDoubleField d_redFactorOccsPol;
    private final MerlinUDF      d_minDiamGeom;

    private Component            d_parent;

    /**
     * Read lazily through suppliers by the labels and checkboxes, so setReferenceObject may be
     * called after construction; it is null until then.
     */
    private OccProfile d_dataObj;

    public ShapePnl( MerlinData d, int mode ) {
      super();

      ScenarioComp<guiLabel> shoulderWidthLbl = lbl( OccProfile.PROP_DIAMETER );
      d_shoulderWidth = new VerboseCurveEditor( 6, false, mode );

      ScenarioComp<guiLabel> heightLbl = lbl( OccProfile.PROP_HEIGHT );
      d_height = new VerboseCurveEditor( 0, false, mode );

      if ( mode == 1 ){
          d_shoulderWidth.getComboBox().setEnabled( false );
          d_height.getComboBox().setEnabled( false );
      }


      ScenarioComp<guiLabel> vehicleShapeLbl = lbl( OccProfile.PROP_VEHICLE_SHAPE );
      d_cbVehicleShape = new MerlinComboBox<>( MerlinApp.getApp().getData(),
                                               VehicleShape.class );
      // Fixes the preferred width at 150 while keeping the combo's own preferred height.
      d_cbVehicleShape.setPreferredSize(new Dimension( 150, d_cbVehicleShape.getPreferredSize().height ));


      String reduceTitle = Intl.intl( "Reduce diameter to resolve congestion" )  ;
      String reduceTT = Intl.intl( "Reduced diameter applies only to steering-mode simulations and is not used by SFPE-mode simulations." );
      d_reduceDiamOccsCyl = newCheckBox( OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, reduceTitle, reduceTT );
      d_reduceDiamOccsPol = newCheckBox( OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, reduceTitle, reduceTT );

      ScenarioComp<guiLabel> minSqueezeCylLbl = lbl( OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST );
      ScenarioComp<guiLabel> minSqueezePolLbl = lbl( OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST );
      ScenarioComp<guiLabel> geomDiameterLbl = lbl( OccProfile.PROP_GEOM_DIAMETER );

      d_reduceDiamGeom = newCheckBox( OccProfile.PROP_GEOM_DIAMETER, Intl.intl( "Reduce diameter to move through narrow geometry" ), reduceTT );
      // Reduction factors are limited to the range 0 to 1 by DoubleVR.between.
      d_redFactorOccsCyl = new guiDoubleField( DoubleVR.between( 0., 1., true, true ) );
      d_redFactorOccsPol = new guiDoubleField( DoubleVR.between( 0., 1., true, true ) );
      d_minDiamGeom = new MerlinUDF( SI.CENTI( SI.METER) );


      // The same preferred width of 90 is given to all three numeric fields so they line up;
      // heights are kept.
      int min = 90;
      d_redFactorOccsCyl.setPreferredSize(new Dimension(min, d_redFactorOccsCyl.getPreferredSize().height));
      d_redFactorOccsPol.setPreferredSize(new Dimension(min, d_redFactorOccsPol.getPreferredSize().height));
      d_minDiamGeom.setPreferredSize(new Dimension(min, d_minDiamGeom.getPreferredSize().height));

      HTMLBtn btn = new HTMLBtn( Intl.intl( "Edit..." ) );
      // Opens the vehicle-shape editor through UIHook, preselecting whatever the combo currently
      // shows.
      btn.addActionListener( a -> UIHook.run( this, "Edit Vehicle Shapes", new AMerlinOp() {
            @Override
            public void run( final MerlinApp app, final MerlinData d ) {
              EditProps.editVehicleShapes(MerlinApp.getApp(), MerlinApp.getApp().getData(), Optional.of((VehicleShape) d_cbVehicleShape.getSelectedItem()));
            }
          }, 0 ) );


      // Each checkbox is tied to its value field and that field's label.
      LinkStatus.link( d_reduceDiamOccsCyl.comp, d_redFactorOccsCyl, minSqueezeCylLbl );
      LinkStatus.link( d_reduceDiamOccsPol.comp, d_redFactorOccsPol, minSqueezePolLbl );
      LinkStatus.link( d_reduceDiamGeom.comp, d_minDiamGeom, geomDiameterLbl);

      guiPanel pnlCylinder = new guiPanel();
      GridBagHelper gh2 = new GridBagHelper( pnlCylinder );

      gh2.add( shoulderWidthLbl );
      d_shoulderWidth.addTwoComps( gh2, false);
      gh2.add(heightLbl );
      d_height.addTwoComps( gh2, false );

      // Cylinder card: the diameter and height curves, then the congestion checkbox and the
      // narrow-geometry checkbox, each followed by an indented dependent row.
      gh2.addRow( d_reduceDiamOccsCyl, GridBagHelper.REMAINING );
      gh2.addIdentRow( minSqueezeCylLbl, 2, d_redFactorOccsCyl );
      gh2.addRow( d_reduceDiamGeom, GridBagHelper.REMAINING );
      gh2.addIdentRow( geomDiameterLbl, 2, d_minDiamGeom );
      gh2.finalizeRows();

      guiPanel pnlVehicleShape = new guiPanel();
      GridBagHelper gh3 = new GridBagHelper( pnlVehicleShape );

      // Polygon card: the vehicle-shape combo with its Edit button, then the congestion checkbox
      // and its factor row.
      gh3.addRow( vehicleShapeLbl, d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, btn );
      gh3.addRow( d_reduceDiamOccsPol, GridBagHelper.REMAINING );
      gh3.addIdentRow( minSqueezePolLbl, d_redFactorOccsPol );
      gh3.finalizeRows();

      d_cbShapeType = new guiComboBox<>( ShapeTypeEnum.values() );
      // Renders the enum's localized name and tooltip instead of the constant's toString.
      d_cbShapeType.setRenderer( new DefaultListCellRenderer() {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent( JList<?> v, Object value, int i, boolean isSelected, boolean hasFocus ) {
          super.getListCellRendererComponent( v, value, i, isSelected, hasFocus );
          ShapeTypeEnum s = ( (ShapeTypeEnum) value );
          setText( s.name );
          setToolTipText( s.tt );
          return this;
        }
      } );

      d_cbShapeType.addItemListener( ( a ) -> {
        // The combo also fires DESELECTED for the previous item, so only SELECTED events are
        // handled.
        if (a.getStateChange() != ItemEvent.SELECTED)
          return;
        d_cbShapeType.setToolTipText( ( (ShapeTypeEnum) d_cbShapeType.getSelectedItem() ).tt );
      } );

      CardLayout cl = new CardLayout();
      d_cardPanel = new guiPanel( cl );
      // Cards are keyed by the localized name, and the listener below shows a card by that same
      // string, so the two must match.
      d_cardPanel.add( pnlCylinder, ShapeTypeEnum.CYLINDER.name );
      d_cardPanel.add( pnlVehicleShape, ShapeTypeEnum.POLYGON.name );

      d_cbShapeType.addItemListener( ( a ) -> {
        if (a.getStateChange() != ItemEvent.SELECTED)
          return;
        ShapeTypeEnum s = ( (ShapeTypeEnum) d_cbShapeType.getSelectedItem() );
        // Any selection change, including one made by load, swaps the visible card.
        cl.show( d_cardPanel, s.name );
      } );

      GridBagHelper gh = new GridBagHelper( this );
      // Passes itself as the parent, so validation error dialogs are owned by this panel.
      add(d, gh, this);
      this.loadDefaults();
    }

    /**
     * Adds the shape-type row and the card panel to any GridBagHelper. The given parent becomes
     * the owner of validation error dialogs.
     */
    public void add(MerlinData d, GridBagHelper gh, Component parent)
    {
      ScenarioComp<guiLabel> _lbl = lbl( OccProfile.PROP_SHAPE );
      gh.addRow( _lbl, d_cbShapeType, GridBagHelper.Fill.HORIZONTAL );
      gh.addIdentRow( d_cardPanel, 1., 5 );
      d_parent = parent;
    }


    public void load( OccShape s ) {
      // Resetting first means fields the shape leaves null show defaults rather than values from
      // an earlier load; a null shape leaves defaults only.
      loadDefaults();

      if (s == null)
        return;

      if (s.shoulderWidth != null)
        d_shoulderWidth.setValue( s.shoulderWidth );
      if (s.geomShoulderWidth != null)
        d_minDiamGeom.setValue( s.geomShoulderWidth );
      if (s.height != null)
        d_height.setValue( s.height );
      // One factor fills both cards' fields, because the shape holds a single minSqueezeFactor.
      if (s.minSqueezeFactor != null) {
        d_redFactorOccsCyl.setValue( s.minSqueezeFactor );
        d_redFactorOccsPol.setValue( s.minSqueezeFactor );
      }

      // Only the selected type's checkboxes follow the shape. For example, a cylinder with
      // minSqueezeFactor null and geomShoulderWidth of 30 cm gets its congestion box unchecked and
      // its geometry box checked with 30 cm shown.
      switch (s.type) {
        case CYLINDER:
          d_cbShapeType.setSelectedItem( ShapeTypeEnum.CYLINDER );
          d_reduceDiamGeom.comp.setSelected(s.geomShoulderWidth != null);
          d_reduceDiamOccsCyl.comp.setSelected(s.minSqueezeFactor != null);
          break;
        case POLYGON:
          d_cbShapeType.setSelectedItem( ShapeTypeEnum.POLYGON );
          d_cbVehicleShape.setSelectedItem( s.vehicleShape );
          d_reduceDiamOccsPol.comp.setSelected(s.minSqueezeFactor != null);
          break;
      }
    }

    private void loadDefaults() {
      d_shoulderWidth.setValue(OccProfile.PROP_DIAMETER.defVal);
      d_height.setValue(OccProfile.PROP_HEIGHT.defVal);

      d_redFactorOccsCyl.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
      d_redFactorOccsPol.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);

      // When the property has no default, the field still gets 33 cm so it shows a value if the
      // user ticks the checkbox.
      d_minDiamGeom.setValue(OccProfile.PROP_GEOM_DIAMETER.defVal != null ? OccProfile.PROP_GEOM_DIAMETER.defVal : new UnitDouble( 33., SI.CENTI( SI.METER ) ));

      // Each checkbox starts ticked exactly when its property has a non-null default.
      d_reduceDiamOccsCyl.comp.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
      d_reduceDiamOccsPol.comp.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
      d_reduceDiamGeom.comp.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);

      d_cbVehicleShape.setSelectedIndex( 0 );
      // Selecting the cylinder last makes the first card the default view.
      d_cbShapeType.setSelectedItem( ShapeTypeEnum.CYLINDER );
    }

    /**
     * Fields of the unselected type stay null, and an unticked checkbox also yields null. For
     * example, a polygon gives null width and height curves and a null geometry diameter, plus the
     * chosen vehicle shape and the polygon factor only if its box is ticked.
     */
    public OccShape save() {

      VehicleShape vehicleShape = null;
      ICurve shoulderWidth = null;
      UnitDouble diameterGeometry = null;
      ICurve height = null;
      Double reducedFactor = null;

      ShapeTypeEnum s = ( (ShapeTypeEnum) d_cbShapeType.getSelectedItem() );
      boolean isCyl = s.equals( ShapeTypeEnum.CYLINDER );
      boolean isPol = s.equals( ShapeTypeEnum.POLYGON );

      if ( isCyl ) {
        shoulderWidth = (ICurve) d_shoulderWidth.getValue();
        diameterGeometry = d_reduceDiamGeom.comp.isSelected() ? (UnitDouble) d_minDiamGeom.getValue() : null;
        height = (ICurve) d_height.getValue();
        reducedFactor = d_reduceDiamOccsCyl.comp.isSelected() ? (Double) d_redFactorOccsCyl.getValue() : null;
      }
      else if ( isPol ) {
        vehicleShape = (VehicleShape) d_cbVehicleShape.getSelectedItem();
        reducedFactor = d_reduceDiamOccsPol.comp.isSelected() ? (Double) d_redFactorOccsPol.getValue() : null;
      }

      return new OccShape( vehicleShape, shoulderWidth, diameterGeometry, height, reducedFactor );
    }

    @Override
    public boolean validateData( boolean isChange, boolean showMessage ) {
      // Runs the inherited checks first. The extra rule applies only to cylinders with a geometry
      // diameter, which must lie below the minimum of the diameter curve, both read in metres.
      if (!super.validateData( isChange, showMessage ))
        return false;

      OccShape s = save();
      if (s.type != VehicleShape$ShapeType.CYLINDER ||
          s.geomShoulderWidth == null)
          return true;

      // Example: a curve minimum of 0.45 m and a geometry diameter of 0.33 m pass, while 0.45 m
      // against 0.45 m fails.
      if (theUtil.ge( s.geomShoulderWidth.get( SI.METER ), s.shoulderWidth.getMin().get( SI.METER ), 0. )) {

        // The error dialog appears only when isChange is true; otherwise the check fails silently.
        if (isChange) {
          String msg = Intl.intl("Minimum diameter for movement through narrow geometry must be smaller than the regular diameter.");
          JOptionPane.showMessageDialog( d_parent, msg, Intl.intl("Invalid Minimum Diameter"), JOptionPane.ERROR_MESSAGE );
        }
        return false;
      }

      return true;
    }

    /**
     * Sets the object that scenario labels and checkboxes read through their suppliers.
     */
    public void setReferenceObject(OccProfile data)
    {
      d_dataObj = data;
    }


    /**
     * The supplier reads d_dataObj at call time, not at creation, so a later setReferenceObject is
     * picked up.
     */
    private ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop)
    {
      return guiUtil.newScenarioLbl( () -> d_dataObj, prop  );
    }

    private ScenarioComp<guiMultiStateCheckBox> newCheckBox(Object key, String title, String tt)
    {
      return  guiUtil.newScenarioCB( () -> d_dataObj, key, title, tt );
    }


  }

  /**
   * The name field holds localized display text used by the renderer and as the CardLayout key; it
   * is separate from Enum's name() method.
   */
  enum ShapeTypeEnum {
    CYLINDER( Intl.intl("Cylinder"), Intl.intl("A shape of a regular occupant.") ),
    POLYGON( Intl.intl("Polygon"), Intl.intl("A shape of a vehicle occupant.") ),;

    public final String name;
    public final String tt;

    private ShapeTypeEnum( String name, String tt ) {
      this.name = name;
      this.tt = tt;
    }
  }
}
