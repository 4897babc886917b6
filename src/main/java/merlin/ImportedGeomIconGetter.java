package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$27
 * (EntryPoint$AsyncGetter<ImportedGeom, Icon>).
 */
class ImportedGeomIconGetter extends EntryPointFactory$27 {
}
