/*
 * Base panel for building planar geometry, where an options bitmask decides which controls are
 * added. With PANEL_ZLOC it adds a Z-plane field and a button that takes Z from a point picked in
 * the scene. Field edits reach the builder through updateZPlane, which pauses the builder with
 * this panel as source. update ignores notifications for which wasSource(this) holds, and
 * otherwise refreshes the field when Z_LOC changes, including after a scene pick. setProps must be
 * called before the panel does anything.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JPanel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Add new geometry panel. Base panel for planar geometry creation.
 * 
 * This handles plane selection
 *
 */
public class NewPlanarGeomPanel<T extends PlanarGeomBuilder>  extends APropEditPanel<T>
{
	private static final long serialVersionUID = 5639085548247039970L;
	public final static int PANEL_ZLOC = 0x1;
	
	private final MerlinData d_data;
	private guiUnitDoubleField d_zLoc;
	private JButton d_selectLocBtn; 
	

	/** 
	 * Panel cannot do anything until at least one setProps call is made.
	 */
	public NewPlanarGeomPanel(MerlinData data, int options)
	{
		super();
		d_data=data; 
		setOptions(options); 
	}

	
	protected boolean testOption(int options, int opt)
	{
		// True only when every bit of opt is set in options: options 0x1 with opt 0x1 gives true,
		// while options 0 gives false.
		return ((options&opt)==opt); 
	}
	
	
	protected void setOptions(int options)
	{
		// Without this flag, d_zLoc and d_selectLocBtn stay null, which is why updateZPlaneCtrls
		// checks d_zLoc for null.
		if (testOption(options,PANEL_ZLOC))
		{
			addSeparator();
			addZLocPanel(); 
		}		
	}
	
	private void addZLocPanel()
	{
		d_zLoc = initValueField(new MerlinUDF(0.0,SI.METER),new IPropEditCommand() { public void updateProp(Component source, boolean manual){updateZPlane(manual);}});
		d_selectLocBtn = initButton(new JButton(Intl.intl("Pick Z from Scene")),new IPropEditCommand() { public void updateProp(Component source, boolean manual){
			final ModelView mv = MerlinApp.getApp().getModelView();
			mv.getRenderComp().requestFocus(); 
			// The first picked point sets Z and ends picking; stopPicking has nothing to do.
			mv.startChoosingPoints(new ZPickListener(){@Override
				public void pointPicked(IMerlinGeomSrc source, UnitPoint3D point) {
					// Writes straight to the builder, so the field is refreshed later by update
					// when Z_LOC reports a change.
					props().setZLoc(point.zu());
					mv.stopChoosingPoints();
				}
				@Override public void stopPicking(){
				}
			});
		}});
		d_selectLocBtn.setToolTipText("<html>" + Intl.intl("Pick a point in the scene. The Z location of the chosen point<br>will determine the Z drawing plane.")+"</html>");
		JPanel panel = new JPanel();
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.addRow(new Object[]{Intl.intl("Z Plane:"), 2, d_zLoc, 0, 1.0});
		gbh.addRow(new Object[]{d_selectLocBtn,0}); 
		addSection(panel);
	}
	
	@Override
	public void setProps(T props)
	{
		super.setProps(props);
		updateZPlaneCtrls(); 
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		if (props()==null || props().wasSource(this)) return; 
		if (propChanged(PlanarGeomBuilder.Z_LOC)) updateZPlaneCtrls();
	}
	
	//-------------------------------------------------------------
	//ZPlane update
			
	final void updateZPlane(boolean manual)
	{
		// Returns without changing anything when there are no props or the typed value fails
		// validation.
		if (props()==null || !d_zLoc.validateData(manual,manual)) return; 
		// Pausing with this panel as source lets update recognise the change as its own and skip
		// refreshing the field being typed into.
		props().pause(this);
		props().setZLoc((UnitDouble) d_zLoc.getValue());
		props().resume();
	}
	
	private void updateZPlaneCtrls()
	{
		if (d_zLoc != null)
			d_zLoc.setValue(props().getZLoc());
	}
}
