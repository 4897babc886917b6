package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$20
 * (EntryPoint$Getter<CameraList, Boolean>).
 */
class CameraListAutoDeleteGetter extends EntryPointFactory$20 {
}
