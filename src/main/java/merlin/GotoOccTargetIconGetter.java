package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$33
 * (EntryPoint$AsyncGetter<GotoOccTarget, Icon>).
 */
class GotoOccTargetIconGetter extends EntryPointFactory$33 {
}
