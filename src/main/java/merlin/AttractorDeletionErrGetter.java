package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$8
 * (EntryPoint$Getter<AttractorComp, Exception>).
 */
class AttractorDeletionErrGetter extends EntryPointFactory$8 {
}
