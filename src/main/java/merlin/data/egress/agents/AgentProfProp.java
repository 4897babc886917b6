/*
 * Exposes a profile property on an agent as its stored profile value, paired with whether the
 * agent overrides it locally. Display text, markers and value cloning are delegated to the base
 * property. Each of the base property's dependencies is rewrapped so that it reads through the
 * AgentValue and reports references only while the value is local.
 */
package merlin.data.egress.agents;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.property.IDisplayProp;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import merlin.data.property.IDisplayProp$ValEditorSupplier;

public class AgentProfProp<OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>extends TypedProp<AgentValue<ProfT>> implements IDisplayProp<AgentValue<ProfT>> {
    public final PropT baseProp;

    AgentProfProp(PropT prop){
        // Markers are copied from the base property into a set, so the wrapper is classified the
        // same way.
        this(prop,prop.streamMarkers().collect(Collectors.toSet()));
    }

    private AgentProfProp(PropT prop,Set<Object>markers) {
        // Keyed on the base property's key rather than the property object, wrapped in a
        // Serializable record.
        super(new AgentProfPropKey<>(prop.getKey()),AgentValue.class,markers);
        this.baseProp=prop;
    }

    @Override
    public String getGroupDisplayName() {
        return baseProp.getGroupDisplayName();
    }
    @Override
    public String getDisplayName() {
        return baseProp.getDisplayName();
    }
    @Override
    public String getDisplayDesc() {
        return baseProp.getDisplayDesc();
    }
    @Override
    public String formatValue(ICompElement selection,AgentValue<ProfT>value) {
        // Prefixes the base formatting with a localized tag: a local value the base formats as 2.0
        // becomes "[Customized] 2.0", and an inherited one becomes "[Inherited] 2.0".
        return String.format(value.isLocal?Intl.intl("[Customized] %s"):Intl.intl("[Inherited] %s"),baseProp.formatValue(selection,value.value));
    }
    @Override
    public IDisplayProp$ValEditorSupplier<AgentValue<ProfT>> getValEditorSupplier() {
        return null;
    }
    @Override
    public AgentValue<ProfT> cloneValue(AgentValue<ProfT>value) {
        ProfT val = baseProp.cloneValue(value.value);
        // When the base clone returns the same object, the wrapper is reused as well; otherwise a
        // new wrapper keeps the original local flag.
        return val==value.value ? value : new AgentValue<>(value.isLocal,val);
    }

    @Override
    public IPropertySet.Prop<AgentValue<ProfT>>asProp() { return this; }

    public Stream<DepCallback<MerlinData,ICompElement,AgentValue<ProfT>,?>>streamDependencies(){
        return baseProp.streamDependencies().map(t->toAgentPropDep(this,t));
    }
    private static <OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>,RefT>DepCallback<MerlinData,ICompElement,AgentValue<ProfT>,RefT>toAgentPropDep(
            AgentProfProp<OccT,ProfT,PropT>prop,DepCallback<MerlinData,ICompElement,ProfT,RefT>wrapped){
        return Dependencies.newDependency(prop,
                wrapped.link(),
                wrapped.refType(),
                (MerlinData data,ICompElement comp,AgentValue<ProfT>value)->value.isLocal?wrapped.streamRefs().stream(data,comp,value.value):Stream.empty(),
                wrapped.getReplFilter()==null?null:(
                        (MerlinData d,ICompElement e)->wrapped.getReplFilter().getReplacementFilter(d,e)),
                wrapped.replDep()==null?null:(
                        (MerlinData d,ICompElement e,AgentValue<ProfT>v,RefT old,RefT rep)->{
                            // A null stored value is returned unchanged. Otherwise the base
                            // replacement runs on the inner value, and a new wrapper is built only
                            // if that produced a different object.
                            if (v.value()==null) return v;//can't do anything here
                            ProfT val = wrapped.replDep().replace(d, e, v.value(), old, rep);
                            return val==v.value() ? v : new AgentValue<>(v.isLocal,val);
                        })
                );
    }
}
