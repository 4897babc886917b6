package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$25
 * (EntryPoint$Getter<ElevatorRoom, Font>).
 */
class ElevatorRoomBaseFontGetter extends EntryPointFactory$25 {
}
