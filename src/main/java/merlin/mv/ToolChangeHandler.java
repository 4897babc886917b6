/*
 * Tool change listener: it tells the view about the switch, deactivates the old tool's property
 * record, activates the new one's, and clears the selection if that record asks for it. A new tool
 * without a record gets the selection editor in the props panel.
 */
package merlin.mv;

import merlin.actions.UIHook;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager$ToolChangeListener;

/**
 * Handle tool changes
 */
class ToolChangeHandler implements ToolManager$ToolChangeListener {
    @Override public void toolWillChanged(final Tool oldTool, final Tool newTool) {
        // The view is told before any record is deactivated or activated.
        view.updateCurrentTool(oldTool, newTool);

        //deactivate the old tool
        if(oldTool != null) {
            // The record sits in the meta field of the tool's registered props, and an old tool
            // whose meta is not a ToolPropsInfo is simply skipped.
            Object meta = view.d_tools.getProps(oldTool).meta;
            if(meta instanceof ToolPropsInfo) {
                ((ToolPropsInfo)meta).deactivate();
            }
        }

        //activate the new tool
        if(newTool != null) {
            Object meta = view.d_tools.getProps(newTool).meta;
            if(meta instanceof ToolPropsInfo) {
                ((ToolPropsInfo)meta).activate();

                // clear selection if the new tool wants it cleared
                if(((ToolPropsInfo)meta).d_clearSelOnActivate) {
                    // The clearing runs as a ClearSelectionOp through UIHook, so it goes through
                    // the same undoable path as a user-issued clear.
                    UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged",
                        new ClearSelectionOp(), 4 );
                }
            } else {
                view.d_toolPropsPanel.setEditor(view.d_selectionEditorPanel);
            }
        }
    }

    final ModelView view;
    
    ToolChangeHandler(ModelView view) { this.view = view; }
};
