/*
 * Returns true for any camera list other than data.cameras, the top-level list.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.camera.CameraList;

class EntryPointFactory$20 implements EntryPoint$Getter<CameraList, Boolean> {
    @Override
    public Boolean get(MerlinData data, CameraList obj) {
        return data.cameras != obj;
    }
}
