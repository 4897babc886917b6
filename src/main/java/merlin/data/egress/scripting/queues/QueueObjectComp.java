/*
 * Groups queues in a nestable composite whose type filter admits queues and further queue groups,
 * and newGroup creates nested groups of this same type. Equality compares the name and the member
 * set with cycle-safe surrogate comparison. The name property is answered directly and every other
 * property is left to the parent.
 */
package merlin.data.egress.scripting.queues;

import static merlin.Intl.intl;

import java.util.HashSet;
import java.util.Objects;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** A group of Queues. */
public class QueueObjectComp extends Composite<QueueObject> implements IGotoQueueDestination, ICyclicSurrogate
{
	static final long serialVersionUID = 1L;
	/**
	 * Admitting QueueObjectComp as a member is what allows groups to nest.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(QueueObject.class, QueueObjectComp.class);

	@Override public boolean cyclicEquals(final Object obj, final HashSet<UnorderedPair<Object,Object>> cycleCheck)
    {
        if(obj == this) return true;
        // Exact class match, so a subclass instance is never equal to a plain group.
        if((obj == null) || !obj.getClass().equals(getClass())) return false;

        QueueObjectComp other = (QueueObjectComp)obj;
        return Objects.equals(getName(), other.getName()) &&
            theUtil.surrogateSetsEqual(getMembers(), other.getMembers(), cycleCheck);
    }
    /** Default Name */
    public QueueObjectComp() {this(intl("Queues"));}

    public QueueObjectComp(final String name) {super(name);}

	@Override public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override public Composite<?> newGroup(final String name) {return new QueueObjectComp(name);}

	@Override public Object getProperty(final Object prop) {
		if(prop == NamedMerlinObj.NAME) return getName();
		else return super.getProperty(prop);
	}

    @Override public String getNewGroupName() {return intl("Queue Group");}
}
