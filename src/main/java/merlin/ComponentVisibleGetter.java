package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$11
 * (EntryPoint$Getter<ICompElement, Boolean>).
 */
class ComponentVisibleGetter extends EntryPointFactory$11 {
}
