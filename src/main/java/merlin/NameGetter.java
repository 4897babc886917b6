package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$3
 * (EntryPoint$Getter<INamed, String>).
 */
class NameGetter extends EntryPointFactory$3 {
}
