package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$18
 * (EntryPoint$Getter<GeomComposite<?>, String>).
 */
class GeomCategoryGetter extends EntryPointFactory$18 {
}
