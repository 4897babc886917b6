package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$23
 * (EntryPoint$AsyncGetter<IEgressConnector, Icon>).
 */
class ConnectorIconGetter extends EntryPointFactory$23 {
}
