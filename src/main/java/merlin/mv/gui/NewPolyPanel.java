/*
 * Builds the editing panel for drawing a polygon by typing vertex coordinates, on top of the
 * shared planar-geometry panel. When the PANEL_ADD_POINT flag is passed, it adds X and Y fields
 * and Add Point, Close Polygon and Cancel Polygon buttons. The Add Point button and the Enter key
 * in either field both end in addPoint, which converts the typed values and appends a vertex to
 * the PolyBuilder. When the builder reports a point added or removed, a completion or a
 * cancellation, the Close and Cancel buttons are enabled or disabled from its canClosePoly and
 * canCancelPoly answers.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Create a polygon by entering polygonal vertex coordinates by hand.
 */
public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {

    private static final long serialVersionUID = -6918335917632741757L;
    
    // ========================================
    // Public Fields
    // ========================================
    
    /**
     * Specify options for new polygon panel defined by the constructor.
     */
    public static final int PANEL_ADD_POINT = 0x8;
    
    // ========================================
    // Private Fields
    // ========================================
    private guiUnitDoubleField  d_x;

    /**
     * These fields and the three buttons are created only by addAddPointPanel, so they stay null
     * when PANEL_ADD_POINT is not requested; the update helpers below check for that.
     */
    private guiUnitDoubleField  d_y;

    private JButton d_addPointBtn;

    private JButton d_closePolyBtn;

    private JButton d_cancelPolyBtn;
    
    // ========================================
    // Constructors
    // ========================================
    
    /**
     * Create a panel for creating a polygon by entering vertex coordinates
     * by hand.
     * @param options zero or more {@link #PANEL_ADD_POINT}, or'd.
     */
    public NewPolyPanel(MerlinData data, int options) {
        super(data, options);
        
        // The Enter bindings are installed only after addAddPointPanel has created d_x and d_y;
        // binding first would dereference null fields.
        if (testOption(options, PANEL_ADD_POINT))
        {
            addSeparator();
            addAddPointPanel();
            
            // set up return action to add a point, for text fields only,
            // not the buttons.
            KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
            // getInputMap() with no argument is the WHEN_FOCUSED map, so Enter fires only while
            // that particular field has focus; each field gets its own AddPtAction, both pointing
            // at this panel.
            d_x.getInputMap().put(key, "AddPtCmd");
            d_x.getActionMap().put("AddPtCmd", new AddPtAction(this));
            d_y.getInputMap().put(key, "AddPtCmd");
            d_y.getActionMap().put("AddPtCmd", new AddPtAction(this));
        }
    }
    
    /**
     * Creates the coordinate fields, both starting at 0 m, and the three buttons with their
     * commands, then groups fields and buttons into one panel, guts, added as a single section.
     */
    private void addAddPointPanel() {
        d_x = initValueField(new MerlinUDF(0, SI.METER));
        d_y = initValueField(new MerlinUDF(0, SI.METER));
        d_addPointBtn = initButton(new JButton(Intl.intl("Add Point")), new AddPtCmd(this));
        d_closePolyBtn = initButton(new JButton(Intl.intl("Close Polygon")), new IPropEditCommand(){
            
            @Override
            public void updateProp(Component c, boolean isActionEvt) {
                closePoly();
            }
        });
        d_cancelPolyBtn = initButton(new JButton(Intl.intl("Cancel Polygon")), new IPropEditCommand(){
            
            @Override
            public void updateProp(Component c, boolean isActionEvt) {
                // Cancel calls the builder without validateData, so an invalid value in the X or Y
                // field does not block cancelling.
                props().cancel();
            }
        });
        
        JPanel coord = new JPanel(new GridBagLayout());
        GridBagUtil.add(coord,
            new guiLabel(Intl.intl("X:")),
            0, 0, 1, 1, 0, 0, 3, 3, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(coord,
            d_x,
            1, 0, 1, 1, 0, 0, 3, 3, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(coord,
            new guiLabel(Intl.intl("Y:")),
            0, 1, 1, 1, 0, 0, 3, 3, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(coord,
            d_y,
            1, 1, 1, 1, 0, 0, 0, 3, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        JPanel ctrls = new JPanel(new GridBagLayout());
        GridBagUtil.add(ctrls,
            d_addPointBtn,
            0, 0, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(ctrls,
            d_closePolyBtn,
            0, 1, 1, 1, 0, 0, 3, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(ctrls,
            d_cancelPolyBtn,
            0, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);

        JPanel guts = new JPanel(new GridBagLayout());
        GridBagUtil.add(guts, coord, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(guts, ctrls, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        addSection(guts);
    }

    // ========================================
    // Public Methods
    // ========================================
    
    /**
     * Initialize panel from logic builder.
     */
    @Override
    public void setProps(PolyBuilder p) {
        // Once the base panel holds the new builder, the Close and Cancel buttons are synced to
        // its state; otherwise they would wait for the next matching builder event.
        super.setProps(p);

        updateClosePolyCtrls();
        updateCancelPolyCtrls();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // Button enablement is recomputed only for these four PolyBuilder events; any other
        // property change leaves both buttons as they are.
        if (aPropChanged(PolyBuilder.POINT_ADDED
                , PolyBuilder.COMPLETED, PolyBuilder.CANCELLED, PolyBuilder.POINT_REMOVED)) {
            updateClosePolyCtrls();
            updateCancelPolyCtrls();
        }
    }

    // ========================================
    // Package Methods
    // ========================================
   
    final void addPoint() {
        // Stops without adding a vertex when validateData returns false.
        if (!validateData(true, true))
            return;
        UnitDouble x = (UnitDouble)d_x.getValue();
        UnitDouble y = (UnitDouble)d_y.getValue();
        // Each coordinate is converted from its own field's unit to Geometry.LENGTH_UNIT
        // separately, so the builder always receives both numbers in the geometry length unit
        // whatever unit each field shows.
        double dx = UnitDouble.convert(x.getValueNoUnit(), x.getUnit(), Geometry.LENGTH_UNIT);
        double dy = UnitDouble.convert(y.getValueNoUnit(), y.getUnit(), Geometry.LENGTH_UNIT);
        props().addPoint(new Point2d(dx, dy));
    }

    /**
     * Uses the same validation gate as addPoint, then passes this panel to the builder's
     * closePoly.
     */
    final void closePoly() {
        if (!validateData(true, true))
            return;
        props().closePoly(this);
    }

    // ========================================
    // Private Methods
    // ========================================

    private void updateClosePolyCtrls() {
        // The null check covers panels built without PANEL_ADD_POINT, where the button was never
        // created.
        if (d_closePolyBtn != null)
            d_closePolyBtn.setEnabled(props().canClosePoly());
    }

    private void updateCancelPolyCtrls() {
        if (d_cancelPolyBtn != null)
            d_cancelPolyBtn.setEnabled(props().canCancelPoly());
    }
    
    // ========================================
    // Nested Classes
    // ========================================
    
    static class AddPtCmd implements IPropEditCommand {
        
        final NewPolyPanel owner;
        
        AddPtCmd(NewPolyPanel owner) {
            this.owner = owner;
        }
        
        /**
         * Ignores both the component and the action flag; every trigger runs owner.addPoint, which
         * does its own validation.
         */
        @Override
        public void updateProp(Component c, boolean isActionEvt) {
            owner.addPoint();
        }
    }
    
    /**
     * Swing action bound to Enter in the X and Y fields; it routes through a fresh AddPtCmd with
     * the panel as component and isActionEvt true, so keyboard and button entry share one path.
     */
    static class AddPtAction extends AbstractAction {
        private static final long serialVersionUID = 4447401100172527050L;
        
        final NewPolyPanel owner;
        
        AddPtAction(NewPolyPanel owner) {
            this.owner = owner;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            new AddPtCmd(owner).updateProp(owner, true);
        }
    }    
}
