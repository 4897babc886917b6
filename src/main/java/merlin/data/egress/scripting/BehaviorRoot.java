/*
 * Holds the top-level list of behaviors, admitting only Behavior members and nested BehaviorRoot
 * groups through its type filter. The name constructor creates the NO_CHANGE behavior, which is
 * kept in a field and never added as a member, while the default constructor also adds the DEFAULT
 * "Goto Any Exit" behavior. loadFrom and reset re-add the default when the list would otherwise be
 * left empty, and both do their work between pauseUpdates and resumeUpdates.
 */
package merlin.data.egress.scripting;

import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * Implementation class for root behavior group.
 */
public class BehaviorRoot extends GeomComposite<Behavior> {
    private static final long serialVersionUID = 1L;

    /**
     * Not a member of this composite; ChangeBehavior redirects a lost target to this object.
     */
    @SkipDep
    public Behavior NO_CHANGE;

    @SkipDep
    public Behavior DEFAULT;

    /**
     * Default constructor.
     */
    public BehaviorRoot() {
        this(Intl.intl("Behaviors"));
        // Nested groups built by newGroup use the name constructor, so only a root made this way
        // gets a DEFAULT member.
        addDefault();
    }

    /**
     * Constructor with name.
     *
     * @param name
     *            the name.
     */
    public BehaviorRoot(String name) {
        super(name);
        initNoChangeBehavior();
    }

    /**
     * Adds the default behavior to this list.
     */
    public void addDefault() {
        DEFAULT = new Behavior(Intl.intl("Goto Any Exit"), new GotoExits());
        // The fixed seed gives the default behavior the same color each time it is created.
        DEFAULT.setColor(MerlinUtil.newRandomOccColor(new Random(4930185321171587L)));
        add(DEFAULT);
    }

    private void initNoChangeBehavior() {
        NO_CHANGE = new Behavior(Intl.intl("No Change"));
        NO_CHANGE.setColor(MerlinUtil.newRandomOccColor(new Random(38529902911L)));
    }

    /**
     * @param newRoot
     *            the new root to load the contents of.
     */
    public void loadFrom(BehaviorRoot newRoot) {
        pauseUpdates();
        super.loadFrom(newRoot);
        // A default is added only when the loaded root has no members.
        if (isEmpty()) addDefault();

        NO_CHANGE = newRoot.NO_CHANGE;
        // Falls back to a fresh NO_CHANGE when the loaded root has none.
        if (NO_CHANGE == null) initNoChangeBehavior();
        resumeUpdates();
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.Composite#loadFrom(merlin.data.Composite)
     */
    @SuppressWarnings("unchecked")
	@Override
    public void loadFrom(Composite<Behavior> c) {
        // The assert only runs with assertions enabled; otherwise a non-BehaviorRoot argument
        // fails at the cast with ClassCastException.
        assert c instanceof BehaviorRoot;
        loadFrom((BehaviorRoot) c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.GeomComposite#getFilter()
     */
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * merlin.data.GeomComposite#newGroup(java.lang.String)
     */
    @Override
    public Composite<?> newGroup(String name) {
        return new BehaviorRoot(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see merlin.data.Composite#reset()
     */
    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        // reset clears the members, so the default is added back to leave the root non-empty.
        addDefault();
        resumeUpdates();
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Behavior Group");
    }

    /** Object traversal filter. */
    private static final Predicate<ICompElement> s_filter =
                    new TypeFilter(Behavior.class, BehaviorRoot.class);
}
