package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$13
 * (EntryPoint$Setter<ICompElement, Boolean>).
 */
class ComponentVisibleSetter extends EntryPointFactory$13 {
}
