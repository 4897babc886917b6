/*
 * Generic contract for a profile property that converts between an occupant-side value of type
 * OccT and a profile-side value of type ProfT. toOccValue also receives the profile and long min
 * and max bounds. Problems with a proposed profile value are pushed one by one into the addTo
 * consumer as SimErrors rather than returned.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.IDisplayProp;

import thunderheadeng.dependencies.DepCallback;

/**
 * Property that the profile can adjust.
 */
public abstract interface IProfileProp<OccT, ProfT> extends Serializable, IDisplayProp<ProfT>
{
    public Object getSimKey();

    public void getValueErrors(MerlinData root, IMerlinObj parent, ProfT newVal, Consumer<? super SimError> addTo);
    
    public abstract ProfT toProfileValue(OccT value);
    
    public abstract OccT toOccValue(OccProfile prof, ProfT orig, long min, long max);

    public abstract Stream<DepCallback<MerlinData, ICompElement, ProfT, ?>> streamDependencies();
}
