/*
 * Uses the refuge room icon for a GotoRooms whose mustBeLast is true, and the plain room icon
 * otherwise.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoRooms;

class EntryPointFactory$32 implements EntryPoint$AsyncGetter<GotoRooms, Icon> {
    @Override
    public Icon get(MerlinData data, GotoRooms obj, Consumer<Icon> callback) {
        return obj.mustBeLast() ? EntryPointFactory.refugeRoomIcon : EntryPointFactory.roomIcon;
    }
}
