package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$5
 * (EntryPoint$Getter<INamed, Boolean>).
 */
class CanRenameGetter extends EntryPointFactory$5 {
}
