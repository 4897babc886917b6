/*
 * Builds the property editor for imported geometry as three rows, each with a header from
 * lblOverride. The first row shows the object type as read-only text, the second picks the import
 * type from a sorted combo, and the third toggles results visibility. Each control is linked to
 * its ImportedGeom property through its own connection.
 */
package merlin.mv.gui;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.gui.guiUtil;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Pair;

/** Panel for property editor for imported geometry. Allows change of the object's type and visibility options. */
class SelectionEditorPanel$SceneGeomPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 7501610581410197415L;
    
    public SelectionEditorPanel$SceneGeomPnl() {
        final guiTextField fldObjType = new guiTextField();
        addConnection(
                new SelectionEditorPanel$TextPropConnection(
                        ImportedGeom.PROP_OBJECT_TYPE,
                        fldObjType));
        // The object type is shown but can't be edited here.
        fldObjType.setEnabled(false);
        
        // The renderer maps each type to a name and description pair. A null entry becomes an
        // empty name with no description.
        final guiComboBox<ImportType> cboImportType = guiUtil.newCombo((final ImportType t) -> {
            if (null == t) { return new Pair<>("", null); }
            else { return new Pair<>(t.name, t.desc); }
        }, Stream.of(ImportType.values())
            .sorted((final ImportType lhs, final ImportType rhs) -> {
                // IGNORED always sorts first and the rest sort by name, ignoring case. For
                // example, types named "Wall", "floor" and IGNORED come out as IGNORED, "floor",
                // "Wall".
                if (lhs == rhs) { return 0; }
                if (lhs == ImportType.IGNORED) { return -1; }
                if (rhs == ImportType.IGNORED) { return 1; }
                return lhs.name.compareToIgnoreCase(rhs.name);
            })
            .collect(Collectors.toList()));
        addConnection(
                new SelectionEditorPanel$ComboPropConn<>(
                        new CompElementActions.DefProp<>(ImportedGeom.PROP_IMPORTED_TYPE),
                        cboImportType));
        
        // The two discrete choices map TRUE to "Visible" and FALSE to "Hidden".
        final VariantButton<Boolean> hdrResultsVis = new VariantButton<>(
                Intl.intl("Results Visibility"),
                new DiscreteVarEditor<>(
                        Boolean.TRUE, Intl.intl("Visible"),
                        Boolean.FALSE, Intl.intl("Hidden")));
        addConnection(
                new SelectionEditorPanel$VariantProp<>(
                        new CompElementActions.DefProp<>(ImportedGeom.PROP_RESULTS_VISIBILITY),
                        hdrResultsVis));
        
        final GridBagHelper gbHelp = new GridBagHelper(this);
        gbHelp.rowSpace = 3;
        
        final guiUtil.ScenarioComp hdrObjType = SelectionEditorPanel.lblOverride(this, ImportedGeom.PROP_OBJECT_TYPE);
        final guiUtil.ScenarioComp hdrImportType = SelectionEditorPanel.lblOverride(this, ImportedGeom.PROP_IMPORTED_TYPE);
        
        gbHelp.addRow(new Object[] {hdrObjType, fldObjType, 1.0, 0});
        gbHelp.addRow(new Object[] {hdrImportType, cboImportType, 1.0, 0});
        gbHelp.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, ImportedGeom.PROP_RESULTS_VISIBILITY), hdrResultsVis, 1.0, 0});
    }// SceneGeomPnl()
}// SceneGeomPnl
