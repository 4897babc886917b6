package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$16
 * (EntryPoint$Getter<GeomComposite<?>, Font>).
 */
class GeomBaseFontGetter extends EntryPointFactory$16 {
}
