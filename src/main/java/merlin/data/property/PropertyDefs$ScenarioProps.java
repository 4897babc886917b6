/*
 * Selects which of the three scenario property sets getScenarioProps returns.
 */
package merlin.data.property;

public enum PropertyDefs$ScenarioProps {
    ALL,
    DISPLAY,
    STORAGE
}
