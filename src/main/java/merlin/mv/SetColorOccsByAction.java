/*
 * Option that, when turned on, applies the color-by mode given at construction to the agent
 * renderers of both d_dispMgr and d_xformDispMgr in the model view.
 */
package merlin.mv;

class SetColorOccsByAction extends SetPropAction {
    private static final long serialVersionUID = 1L;
    private final int d_type;
    final ModelView modelView;

    public SetColorOccsByAction( ModelView view, String label, boolean selected, int type ) {
        super( view, selected, label, null );
        this.modelView= view;
        d_type= type;
    }

    @Override
    protected void setProp(boolean p) {
        // Turning the option off does nothing; only selection applies its mode.
        if ( !p )
            return;

        modelView.d_dispMgr.agentRenderer.setAgentColorBy( d_type );
        modelView.d_xformDispMgr.agentRenderer.setAgentColorBy( d_type );
    }
}
