package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$12
 * (EntryPoint$Getter<ICompElement, Boolean>).
 */
class ComponentEnabledGetter extends EntryPointFactory$12 {
}
