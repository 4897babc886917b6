/*
 * A dialog that lists the available 3D avatar models as toggle buttons with preview images and
 * lets the user pick between d_min and d_max of them. The constructor builds the buttons through
 * loadModels, lays out the dialog and picks a default selection with initSelection. Callers then
 * pass the current value to setValue and read getValue after the dialog closes. Showing the dialog
 * starts a thread that loads the preview icons, makes all buttons the same width and scrolls to a
 * button. When d_max is 1 the buttons share one ButtonGroup, so only one stays selected; otherwise
 * each button toggles on its own.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import merlin.data.egress.agents.AvatarImportUtil;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ResourceAvatar.Type;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.FilteredIcon;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ImageFilterToBufferedImageOp;
import thunderheadeng.gui.NoIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class AvatarChooser extends guiDialog implements ComponentListener {

	private static final long serialVersionUID = -3932208823487124374L;

	/**
	 * Height in pixels that preview icons are scaled to; shortenButtonText scales widths to the
	 * same height before estimating how much label fits.
	 */
	private static final int IMAGE_HEIGHT = 200;	

	private guiPanel d_selectorPanel;
	private JButton d_btnClearAll;
	private JButton d_btnImport;
	private guiLabel d_info;
	private Dimension d_szBtn;
	private int d_vgap;
	private int d_hgap;
	/**
	 * Insertion-ordered map from avatar to its button, with a null key for the hidden avatar; the
	 * order is the sorted order from loadModels, which sets both the default picks in
	 * initSelection and the output order of getSelectedModels.
	 */
	private Map<IAvatar,ModelImageButton> d_buttonMap;
	private boolean d_loaded;
	private final int d_min, d_max;
	private final ButtonGroup d_btnGroup;
	private final JScrollPane d_imageScroll;
	/**
	 * Value last passed to setValue; getValue hands it back unchanged until the selection is
	 * modified, so a non-uniform Property survives a dialog the user did not edit.
	 */
	private Property<IUrn<IAvatar>> d_loadedValue;
	private boolean d_modified = false;
	
	private final BitOptions d_options;
	final ResourceAvatar.Type d_type;
	private final Collection<File> d_modelDirs;

	public AvatarChooser( Window parent, int min, int max, int options, ResourceAvatar.Type type ) {
		super( parent, intl( "3D Model" ), 9 );
		d_type = type;
		d_options = new BitOptions( options );
		// Computed once per dialog; loadModels rescans these directories on each call, so a model
		// added by Import appears after the reload.
		d_modelDirs = ResourceAvatar.getAvatarDirs( false, d_type );
		assert( min <= max );
		assert( max >= 1 );
		d_min = min;
		d_max = max;
		String sLabel = max == 1 ? intl(  "Select a 3D model.") : intl(  "Click to enable or disable 3D models.");
		d_btnGroup = new ButtonGroup();
		d_loaded = false;
		d_szBtn = null;
		d_hgap = 6;
		d_vgap = 4;
		d_buttonMap = new LinkedHashMap<>();
		d_selectorPanel = new guiPanel( new WrapLayout( FlowLayout.LEFT, d_hgap, d_vgap ) );
		loadModels();
		d_info = new guiLabel( sLabel );
		d_btnClearAll = new JButton( new ClearAllAction() );
		d_btnClearAll.setVisible( d_max > 1 );
		d_btnImport = new JButton( new ImportModelAction( this ) );
		// Rearrange into a single horizontal unit
		super.getContentPane().remove( super.getButtonPanel() );
		// The base dialog's button panel moves into this row, so Import sits at the left and the
		// glue pushes the OK/Cancel panel to the right edge.
		guiPanel pnlS = new guiPanel( new GridBagLayout() );
		GridBagUtil.add( pnlS, d_btnImport, 0, 0, 1, 1, 
				6, 12, 0, 12, 0, 0, 0 );
		GridBagUtil.add( pnlS, Box.createGlue(), 1, 0, 1, 1, 
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0 );
		GridBagUtil.add(pnlS, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0 );
		super.getContentPane().add( pnlS, BorderLayout.SOUTH );
		this.pack();
		// Gives the selector panel a width of 640 (height 1) so WrapLayout has a width to wrap
		// rows against before the scroll pane exists.
		setPreferredWidth( d_selectorPanel, 640 );
		this.setSize( 640, 480 );
		d_imageScroll = new JScrollPane( d_selectorPanel );
		d_imageScroll.getVerticalScrollBar().setUnitIncrement( 16 );

		guiPanel p = getDialogPane();
		p.setLayout( new GridBagLayout() );
		GridBagUtil.add( p, d_info, 0, 0, 1, 1, 
				0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( p, d_btnClearAll, 1, 0, 1, 1, 
				0, 0, 6, 0, 0, 0, 0, GridBagConstraints.EAST );
		GridBagUtil.add( p, d_imageScroll, 0, 1, 2, 1, 
				0, 0, 0, 0, 1, 1, 1, GridBagConstraints.WEST );
		
		this.setResizable( true );
		// componentShown starts loading the preview images, and componentResized keeps the panel
		// width matched to the dialog.
		this.addComponentListener( this );
		initSelection();
	}
	
	private void setPreferredWidth( Component c, int nWidth ) {
		c.setSize( new Dimension( nWidth, 1 ) );
	}

	@Override
	public boolean validateData( boolean showBeep, boolean showDialog ) {
		boolean b = super.validateData( showBeep, showDialog );
		if( !b )
			return false;
		// Counts the buttons that are selected, not d_loadedValue; for example with d_min 2 and
		// one button on, the "at least 2" message shows and the dialog stays open.
		if( getSelectedModels().size() < d_min ) {
			showMessageBox( d_min == 1 ?  intl(  "Select at least one 3D model.") :
				String.format(  intl(  "Select at least %d 3D models."), d_min ) );
			return false;
		}
		return true;
	}
	
	/**
	 * Collects the optional null entry, the optional ShapeAvatar and every valid resource avatar,
	 * then sorts them with AvatarComparator (null first, shape next, then by name ignoring case).
	 * The panel and the map are cleared first, so a second call after an import rebuilds them
	 * instead of adding duplicates.
	 */
	public void loadModels() {
		List<IAvatar> imgs = new ArrayList<>();
		if( d_options.get( AvatarEditor.OPT_NULL_AVATAR ) ) {
			imgs.add( null );
		}
		if( d_options.get( AvatarEditor.OPT_SHAPE_AVATAR ) )
			imgs.add( ShapeAvatar.INSTANCE );
		imgs.addAll( ResourceAvatar.getValidAvatars( d_modelDirs ) );
		Collections.sort( imgs, new AvatarEditor.AvatarComparator() );
		d_selectorPanel.removeAll();
		d_buttonMap.clear();
		for( IAvatar img : imgs ) {
			ModelImageButton btn = newBtn( img );
			d_buttonMap.put( img, btn );
			d_selectorPanel.add( btn );
			// Only the first button's size is recorded, and it is kept across later reloads.
			if( d_szBtn == null ) {
				d_szBtn = btn.getPreferredSize();
			}
			if( d_max == 1 ) {
				d_btnGroup.add( btn );
			} else {
				d_btnGroup.remove( btn );
			}
		}
		// With no avatars, a hidden-avatar button that is never added still supplies a button
		// size.
		if( imgs.isEmpty() ) {
			d_szBtn = newBtn( null ).getPreferredSize();
		}
	}

	/**
	 * With d_min 0 the selection is an empty urn; otherwise it is the first d_min avatars in
	 * sorted order, for example the hidden avatar alone when OPT_NULL_AVATAR is set and d_min is
	 * 1. With three required and two buttons, both are picked. With no buttons and d_min above 0,
	 * nothing is set.
	 */
	public void initSelection() {
		if( d_min == 0 ) {
			setValue( Property.of( new Urn<>( new IAvatar[0] ) ) );
		} else {
			if( !d_buttonMap.keySet().isEmpty() ) {
				Iterator<IAvatar> imgIt = d_buttonMap.keySet().iterator();
				List<IAvatar> selected = new ArrayList<>();
				for( int i = 0; i < Math.min(d_min, d_buttonMap.size()) ; i ++ )
					selected.add( imgIt.next() );
				setValue(Property.of(new Urn<>( selected )));
			}
		}
	}

	/**
	 * Only a uniform property yields avatars to select; a non-uniform one selects nothing.
	 * Resetting the modified flag last makes getValue return this exact property until the user
	 * clicks.
	 */
	public void setValue( Property<IUrn<IAvatar>> value ) {
		d_loadedValue = value;
		Set<IAvatar> setModels = new HashSet<>();
		if( d_loadedValue.isUniform() )
			d_loadedValue.get().getUnique( setModels );
		selectModels( setModels );
		setModified( false );
	}

	/**
	 * Sets the passed-in models as selected. Will only select the first item in
	 * the collection if d_max == 1
	 */
	final void selectModels( Set<? extends IAvatar> asetModel ) {
		// Which avatar survives depends on the set's iteration order, not on the sorted order of
		// the buttons.
		if( d_max == 1 && asetModel.size() > 1 ) {
			// Only select one model
			IAvatar a = asetModel.iterator().next();
			asetModel = Collections.singleton( a );
		}
		// An empty set in single-select mode needs clearSelection, because calling
		// setSelected(false) on a button in a ButtonGroup leaves it selected.
		if( !asetModel.isEmpty() || d_max != 1 ) {
			for( Map.Entry<IAvatar,ModelImageButton> entry : d_buttonMap.entrySet() ) {
				boolean selected = asetModel.contains( entry.getKey() );
				entry.getValue().setSelected( selected );
			}
		} else {
			d_btnGroup.clearSelection();
		}
	}

	/**
	 * Matches the first avatar in sorted order whose name equals the given name; the null key is
	 * skipped, and null is returned when nothing matches.
	 */
	public ModelImageButton getButtonFromName( String name ) {
		List<IAvatar> models = d_buttonMap.keySet().stream()
				.filter( a -> a != null )
				.filter( a -> name.equals( a.getName() ) )
				.collect( Collectors.toList() );
		if( models.size() == 0 ) {
			return null;
		}
		return d_buttonMap.get( models.get(0) );
		
	}

	public Property<IUrn<IAvatar>> getValue() {
		if( !isModified() )
			return d_loadedValue;
		return Property.of( new Urn<>( getSelectedModels() ) );
	}
	
	/**
	 * The list follows the map order, so the result is in AvatarComparator order.
	 */
	private List<IAvatar> getSelectedModels() {
		List<IAvatar> selected = new ArrayList<>();
		for( Map.Entry<IAvatar,ModelImageButton> entry : d_buttonMap.entrySet() ) {
			IAvatar model = entry.getKey();
			ModelImageButton btn = entry.getValue();
			if( btn.isSelected() ) {
				selected.add( model );
			}
		}
		return selected;
	}
	

	@Override
	public void setModified( boolean b ) {
		d_modified = b;
		super.setModified( b );
	}

	@Override
	public boolean isModified() {
		return d_modified || super.isModified();
	}
	
	private ModelImageButton newBtn( IAvatar img ) {
		ModelImageButton btn = new ModelImageButton( img );
		// Any click marks the dialog modified, so getValue builds a new urn from the buttons
		// instead of returning the loaded value.
		btn.addActionListener( e -> setModified(true) );
		return btn;
	}
	
	private class ClearAllAction extends AbstractAction {
		private static final long serialVersionUID = -1804420023255887562L;

		public ClearAllAction() {
			super( intl(  "Clear All" ) );
		}
	
		@Override
		public void actionPerformed( ActionEvent e ) {
			// Marking the dialog modified makes getValue return an empty urn rather than the
			// loaded value.
			selectModels( Collections.emptySet() );
			setModified( true );
		}

	}

	private class ImportModelAction extends AbstractAction {

		private static final long serialVersionUID = 3435434428599885663L;
		private final AvatarChooser d_parent;

		public ImportModelAction( AvatarChooser parent ) {
			super( intl(  "Import..." ) );
			d_parent = parent;
		}

		@Override
		public void actionPerformed( ActionEvent ev ) {
			// Gives the name of the imported model, or null when nothing was imported.
			String newModel = AvatarImportUtil.importAvatarModel( d_parent, d_type );
			if( newModel != null ) {
				// The current value is captured before loadModels replaces every button.
				// initSelection and then setValue restore it on the new buttons, and setValue
				// clears the modified flag, so getValue returns the captured property. The model
				// name is passed on so the view scrolls to the new button.
				Property<IUrn<IAvatar>> selected = d_parent.getValue();
				d_parent.loadModels();
				d_parent.startImageThread( newModel );
				d_parent.initSelection();
				d_parent.setValue( selected );
			}

		}
		
	}
	
	private static class ModelImageButton extends JToggleButton {

		private static final long serialVersionUID = -1593642505639935584L;
		public final IAvatar model;

		public ModelImageButton( IAvatar model ) {
			super( model == null ? IAvatar.HIDDEN_NAME	: model.getName() );
			this.model = model;
			if( getText() != null && this.model != null ) {
				setToolTipText( getText() );
				
				// The preview's size drives how much of the name fits under the image.
				int w = model.getPreviewImage().getWidth( this );
				int h = model.getPreviewImage().getHeight( this );
				shortenButtonText( w, h );
			}
			// Set button text below image and horizontally centered
			this.setVerticalTextPosition( SwingConstants.BOTTOM );
			this.setHorizontalTextPosition( SwingConstants.CENTER );
			// Match the top margin to the left margin
			Insets margin = this.getMargin();
			margin.top = margin.left;
			this.setMargin( margin );
		}

		public void shortenButtonText( int width, int height ) {
			// Width is scaled to a height of 200 keeping the aspect ratio: a 300x100 preview gives
			// round(300/100*200) = 600, and nMaxLen = round(600/5.26316) = 114. A 120-character
			// name then becomes its first 111 characters followed by "...", while the tooltip
			// keeps the full name.
			if( height != IMAGE_HEIGHT ) {
				width = (int)Math.round((double)width / height * IMAGE_HEIGHT);
			}
			// Maximum number of characters that fit the scaled width
			int nMaxLen = (int)Math.round( width / 5.26316 );
			if( getToolTipText().length() <= nMaxLen )
				return;
			// Truncate and insert ellipses
			char[] title = new char[ nMaxLen ];
			int nCopy = nMaxLen-3;
			for( int i = 0 ; i < nCopy ; ++ i ) {
				title[i] = getText().charAt( i );
			}
			Arrays.fill( title, nCopy, nMaxLen, '.' );
			setText( new String( title ) );
		}

		/**
		 * The null avatar gets a red NoIcon half as wide as it is tall, with a filtered colour for
		 * the unselected state; other avatars use their preview image.
		 */
		public void initImage() {
			if( model == null ) {
				// Create a "missing/hidden" icon
				Function<Color,Icon> maker = fg->new NoIcon( fg, IMAGE_HEIGHT/2, IMAGE_HEIGHT );
				Color fgNormal = Color.RED;
				Color fgDisabled = new Color( thunderheadeng.gui.guiUtil.DISABLED_FILTER.filterRGB( 0, 0, fgNormal.getRGB() ) );
				setIcons( maker.apply( fgNormal ), maker.apply( fgDisabled ) );
			} else {
				Image imgIcon = model.getPreviewImage();
				setImage( imgIcon );
			}
		}

		/**
		 * Although named w, this holds the image height. A 400x100 image is rescaled smoothly to
		 * 800x200.
		 */
		private void setImage( Image imgIcon ) {
			int w = imgIcon.getHeight( this );
			if( w != IMAGE_HEIGHT ) {
				imgIcon = imgIcon.getScaledInstance( (int)Math.round((double)imgIcon.getWidth(this) / w * IMAGE_HEIGHT), IMAGE_HEIGHT, Image.SCALE_SMOOTH );
			}
			Image dimmedIcon;
			GrayFilter filter = getFilter();
			// The grayed copy is the normal icon and the full-colour image is the selected icon,
			// so selected buttons stand out in colour.
			dimmedIcon = createImage( new FilteredImageSource( imgIcon.getSource(), filter ) );
			setIcons( new ImageIcon( imgIcon ), new ImageIcon( dimmedIcon ) );
		}

		/**
		 * Builds the unselected icon by passing the given icon through the same gray filter as a
		 * buffered-image operation.
		 */
		private void setIcons( Icon img ) {
			GrayFilter filter = getFilter();
			ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp( filter );
			setIcons( img, new FilteredIcon( img, op ) );
		}

		private void setIcons( Icon img, Icon off ) {
			setIcon( off );
			setSelectedIcon( img );
		}

		/**
		 * A new filter on each call; true brightens the gray result and 50 is the percentage of
		 * gray.
		 */
		private static GrayFilter getFilter() {
			return new GrayFilter( true, 50 );
		}
		
	}

	@Override
	public void componentHidden( ComponentEvent e ) {
		// Do nothing
	}

	@Override
	public void componentMoved( ComponentEvent e ) {
		// Do nothing
	}

	@Override
	public void componentResized( ComponentEvent e ) {
		// Force the selector Panel to resize
		Dimension sz = getSize();
		setPreferredWidth( d_selectorPanel, sz.width);
	}

	/**
	 * Runs on the thread from startImageThread. It sets each button's icon, then on the event
	 * queue widens every button to the widest preferred width so the rows line up. It grows the
	 * dialog only when two columns plus gaps, the scroll insets and the scrollbar would not fit.
	 * For example, with gap 6, widest 210, no insets and a 15-pixel bar, w is 6+420+12+15 = 453.
	 * Scrolling is queued once more so it runs after the panel has been laid out again.
	 */
	private void loadImages( String newModel ) {
		for( ModelImageButton btn : d_buttonMap.values() ) {
			btn.initImage();
		}
		EventQueue.invokeLater( () -> {
			int maxPrefWidth = 0;
			for( ModelImageButton btn : d_buttonMap.values() ) {
				maxPrefWidth = Math.max( maxPrefWidth, btn.getPreferredSize().width );
			}
			System.out.println( maxPrefWidth );
			for( ModelImageButton btn : d_buttonMap.values() ) {
				btn.setPreferredSize( new Dimension( maxPrefWidth, btn.getPreferredSize().height ) );
			}
			int w = d_hgap + maxPrefWidth*2 + (d_hgap*2) + d_imageScroll.getInsets().left
					+ d_imageScroll.getInsets().right + d_imageScroll.getVerticalScrollBar().getWidth();
			if( w > getSize().width ) {
				d_imageScroll.setSize( new Dimension( w, d_imageScroll.getSize().height ) );
				setSize( w, getHeight() );
				pack();
			}
			d_selectorPanel.invalidate();
			Runnable r;
			if( newModel != null ) {
				// Scroll after the selector panel has been laid out
				r = () -> { scrollToModel( newModel ); };
			} else {
				r = () -> { scrollToFirstSelected(); };
			}
			EventQueue.invokeLater( r );
		});
	}

	/**
	 * scrollRectToVisible on the selector panel passes the request up to the scroll pane's
	 * viewport, which moves so the button is in view.
	 */
	private void scrollToModel( String newModel ) {
		Optional<ModelImageButton> newBtn = Optional.ofNullable( getButtonFromName( newModel ) );
		if( newBtn.isPresent() ) {
			if( newBtn.get().getParent() instanceof JComponent ) {
				// Scroll to the newly imported model
				((JComponent)newBtn.get().getParent()).scrollRectToVisible( newBtn.get().getBounds() );
			}
		}
	}

	private void scrollToFirstSelected() {
		// Scroll to the first selected model
		d_buttonMap.values().stream()
			.filter( AbstractButton::isSelected ).findFirst()
			.ifPresent( btn -> {
				if( btn.getParent() instanceof JComponent ) {
					((JComponent)btn.getParent()).scrollRectToVisible( btn.getBounds() );
				}
			});
	}

	@Override
	public void componentShown( ComponentEvent e ) {
		startImageThread( null );
	}

	private Thread d_imageThread;
	
	/**
	 * A thread is started only while d_loaded is false; d_imageThread keeps the most recent one.
	 */
	public void startImageThread( String newModel ) {
		if( !d_loaded ) {
			// Start a thread to load the images
			d_imageThread = new Thread( () -> loadImages( newModel ) );
			d_imageThread.start();
		}
	}
}
