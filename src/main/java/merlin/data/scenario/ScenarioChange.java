package merlin.data.scenario;

import merlin.data.property.IDisplayProp;

import thunderheadeng.util.Property;

/**
 * One change of the value a scenario holds for a property of an object: the new value, or
 * {@link Property#notSupported()} to clear the override.
 */
@SuppressWarnings("rawtypes")
record ScenarioChange(Scenario scenario, IDisplayProp prop, Property val)
{
}
