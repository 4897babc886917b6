package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$26
 * (EntryPoint$Getter<ElevatorDoor, ElevatorDoor>).
 */
class ElevatorDoorConflictGetter extends EntryPointFactory$26 {
}
