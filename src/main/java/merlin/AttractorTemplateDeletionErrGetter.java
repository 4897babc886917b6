package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$9
 * (EntryPoint$Getter<AttractorTemplateComp, Exception>).
 */
class AttractorTemplateDeletionErrGetter extends EntryPointFactory$9 {
}
