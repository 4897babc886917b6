package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$6
 * (EntryPoint$Getter<INamed, Predicate<String>>).
 */
class NameFormatRulesGetter extends EntryPointFactory$6 {
}
