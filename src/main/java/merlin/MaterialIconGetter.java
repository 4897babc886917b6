package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$35
 * (EntryPoint$AsyncGetter<Material, Icon>).
 */
class MaterialIconGetter extends EntryPointFactory$35 {
}
