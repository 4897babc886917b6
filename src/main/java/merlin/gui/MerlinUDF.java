package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * A unit double field properly registered with the unit manager.
 */
@SuppressWarnings("serial")
public class MerlinUDF extends guiUnitDoubleField {
    /**
     * Creates a new unit double field.
     * 
     * @param unitType
     *        the type of unit to use in this field (see
     *        {@link merlin.unitsystem.UnitSystem#getUnit(int)})
     */
    public MerlinUDF(final int unitType) {
        // The unit is looked up in the application's unit system once, when the field is
        // constructed.
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }
    /**
     * Creates a new unit double field constrained to a specific value range.
     * 
     * @param unitType
     *        the type of unit to use in this field (see
     *        {@link merlin.unitsystem.UnitSystem#getUnit(int)})
     * @param range
     *        the bounding range
     */
    public MerlinUDF(final int unitType, final DoubleVR range) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType),range);
    }
    /**
     * Creates a new unit double field constrained to a specific value range.
     * 
     * @param unitType
     *        the type of unit to use in this field (see
     *        {@link merlin.unitsystem.UnitSystem#getUnit(int)})
     * @param range
     *        the bounding range
     */
    public MerlinUDF(final int unitType, final UnitDoubleVR range) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType),range);
    }
    /**
     * Creates a new unit double field with a predetermined starting value and constrained to a specific value range.
     * 
     * @param startValue
     *        the starting value
     * @param range
     *        the bounding range
     * @param unitType
     *        the type of unit to use in this field (see
     *        {@link merlin.unitsystem.UnitSystem#getUnit(int)})
     */
    public MerlinUDF(final double startValue, final DoubleVR range, final int unitType) {
        this(startValue,range,MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }
    /**
     * Creates a new unit double field.
     * 
     * @param unit
     *        the unit to use in this field
     */
    public MerlinUDF(final Unit<?> unit) {
        // The start value is 0 in the given unit, with no bounds.
        this(new UnitDouble(0,unit));
    }
    /**
     * Creates a new unit double field with a predetermined starting value.
     * 
     * @param value
     *        the starting value of the field
     * @param unit
     *        the unit to use in this field
     */
    public MerlinUDF(final double value, final Unit<?> unit) {
        this(new UnitDouble(value,unit));
    }
    /**
     * Creates a new unit double field with a predetermined {@link UnitDouble} starting value.
     * 
     * @param default_
     *        the starting value of the field
     */
    public MerlinUDF(final UnitDouble default_) {
        this(default_,UnitDoubleVR.unbounded());
    }
    /**
     * Creates a new unit double field constrained to a specific value range.
     * 
     * @param unit
     *        the unit to use in this field
     * @param range
     *        the bounding range
     */
    public MerlinUDF(final Unit<?> unit, final DoubleVR range) {
        // Plain DoubleVR bounds are taken as being in the given unit.
        this(unit,UnitDoubleVR.from(range,unit));
    }
    /**
     * Creates a new unit double field constrained to a specific value range.
     * 
     * @param unit
     *        the unit to use in this field
     * @param range
     *        the bounding range
     */
    public MerlinUDF(final Unit<?> unit, final UnitDoubleVR range) {
        // The start value is 0 clamped into the range. For example, a range of 5 to 10 starts the
        // field at 5.
        this((UnitDouble)range.clampValue(new UnitDouble(0,unit)),range);
    }
    /**
     * Creates a new unit double field with a predetermined starting value and constrained to a specific value range.
     * 
     * @param startValue
     *        the starting value
     * @param range
     *        the bounding range
     * @param unit
     *        the unit to use in this field
     */
    public MerlinUDF(final double startValue, final DoubleVR range, final Unit<?> unit) {
        // The start value is not clamped here, unlike the constructor that takes only a unit and a
        // range.
        this(new UnitDouble(startValue,unit),UnitDoubleVR.from(range,unit));
    }
    /**
     * Creates a new unit double field with a predetermined {@link UnitDouble} starting value and constrained to a specific value range.
     * 
     * @param default_
     *        the starting value
     * @param range
     *        the bounding range
     */
    public MerlinUDF(final UnitDouble default_, final UnitDoubleVR range) {
        super(default_,range);
        // Every constructor ends up here, so each field is registered with UnitUpdator exactly
        // once.
        UnitUpdator.addComp(this);
    }
    
    private static final long serialVersionUID=7563487691782068798L;
}
