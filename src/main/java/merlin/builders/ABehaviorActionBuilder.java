package merlin.builders;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Sets;

/**
 * This abstract class is intended to provide a basic implementation for commiting most behavior
 * actions.  General workflow is that the ABehaviorActionBuilder persists as the "create" action for
 * a given {@link IBehaviorAction} is opened, then {@link #commit(Component)} or
 * {@link #cancel()} is called.<br/>
 * <br/>
 * Some actions can have additional prerequisite data to be commited along with the action. In
 * order to support this, a delayed commit can be set with
 * {@link #setDelayedCommit(BiConsumer)}; it is run when {@link #commit(Component)} is called.
 */
public abstract class ABehaviorActionBuilder extends MerlinProps implements IEventObserver
{
	/** false property; current behavior has been changed. */
	public static final Object	BEHAVIOR_CHANGED	= "ABehaviorActionBuilder.BEHAVIOR_CHANGED"; //$NON-NLS-1$
	
	/** create-type property; intended commited event. */
	public static final Object	COMMITTED			= "ABehaviorActionBuilder.COMMITTED";		//$NON-NLS-1$
	
	/** create-type property; intended cancelled event. */
	public static final Object	CANCELLED			= "ABehaviorActionBuilder.CANCELLED";		//$NON-NLS-1$
	
	/** true property; fired when a property that can change validity has been set. */
	public static final Object	VALIDITY			= "ABehaviorActionBuilder.VALID";			//$NON-NLS-1$
	
	/**
	 * Read on every selection change to locate the target behavior and its hierarchy.
	 */
	private final MerlinData	d_data;
	
	/** predicate used to recognize all properties that can change the validity of a stored value */
	private final Predicate<Object> d_validityProps;
	
	/* package */Behavior		d_currentBehavior;
	/* package */IBehaviorAction	d_insertAfterAction;
	
	/* package */
	BiConsumer<MerlinData, ? super ABehaviorActionBuilder>	d_delayedCommit	= ( data, builder ) -> {
																																																								};
	
	/**
	 * Sets the delayed commit actions.
	 */
	public void setDelayedCommit( final BiConsumer<MerlinData, ? super ABehaviorActionBuilder> delayedCommit )
	{
		// Runs inside commit's write lock and undo entry, before create(), so prerequisite objects
		// exist when the action is built. A later call replaces the earlier consumer.
		d_delayedCommit = delayedCommit;
	}
	
	/**
	 * Resets the contents of this builder. All data is cleared, no listeners are modified. Fires no
	 * property changes.
	 */
	protected abstract void reset();
	
	/**
	 * Recomputes and returns this builder's validity.
	 * 
	 * @return True if this builder's data is valid and can be committed, false otherwise
	 */
	public abstract boolean isValid();
	
	/**
	 * Determines if the action that will be built by this builder must be the last action committed
	 * to the group (if it is true, the existing action will be removed). For final versions of this
	 * class, a single instance can be persisted to retrieve this information.
	 * 
	 * @param data
	 *          MerlinData used for building
	 * @return true if the action that will be built by this builder must be the last action to be
	 *         committed to the group.
	 */
	protected abstract boolean mustBeLast( MerlinData data );
	
	/**
	 * Retrieves the name of the action that will eventually be instantiated and returned by
	 * {@link #create(MerlinData)}. For final versions of this class, a single instance can be
	 * persisted to retrieve this information.
	 * 
	 * @param data
	 *          MerlinData used for building
	 * @return name of the action that should be committed to the group and, potentially, inserted
	 *         into the GUI for undo/redo operations.
	 */
	protected abstract String getName( MerlinData data );
	
	/**
	 * Creates a new {@link IBehaviorAction} using this builder's data. The method does not check for
	 * nor commit prerequisite actions (e.g., a new {@link VectorField} or {@link TriggerZone} that
	 * the action requires).
	 * 
	 * @param data
	 *          MerlinData to use in the construction of the action
	 * @return A newly instantiated {@link IBehaviorAction}
	 */
	protected abstract IBehaviorAction create( MerlinData data );
	
	/**
	 * Creates a new ABehaviorActionBuilder with the default {@link Filters#rejectAll() rejectAll}
	 * validity property filter.
	 * 
	 * @see #ABehaviorActionBuilder(MerlinData, Predicate)
	 */
	@SuppressWarnings( "unchecked" )
	public ABehaviorActionBuilder( final MerlinData data )
	{
		// With rejectAll no property ever matches, so set() never fires VALIDITY for this builder.
		this( data, Filters.rejectAll() );
	}
	
	/**
	 * Creates a new ABehaviorActionBuilder with the given validity property filter.
	 * 
	 * @param data
	 *          {@link MerlinData} that is going to be used to generate the action.
	 * @param validityProps
	 *          Predicate used to recognize all properties that can change the validity of a stored
	 *          value
	 */
	public ABehaviorActionBuilder( final MerlinData data, final Predicate<Object> validityProps )
	{
		d_data = data;
		d_validityProps = validityProps;
		
		/* must observe events in order to track the current behavior */
		SelectionObserver.add( this, Behavior.class, IBehaviorAction.class );
	}
	
	/** {@inheritDoc} Updates isValid property. */
	@Override
	public <T> void set( final Prop<T> prop, final T val )
	{
		// Pausing groups the property's own change and any VALIDITY change for observers. The
		// finally block resumes even on the early returns below.
		pause();
		try
		{
			super.set( prop, val );
			
			/* fire the validity change only for properties that can affect validity */
			if( !d_validityProps.test( prop ) )
			{
				// Properties the predicate rejects fire only their own change.
				return;
			}
			
			// If the lock cannot be taken the new value stays set, but VALIDITY is not fired.
			if( !lock() )
			{
				return;
			}
			
			try
			{
				firePropChanged( VALIDITY );
			}
			finally
			{
				release();
			}
		}
		finally
		{
			resume();
		}
	}
	
	@Override
	public void update( final Events events )
	{
		// If the selection is neither exactly one behavior nor exactly one action, both stay null
		// and the target is cleared.
		Behavior currBehavior = null;
		IBehaviorAction insertAfterAction = null;
		if( d_data.selection.isExclusive( Behavior.class ) )
		{
			// An exclusive selection is taken to hold at least one item, since next() is called
			// without a check.
			currBehavior = d_data.selection.getSelected( Behavior.class ).iterator().next();
		}
		else if( d_data.selection.isExclusive( IBehaviorAction.class ) )
		{
			insertAfterAction = d_data.selection.getSelected( IBehaviorAction.class ).iterator().next();
			// Selecting an action targets its parent behavior and inserts after that action.
			currBehavior = (Behavior) d_data.hierarchy.getParent( insertAfterAction );
		}
		setCurrentBehavior( currBehavior, insertAfterAction );
	}
	
	/**
	 * Immediately sets the desired behavior and insertion location. The method is thread safe.
	 * 
	 * @param currentBehavior
	 *          behavior that commit actions will be added to
	 * @param insertAfterAction
	 *          action after which a new action will be committed. If null, the action is committed as
	 *          the first child of currentBehavior
	 */
	protected void setCurrentBehavior( final Behavior currentBehavior, final IBehaviorAction insertAfterAction )
	{
		// When the lock fails the previous target stays and BEHAVIOR_CHANGED is not fired.
		if( !lock() )
		{
			return;
		}
		d_currentBehavior = currentBehavior;
		d_insertAfterAction = insertAfterAction;
		firePropChanged( BEHAVIOR_CHANGED );
		release();
	}
	
	/**
	 * Retrieves the currently set {@link Behavior}. Intended to be used by subclasses to figure out
	 * which behavior to add to (must call
	 * {@link AddObject#add(MerlinData, Tree, int, java.util.Collection)}.
	 * 
	 * @return currently set behavior, or null if none exists
	 */
	public Behavior getCurrentBehavior()
	{
		return d_currentBehavior;
	}
	
	/**
	 * Retrieves the currently set {@link IBehaviorAction}. Intended to be used by subclasses to figure
	 * out which behavior to add to (must call
	 * {@link AddObject#add(MerlinData, Tree, int, java.util.Collection)}.
	 * 
	 * @return currently set behavior action, or null if none set
	 */
	public IBehaviorAction getInsertAfterAction()
	{
		return d_insertAfterAction;
	}
	
	/** Cancels the selection operation. Calling this method fires {@link #CANCELLED}. */
	public void cancel()
	{
		reset();
		
		firePropChanged( CANCELLED );
	}
	
	/**
	 * Hook called during the {@link ABehaviorActionBuilder#commit(Component)} call. The argument must
	 * support modal dialogs (e.g., dialogs with no parent will fail if a stacktrace needs to be shown
	 * to the user). The default implementation is a no-op which returns true.
	 * 
	 * @param parent
	 *          UI Component
	 * @return true if the validation passes.
	 */
	protected boolean validate( final Component parent )
	{
		return true;
	}
	
	/**
	 * Commits the action currently stored in this builder. Calling this method fires
	 * {@link #COMMITTED}. Nothing is committed unless {@link #isValid()} returns true and
	 * {@link #validate(Component)} returns true. The action returned by
	 * {@link #create(MerlinData)} will be inserted into the current Behavior or after the current
	 * Behavior action at this point, and the builder is reset.
	 * 
	 * @param owner
	 *          Component for which this method is being called (usually a dialog)
	 */
	public void commit( final Component owner )
	{
		// Precondition: a behavior must already be targeted, through the selection or
		// setCurrentBehavior.
		assert d_currentBehavior != null;
		
		if( !isValid() )
		{
			return;
		}
		
		if( !validate(owner) )
		{
			return;
		}
		
		UIHook.run( owner, "ABehaviorActionBuilder.commit", new AMerlinOp() //$NON-NLS-1$
		{
			@Override
			public void run( final MerlinApp app, final MerlinData data )
			{
				/* find existing action in current behavior that must be last */
				IBehaviorAction existingAction = d_currentBehavior.flatten( IBehaviorAction.class, a -> a.mustBeLast() ).stream().findAny().orElse( null );
				// The existing must-be-last action is looked up before the write lock. The user is
				// asked only when the builder's action also must be last. Declining returns before
				// any undo entry is begun.
				if( mustBeLast( data ) && existingAction != null )
				{
					// The dialog runs through data.ui and its answer is returned here. Option type
					// 2 is JOptionPane.OK_CANCEL_OPTION.
					boolean confirm = data.ui( () -> Boolean.valueOf( JOptionPane.showConfirmDialog(
							app.getActiveFrame(),
							String.format( Intl.intl( "The new action, \"%1$s\", will replace \"%2$s\"." ),
									getName( data ), existingAction.getName() ), Intl.intl( "Delete Existing Action?" ), //$NON-NLS-1$ //$NON-NLS-2$
							2 ) == JOptionPane.OK_OPTION ) ).booleanValue();
					if( !confirm )
					{
						/* user cancelled delete */
						return;
					}
				}
				
				// try-with-resources releases the write lock even if the delayed commit, create or
				// delete throws.
				try( final WriteLock lock = data.lockWrite() )
				{
					/* set up undo */
					Undo.begin( Intl.intl( "Add Action" ) ); //$NON-NLS-1$
					
					// Prerequisites committed here share the single "Add Action" undo entry with
					// the new action.
					d_delayedCommit.accept( data, ABehaviorActionBuilder.this );
					
					/* create the new action */
					IBehaviorAction action = create( data );
					int index;
					// This tests the created action's own mustBeLast, while the dialog above
					// tested the builder's.
					if( action.mustBeLast() )
					{
						/* if committing an action that must be last, delete existing */
						if( existingAction != null )
						{
							Delete.headlessDelete( data,
									Sets.fromArrayLIHS( new IBehaviorAction[] { existingAction } ), true );
						}
						// Appends after the delete. Example: 3 members including the existing last
						// action; after the delete 2 remain, so the new action goes at index 2.
						index = d_currentBehavior.getMembers().size();
					}
					else
					{
						// One past the insert-after action. If indexOf returns -1, the action
						// becomes the first child at index 0.
						index = d_currentBehavior.indexOf( d_insertAfterAction ) + 1;
					}
					
					/* commit action to the MerlinData */
					AddObject.add( data, d_currentBehavior, index, action );
					
					/* complete undo */
					Undo.end( data );
				}
				
				/* clear this data */
				reset();
			}
		}, 4 );
		
		// Fired once UIHook.run returns, whatever the op did.
		firePropChanged( COMMITTED );
	}
}
