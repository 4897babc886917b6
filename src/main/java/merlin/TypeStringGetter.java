package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$1
 * (EntryPoint$Getter<Object, String>).
 */
class TypeStringGetter extends EntryPointFactory$1 {
}
