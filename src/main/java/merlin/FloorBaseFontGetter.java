package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$21
 * (EntryPoint$Getter<Floor, Font>).
 */
class FloorBaseFontGetter extends EntryPointFactory$21 {
}
