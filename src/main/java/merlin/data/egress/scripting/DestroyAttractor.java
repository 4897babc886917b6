/*
 * Describes a behavior action that names attractor templates to destroy; it has no location or
 * geometry. Its name and attractor set are its only properties, reached through
 * getProperty/setProperty and the typed setters. The set is held as a weak dependency on
 * templates, registered in the static block and captured by takeDepSnapshot. getRestoreObj and
 * restoreFrom snapshot and restore state, and cyclicEquals compares explicit name and set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * An action which destroys an attractor (if it exists).
 * This action operates on attractor templates, not on 
 * attractor instances.
 */
public class DestroyAttractor extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate  {
    private static final long serialVersionUID = 7824814114567292619L;
    
    /**
     * Defaults to an empty set; the formatter is typed explicitly as Function<Set, String> and
     * passes "[none]" as the placeholder text.
     */
    public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.buildGeneric("DestroyAttractor.ATTRACTORS", Set.class, DisplayProps.emptySet(Attractor.class),
        Intl.intl("Triggers"), Intl.intl("<html>The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."))
        .attrMarkScenarioSupported()
        .<Function<Set, String>>attrFormatValue((set) -> MerlinUtil.formatNamedSet(set, Intl.intl("[none]")))
        .attrToProp();
    
    public static final PropertyDefs<DestroyAttractor> PROP_TYPES = new PropertyDefs<>(DestroyAttractor.class, List.of(), 
        NAME, PROP_ATTRACTORS);
    
    /**
     * The attractors to destroy
     */
    private Set<Attractor> d_attractors;

    static {
        // Each attractor in the set becomes a weak dependency, filtered to templates by
        // Attractor::isTemplate.
        PROP_TYPES.registerDependency(PROP_ATTRACTORS,
            Dependencies.newDependencyInSet(PROP_ATTRACTORS, DLink.WEAK, Attractor.class, Attractor::isTemplate));
    }

    /**
     * Create a new DestroyAttractor action
     * @param attr
     */
    public DestroyAttractor(Set<Attractor> attr) {
        // The name starts null, so getName generates a caption.
        super(null);
        d_attractors = attr;
    }
    
    @Override
    public DestroyAttractor getRestoreObj() {
        return (DestroyAttractor)clone();
    }

    @Override
    public void restoreFrom(Object other) {
        if (!(other instanceof DestroyAttractor)) {
            return;
        }
        
        DestroyAttractor da = (DestroyAttractor)other;

        pauseUpdates();
        
        // setAttractors fires its change inside the pause; the explicit name (possibly null) is
        // copied rather than the generated caption.
        setAttractors(da.d_attractors);
        setName(da.getSetName());
        
        resumeUpdates();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores only the default serialized fields.
        in.defaultReadObject();
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    /**
     * Retrieves the set of attractors destroyed by this object.
     * @return Set of {@link Attractor}s destroyed by this {@link DestroyAttractor}
     */
    public Set<Attractor> getAttractors() {
        // Returns a read-only view that still reflects later changes to the stored set.
        return Collections.unmodifiableSet(d_attractors);
    }
    
    /**
     * Sets the set of {@link Attractor}s destroyed by this {@link DestroyAttractor}
     * @param attractors Set of attractors to destroy
     */
    public void setAttractors(Set<Attractor> attractors) {
        // Stores by reference without pausing updates and fires a change even when the set is
        // unchanged.
        d_attractors = attractors;
        changedEvt();
    }

    @Override
    public String getName() {
        String attrName = super.getName();
        if (attrName != null) {
            return attrName;
        } else {
            // An explicit name wins; otherwise one attractor named "Door" gives "Destroy Door",
            // and zero or several give "Destroy Triggers".
            if (d_attractors.size() == 1) {
                return String.format(Intl.intl("Destroy %s"), d_attractors.iterator().next().getName());
            } else  {
                return Intl.intl("Destroy Triggers");
            }
        }
    }

    @Override
    public String getSetName() {
        // Returns only the explicitly set name, or null when none is set.
        return super.getName();
    }

    //IMerlinObj requirements

    @Override
    public PropertyDefs<DestroyAttractor> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES.props();
    }
    
    @Override
    public Object getProperty(Object key) {
        // Keys are matched by identity; any other key reports NOT_SUPPORTED.
        if (key == NAME) {
            return getName();
        } else if (key == PROP_ATTRACTORS) {
            return getAttractors();
        } else {
            return ICompElement.NOT_SUPPORTED;
        }
    }
    
    @Override
    public <T> void setProperty(Object key, T value) {
        // Casts are unchecked, so a wrong value type throws ClassCastException; unknown keys are
        // ignored.
        if (key == NAME) {
            setName((String)value);
        } else if (key == PROP_ATTRACTORS) {
            setAttractors((Set<Attractor>)value);
        }
    }

    @Override
    public void takeDepSnapshot(DepList<MerlinData> dZone) {
        // Only the dependencies registered on PROP_TYPES are recorded, which here means the
        // attractor set.
        PROP_TYPES.takeDepSnapshot(this, dZone);
    }

    @Override
    public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> checked) {
        if (other == this) {
            return true;
        }
        
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        
        DestroyAttractor da = (DestroyAttractor)other;
        
        // Compares only the explicit name and the attractor set, passing checked along to guard
        // against cycles.
        if (!theUtil.equal(getSetName(), da.getSetName(), checked))
            return false;
        if (!theUtil.surrogateSetsEqual(getAttractors(), da.getAttractors(), checked))
            return false;
        return true;
    }
}
