package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$10
 * (EntryPoint$Action<ICompElement, Boolean, Object>).
 */
class ComponentDeleter extends EntryPointFactory$10 {
}
