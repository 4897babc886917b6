/*
 * Gathers the settings of a new attractor as properties and, on request, adds an attractor built
 * from them to the data. The constructor sets the wait-at-attractor behavior and a constant
 * one-minute wait time, and registers for data events so that a removed behavior falls back to
 * that default. create checks isValid, copies every Prop in Attractor.PROPS onto a fresh
 * attractor, and then queues an operation that names it, appends it to the attractors and resolves
 * its tag filter inside one write lock and undo step.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.ObjsFilter;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.tag.TagsUtil;
import merlin.gui.StrTagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PopupValEditor.Mode;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.theUtil;

/**
 * Collects the settings of a new attractor and adds the attractor to the data on request.
 */
public class AttractorBuilder extends MerlinProps implements IEventObserver {
    /** Fired when a new attractor is successfully created. */
    public static final Object COMPLETED = new Object();

    /**
     * Room containing the location of the attractor that we're building.
     */
    public static final Prop<IEgressOccupiable> ROOM = new Prop<IEgressOccupiable>(6435503, null);

    /**
     * The builder keeps the occupant tag filter as plain strings and defaults to accepting all of
     * them; create later turns those strings into tags. When sep is false, the filter editor is
     * wrapped in an HTML popup that shows the filter's format(30) text; otherwise the bare filter
     * editor is returned.
     */
    public static final DisplayProp<ObjsFilter<String>> OCC_TAG_FILTER =
        DisplayProps.buildGeneric( Attractor.OCC_TAG_FILTER.key,
                                   ObjsFilter.class,
                                   ObjsFilter.acceptAll( String.class ),
                                   Attractor.OCC_TAG_FILTER.name, Attractor.OCC_TAG_FILTER.desc )
                        .attrValEditor( ( d, sep ) -> {
                            Supplier<IValEditor<ObjsFilter<String>>> val = 
                                () -> new ObjsFilterEditor<String>(
                                           new ObjsFilterEditorComponents<>( 
                                               null, 
                                               String.class,
                                               new StrTagsEditor( true ) ) );
                            if( !sep ) {
                                return new PopupValEditor( Mode.HTML, ObjsFilter.class, 
                                                                       Intl.intl( "Allow Occupants with Tags" ),
                                                                       (Supplier) val, 
                                                                       o -> ( (ObjsFilter<String>) o ).format(30)  );
                                }
                                else {
                                    return val.get();
                                }
                            } )
                            .attrFormatValue( f -> {
                                return ( (ObjsFilter<String>) f ).format( 30 ); 
                                } )
                            .attrToProp();

    public AttractorBuilder(MerlinData data) {
        set( Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR );
        set( Attractor.WAIT_TIME, new ConstantCurve( new UnitDouble( 1, NonSI.MINUTE ) ) );
        data.getEvents().addObserver( this );
    }

    public void setLocation(IEgressOccupiable room,
                            Vector3d roomNormal,
                            Point3d roomLoc) {
        // Room, location and normal are set together between pause and resume because they
        // describe one placement, and createAttractor reads all three.
        pause();
        set( ROOM, room );
        set( Attractor.LOCATION, roomLoc );
        set( Attractor.ROOM_NORMAL, roomNormal );
        resume();
    }

    /**
     * Invalid when no behavior is set, when the attractor needs a location but has no room, or
     * when awareness is ROOMS with an empty room set; create does nothing in any of these cases.
     */
    public boolean isValid() {
        if( get( Attractor.BEHAVIOR ) == null )
            return false;
        if( Attractor.requiresLocation( this ) && get( ROOM ) == null )
            return false;
        if( get( Attractor.AWARENESS ) == Awareness.ROOMS && get( Attractor.ROOMS ).isEmpty() )
            return false;
        return true;
    }

    @Override
    public void update( Events events ) {
        Set<Behavior> removedBehaviors = events.getEvents( Behavior.class ).getRemovedObjs();
        if( removedBehaviors.contains( get( Attractor.BEHAVIOR ) ) ) {
            set( Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR );
        }
    }

    public void create( Component c ) {
        if( !isValid() )
            return;
        // The attractor is built now, outside the operation, so it takes its values from the
        // properties as they stand when create is called.
        final Attractor attractor = createAttractor();
        UIHook.run( c, "AttractorBuilder.create", new AMerlinOp() {
            public void run( MerlinApp app, MerlinData data ) {
                // Naming, adding and tag resolution all happen under one write lock and inside one
                // undo group between Undo.begin and Undo.end.
                try( WriteLock l = data.lockWrite() ) {
                    Undo.begin( Intl.intl( "New Trigger" ) );
                    String name = data.attractorsNameGen.getCurrentName();
                    data.attractorsNameGen.nextName();
                    attractor.setName( name );
                    // Using the current member count as the index appends the attractor to the end
                    // of the list.
                    AddObject.add( data, data.attractors,
                                   data.attractors.getMembers().size(),
                                   Collections.singleton( attractor ) );
                    ObjsFilter<String> tags = get( OCC_TAG_FILTER );
                    // Replaces the filter that createAttractor copied with one that keeps the mode
                    // and rejected flag but holds tags looked up or created in the data from the
                    // builder's strings.
                    attractor.set( Attractor.OCC_TAG_FILTER,
                                   new ObjsFilter<>(
                                       tags.mode,
                                       tags.rejected,
                                       TagsUtil.getOrCreateTags( tags.objects, data ) ) );
                    Undo.end( data );
                }
            }
        }, 4 );
        // Fired after the operation has been handed to UIHook.run; it is skipped only when isValid
        // failed above.
        firePropChanged( COMPLETED );
    }

    public Attractor createAttractor() {
        // The placeholder name is replaced in create before the attractor is added.
        Attractor result = new Attractor( "temp" );
        result.setLocation( get( ROOM ), 
        					get( Attractor.ROOM_NORMAL ),
        					get( Attractor.LOCATION ) );
        // theUtil.filter keeps only the Prop entries of Attractor.PROPS, and applyProp copies the
        // builder's value for each one.
        for( Prop<?> prop : theUtil.filter( Attractor.PROPS.props(), Prop.class ) ) {
            applyProp( prop, result );
        }
        return result;
    }

    /**
     * This generic helper binds T, so the value read from the builder type-checks against the same
     * property when it is set on the attractor.
     */
    private <T> void applyProp( Prop<T> prop, Attractor result ) {
        result.set( prop, get( prop ) );
    }
}
