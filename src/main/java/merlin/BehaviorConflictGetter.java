package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$31
 * (EntryPoint$Getter<Behavior, Behavior>).
 */
class BehaviorConflictGetter extends EntryPointFactory$31 {
}
