/*
 * Renders a material's icon at 16 by 16 pixels with the normal image filter, without waiting for
 * the render to finish.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiUtil.ImageFilter;

class EntryPointFactory$35 implements EntryPoint$AsyncGetter<Material, Icon> {
    @Override
    public Icon get(MerlinData data, Material obj, Consumer<Icon> callback) {
        // The first icon in the returned array is shown now; when rendering ends, the lambda
        // passes the first finished icon to the callback.
        return guiUtil.getIconsAsync(
                (Icon[] icon) -> { callback.accept(icon[0]); },
                obj,
                16, 16, 0,
                new ImageFilter[]{ImageFilter.NORMAL})[0];
    }
}
