package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$28
 * (EntryPoint$Getter<OccGroupTypeObj, OccGroupTypeObj>).
 */
class OccGroupTypeConflictGetter extends EntryPointFactory$28 {
}
