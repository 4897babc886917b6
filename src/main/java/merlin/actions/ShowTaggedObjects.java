/*
 * Finds objects carrying the selected tags and then either selects them or lists them in a
 * modeless dialog, as chosen in a reusable tag options dialog. getDialogCallback adapts the model
 * to that dialog: it supplies the taggable elements, flattened to those defining the TAGS property
 * locally, and reads each element's tag set. The action is enabled only while a Tag is in the
 * selection.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.tag.Tag;
import merlin.gui.ShowObjectsDlg;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog.ICallback;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class ShowTaggedObjects extends AMerlinOp implements IEventObserver
{	public static final UIHook UI_HOOK = new UIHook( new ShowTaggedObjects(), Intl.intl( "Show Tagged Objects..." ) );

	/**
	 * Created lazily on first run and reused afterwards, so the choices made in it carry over
	 * between runs.
	 */
	private ShowTaggedObjsDialog d_optionsDlg = null;


	public ShowTaggedObjects()
	{	SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}


	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		if( d_optionsDlg == null )  d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());

		IFilteredCollection<Tag> selTags = data.selection.flatten(Tag.class);

		d_optionsDlg.setTags( selTags, t -> t.getName() );
		// Any result other than 1 is treated as a cancel, and nothing is changed.
		if( d_optionsDlg.doModal() != 1 )  return;


		// Computed from the same tag collection shown in the dialog, using the dialog's callback
		// over the model.
		Set<? extends IMerlinObj> taggedObjs = d_optionsDlg.getTaggedObjs(getDialogCallback(data),selTags);

		switch( d_optionsDlg.getShowMode() )
		{	case SELECT:
			{	try
				(WriteLock lock = data.lockWrite())
				{
					Undo.begin(Intl.intl("Select Tagged Objects"));
					// Records the current selection before it is cleared so that undo restores
					// what the user had selected.
					Undo.insertUndoEntry_restoreSelection(data);

					// Clearing first makes the new selection exactly the tagged objects instead of
					// adding them to the old selection.
					data.selection.clear();

					data.selection.selectAll(taggedObjs);

					Undo.end(data);
				}
				break;
			}
			case LIST:
			{	String title  = generateTitle(data,d_optionsDlg.getTagsCombine().desc);
				showTaggedObjects( app.getActiveFrame(), title, data, taggedObjs);
				break;
			}
		}
	}


	/**
	 * Delegates to the dialog's getObjsAny with the model callback, so callers outside the dialog
	 * use the same taggable set and tag lookup.
	 */
	static public Set<? extends IMerlinObj> getObjsAny( MerlinData data, Set<Tag> selTags )
	{	return ShowTaggedObjsDialog.getObjsAny( getDialogCallback(data), selTags );
	}


	static public void showTaggedObjects( Window mainFrame, String title, MerlinData data, Collection<? extends IMerlinObj> taggedObjs )
	{	new ShowObjectsDlg(mainFrame, data, title, Intl.intl("Select Tagged Objects"), true, true, taggedObjs ).doModeless();
	}


	private String generateTitle( final MerlinData data, String combine )
	{
		IFilteredCollection<Tag> tags = data.selection.flatten(Tag.class);

		// Names are gathered into a set, so a tag name that occurs more than once is shown only
		// once in the title.
		Set<String> tagnames = tags.stream().map( t -> t.getName() ).collect( Collectors.toSet() );

		String tagstrs = StringTagsUtil.format(tagnames);
		
		return String.format( Intl.intl( "Tagged Objects: %1$s %2$s" ), combine, tagstrs );
	}


	public static ICallback<ICompElement,Tag> getDialogCallback( MerlinData data )
	{
		return new ICallback<ICompElement,Tag>()
		{
			@Override
			public Collection<? extends ICompElement> getAllTaggable()
			{
				IFilteredCollection<ICompElement> elems = theUtil.filter(data.getChildren(),ICompElement.class);
				return CompElementActions.flattenToLocallyDefined( MerlinData.TAGS, elems );
			}

			@Override
			public Set<? extends Tag> getTags( ICompElement toTag )
			{
				// An element with no TAGS value yields an empty set instead of null, so the dialog
				// can test it like any other element.
				return toTag.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
			}
		};
	}


	@Override
	public void update(Events event)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(Tag.class));
	}

}
