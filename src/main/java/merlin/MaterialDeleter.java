package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$34
 * (EntryPoint$Action<Material, Boolean, Object>).
 */
class MaterialDeleter extends EntryPointFactory$34 {
}
