package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$32
 * (EntryPoint$AsyncGetter<GotoRooms, Icon>).
 */
class GotoRoomsIconGetter extends EntryPointFactory$32 {
}
