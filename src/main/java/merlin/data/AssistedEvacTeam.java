/*
 * Models one assisted evacuation team as a set of typed properties held in one PropertySet: a
 * name, a description, tags and an ordered list of egress agents that sets assistance priority.
 * Reads and writes go through getProperty and setProperty, and a write fires a change event only
 * when the value differs. The static block ties the agent list to the dependency system, so a
 * replaced or deleted agent is rewritten in the list. clone and restoreFrom supply and apply undo
 * snapshots. A static helper strips agents from every team in the application data and records an
 * undo entry first.
 */
package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Represents an assisted evacuation team
 */
public class AssistedEvacTeam extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = -1921363056388890558L;
	
	public static final DisplayProp<String> PROP_NAME = DisplayProps.build("AssistedEvacTeam.NAME", "", Intl.intl("Name"), "").attrToProp();
	
	public static final DisplayProp<String> PROP_DESC = DisplayProps.build("AssistedEvacTeam.DESC", "", Intl.intl("Description"), "")
			.attrMarkScenarioSupported()
			.attrToProp();
	
	/**
	 * Ordered list of agents this team assists, highest priority first; the default is an empty
	 * list.
	 */
	public static final DisplayProp<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = DisplayProps.buildGeneric("AssistedEvacTeam.OCCS_TO_ASSIST", List.class, DisplayProps.emptyList(EgressAgent.class), Intl.intl("Client Priority"), Intl.intl("Determines the order of assistance"))
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<List, String>)(agents) -> {
				// With an empty list no explicit priority is set, and the value displays as
				// ordering by distance.
				if(agents.isEmpty())
				{
					return Intl.intl("Distance to Assistants");
				}
				// Names are joined with no separator, so agents named A and B display as AB.
				return ((List<EgressAgent>)agents).stream().map((eeAgent) -> eeAgent.getName()).collect(Collectors.joining());
			})
			.attrToProp();
	
	/**
	 * Occupants to assist
	 */
	@Deprecated
	public static final IPropertySet.Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST = new IPropertySet.Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	
	/**
	 * If true, all occupants are assisted.  Otherwise, only occupants in the list
	 */
	@Deprecated
	public static final IPropertySet.Prop<Boolean> PROP_ASSIST_ALL = new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ALL", true);
	
	@Deprecated
	public static final IPropertySet.Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER = new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);
	
	/**
	 * Every public static Prop of this class except the three deprecated ones; the deprecated keys
	 * stay declared but are not exposed through PROP_TYPES.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistedEvacTeam.class)
			.stream()
			.filter(Filters.reject(PROP_OCCS_TO_ASSIST, PROP_ASSIST_ORDER, PROP_ASSIST_ALL))
			.collect(Collectors.toList());
	public static final PropertyDefs<AssistedEvacTeam> PROP_TYPES = new PropertyDefs<>(AssistedEvacTeam.class, List.of(), ALL_PROPS, new Object[]{MerlinData.TAGS});
	
	static
	{
		// Registers the agent list as a weak dependency on each EgressAgent it holds; the last
		// lambda builds the new list when a referenced agent oldOcc is replaced by direction,
		// which may be null.
		PROP_TYPES.registerDependency(PROP_OCC_ASSIST_ORDER, Dependencies.<AssistedEvacTeam, List<EgressAgent>, EgressAgent>newDependency(
				PROP_OCC_ASSIST_ORDER,
				DLink.WEAK,
				EgressAgent.class,
				(data, team, occs) -> occs.stream(),
				Predicates.alwaysTrue(),
				(data, team, _occsToAssist, oldOcc, direction) -> {
					// Works on a copy, so the stored list is never mutated in place.
					var occsToAssist = new ArrayList<>(_occsToAssist);
					var replaceIndex = occsToAssist.indexOf(oldOcc);
					if(replaceIndex >= 0)
					{
						// A null direction, or one already in the list (by identity), drops the
						// old entry to avoid a duplicate; otherwise the replacement takes the old
						// slot and keeps its priority. Example: [A,B,C] with B to C gives [A,C]; B
						// to D gives [A,D,C].
						if(direction == null || occsToAssist.stream().anyMatch((occ) -> occ == direction))
						{
							occsToAssist.remove(replaceIndex);
						}
						else
						{
							occsToAssist.set(replaceIndex, direction);
						}
					}
					return occsToAssist;
				}
		));
		
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	private PropertySet d_props = new PropertySet();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	
	@Override
	public String getName()
	{
		return getProperty(PROP_NAME);
	}
	
	@Override
	public void setName(String name)
	{
		setProperty(PROP_NAME, name);
	}
	
	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof AssistedEvacTeam))
		{
			return;
		}
		AssistedEvacTeam src = (AssistedEvacTeam)obj;
		// Adopts the source's property set object itself rather than a copy, then fires one change
		// event for the whole team.
		d_props = src.d_props;
		changedEvt();
	}
	
	@Override
	public AssistedEvacTeam clone()
	{
		var copy = (AssistedEvacTeam)super.clone();
		
		copy.d_props = d_props.clone();
		
		// Puts a new ArrayList into the cloned set, so copy and original hold separate list
		// objects that still refer to the same agents.
		var occUidSet = new ArrayList<EgressAgent>(getProperty(PROP_OCC_ASSIST_ORDER));
		copy.d_props.set(PROP_OCC_ASSIST_ORDER, occUidSet);
		
		return copy;
	}
	
	@Override
	public Object getRestoreObj()
	{
		return clone();
	}
	
	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES.props();
	}
	
	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
	
	@Override
	public <T> void setProperty(Object key, T value)
	{
		if(key instanceof IPropertySet.Prop<?>)
		{
			setProperty((IPropertySet.Prop)key, value);
		}
	}
	
	public <T> void setProperty(IPropertySet.Prop<T> prop, T value)
	{
		// Values equal by Objects.equals are ignored, so unchanged writes fire no change event.
		if(Objects.equals(value, d_props.get(prop))) return;
		
		d_props.set(prop, value);
		changedEvt(prop);
	}
	
	@Override
	public Object getProperty(Object key)
	{
		if(key instanceof IPropertySet.Prop<?>)
		{
			return getProperty((IPropertySet.Prop)key);
		}
		// Keys that are not Prop instances yield NOT_SUPPORTED rather than null.
		return NOT_SUPPORTED;
	}
	
	public <T> T getProperty(IPropertySet.Prop<T> prop)
	{
		return d_props.get(prop);
	}
	
	public <T> T removeProperty(IPropertySet.Prop<T> prop)
	{
		T oldValue = getProperty(prop);
		// Unlike setProperty, removal fires no change event.
		d_props.remove(prop);
		
		return oldValue;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	
	/**
	 * Removes the given agents from all assisted evac teams, or all agents if removeAll is set.
	 * <p/>
	 * Inserts an undo entry.
	 */
	public static void removeAgentsFromAssistedEvacTeams(Collection<EgressAgent> agents, boolean removeAll)
	{
		var data = MerlinApp.getApp().getData();
		
		var teams = data.assistedEvacTeams.getDeepMembers(AssistedEvacTeam.class);
		// The undo entry records every team before any change, so one undo restores them all.
		Undo.insertUndoEntry_restore(data, teams);
		
		final Consumer<List<EgressAgent>> agentsModifier;
		
		if(removeAll)
		{
			// With removeAll the agents argument is ignored and every list is emptied.
			agentsModifier = List::clear;
		}
		else
		{
			// A given Set is used with its own membership rules; any other collection is wrapped
			// in an identity set, so matching is by reference.
			var agentsToRemove = Filters.accept(agents instanceof Set ? agents : new IdentityHashSet<>(agents));
			agentsModifier = (agentList) ->
			{
				agentList.removeIf(agentsToRemove);
			};
		}
		
		teams.forEach((team) ->
		{
			// Each team gets a new list that is edited and written back through setProperty, so
			// teams whose list did not change fire no event.
			var agentsToAssistOrder = new ArrayList<EgressAgent>(team.<List<EgressAgent>>getProperty(PROP_OCC_ASSIST_ORDER));
			agentsModifier.accept(agentsToAssistOrder);
			team.setProperty(PROP_OCC_ASSIST_ORDER, agentsToAssistOrder);
		});
	}
	
	public void addOccsToAssist(List<EgressAgent> newOccs)
	{
		var agentsToAssistOrder = new ArrayList<EgressAgent>(getProperty(PROP_OCC_ASSIST_ORDER));
		// Appends agents not already present (by equals) and keeps the existing order; repeats
		// within newOccs are skipped too, because the check sees earlier additions. Example: [A,B]
		// plus [B,C,C] gives [A,B,C].
		newOccs.forEach((agent) ->
		{
			if(!agentsToAssistOrder.contains(agent))
			{
				agentsToAssistOrder.add(agent);
			}
		});
		setProperty(PROP_OCC_ASSIST_ORDER, agentsToAssistOrder);
	}
	
	
	private int surrogateHashCode()
	{
		// Hashes only name and description, the fields cyclicEquals compares with equals, so teams
		// it finds equal hash alike.
		int result = 7;
		result = 31*result + theUtil.hashCode(getProperty(PROP_NAME));
		result = 31*result + theUtil.hashCode(getProperty(PROP_DESC));
		return result;
	}
	
	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> workingSet)
	{
		if(obj == this) return true;
		
		if(obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		
		AssistedEvacTeam other = (AssistedEvacTeam)obj;
		
		var occsList1 = getProperty(PROP_OCC_ASSIST_ORDER);
		var occsList2 = other.getProperty(PROP_OCC_ASSIST_ORDER);
		
		var tags1 = getProperty(MerlinData.TAGS);
		var tags2 = other.getProperty(MerlinData.TAGS);
		
		// Name and description are compared with equals; agent lists and tags go through
		// surrogateSetsEqual with the same workingSet passed along.
		return getProperty(PROP_NAME).equals(other.getProperty(PROP_NAME))
				&& getProperty(PROP_DESC).equals(other.getProperty(PROP_DESC))
				&& theUtil.surrogateSetsEqual(occsList1, occsList2, workingSet)
				&& theUtil.surrogateSetsEqual(tags1, tags2, workingSet);
	}
	
	@Override
	public void takeDepSnapshot(DepList<MerlinData> depList)
	{
		// The snapshot is driven by the registered property definitions, including the agent-list
		// and tags dependencies from the static block.
		PROP_TYPES.takeDepSnapshot(this, depList);
	}
}
