/*
 * Models a queue as a geometric composite of path and service elements that carries a color, a
 * transparency, an accepted-profile filter and tags. Setters return early on unchanged values and
 * fire change events; color and opacity changes are also pushed to every member so the elements
 * can redraw. Generic property access dispatches on property identity to the same setters, and
 * restoreFrom copies all state while updates are paused. Deserialization backfills fields absent
 * from older streams, and validate reports a queue with no service, no path, or a profile it
 * accepts that one of its paths rejects.
 */
package merlin.data.egress.scripting.queues;

import static merlin.EntryPointFactory.isModified;
import static merlin.Intl.intl;
import static merlin.data.MerlinData.COLOR;
import static merlin.data.MerlinData.OPACITY;
import static merlin.data.MerlinData.TAGS;
import static merlin.data.MerlinData.VISIBILITY;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.ObjsFilter.Mode;
import merlin.data.Opacity;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Events;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** A Queue, composed of Paths and Services. */
public class QueueObject extends GeomComposite<IQueueElement> implements IGotoQueueDestination, IDirectDependent<MerlinData>,
        ICyclicSurrogate
{
    static final long serialVersionUID = 1L;

    /**
     * Each new queue starts with its own random light color until one is set.
     */
    private Color d_color = theUtil.newRandomLightColor();
    /** Transparency  (i.e., 1 - opacity). */
    private float d_transparency = 0.0f;
    /** The accepted profiles filter; older data may hold a Set instead (see getLegacyRestrictedProfiles) */
    @SkipDep
    private Object d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
    /** @see ObjsFilter */
    public static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES = DisplayProps.<ObjsFilter<OccProfile>>buildGeneric("QueuePath.RESTRICTED_PROFILES",
        ObjsFilter.class, /*default*/new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()), intl("Accepted Profiles"),
        "").attrMarkScenarioSupported().attrToProp();
    private Set<Tag> d_tags = Collections.emptySet();

    /** Restore defaults for fields missing from the stream */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Both defaults match the field initializers, so a queue read from a stream that lacked
        // these fields accepts every profile and has no tags instead of holding null.
        if(d_restrictedProfiles == null)
            d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
        if(d_tags == null) d_tags = Collections.emptySet();
    }

    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> cycleCheck)
    {
        if(obj == this) return true;
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // QueueObject.
        if((obj == null) || !obj.getClass().equals(getClass())) return false;

        QueueObject other = (QueueObject)obj;
        // Members and tags are compared as sets through surrogate equality, and the shared
        // cycleCheck lets mutually referencing objects finish comparing instead of recursing
        // forever.
        return Objects.equals(getName(), other.getName()) && Objects.equals(d_color, other.d_color) &&
            (d_transparency == other.d_transparency) &&
            theUtil.equal(d_restrictedProfiles, other.d_restrictedProfiles, cycleCheck) &&
            theUtil.surrogateSetsEqual(getMembers(), other.getMembers(), cycleCheck) &&
            theUtil.surrogateSetsEqual(getTags(), other.getTags(), cycleCheck);
    }


    public QueueObject(final String name) {super(name);}

    @Override
    public void setName(final String name)
    {
        super.setName(name);
        // The event fires after the parent has stored the name, so listeners read the new value.
        changedEvt();
    }

    /** Also notifies the members of the color change */
    public void setColor(final Color color) {
        // Objects.equals tolerates a null color and suppresses events when nothing changes.
        if(Objects.equals(d_color, color)) return;
        d_color = color;
        for(final IQueueElement path: getMembers(IQueueElement.class)) path.changedEvt(COLOR);
        changedEvt(COLOR);
    }
    /** The color of the Queue's elements. Randomly generated by default */
    public Color getColor() {return d_color;}

    public void setOpacity(final float opacity)
    {
        // Stored inverted: setOpacity(0.75f) keeps 0.25 as transparency, and getOpacity returns 1
        // - 0.25 = 0.75.
        final float transparency = 1.0f - opacity;
        if(theUtil.eq(transparency, d_transparency, 0.0)) return;
        d_transparency = transparency;
        for(final IQueueElement path: getMembers(IQueueElement.class)) path.changedEvt(OPACITY);
        changedEvt(OPACITY);
    }
    public float getOpacity() {return 1.0f - d_transparency;}
    /** @return the color of this object including the transparency. */
    public Color getDisplayColor() {return MerlinDispProps.applyAlpha(getColor(), getOpacity());}

    public void setRestrictedProfiles(final ObjsFilter<OccProfile> restrictedProfiles)
    {
        if(Objects.equals(d_restrictedProfiles, restrictedProfiles)) return;
        d_restrictedProfiles = restrictedProfiles;
        changedEvt(RESTRICTED_PROFILES);
    }
    /**
     * Unchecked cast that expects the field to hold an ObjsFilter; data still holding a Set is
     * read through getLegacyRestrictedProfiles instead.
     */
    public ObjsFilter<OccProfile> getRestrictedProfiles() {return (ObjsFilter<OccProfile>)d_restrictedProfiles;}

    /** @return the restricted profiles as a legacy Set */
    @Deprecated
    public Set<OccProfile> getLegacyRestrictedProfiles() {return (Set<OccProfile>)d_restrictedProfiles;}

    /** @return names of the profiles that this Queue does not accept. */
    public List<String> getRestrictedProfiles_Strings() {return getRestrictedProfiles_Strings(getDomain(), getRestrictedProfiles());}
    /** @return names of the profiles rejected by the given filter. */
    static protected List<String> getRestrictedProfiles_Strings(final MerlinData display,
        final ObjsFilter<OccProfile> restrictedProfiles)
    {
        final List<String> stringProfiles = new ArrayList<>();
        // Without a domain no profiles are known, so Mode.NONE and the accepted-set case both
        // yield an empty list.
        final Collection<OccProfile> profiles = (display != null) ? display.profiles.flatten(OccProfile.class) :
            Collections.<OccProfile>emptySet();
        final Collection<OccProfile> restricted;
        // Example with domain profiles A, B, C: Mode.ALL gives [], Mode.NONE gives [A, B, C], a
        // rejecting filter over {B} gives [B], and an accepting filter over {B} gives [A, C].
        if(restrictedProfiles.mode == Mode.ALL) restricted = Collections.<OccProfile>emptySet();
        else if(restrictedProfiles.mode == Mode.NONE) restricted = profiles;
        else if(restrictedProfiles.rejected) restricted = restrictedProfiles.objects;
        else
        {
            //Profiles that are not in the accepted set
            restricted = new LinkedHashSet<>(profiles);
            // The LinkedHashSet copy keeps the domain's profile order and leaves the domain
            // collection itself unmodified.
            restricted.removeAll(restrictedProfiles.objects);
        }
        for(final OccProfile profile: restricted) stringProfiles.add(profile.getName());
        return stringProfiles;
    }

    public Set<Tag> getTags() {return d_tags;}
    /**
     * Unlike the other setters, there is no equality check, so a change event fires on every call.
     */
    public void setTags(final Set<Tag> tags) {d_tags = tags; changedEvt();}

    public static final PropertyDefs<QueueObject> PROP_TYPES = new PropertyDefs<>(QueueObject.class,
        List.of(), NAME, COLOR, OPACITY, VISIBILITY, RESTRICTED_PROFILES, TAGS);
    static
    {
        // Registers a dependency callback for the OccProfile objects held in the accepted-profiles
        // filter.
        PROP_TYPES.registerDependency(RESTRICTED_PROFILES, ObjsFilter.newDepCallback(RESTRICTED_PROFILES, OccProfile.class));
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }
    @Override public PropertyDefs<QueueObject> getAllLocalProperties() {return PROP_TYPES;}
    @Override public Set<Object> getPropTypes(final int flags) {return PROP_TYPES.props();}
    /**
     * The cast routes the typed call to the Object-keyed overload below rather than back to this
     * method.
     */
    public <T> void setProperty(final IPropertySet.Prop<T> prop, final T value) {setProperty((Object)prop, value);}
    @Override public <T> void setProperty(final Object prop, final T value) {
        // Properties are matched by identity; an unknown property trips the assert only when
        // assertions are enabled and is otherwise ignored.
        if(prop == NAME) setName((String)value);
        else if (prop == COLOR) setColor((Color)value);
        else if (prop == OPACITY) setOpacity(((IOpacity)value).getValue());
        else if (prop == VISIBILITY) setVisible((Boolean)value);
        else if(prop == RESTRICTED_PROFILES) setRestrictedProfiles((ObjsFilter<OccProfile>)value);
        else if(prop == TAGS) setTags((Set<Tag>)value);
        else assert false : "Unsupported Operation: <EgressAgent>.setProperty(" + prop + ")";
    }
    @Override public Object getProperty(final Object prop) {
        if(prop == NAME) return getName(); else if(prop == COLOR) return getColor();
        else if(prop == OPACITY) return new Opacity(getOpacity());
        else if(prop == VISIBILITY) return isVisible();
        else if(prop == RESTRICTED_PROFILES) return getRestrictedProfiles();
        else if(prop == TAGS) return getTags();
        // Any property not listed in PROP_TYPES falls through to NOT_SUPPORTED.
        return NOT_SUPPORTED;
    }
    @Override public void restoreFrom(final Object obj)
    {
        // Objects of any other type are ignored rather than partially copied.
        if(!(obj instanceof QueueObject)) return;
        final QueueObject other = (QueueObject)obj;
        // The setters below each fire events; pausing around them lets one restore report as a
        // batch, and resumeUpdates must follow every pause.
        pauseUpdates();
        super.restoreFrom(obj);
        setVisible(other.isVisible());
        setOpacity(other.getOpacity());
        setColor(other.getColor());
        setRestrictedProfiles(other.getRestrictedProfiles());
        setTags(other.getTags());
        resumeUpdates();
    }
    private static final Predicate<ICompElement> s_filter = new TypeFilter(QueuePath.class, QueueService.class);
    @Override public void add(final ICompElement obj)
    {
        // Elements that fail the type filter are dropped silently instead of raising an error.
        if(!getFilter().test(obj)) return;
        super.add(obj);
    }
    @Override public void addAll(final Collection<? extends ICompElement> objs)
        {super.addAll(theUtil.filter(objs, IQueueElement.class));}
    @Override public Predicate<ICompElement> getFilter() {return s_filter;}
    @Override public boolean canAddGroup() {return false;}
    /**
     * Returns null because canAddGroup reports that queues cannot hold sub-groups.
     */
    @Override public Composite<?> newGroup(final String name) {return null;} //Not supported (see canAddGroup)
    @Override public void takeDepSnapshot(final DepList<MerlinData> dep) {PROP_TYPES.takeDepSnapshot(this, dep);}
    /** @return whether the events modified Paths or Profiles, which affect validation */
    public static boolean testValidateDirty(final Events events)
        {return isModified(events, QueuePath.class) || isModified(events, OccProfile.class);}
    /**
     * The service and path checks run first; the profile check needs at least one path to be
     * meaningful.
     */
    public void validate(final MerlinData ref, final Level level, final Consumer<? super SimError> errorsSink)
    {
        final QueueObject obj = this;

        // No early return here, so a queue lacking both a service and a path gets both errors.
        if(obj.flatten(QueueService.class).isEmpty())
            errorsSink.accept(new SimError(level, intl("A Queue must contain at least one Service."),
                intl("Delete or add a Service."), this));
        if(obj.flatten(QueuePath.class).isEmpty())
        {
            errorsSink.accept(new SimError(level, intl("A Queue must contain at least one Path."),
                intl("Delete or add a Path."), obj));
            return;  //Avoid further errors
        }

        //Check for a profile that this Queue accepts but one of its paths does not
        final ObjsFilter<OccProfile> elemRestricted = obj.getRestrictedProfiles();
        profileLoop:
        for(final QueuePath path: obj.flatten(QueuePath.class))
            for(final OccProfile profile: ref.profiles.flatten(OccProfile.class))
            {
                final ObjsFilter<OccProfile> pathRestricted = path.getRestrictedProfiles();
                // Flags a profile that the queue's filter accepts but this path's filter rejects;
                // at most one such error is reported per queue.
                if(elemRestricted.test(profile) && !pathRestricted.test(profile))
                {
                    errorsSink.accept(new SimError(level, intl("A Queue allows a profile that its Path(s) cannot accept."),
                        intl("Change the Accepted Profiles in the Queue or Path"), obj));
                    break profileLoop; //Only need one error
                }
            }
    }
}
