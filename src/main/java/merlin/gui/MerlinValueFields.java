/*
 * Factory for editor fields: every unit overload ends in one that builds a guiUnitDoubleField for
 * the unit type and registers it with UnitUpdator, while intFld builds a plain integer field that
 * is not registered. Overloads without a start value pick 0 when the range allows it and otherwise
 * the nearest bound.
 */
package merlin.gui;

import java.util.function.Predicate;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Builds the value fields of the editor. A unit field is given a unit type (see
 * {@link UnitSystem#LENGTH} and the others): it shows its value in the unit of that type in the
 * editor's current unit system, and follows changes of the unit system.
 */
public class MerlinValueFields {
    private MerlinValueFields() {
    }

    /** A field of the unit type, starting at 0. */
    public static ValueField<UnitDouble> udFld(final int unitType) {
        // Starts at 0 built by SIUS in the given unit type, with no bounds.
        return udFld(SIUS.newud(0, unitType), UnitDoubleVR.unbounded(), unitType);
    }

    /** A field of the unit type limited to the range, starting at 0 (or the nearest valid value). */
    public static ValueField<UnitDouble> udFld(final UnitDoubleVR range, final int unitType) {
        // For example, with a range of 2 m to 5 m, zero is below the minimum, so the field starts
        // at 2 m.
        return udFld(startValue(range, unitType), range, unitType);
    }

    /** A field of the unit type starting at the value and limited to the range. */
    public static ValueField<UnitDouble> udFld(final UnitDouble value, final UnitDoubleVR range, final int unitType) {
        return register(new guiUnitDoubleField(value, UnitSystem.getType(unitType, false), range));
    }

    /** A field of the unit type starting at the value; only values that pass the filter can be entered. */
    public static ValueField<UnitDouble> udFld(final UnitDouble value, final Predicate<UnitDouble> filter,
                                               final int unitType) {
        // No range is passed here, so the filter alone limits what can be entered.
        final guiUnitDoubleField fld = new guiUnitDoubleField(value, UnitSystem.getType(unitType, false), null);
        fld.setFilter(filter);
        return register(fld);
    }

    /** A field of the unit type starting at 0 in unit; the bounds of range are taken in unit. */
    public static ValueField<UnitDouble> udFld(final DoubleVR range, final Unit<?> unit, final int unitType) {
        return udFld(range.isValid(0) ? 0 : range.clamp(0), range, unit, unitType);
    }

    /** A field of the unit type starting at value in unit; the bounds of range are taken in unit. */
    public static ValueField<UnitDouble> udFld(final double value, final DoubleVR range, final Unit<?> unit,
                                               final int unitType) {
        // Both the start value and the range bounds become UnitDouble values in unit before the
        // field is built.
        return udFld(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit), unitType);
    }

    /** An integer field limited to the range, starting at 0 (or the nearest valid value). */
    public static ValueField<Integer> intFld(final IntVR range) {
        final int start = range.isValid(0) ? 0 : range.clamp(0);
        // The filter rejects null as well as values outside the range.
        return new guiIntField(start, v -> v != null && range.isValid(v));
    }

    /** 0 in the unit type, or the bound of the range nearest to it when 0 is out of range. */
    private static UnitDouble startValue(final UnitDoubleVR range, final int unitType) {
        final UnitDouble zero = SIUS.newud(0, unitType);
        // A null range, or one that admits zero, keeps zero.
        if (range == null || range.isValid(zero))
            return zero;
        if (range.getMin() != null && zero.compareTo(range.getMin()) < 0)
            return range.getMin();
        // Otherwise the maximum is used when there is one; for example, with only a maximum of -1
        // m the field starts at -1 m.
        if (range.getMax() != null)
            return range.getMax();
        // With no usable bound, zero is kept.
        return zero;
    }

    /** Refreshes the shown text when the unit system changes. */
    private static guiUnitDoubleField register(final guiUnitDoubleField fld) {
        UnitUpdator.addComp(fld);
        return fld;
    }
}
