/*
 * Tool that places doors through a DoorBuilder, snapping only to egress-occupiable objects. A
 * one-point door sets P1 from the current snaps and leaves P2 empty; a two-point door pairs
 * candidates from the press position with candidates from the current position. Both searches stop
 * at the first placement the builder reports as a valid door and fall back to the current
 * reference snap otherwise. The press snap cached in d_p1 lives until cancel or finish clears it
 * through resetData.
 */
package merlin.mv.tools;

import java.util.Collection;
import java.util.Iterator;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool<DoorBuilder>
{
    /**
     * Snap info from the press position, taken on the first two-point call and reused for the rest
     * of the drag.
     */
    private SnapInfo d_p1;

    public NewDoorTool(ModelView parent)
    {
        super(parent, new NewDoorTool$Func());
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(new Class[] { IEgressOccupiable.class }));
    }

    @Override
    public boolean cancel()
    {
        resetData();
        return super.cancel();
    }

    @Override
    public void finish()
    {
        resetData();
        super.finish();
    }

    private void resetData()
    {
        d_p1 = null;
        props().setP2(null);
    }

    @Override
    protected void toggleModifier()
    {
        props().setMaxWidth(props().getMaxWidth().negate());
    }

    final void createDoorOnePoint()
    {
        props().pause();

        // The finally block makes resume() run even after an early return on a valid door.
        try
        {
            props().setP2(null);
            Collection<IsectInfo> c = getP1().snaps;
            for (Iterator<IsectInfo> it = c.iterator(); it.hasNext();)
            {
                IsectInfo nearest = it.next();

                props().setP1(MerlinUtil.getUPoint3D(nearest.isectPoint));
                if (props().isValidDoor())
                {
                    return;
                }
            }

            // No snap gave a valid door, so P1 falls back to the reference snap.
            props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
        }
        finally
        {
            props().resume();
        }
    }

    final void createDoorTwoPoint()
    {
        props().pause();

        try
        {
            if (d_p1 == null)
            {
                d_p1 = getP0();
            }

            Collection<IsectInfo> p1 = d_p1.snaps;
            Collection<IsectInfo> p2 = getP1().snaps;

            // Every press candidate is tried against every current candidate, in iteration order;
            // the first valid pair wins.
            for (Iterator<IsectInfo> i1 = p1.iterator(); i1.hasNext();)
            {
                IsectInfo nearest = i1.next();

                props().setP1(MerlinUtil.getUPoint3D(nearest.isectPoint));

                for (Iterator<IsectInfo> i2 = p2.iterator(); i2.hasNext();)
                {
                    IsectInfo next = i2.next();

                    props().setP2(MerlinUtil.getUPoint3D(next.isectPoint));
                    if (props().isValidDoor())
                    {
                        return;
                    }

                }
            }

            // Only P1 is reset to the reference snap here, so P2 keeps the last pair tried.
            props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
        }
        finally
        {
            props().resume();
        }
    }
}
