package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$7
 * (EntryPoint$Getter<OccProfile, OccProfile>).
 */
class OccProfileConflictGetter extends EntryPointFactory$7 {
}
