/*
 * Wraps a NodeComboModel in a combo box that hands back selected nodes rather than list items. It
 * draws each item indented by its tree depth. The renderer reads each item's depth, so the model's
 * flattened tree order appears as a nested outline.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;

/**
 * A specialized <code>guiComboBox</code> based on a <code>NodeComboModel</code>.
 */
public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<Object> {
    private static final long serialVersionUID = 7895768520555305671L;

    public NodeComboBox(NodeComboModel<T> model) {
        super(model);
        // The renderer gets this box so the decoration helper knows which combo box it draws for.
        setRenderer(new CompositeListRenderer(this));
    }
    
    /**
     * Returns the preferred size of this <code>Component</code>. The 
     * preferred width will be a minimum of 150 pixels.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        
        // Keeps the box at least 150 pixels wide even when every name is short.
        if (d.width < 150) {
            d.width = 150;
        }
        
        return d;
    }
    
    public T getSelectedNode() {
        // The model accepts only CompositeItem selections, so the selected item is either one of
        // those or null.
        @SuppressWarnings("unchecked")
        NodeComboModel.CompositeItem<T> item = (NodeComboModel.CompositeItem<T>)getSelectedItem();
        return (item != null) ? item.composite : null;
    }
    
    public void setSelectedNode(T node) {
        // Assumes the model given to the constructor is still installed; any other model type
        // would fail this cast.
        NodeComboModel<T> model = (NodeComboModel<T>)getModel();
        model.setSelectedNode(node);
    }
    
    class CompositeListRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 632357205839199325L;
        
        /**
         * Pixels of extra left padding added for each level of depth.
         */
        private static final int OFFSET = 16;
        final NodeComboBox box;
        CompositeListRenderer(NodeComboBox box) {
            this.box = box;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value_, 
                                                      int index, 
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // values that are already components are rendered as they are
            if (value_ instanceof Component) {
                return (Component)value_;
            }
            
            MerlinData md = MerlinApp.getApp().getData();
            // The default renderer resets its border on every call, so the insets read below are
            // the base padding, not padding left over from another cell.
            JLabel c = (JLabel)super.getListCellRendererComponent(list, value_, index, isSelected, cellHasFocus);
            
            if (value_ instanceof NodeComboModel.CompositeItem) {
                @SuppressWarnings({ "unchecked" })
                NodeComboModel.CompositeItem<T> value = (NodeComboModel.CompositeItem<T>)value_;
                
                // After decoration, the left border becomes the label's left inset plus depth
                // times OFFSET; an item at depth 2 gets 32 extra pixels.
                guiUtil.decorateComboRenderer(md, box, list, value.composite, c, isSelected, cellHasFocus, true);
                
                // pad the left border
                c.setBorder(BorderFactory.createEmptyBorder(0, c.getInsets().left+value.depth*OFFSET, 0, 0));
            }
            
            // Values that are neither components nor CompositeItems keep the plain default label.
            return c;
        }
    }
}
