package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$22
 * (EntryPoint$Getter<Floor, Exception>).
 */
class FloorDeletionErrGetter extends EntryPointFactory$22 {
}
