package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$17
 * (EntryPoint$AsyncGetter<GeomComposite<?>, Icon>).
 */
class GeomIconGetter extends EntryPointFactory$17 {
}
