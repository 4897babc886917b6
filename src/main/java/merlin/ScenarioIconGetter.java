package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$36
 * (EntryPoint$AsyncGetter<Scenario, Icon>).
 */
class ScenarioIconGetter extends EntryPointFactory$36 {
}
