package merlin.actions;

import static merlin.Intl.intl;
import static org.jscience.physics.units.NonSI.INCH;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.SECOND;
import static thunderheadeng.geometry.objs.transform.TransformUtil.translate;
import static thunderheadeng.util.theUtil.eq;
import static thunderheadeng.util.theUtil.eq0;
import static thunderheadeng.util.theUtil.gt0;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.Elevator.LevelData;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoExits;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CreateElevator extends AMerlinOp implements IEventObserver
{
    public final static UIHook UI_HOOK = new UIHook( new CreateElevator(),
                                                     intl("Create Elevator...,-,Create an Elevator based on the selected room."),
                                                     EntryPointFactory.elevatorIcon );

    private static NewElevatorDlg s_elevatorDlg = null;

    public CreateElevator()
    {
        SelectionObserver.add( this, EgressRoom.class );
        
        // update ignores its argument, so null just sets the initial enabled state.
        update( null );
    }

    @Override
    public void update( Events events )
    {
        MerlinData data = MerlinApp.getApp().getData();
        
        // An elevator room also passes the EgressRoom test, so it is ruled out explicitly. Exactly
        // one room must be selected.
        setEnabled( data.selection.isExclusive( EgressRoom.class ) &&
                    !data.selection.isExclusive( ElevatorRoom.class ) &&
                    (data.selection.getSelectionCount( EgressRoom.class ) == 1) );
    }
    
    /**
     * Get the timing model from the last elevator inserted.
     */
    public static IElevatorTimingModel getLastTimingModel()
    {
        // This returns DEF_MODEL until the dialog has been created once, and after that whatever
        // timing model the dialog currently holds.
        return ((s_elevatorDlg == null) ? IElevatorTimingModel.DEF_MODEL : s_elevatorDlg.getTimingModel());
    }

    @Override
    public void run( MerlinApp app, MerlinData data )
    {
        // If more than one or no rooms are selected, no op
        Set<? extends IMerlinObj> selected = data.selection.getSelected( EgressRoom.class );
        // The selection is checked again here, since run can be reached without the enabled state
        // being current.
        if( (selected.size() != 1) ||
            (selected.iterator().next() instanceof ElevatorRoom) )
        {
            return;
        }
        
        // This holds any objects referenced by GotoExits actions which are
        // going to be deleted.
        Set<IMerlinObj> referencedExits = new LinkedIdentityHashSet<>();
        
        // Only delete things due to intersection if the user says so
        boolean selectStuffToDelete = false;

        if( s_elevatorDlg == null )
        {
            // The dialog is created once and reused, so its settings carry over between runs. It
            // stays parented to the frame that was active on the first run.
            s_elevatorDlg = new NewElevatorDlg( app.getActiveFrame(), data );
        }
        
        // Load the dialog with prepopulated data
        EgressRoom selRoom = (EgressRoom)selected.iterator().next();
        s_elevatorDlg.load( data, data.elevators.getNameGen().getCurrentName(), selRoom );

        // Run the dialog
        if( s_elevatorDlg.doModal() != 1 )
        {
            return;
        }
        
        // Get the new elevator settings
        EgressRoom baseRoom = s_elevatorDlg.getBaseRoom();
        NewElevatorInfo newElevator = getNewElevatorInfo( data,
                                                          baseRoom,
                                                          s_elevatorDlg.getTravelDir(),
                                                          s_elevatorDlg.getFloorBounds() );
        
        // Scan the elevator shaft for anything which will be required to be deleted.
        Set<IMerlinObj> deletes = newElevator.deletes;
        // Only the doors among the planned deletions are checked, across all scenarios, for
        // objects that refer to them.
        Dependencies.getObjReferences( data,
                                       MerlinDepSnapshot.ALL_SCENARIOS,
                                       Filters.accept( deletes ).and( o -> (o instanceof EgressDoor) ),
                                       ( given, link, found ) ->
                                       {
                                           // Add GotoExits exits that are going to get deleted to
                                           // this set.
                                           if( given instanceof GotoExits )
                                           {
                                               referencedExits.add( found );
                                           }
                                       } );
        
        // If some of what is getting deleted is a Goto Exits exit, the user has to
        // delete those exits manually first.
        if( !referencedExits.isEmpty() )
        {
            String msg = String.format( intl("The resulting elevator shaft passes through %d referenced exits.\n" +
                                             "The exits must be manually deleted before creating the " +
                                             "elevator.\n" +
                                             "Click OK to cancel the elevator and highlight the exits."),
                                        referencedExits.size() );
            int result = JOptionPane.showConfirmDialog( app.getActiveFrame(),
                                                        msg,
                                                        intl("Exits in Elevator Shaft"),
                                                        JOptionPane.OK_CANCEL_OPTION,
                                                        JOptionPane.ERROR_MESSAGE );
            // OK returns here only if the dialog closes some other way. With OK, the method goes
            // on to highlight the exits under the write lock and then stops without creating
            // anything.
            if( result != JOptionPane.OK_OPTION )
            {
                return;
            }
        }
        // Otherwise, always ask them if they want to delete OTHER stuff
        else if( deletes.size() - 1 - baseRoom.getDoors().size() > 0 )
        {
            String msg = String.format( intl( "Creation of the elevator shaft requires %d objects to be deleted.\n"+
                                              "Would you like to continue (Click No to highlight the deletion objects)?" ),
                                        deletes.size() );
            int result = JOptionPane.showConfirmDialog( app.getActiveFrame(),
                                                        msg,
                                                        intl( "Delete Objects in Elevator Shaft?" ),
                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE );
            // No means "highlight instead of creating". Cancel, or closing the dialog, abandons
            // the operation without changing the selection.
            if( result == JOptionPane.NO_OPTION )
            {
                selectStuffToDelete = true;
            }
            else if( result != JOptionPane.YES_OPTION )
            {
                return;
            }
        }

        // Create the elevator
        Exception ex = null;
        try( WriteLock wl = data.lockWrite() )
        {
            // Highlight the referenced exits
            if( !referencedExits.isEmpty() )
            {
                // The selection change gets its own undo step, so it can be reverted, and the
                // method returns before any elevator is built.
                Undo.begin( intl("Select Deletion Exits") );

                Undo.insertUndoEntry_restoreSelection( data );
                
                data.selection.set( referencedExits );

                Undo.end( data );
                
                return;
            }
            
            if( selectStuffToDelete )
            {
                Undo.begin( intl("Select Deletion Objects") );
                
                Undo.insertUndoEntry_restoreSelection( data );
                
                data.selection.set( newElevator.deletes );
                
                Undo.end( data );
                
                return;
            }
            
            // Since we're not doing any of the deletions, we actually will create this
            // elevator!
            Undo.begin( intl( "Create Elevator" ) );
            
            try
            {
                createElevator( data,
                                s_elevatorDlg.getName(),
                                s_elevatorDlg.getElevatorType(),
                                s_elevatorDlg.getNominalLoad(),
                                newElevator,
                                s_elevatorDlg.getBaseRoom(),
                                s_elevatorDlg.getTimingModel(),
                                s_elevatorDlg.getOpenCloseTime(),
                                s_elevatorDlg.getCallDistance(),
                                s_elevatorDlg.isDoubleDeck() );
                
                // Incr. the name gen
                data.elevators.getNameGen().nextName();
                
                // Clean the shaft
                EgressRoom.cleanup( data, newElevator.toClean );
            }
            catch( Exception e )
            {
                ex = e;
            }
            finally
            {
                // The flag passes whether creation and cleanup finished without an exception.
                Undo.end( data, (ex == null) );
            }
        }
        
        // The error is reported after the write lock has been released.
        if( ex != null )
        {
            ex.printStackTrace();
            app.error( intl("Elevator Create Error"),
                       String.format(intl("The elevator could not be created:%n%s"), ex.getLocalizedMessage() ) );
        }
    }
    
    /**
     * This finds the revised room geometries required to make room for an elevator of
     * the given type.
     */
    public static NewElevatorInfo getNewElevatorInfo( MerlinData data,
                                                      EgressRoom origRoom,
                                                      Vector3d travelDir,
                                                      Floor[] floorBounds )
    {
        // Compute extrusion vecs
        Vector3d[] extrudeVecs = getExtrusionVecs( data, origRoom, travelDir, floorBounds );

        // Extrude the room, doors, and their ligaments to make a shaft
        Model[] shafts = getElevatorShafts( data,
                                            origRoom,
                                            extrudeVecs[0],
                                            extrudeVecs[1] );
        
        // Get floors out of the range to any room except egress rooms to lock in
        // egress corridors.
        final UnitDouble minZ = (floorBounds[0] != null) ? floorBounds[0].getWorkingZ() :
                                                    new UnitDouble( Double.NEGATIVE_INFINITY, METER );
        final UnitDouble maxZ = (floorBounds[1] != null) ? floorBounds[1].getWorkingZ() :
                                                    new UnitDouble( Double.POSITIVE_INFINITY, METER );
        // The anonymous filter captures origRoom through this final copy.
        final EgressRoom      origRoom_ = origRoom;
        Set<IMerlinObj>       deletes   = new LinkedIdentityHashSet<>();
        // Rooms pass only if they are neither elevator rooms nor the base room, and their floor's
        // working z lies within [minZ, maxZ], ends included. The same filter is stored in
        // NewElevatorInfo and reused by findConnectionOffsets, so that cutting and connecting see
        // the same rooms.
        Predicate<EgressRoom> roomFilt  = new Predicate<EgressRoom>()
        {
            @Override
            public boolean test( EgressRoom inRoom )
            {
                // Don't yield elevator rooms
                if( (inRoom instanceof ElevatorRoom) ||
                    (inRoom == origRoom_) )
                {
                    return false;
                }
                
                // Check z of floor against min/max
                UnitDouble floorZ = ElevatorUtil.getFloor( data, inRoom ).getWorkingZ();
                
                return (floorZ.compareTo( minZ ) >= 0) &&
                       (floorZ.compareTo( maxZ ) <= 0);
            }
        };
        
        // Subtract them from the system geometry
        List<Pair<EgressRoom, IGeomNode>> oldToNewGeom  = new ArrayList<>();
        List<EgressRoom>                  toClean       = new ArrayList<>();
        for( Model model : shafts )
        {
            subtractShaft( data, model, roomFilt, oldToNewGeom, deletes, toClean::add );
        }

        // Add the base room and its doors to the delete list
        Set<? extends IEgressConnector> baseRoomDoors = origRoom.getDoors();
        // The base room is excluded by the filter, so it is not cut; it is deleted whole and
        // replaced by the elevator rooms.
        deletes.add( origRoom );
        deletes.addAll( baseRoomDoors );

        return new NewElevatorInfo( oldToNewGeom, deletes, extrudeVecs, roomFilt, toClean );
    }
    
    /**
     * This actually creates the data structures based on the given model objects
     */
    public static void createElevator( MerlinData             data,
                                       String                 name,
                                       ElevatorType           elevatorType,
                                       UnitDouble             nominalLoad,
                                       NewElevatorInfo        newElevator,
                                       EgressRoom             baseRoom,
                                       IElevatorTimingModel   timingModel,
                                       UnitDouble             openCloseTime,
                                       UnitDouble             callDistance,
                                       boolean                doubleDeck )
        throws Exception
    {
        // Set the new rooms. This may collapse geometry down to nothing.
        for( Pair<EgressRoom, IGeomNode> items : newElevator.roomChanges )
        {
            // The undo entry has to be recorded before setGeom replaces the geometry, or undo
            // would capture the already-cut room.
            Undo.insertUndoEntry_restore( data, (IRestorable)items.v1 );
            items.v1.setGeom( items.v2 );
        }
        
        // Delete the original stuff
        Delete.headlessDelete( data, newElevator.deletes, true );
        
        // Create the actual offsets for the elevator rooms
        List<Vector3d>        offsets = findConnectionOffsets( data,
                                                               baseRoom,
                                                               newElevator.extrudeVecs[0],
                                                               newElevator.extrudeVecs[1],
                                                               newElevator.roomFilter );
        List<ElevatorRoom>    rooms   = createElevatorRooms( baseRoom, offsets );
        
        // If there were no floors, report failure. This should never happen with the
        // multiple filtered things we use to create the rooms actually.
        if( rooms.isEmpty() )
        {
            throw new Exception( intl("Resulting elevator did not connect to any floor geometry.") );
        }
        
        // createElevatorRooms makes exactly one room per offset, in order, so the indexes line up.
        assert( (rooms.size() == offsets.size()) );
        
        // Now, create the actual elevator object and add the rooms to it
        Elevator elevator = new Elevator( name, elevatorType );
        elevator.addAll( rooms );
        elevator.setDoubleDeck( doubleDeck );
        elevator.setTimingModel( timingModel );
        
        // For each level, the open and close times are each half of the open/close time
        UnitDouble levelOpenTime  = openCloseTime.scale( 0.5 );
        UnitDouble levelCloseTime = levelOpenTime;
        
        // The discharge level room defaults to the first room
        ElevatorRoom dischargeRoom = rooms.get( 0 );
        for( int i = 0; i < offsets.size(); ++i )
        {
            Vector3d offset = offsets.get( i );
            ElevatorRoom elevRoom = rooms.get( i );
            
            // If there's an offset of 0, yes, this is the discharge level
            if( eq0( offset.length(), 1e-06 ) )
            {
                dischargeRoom = elevRoom;
            }
            
            // Clear name off room since there can be multiple elevator rooms
            elevRoom.setName( null );
            
            LevelData ld = new LevelData( levelOpenTime, levelCloseTime, new UnitDouble(0.0,SECOND) );
            elevator.setLevelData( rooms.get( i ), ld );
        }
            
        // Add the new elevator data
        elevator.setDischargeRoom( dischargeRoom );
        elevator.setInitRoom( dischargeRoom );
        elevator.setNominalLoad( nominalLoad );
        elevator.setCallDistance( callDistance );

        // Add the elevator to the main collection
        AddObject.add( data, data.elevators, data.elevators.getMembers().size(), new Elevator[] { elevator } );
    }
    
    /**
     * Returns the two extrusion vectors required to consume enough geometry to make a
     * room sufficiently tall to encompass all floors with
     * 
     * @param model     The model we're going to extrude
     * @param floors    Defines the bounds of the extrusion as floor objects. A value of null
     *                  indicates "So far as to be infinite geometry"
     */
    private static Vector3d[] getExtrusionVecs( MerlinData data,
                                                EgressRoom model,
                                                Vector3d travelDir,
                                                Floor[] floors )
    {
        // If there's at least one null entry, we need the min and max box because
        // that represents the range that the machine room must be built around
        AABox mrmBox = ((floors[0] != null) && (floors[1] != null)) ? null :
                       // We need bounds over floors and rooms
                       getBounds( data.floors );
        
        // Bounds of the room to extrude
        AABox modelBounds      = model.getBounds();
        AABox minFloorBounds   = ((floors[0] != null) ? getBounds( floors[0] ) : mrmBox);
        AABox maxFloorBounds   = ((floors[1] != null) ? getBounds( floors[1] ) : mrmBox);
        // Placing the room's minimum corner a room height below the lowest floor's bottom puts the
        // top of the lowered copy at that floor's bottom.
        double dropDist        = minFloorBounds.getMinZ() - modelBounds.getHeight();
        double flyDist         = maxFloorBounds.getMaxZ();
        
        // If the top floor's bounds rise above its working z, keep the top of the shaft
        // below the next floor up.
        if( (floors[1] != null) &&
            (flyDist > floors[1].getWorkingZ().getValue( Geometry.LENGTH_UNIT )) )
        {
            final double A = 6.0;
            
            Floor          curFloor = floors[1];
            Floor          nextFloor = getNextFloorUp( data, curFloor );
            
            if( nextFloor != null )
            {
                double curFloorZ = curFloor.getWorkingZ().getValue( Geometry.LENGTH_UNIT );
                double nextFloorZ = nextFloor.getWorkingZ().getValue( Geometry.LENGTH_UNIT ); 
                
                // We always want to have the room come up to A inches below the next floor level
                double newFlyDist = nextFloorZ - UnitDouble.convert( A, INCH, Geometry.LENGTH_UNIT );
                
                // If this has resulted in a machine room which is lower than the floor we're
                // inserting the elevator room, set the top to the mean of the two floors
                if( newFlyDist < curFloorZ )
                {
                    newFlyDist = (curFloorZ + nextFloorZ) * 0.5;
                }
                
                // If this get a smaller distance than the current max, use it
                if( flyDist > newFlyDist )
                {
                    flyDist = newFlyDist;
                }
            }
        }
        
        // Compute the parameters along travelDir, starting at the room's minimum corner, at which
        // the top and bottom planes of the shaft are reached.
        double barZ          = Inter3D.linePlaneIntersectionT( modelBounds.getMin(), travelDir, new Plane3d( 0,0,1,-flyDist ), 1e-06 );
        double tailZ         = Inter3D.linePlaneIntersectionT( modelBounds.getMin(), travelDir, new Plane3d( 0,0,1,-dropDist ), 1e-06 );

        // Arrange the extrude vectors
        return new Vector3d[] { Util3D.scale( travelDir, tailZ ), Util3D.scale( travelDir, barZ ) };
    }

    /**
     * @param floor The floor to start from
     * @return Find the next floor up from the given floor. Return null if no floor is higher.
     */
    private static Floor getNextFloorUp( MerlinData data, Floor floor )
    {
        UnitDouble fz = floor.getWorkingZ();

        // Find closest floor z above this floor
        Floor       closest = null;
        UnitDouble smallest = new UnitDouble( Double.POSITIVE_INFINITY, METER );
        for( Floor testFloor : data.floors.getDeepMembers( Floor.class ) )
        {
            // Skip the given floor itself
            if( testFloor == floor )
            {
                continue;
            }
            
            UnitDouble delta = testFloor.getWorkingZ().sub( fz ); 

            // Higher than this one and closer than the best so far
            if( gt0( delta.getValueNoUnit(), 1e-06 ) &&
                (delta.compareTo( smallest ) < 0) )
            {
                smallest = delta;
                closest = testFloor;
            }
        }
        
        return closest;
    }

    /**
     * Returns true if the given connector connects a component to itself.
     */
    private static boolean isInternalDoor( IEgressConnector conn )
    {
        // An internal connector has the same component on both sides. Such doors are neither
        // extruded nor used to find levels.
        IEgressOccupiable[] rooms = conn.getConnectedComps();

        return (rooms[0] == rooms[1]);
    }

    /**
     * The extemely simple case, all faces are unchanged and just extruded, and then joined in.
     * 
     * @param lowVec        The extrusion vector to the bottom of the shaft.
     * @param highVec       The extrusion vector to the top of the shaft.
     * 
     */
    private static Model[] getElevatorShafts( MerlinData data,
                                              EgressRoom model,
                                              Vector3d lowVec,
                                              Vector3d highVec )
    {
        // Get each door and make a model
        List<Model> clones = new ArrayList<>();
        clones.add( model.getModel().clone() );
        for( IEgressConnector conn : model.getDoors() )
        {
            // Only extrude from non-internal, non-thin egress doors
            if( !isInternalDoor( conn ) &&
                 (conn instanceof EgressDoor) &&
                 !((EgressDoor)conn).isThin() )
            {
                // Make model from the door geom
                EgressDoor door = (EgressDoor)conn;
                Model doorModel = door.getDoorGeom().asModel();
                
                // Group the edges so they'll come back out when they're transformed
                int[] groups = new int[] { 1 };
                for( Edge edge : doorModel.getEdges() )
                {
                    edge.groups = groups;
                }
                
                // Add the door as its own model
                clones.add( doorModel );
            }
        }
        
        // Get the transforms
        TransformInfo low = translate( lowVec.x, lowVec.y, lowVec.z ).getInfo();
        TransformInfo high = translate( highVec.x, highVec.y, highVec.z ).getInfo();
        
        // What we are returning
        List<Model> rShafts = new ArrayList<>( clones.size() );
        
        // Apply the low transform to the door model and the high transform to a clone
        for( Model door : clones )
        {
            // doorLow is the same object as door, and transform works in place, so the edge scan
            // below sees the edges at the low position. The high copy is cloned before either
            // transform so that it starts from the untouched geometry.
            Model doorLow   = door;
            Model doorHigh  = door.clone();

            doorLow.transform( low.xform, low.getMatrix() );
            doorHigh.transform( high.xform, high.getMatrix() );
            
            // Find all the edges which are in group 1. These are relevant to how
            // they are connected together.
            List<IParametric3D> rEdgeCurves = new ArrayList<>();
            for( Face face : door.getFaces() )
            {
                for( FaceLoop loop : face.edgeLoops )
                {
                    for( EdgeUse eu : loop.edges )
                    {
                        // In group 1 and not on an interior face
                        if( eu.edge.partOfGroup( 1 ) &&
                            !face.isInternalEdge( eu.edge ) )
                        {
                            rEdgeCurves.add( eu.edge.curve );
                        }
                    }
                }
            }
            
            // If there's nothing, don't do anything
            if( rEdgeCurves.isEmpty() )
            {
                continue;
            }
            
            // Done with common stuff, extrude each edge curve
            Vector3d eVec = Util3D.sub( highVec, lowVec );
            for( IParametric3D edgeCurve : rEdgeCurves )
            {
                Point3d ext0 = edgeCurve.get( 0.0 );
                Point3d ext1 = edgeCurve.get( 1.0 );
                Point3d ext2 = Util3D.add( ext1, eVec );
                Point3d ext3 = Util3D.add( ext0, eVec );
                door.addFace( 0,
                              new Plane3d(true, new Point3d[] { ext0,ext1,ext2,ext3 }),
                              Arrays.asList( new LineSeg3D(ext0,ext1),
                                             new LineSeg3D(ext1,ext2),
                                             new LineSeg3D(ext2,ext3),
                                             new LineSeg3D(ext3,ext0) ) );
            }
            
            // Merge the port edges between the original door face and the doorcopy door face together
            door.merge( doorHigh );
            
            rShafts.add( door );
        }
        
        return rShafts.toArray( new Model[rShafts.size()] );
    }
    
    /**
     * @return The bounds of everything contained in data.
     */
    private static AABox getBounds( Composite<?> comp )
    {
        AABox rBox = new AABox();

        for( IMerlinGeomSrc geomSrc : comp.getDeepMembers( IMerlinGeomSrc.class ) )
        {
            rBox.add( geomSrc.getBounds() );
        }      

        return rBox;
    }

    /**
     * @return The set of objects which intersect the given box.
     */
    private static <T extends IEgressObj> List<T> findObjs( MerlinData           data,
                                                            AABox                box,
                                                            Class<T>             c,
                                                            Predicate<EgressRoom> filt )
    {
        return findObjs( data, new AABoxTest( box, 1e-06 ), c, filt );
    }
        
    /**
     * @return All objs of type c which intersect the geometry described by test.
     */
    private static <T extends IEgressObj> List<T> findObjs( MerlinData           data,
                                                            ITest<AABox>         test,
                                                            final Class<T>       c,
                                                            final Predicate<EgressRoom> filt )
    {
        final List<T> objs = new ArrayList<>();
        
        IResult<IDisplayableGeomSrc> finder = new IResult<IDisplayableGeomSrc>()
        {
            @Override
            public void mark( IDisplayableGeomSrc item, Containment result )
            {
                // If this is a room and it doesn't meet the filter, skip
                if( (item instanceof EgressRoom) &&
                    !filt.test( (EgressRoom)item ) )
                {
                    return;
                }
                
                if( c.isInstance( item ) )
                {
                    // The isInstance check above is what makes this cast hold.
                    objs.add( (T)item );
                }
            }
        };
        
        // XXX: There should be a better way to handle this
        // Find objects in the level geometry
        data.geomLocation.getLocator().find( test, finder, 1 );
        
        // If it can return agents, find agents in the agent locator as well
        if( c.isAssignableFrom( EgressAgent.class ) )
        {
            data.agentOverlapDetector.getLocator().find( test, finder, 1 );
        }

        return objs;
    }

    /**
     * Subtract the shaft described by model from each of the rooms.  The modified
     * geometry is left unset in the new geometry map 'oldToNewGeom'
     * 
     */
    @SuppressWarnings( "unchecked" )
    private static void subtractShaft( MerlinData                      data,
                                       Model                           model,
                                       Predicate<EgressRoom>             roomFilt,
                                       List<Pair<EgressRoom, IGeomNode>> oldToNewGeom,
                                       Collection<? super IEgressObj>    deletes,
                                       Consumer<EgressRoom>            toClean )
    {
        // Find all rooms which pass the filter intersecting this model and subtract this
        // geometry from them.
        // TODO: WE need a geometry observer for the above operation, so we send only top-level
        // objects for deletion
        for( IEgressObj inObj : findObjs( data, model.getBoundingBox(), IEgressObj.class, roomFilt ) )
        {
            // Handles room collision   
            if( inObj instanceof EgressRoom )
            {
                EgressRoom inRoom = (EgressRoom)inObj;
                
                // Find the resulting room
                EgressRoom newRoom = inRoom.clone();
                
                // Start from an earlier shaft's cut of this room, if any, so the cuts accumulate
                Pair<EgressRoom, IGeomNode> prevCut = null;
                for( Pair<EgressRoom, IGeomNode> cut : oldToNewGeom )
                {
                    if( cut.v1 == inRoom )
                    {
                        prevCut = cut;
                    }
                }
                if( prevCut != null )
                {
                    newRoom.setGeom( prevCut.v2 );
                }
                
                if( newRoom.subVolume( model ) )
                {
                    if( prevCut != null )
                    {
                        oldToNewGeom.remove( prevCut );
                    }
                    
                    // If nothing is left, just delete the old room
                    if( newRoom.getModel().getFaces().isEmpty() )
                    {
                        deletes.add( inRoom );
                    }
                    // Otherwise, put the remaining geometry in the new geometry map
                    else
                    {
                        oldToNewGeom.add( new Pair<>(inRoom, newRoom.getGeom()) );
                        if( prevCut == null )
                        {
                            toClean.accept( inRoom );
                        }
                    }
                }
            }
            // Handle collision with a door... should actually find the resulting edge and revise the corners
            else if( inObj instanceof EgressDoor )
            {
                EgressDoor    door  = (EgressDoor)inObj;
                Point3d[] dpts = door.getDoorGeom().getBoundary();
                
                Point3d adjPoint = Util3D.getMidPoint( dpts[ 0 ], dpts[ 1 ] );
                
                // A door goes if the midpoint of its first boundary segment lies inside the shaft.
                // For a four-point boundary, the midpoint of the segment from point 2 to point 3
                // also counts. && binds tighter than ||, so the length check only guards the
                // second test.
                if( model.contains( adjPoint ) ||
                    (dpts.length == 4) && model.contains( Util3D.getMidPoint( dpts[2], dpts[3] ) ) )
                {
                    deletes.add( door );
                }
            }
            // Handle collision with a corridor
            else if( inObj instanceof EgressCorridor )
            {
                EgressCorridor corridor  = (EgressCorridor)inObj;

                // A corridor goes if the midpoint of either end's door edge lies inside the shaft.
                if( model.contains( corridor.getDoor1().getEdge().evaluate( 0.5 ) ) ||
                    model.contains( corridor.getDoor2().getEdge().evaluate( 0.5 ) ) )
                {
                    deletes.add( corridor );
                }
            }
            // Handle collision with agents
            else if( inObj instanceof EgressAgent )
            {
                EgressAgent agent = (EgressAgent)inObj;
                
                if( model.contains( agent.getLocPoint() ) )
                {
                    deletes.add( inObj );
                }
            }
        }
    }
    
    /**
     * Find all points which aren't on top of one another where we want to stage the
     * multiple elevator rooms we want to make
     * 
     */
    private static List<Vector3d> findConnectionOffsets( MerlinData       data,
                                                         EgressRoom        model,
                                                         Vector3d          lowVec,
                                                         Vector3d          highVec,
                                                         Predicate<EgressRoom> roomFilt )
    {
        // Sorted set of all offsets found. Index from lowvec if that has nonzero length, otherwise
        // index from highvec
        TreeSet<Vector3d> rOffsets = new TreeSet<>( new Comparator<Vector3d>()
                                                    {
                                                        @Override
                                                        public int compare( Vector3d o1, Vector3d o2 )
                                                        {
                                                            // Offsets are ordered and told apart by z alone with
                                                            // a 1e-3 tolerance, so two offsets whose z differ by
                                                            // less than that collapse into one, and the first
                                                            // one added is kept. The list is therefore ascending
                                                            // in z, which is the order createElevatorRooms and
                                                            // the discharge-room default depend on.
                                                            return theUtil.compare( o1.z, o2.z, 1.0e-3 );
                                                        }
                                                    } );
        // Measure along lowVec unless it is exactly zero, as happens when the room already sits at
        // the bottom of the shaft; then use highVec.
        Vector3d mainVec = (lowVec.lengthSquared() == 0.0) ? highVec : lowVec;
        
        // Find all the doors which are on the edge
        for( IEgressConnector conn : model.getDoors() )
        {
            // Ignore internal doors
            if( !isInternalDoor( conn ) &&
                 (conn instanceof EgressDoor) )
            {
                EgressDoor ed = (EgressDoor)conn;
                
                // Find the face through the center of the door
                Point3d[] dpts = ed.getDoorGeom().getBoundary();
                LineSeg3D cacheA;
                
                // Two-point doors use their only segment; otherwise use items 0 and 1 unless
                // the first connected component is this room, then items 2 and 3
                if( dpts.length == 2 )
                {
                    cacheA = new LineSeg3D( dpts[0], dpts[1] );
                }
                else if( (conn.getConnectedComps()[ 0 ] != model) )
                {
                    cacheA = new LineSeg3D( dpts[0], dpts[1] );
                }
                else
                {
                    cacheA = new LineSeg3D( dpts[2], dpts[3] );
                }
                
                LineSeg3D orig = cacheA;
                cacheA = cacheA.transform( Util.translateMat( lowVec.x, lowVec.y, lowVec.z ) );
                LineSeg3D outLS = orig.transform( Util.translateMat( highVec.x, highVec.y, highVec.z ) );
                
                LineSeg3D cacheB = new LineSeg3D( cacheA.p1, outLS.p1 );
                LineSeg3D cacheC = new LineSeg3D( cacheA.p2, outLS.p2 );
                LineSeg3D cacheD = outLS;
                
                Model tempModel = new Model();
                // This quad is the door edge swept from the low to the high shaft position. It is
                // tagged with group Integer.MAX_VALUE so that findIntersectEdge can pick out its
                // edges after the merge.
                tempModel.addFace( Integer.MAX_VALUE,
                                   new Plane3d(true, new Point3d[] { cacheA.p1, cacheA.p2, cacheD.p2, cacheD.p1 }),
                                   Arrays.asList( cacheA, cacheC, cacheD, cacheB ) );
                
                // Find the rooms that the faceloop intersects and the resulting working line segments
                for( EgressRoom otherRoom : findObjs( data, tempModel.getBoundingBox(), EgressRoom.class, roomFilt ) )
                {
                    LineSeg3D workingLS = findIntersectEdge( otherRoom.getModel(), tempModel );
                    
                    // Only accept a room whose shared edge has the same length as the door edge,
                    // meaning the room spans the whole door. A partial overlap, or no single
                    // shared edge (null), adds no level. Translation keeps the length, so the
                    // moved cacheA compares like the original.
                    if( (workingLS != null) &&
                        eq( workingLS.lengthSq(), cacheA.lengthSq(), 1e-12 ) )
                    {
                        // Of the shared edge's two endpoints, take the one nearer the line through
                        // orig.p1 along mainVec, so that the offset maps orig.p1 onto its matching
                        // corner and not the opposite one.
                        Point3d resPt = (Inter3D.distSqToNearestPtOnLine( orig.p1, mainVec, workingLS.p1 ) <
                                         Inter3D.distSqToNearestPtOnLine( orig.p1, mainVec, workingLS.p2 )) ? workingLS.p1 : workingLS.p2;
                        
                        Vector3d xVec = Util3D.vector( orig.p1, resPt );
                        rOffsets.add( xVec );
                    }
                }
            }
        }
                
        return new ArrayList<>( rOffsets );
    }

    /**
     * Return the shared edge usage between the two models
     */
    private static LineSeg3D findIntersectEdge( Model modelA, Model modelB )
    {
        // Merge the models to see
        //      1) If they intersect
        //      2) What their shared edges are
        Model      m = modelA.clone();
                   m.merge( modelB.clone() );

        List<LineSeg3D> rPossEdges = new ArrayList<>();
        for( Edge edge : m.getEdges() )
        {
            // Keep edges which are shared and belong to the Integer.MAX_VALUE group
            if( (edge.groups.length > 1) &&
                edge.partOfGroup( Integer.MAX_VALUE ) )
            {
                rPossEdges.add( new LineSeg3D( edge.curve.get( 0.0 ), edge.curve.get( 1.0 ) ) );
            }
        }
        
        // Only a single matching edge is accepted; otherwise return null
        return (rPossEdges.size() == 1) ? rPossEdges.get( 0 ) : null;
    }
    
    /**
     * @param offsets   Offsets from room used to generate doors. Must be in absolute
     *                  positions on the vector, because if these are out of order, this routine
     *                  may map intersections to the wrong rooms.
     */
    private static List<ElevatorRoom> createElevatorRooms( EgressRoom room, List<Vector3d> offsets )
    {
        // Data to do the transformation on
        Set<? extends IEgressConnector> doors = room.getDoors();
        
        // Transform and make the new rooms
        List<ElevatorRoom> rRooms = new ArrayList<>( offsets.size() );
        for( Vector3d offset : offsets )
        {
            TransformInfo trans = translate( offset.x, offset.y, offset.z ).getInfo();
            
            // Make clones of the doors
            List<ElevatorDoor> newDoors = new ArrayList<>( doors.size() );
            for( IEgressConnector conn : doors )
            {
                // Connectors other than EgressDoor are not carried over to the elevator rooms.
                if( !(conn instanceof EgressDoor) )
                {
                    continue;
                }
                
                ElevatorDoor newDoor = new ElevatorDoor( (EgressDoor)conn );
                // The doors and the room are moved by the same translation, so each level keeps
                // its doors in place relative to the room.
                newDoor.transform( trans );
                newDoors.add( newDoor );
            }
            
            // Make the elevator room
            ElevatorRoom newRoom = new ElevatorRoom( room, newDoors );
                         newRoom.transform( trans );
                      
            rRooms.add( newRoom );
        }
        
        return rRooms;
    }
    
    /**
     * The result of planning an elevator, computed before any data is changed. deletes also
     * contains the base room and its doors.
     */
    static class NewElevatorInfo
    {
        /**
         * List of old room objects to new geometry which defines how the elevator rooms have
         * been cut away to fill in the remainder of the elevator rooms. Keys are the EgressRoom
         * objects which should be changed, values are the corresponding geometries.
         */
        public final List<Pair<EgressRoom, IGeomNode>>    roomChanges;
        /**
         * Set of all the objects which need to be removed to create the defined elevator.
         * These are objects which were inside the extruded elevator shaft.
         */
        public final Set<IMerlinObj>            deletes;
        /**
         * These are the vectors the model was projected along to make the elevator shaft
         */
        public final Vector3d[]                     extrudeVecs;
        /**
         * The filter which was used to locate rooms which the elevator extrudes through
         */
        public final Predicate<EgressRoom>             roomFilter;
        /**
         * The rooms which actually got modified and now need
         * cleaned up
         */
        public final Collection<EgressRoom>         toClean;
        
        public NewElevatorInfo( List<Pair<EgressRoom, IGeomNode>> roomChanges,
                                Set<IMerlinObj>            deletes,
                                Vector3d[]                     extrudeVecs,
                                Predicate<EgressRoom>             roomFilter,
                                Collection<EgressRoom>         toClean )
        {
            this.roomChanges = roomChanges;
            this.deletes     = deletes;
            this.extrudeVecs = extrudeVecs;
            this.roomFilter  = roomFilter;
            this.toClean     = toClean;
        }
    }
}
