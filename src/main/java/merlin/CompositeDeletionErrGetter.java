package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$15
 * (EntryPoint$Getter<Composite<?>, Exception>).
 */
class CompositeDeletionErrGetter extends EntryPointFactory$15 {
}
