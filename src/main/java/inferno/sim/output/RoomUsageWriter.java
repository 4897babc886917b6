/*
 * Writes a CSV time series of occupant counts per room, along with totals for remaining and exited
 * occupants. The constructor builds a fixed, name-sorted list of usage elements: one per room node
 * that is neither a door nor an elevator room, and one composite per elevator. writeHeader writes
 * the column headers from that list, and each writeFrame call writes one row with a value per
 * element in the same order. open must be called before writing.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

public class RoomUsageWriter implements Closeable, Serializable {
    static final long serialVersionUID = 1L;

    public enum Header implements IColHeader {
        VERSION(intl("TeciVersion=1")),
        TIME(intl("Time"), intl("Time"), intl("s")),
        REMAINING_TOTAL(intl("Remaining (Total)"), intl("Occupants")),
        EXITED_TOTAL(intl("Exited (Total)"), intl("Occupants")),
        OCCUPANT_COUNT(intl("Occupant Count"), intl("Occupants")),
        ;

        /** The long, potentially translated description of this column. Does not include units. */
        public final ColHeaderString desc;
        /**the physical quantity that the column represents (eg, Length for a length measurement) */
        public final ColHeaderString quantity;
        public final ColHeaderString unit;
        private Header(ColHeaderString desc) {
            this(desc, new ColHeaderString(""), new ColHeaderString("")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        private Header(ColHeaderString desc, ColHeaderString quantity) {
            this(desc, quantity, new ColHeaderString("")); //$NON-NLS-1$
        }
        private Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit) {
            this.desc = desc;
            this.quantity = quantity;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return desc.toString();
        }
        @Override public final ColHeaderString desc() {
            return desc;
        }
        @Override public ColHeaderString quantity() {
            return quantity;
        }
        @Override public ColHeaderString unit() {
            return unit;
        }
    }

    /**
     * One output column: writeFrame sums getExitedVia over all elements for the exit total and
     * writes getNumOccupants for each element's cell.
     */
    public interface IUsageElement {
        public String getName();
        public Long getResultsId();
        public int getNumOccupants();
        public int getExitedVia();
    }

    /** Represents a single room node (a {@link ANode}) that can be exited */
    public static class NodeUsage implements IUsageElement, Serializable {
        static final long serialVersionUID = 1L;

        public final ANode node;

        public NodeUsage(ANode node) {
            this.node = node;
        }

        @Override public String getName() {
            return this.node.annotatedName;
        }

        @Override public Long getResultsId() {
            return node.getResultsID();
        }

        @Override public int getNumOccupants() {
            return this.node.getNumOccupants();
        }

        @Override public int getExitedVia() {
            return this.node.getExitedVia();
        }
    }

    /** Represents an elevator as one usage element. This class takes a primary ANode, as well as any number of
     *  secondary nodes; occupant counts are summed over the secondary nodes, exits are counted at the primary node.
     */
    public static class CompositeNodeUsage implements IUsageElement, Serializable {
        static final long serialVersionUID = 1L;

        public ANode primary;
        public List<ANode> nodes;

        /**
         * The nodes are copied into a new list, so later changes to the passed collection do not
         * reach this object; getName reads the first copied node, so the collection must not be
         * empty.
         */
        public CompositeNodeUsage(ANode primary, Collection<ANode> nodes) {
            this.primary = primary;
            this.nodes = new ArrayList<>(nodes);
        }


        @Override public String getName() {
            // The name comes from the first secondary node rather than the primary, and this name
            // also decides the elevator's sort position.
            return this.nodes.get(0).annotatedName;
        }

        @Override public Long getResultsId() {
            return primary.getResultsID();
        }


        /** returns the combined number of occs in all the nodes */
        @Override public int getNumOccupants() {
            int sum = 0;
            for (ANode node : nodes) {
                sum += node.getNumOccupants();
            }
            return sum;
        }

        @Override public int getExitedVia() {
            return primary.getExitedVia();
        }
    }

    private final List<IUsageElement> d_sortedNodes;
    private int d_initialOccupants;
    private KB d_kb;
    private final SerializedOutputStream d_roomUsageStream;
    private CSVWriter d_out;

    public RoomUsageWriter(KB kb) {
        d_kb = kb;

        List<IUsageElement> sortedNodes = new ArrayList<>(kb.getNodes().size());
        // The set compares by reference, so only the very node objects from the KB are skipped;
        // elevator rooms dropped here come back below as one composite per elevator.
        Set<ANode> skipNodes = new IdentityHashSet<>(d_kb.getDoorNodes()); // Leave out door nodes.
        skipNodes.addAll(d_kb.getElevatorModel().getAllElevatorRooms());    // Leave out elevator rooms
        for (ANode node : kb.getNodes()) {
            if (skipNodes.contains(node)) continue;
            sortedNodes.add(new NodeUsage(node));
        }

        // Construct a CompositeNodeUsage for each elevator so that
        //  it can show up in the output
        for (Elevator elevator : kb.getElevatorModel().getElevators()) {
            // Exits are counted at the traveling node, while occupants are summed over each
            // level's pickup node, so an elevator with three levels shows the total of three
            // pickup nodes.
            ANode primaryNode = elevator.getTravelingNode();
            List<ANode> levelNodes = new ArrayList<>(elevator.getLevels().size());
            for (ElevatorLevel level : elevator.getLevels()) {
                levelNodes.add(level.pickupNode);
            }
            CompositeNodeUsage rcnu = new CompositeNodeUsage(primaryNode, levelNodes);
            sortedNodes.add(rcnu);
        }

        // Names compare without regard to case, and Collections.sort is stable, so elements with
        // equal names keep their insertion order, with plain rooms before elevators.
        Collections.sort(sortedNodes, new Comparator<IUsageElement>()
        {
            public int compare(IUsageElement o1, IUsageElement o2)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        d_sortedNodes = sortedNodes;
        d_initialOccupants = kb.getAgents().size();

        d_roomUsageStream = new SerializedOutputStream(kb.getParams().out_room_usage);
        d_out = new CSVWriter();
    }

    public void open(Param p) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(d_roomUsageStream));
    }

    @Override
    public void close() throws IOException {
        d_out.close();
    }

    public void writeHeader() {
        // The header holds the four fixed columns followed by one column per element, in the same
        // sorted order that writeFrame uses.
        HeaderWriterFiveRow hdrWriter = new HeaderWriterFiveRow(d_sortedNodes.size() + 3);
        hdrWriter.addCol(Header.VERSION);
        hdrWriter.addCol(Header.TIME);
        hdrWriter.addCol(Header.REMAINING_TOTAL);
        hdrWriter.addCol(Header.EXITED_TOTAL);
        for (IUsageElement elem : d_sortedNodes) {
            // Every element column shares the OCCUPANT_COUNT description and is told apart by its
            // results id and name.
            hdrWriter.addCol(Header.OCCUPANT_COUNT, elem.getResultsId(), elem.getName());
        }
        hdrWriter.flushTo(d_out);
        d_out.flush();
    }

    /** Writes a frame to disk. */
    public void writeFrame(final double curSimTime) {
        // Exits are recomputed on each frame from the elements' current counters, not accumulated
        // across frames.
        int totalExited = 0;
        for (IUsageElement elem : d_sortedNodes) {
            totalExited += elem.getExitedVia();
        }
        // The leading empty cell sits under the VERSION column, so the data cells line up with
        // their headers.
        d_out.addEmpty();
        d_out.add(curSimTime, 2);
        // Remaining counts every agent ever created minus all exits; with 10 agents ever and exits
        // of 3 and 2 at two rooms, it writes 5.
        d_out.add(d_kb.getAllAgentsEver().size() - totalExited); // Remaining occs
        d_out.add(totalExited); // exited occs
        for (IUsageElement elem : d_sortedNodes) {
            d_out.add(elem.getNumOccupants());
        }
        d_out.nextRow();
        d_out.flush();
    }
}
