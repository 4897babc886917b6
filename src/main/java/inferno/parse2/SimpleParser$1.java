/*
 * Builds two int tables, indexed by enum ordinal, that give each constant of Blockage.DisplayType
 * and AttractorSim.Awareness a case number counting up from 1. A switch over either enum can then
 * branch on a plain int. The static initializer fills both tables once, before any lookup.
 */
package inferno.parse2;

import inferno.data2.AttractorSim;
import inferno.data2.Blockage;

// Lookup tables mapping enum ordinals to switch case indices.
class SimpleParser$1
{
  /**
   * Sized from AttractorSim.Awareness.values() inside the static block, after the DisplayType
   * table. Any ordinal left unassigned keeps the default 0.
   */
  static final int[] $SwitchMap$inferno$data2$AttractorSim$Awareness;
  static final int[] $SwitchMap$inferno$data2$Blockage$DisplayType = new int[Blockage.DisplayType.values().length];

  static {
    // Each assignment has its own try, so a NoSuchFieldError for one constant skips only that
    // entry. The other entries are still filled, for example SIMPLE still maps to 2.
    try {
      $SwitchMap$inferno$data2$Blockage$DisplayType[Blockage.DisplayType.NONE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$inferno$data2$Blockage$DisplayType[Blockage.DisplayType.SIMPLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$inferno$data2$Blockage$DisplayType[Blockage.DisplayType.CAD_GEOM.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$inferno$data2$AttractorSim$Awareness = new int[AttractorSim.Awareness.values().length];
    try {
      $SwitchMap$inferno$data2$AttractorSim$Awareness[AttractorSim.Awareness.GLOBAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$inferno$data2$AttractorSim$Awareness[AttractorSim.Awareness.ROOM_ONLY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$inferno$data2$AttractorSim$Awareness[AttractorSim.Awareness.ROOMS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$inferno$data2$AttractorSim$Awareness[AttractorSim.Awareness.LINE_OF_SIGHT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
  }
}
