package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$14
 * (EntryPoint$Getter<ICompElement, Boolean>).
 */
class ComponentTVVisibleGetter extends EntryPointFactory$14 {
}
