package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$19
 * (EntryPoint$Getter<EgressAgentComp, Boolean>).
 */
class EgressAgentCompAutoDeleteGetter extends EntryPointFactory$19 {
}
