/*
 * Profile property whose profile-side type DistT and occupant-side type SampledT are exposed as
 * Class objects, with a seed and an editor supplier for SampledT values.
 */
package merlin.data.egress.agents;

import merlin.data.property.IDisplayProp;
import merlin.data.property.IDisplayProp$ValEditorSupplier;

public abstract interface IProfilePropDist<SampledT, DistT> extends IProfileProp<SampledT, DistT>
{
    public long getSeed();
    
    public Class<DistT> getDistType();
    
    public IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor();
    
    public Class<SampledT> getSampledType();
}
