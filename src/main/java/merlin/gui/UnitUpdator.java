/*
 * One shared instance remembers registered components weakly and observes the event source of the
 * running model. Each registration prunes dead entries and makes sure the observer is attached to
 * the current model's events. On a unit-system change it copies the live components under the
 * lock, then, on the event thread, gives each the unit of the same type in the new system:
 * components through their update method, unit fields by rebuilding their formatter while keeping
 * value, filter, null allowance and modified state.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.MerlinUnitType;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Keeps registered components in the editor's unit system. When the model's unit system changes,
 * each registered component that is still alive is switched to the unit of the same type in the
 * new system (a field in meters goes to feet, one in centimeters to inches). Components are held
 * weakly, so registering never keeps a closed dialog alive.
 */
public final class UnitUpdator implements IEventObserver {
    private static final UnitUpdator s_instance = new UnitUpdator();

    private final List<WeakReference<Object>> d_comps = new ArrayList<>();

    /** The event source this updator listens to, or null before the first registration. */
    private Events d_events;

    private UnitUpdator() {
    }

    /** Registers a component that is told the new unit through {@link UnitUpdatableComponent#update(Unit)}. */
    public static void addComp(final UnitUpdatableComponent comp) {
        s_instance.add(comp);
    }

    /** Registers a unit field; its values are shown in the new unit after a change of unit system. */
    public static void addComp(final guiUnitDoubleField fld) {
        s_instance.add(fld);
    }

    private synchronized void add(final Object comp) {
        // Attached on every registration, so a model opened after earlier registrations is picked
        // up at the next one; with no app or model nothing is attached yet.
        listen();
        // drop the entries whose components are gone
        for (final Iterator<WeakReference<Object>> it = d_comps.iterator(); it.hasNext();) {
            // Dead entries are removed only here, so the list is pruned on each registration.
            if (it.next().get() == null)
                it.remove();
        }
        d_comps.add(new WeakReference<>(comp));
    }

    /** Starts listening to the events of the editor's model, once per model. */
    private void listen() {
        final MerlinApp app = MerlinApp.getApp();
        if (app == null || app.getData() == null)
            return;
        final Events events = app.getData().getEvents();
        // Identity test: the same event source is never observed twice, and the old one is
        // released when the model changes.
        if (events != d_events) {
            if (d_events != null)
                d_events.removeObserver(this);
            events.addObserver(this);
            d_events = events;
        }
    }

    @Override
    public void update(final Events events) {
        // Events other than a unit-system change are ignored.
        if (!events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED))
            return;
        // Live components are copied under the lock and updated outside it, so the lock is not
        // held while Swing code runs.
        final List<Object> comps = new ArrayList<>();
        synchronized (this) {
            for (final WeakReference<Object> ref : d_comps) {
                final Object c = ref.get();
                if (c != null)
                    comps.add(c);
            }
        }
        if (EventQueue.isDispatchThread())
            updateAll(comps);
        else
            EventQueue.invokeLater(() -> updateAll(comps));
    }

    private static void updateAll(final List<Object> comps) {
        final MerlinApp app = MerlinApp.getApp();
        if (app == null)
            return;
        final UnitSystem us = app.getUnitSystem();
        for (final Object c : comps) {
            if (c instanceof UnitUpdatableComponent)
                updateComp((UnitUpdatableComponent) c, us);
            else if (c instanceof guiUnitDoubleField)
                updateField((guiUnitDoubleField) c, us);
        }
    }

    /** The unit of the same type as unit in the system us, or null if unit has no known type. */
    private static Unit<?> convertUnit(final Unit<?> unit, final UnitSystem us) {
        if (unit == null)
            return null;
        // A type of -1 means the unit has no known type, and such a component keeps its unit.
        final int type = UnitSystem.getType(unit);
        return type == -1 ? null : us.getUnit(type);
    }

    private static void updateComp(final UnitUpdatableComponent comp, final UnitSystem us) {
        final Unit<?> unit = convertUnit(comp.getDisplayUnit(), us);
        if (unit != null)
            comp.update(unit);
    }

    @SuppressWarnings("unchecked")
    private static void updateField(final guiUnitDoubleField fld, final UnitSystem us) {
        // The modified flag and value are saved first and put back at the end, so a change of unit
        // system does not count as a user edit.
        final boolean modified = fld.isModified();
        final UnitDouble value = fld.getValue();
        final AFormat<UnitDouble> format = fld.getFormat();
        // a field whose format follows the unit type needs only to show its value again
        if (!(format instanceof UnitDoubleFormat && ((UnitDoubleFormat) format).getUnitType() instanceof MerlinUnitType)) {
            final Unit<?> unit = convertUnit(fld.getUnit(), us);
            // Nothing is rebuilt when there is no target unit or the field is already in it.
            if (unit == null || unit.equals(fld.getUnit()))
                return;
            final JFormattedTextField.AbstractFormatter old = fld.getFormatter();
            // The old formatter's null allowance is carried over; a formatter of another kind
            // counts as not allowing null.
            final boolean nullAllowed = old instanceof guiFormattedFld.Formatter
                    && ((guiFormattedFld.Formatter<UnitDouble>) old).isNullAllowed();
            // The filter is read before the formatter factory is replaced and set again right
            // after it.
            final java.util.function.Predicate<UnitDouble> filter = fld.getFilter();
            final UnitDoubleFormat unitFormat = new UnitDoubleFormat(unit);
            // The old format's aliases are copied into the new unit format.
            unitFormat.copyAliases(format);
            fld.setFormatterFactory(new DefaultFormatterFactory(
                    new guiFormattedFld.Formatter<>(unitFormat, nullAllowed)));
            fld.setFilter(filter);
        }
        // Setting the same UnitDouble again makes it show in the field's current unit; the
        // quantity itself is unchanged.
        fld.setValue(value);
        fld.setModified(modified);
    }
}
