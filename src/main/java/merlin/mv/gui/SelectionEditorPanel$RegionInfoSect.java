/*
 * Shows the read-only area of a measurement region as one label and value pair. It uses its own
 * grid-bag panel, placed in the center of a border layout that replaces this panel's layout.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import merlin.data.MeasurementRegionObj;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Shows area of the AreaSelection
 */
class SelectionEditorPanel$RegionInfoSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;
    
    private MerlinUDF d_regionArea = new MerlinUDF(4);
    
    public SelectionEditorPanel$RegionInfoSect() {
        d_regionArea.setEditable(false);
        // The area is read through a dedicated region-area property, not a plain property key, and
        // the field is not editable, so the connection only displays it.
        addConnection(new SelectionEditorPanel$UDPropConnection(new SelectionEditorPanel$MsrRegionAreaProp(), d_regionArea));
        
        guiPanel panel = new guiPanel(new GridBagLayout());
        // The label is placed in column 0 and the value in column 1 of the same row.
        GridBagUtil.add(panel, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()), 0, 0, 1,1, 0, 6,0, 0,0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_regionArea, 1, 0, 1,1, 0, 12,0, 0,0, 0.0, 0.0, 17);
        
        setLayout(new BorderLayout());
        add(panel,BorderLayout.CENTER);
        
    }
}
