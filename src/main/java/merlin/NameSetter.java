package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$4
 * (EntryPoint$Setter<INamed, String>).
 */
class NameSetter extends EntryPointFactory$4 {
}
