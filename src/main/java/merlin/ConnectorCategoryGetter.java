package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$24
 * (EntryPoint$Getter<IEgressConnector, String>).
 */
class ConnectorCategoryGetter extends EntryPointFactory$24 {
}
