/*
 * A property editor for a set of avatars, shown as a single button labelled with the chosen names.
 * Clicking the button opens an AvatarChooser seeded with the current value; an accepted result is
 * written back with setValue, which leads to loadValue refreshing the label. The option bits go to
 * the chooser unchanged, and AvatarComparator gives both classes the same ordering.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar.Type;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class AvatarEditor extends AValEditor< Property<IUrn<IAvatar>> > {

	private static final long serialVersionUID = -2561265429589894624L;

	/**
	 * Bit flags combined with OR; for example OPT_NULL_AVATAR | OPT_SHAPE_AVATAR (6) makes the
	 * chooser offer the hidden and shape entries as well.
	 */
	public static final int OPT_MULTI_SELECT = (1 << 0);
	public static final int OPT_NULL_AVATAR = (1 << 1);
	public static final int OPT_SHAPE_AVATAR = (1 << 2);
	
	private final HTMLBtn d_btn;
	private AvatarChooser d_chooser;
	private final BitOptions d_options;

	public AvatarEditor( int options, Type type ) {
		super( IUrn.class );
		d_options = new BitOptions( options );
		d_btn = new HTMLBtn( "" );
		d_chooser = null;
		d_btn.addActionListener( e -> {
			// The chooser is created on the first click and reused afterwards, owned by the window
			// that holds the button. At least one model is always required, and the maximum is
			// unbounded only with OPT_MULTI_SELECT.
			if( d_chooser == null ) {
				Component parent = e.getSource() instanceof Component ? SwingUtilities.getWindowAncestor( ((Component)e.getSource()) ) : null;
				int min = 1;
				int max = d_options.get( OPT_MULTI_SELECT ) ? Integer.MAX_VALUE : 1;
				d_chooser = new AvatarChooser( (Window)parent, min, max, options, type );
			}
			d_chooser.setValue( getValue() );
			// Only a doModal result of 1 copies the chooser's value into this editor.
			if( d_chooser.doModal() == 1 ) {
				setValue( d_chooser.getValue() );
			}
		});
		d_btn.setPreferredWidth( 100 );
		d_btn.setWrapEnabled( false );
		GridBagHelper h = new GridBagHelper( this );
		this.add( h );
		h.nextRow();
	}
	
	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add( GridBagHelper h ) {
		h.add( d_btn, 1.0 );
	}

	@Override
	protected void loadValue( Property<IUrn<IAvatar>> value ) {
		if( value.isUniform() ) {
			List<IAvatar> avatars = new ArrayList<>();
			value.get().getUnique( avatars );
			Collections.sort( avatars, new AvatarComparator() );
			List<String> names;
			// Names are HTML-escaped because the button renders HTML. The &lt; and &gt; entities
			// show literal angle brackets.
			names = theUtil.map( avatars, a -> {
				if( a == null ) {
					return "&lt;" + intl( "hidden" ) + "&gt;";
				}
				return guiUtil.escapeHTML( a.getName() ); } );
			String str = avatars.isEmpty() ?
				"&lt;" + intl( "none" ) + "&gt;" :
				String.join( ", ", names );
			d_btn.setText( str );
		} else {
			d_btn.setText( "&lt;" + intl( "multiple" ) + "&gt;" );
		}
	}
	
	@Override
	protected Property<IUrn<IAvatar>> saveValue( Mediator med ) {
		return getValue();
	}
	
	public static class AvatarComparator implements Comparator<IAvatar> {

		@Override
		public int compare( IAvatar o1, IAvatar o2 ) {
			boolean hidden1 = o1 == null;
			boolean hidden2 = o2 == null;
			if( hidden1 && hidden2 )
				return 0;
			if( hidden1 )
				return -1;
			if( hidden2 )
				return 1;
			boolean shape1 = o1 instanceof ShapeAvatar;
			boolean shape2 = o2 instanceof ShapeAvatar;
			if( shape1 && shape2 )
				return 0;
			if( shape1 )
				return -1;
			if( shape2 )
				return 1;
			return o1.getName().compareToIgnoreCase( o2.getName() );
		}
		
	}

}
