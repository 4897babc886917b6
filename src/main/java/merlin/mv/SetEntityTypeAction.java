/*
 * Option that, when turned on, applies the agent type given at construction to the agent renderers
 * of both d_dispMgr and d_xformDispMgr in the model view.
 */
package merlin.mv;

class SetEntityTypeAction extends SetPropAction {
	private static final long serialVersionUID = 1L;
	private final int d_type;
    final ModelView modelView;
	
	public SetEntityTypeAction( ModelView view, String label, boolean selected, int type ) {
		super( view, selected, label, null );
        this.modelView= view;
		d_type= type;
	}
	
	@Override protected void setProp( boolean p ) {
		if ( !p )
			return;
		
		modelView.d_dispMgr.agentRenderer.setAgentType( d_type );
		modelView.d_xformDispMgr.agentRenderer.setAgentType( d_type );
	}
}
