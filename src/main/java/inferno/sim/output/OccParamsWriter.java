package inferno.sim.output;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;
import inferno.sim.OccProfileSim$PropOption;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class OccParamsWriter implements Closeable, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Already written through the maxVel and shape columns of Header, so they are left out of the
     * property columns.
     */
    public static final OccProfileSim$IOccProp<?>[] SKIP_PROPS = { OccProfileSim.PROP_MAXVEL, OccProfileSim.PROP_SHAPE } ;
    public static final List<OccProfileSim$IOccProp<?>> OUTPUT_PROPS; static {
        // A property is written only if it lacks the SKIP_PARAM option and is not one of
        // SKIP_PROPS.
        final Predicate<OccProfileSim$IOccProp<?>> filterPred = Predicates.and(x -> !x.testOption(OccProfileSim$PropOption.SKIP_PARAM), Filters.reject(SKIP_PROPS));
        // The order of this list fixes both the header columns and the per-row values; writeHeader
        // and writeFrame walk it in the same order, so it must not change between the two.
        OUTPUT_PROPS = new ArrayList<>(theUtil.filter(OccProfileSim.ALL_OCC_PROPS, filterPred));
    }

    /** returns a String representation of 'obj' that should be used in the writer.
     *  Will use the same String representation as {@link CSVWriter#format(Object)}, with
     *  the exception of {@link IAgentBodyShape}s, which are represented by their name. */
    public static String format(Object obj) {
        // Shapes are written by name, so the shape column holds the same text for every occupant
        // with that shape.
        if (obj instanceof IAgentBodyShape) obj = ((IAgentBodyShape) obj).getName();
        return CSVWriter.format(obj);
    }

    /** contains the information to use when writing the column {@link OccParamsWriter}, */
    public enum Header {
        // /Add new columns in the correct order
        id("id", null, (kb, occ) -> format(occ.id)),
        /**
         * Columns come out in declaration order, and both writeHeader and writeFrame iterate
         * values(), so reordering constants moves the header and the data together.
         */
        name("name", null, (kb,occ) -> format(occ.name)),
        /**
         * Start time is read from the KB's current time when the row is written, not from the
         * curSimTime passed to init or addOccs.
         */
        tstart("start time", SI.SECOND, (kb,occ) -> format(kb.getCurrentSimTime())), //$NON-NLS-1$
        profile("profile", null, (kb,occ) -> format(occ.parentProfile.getName())), //$NON-NLS-1$
        behavior("behavior", null, (kb,occ) -> format(occ.behavior.name)), //$NON-NLS-1$
        maxVel("maxVel", OccProfileSim.SPEED_UNIT, (kb,occ) -> format(occ.maxVel)), //$NON-NLS-1$
        shapeType("shape", null, (kb,occ) -> format(occ.bodyShape)), //$NON-NLS-1$
        /**
         * These three columns dereference bodyShape, so every occupant written needs a non-null
         * shape.
         */
        occupantRadius("occupantRadius", SI.METER, (kb,occ) -> format(occ.bodyShape.getOccRadius())), //$NON-NLS-1$
        geometryRadius("geometryRadius", SI.METER, (kb,occ) -> format(occ.bodyShape.getGeomRadius())), //$NON-NLS-1$
        height("height", SI.METER, (kb,occ) -> format(occ.bodyShape.getHeight())), //$NON-NLS-1$
        /**
         * Requires the occupant to be on a node; a null curNode fails here.
         */
        room("room", null, (kb,occ) -> format(occ.curNode.annotatedName)), //$NON-NLS-1$
        x("x", SI.METER, (kb,occ) -> format(occ.loc.x)), //$NON-NLS-1$
        y("y", SI.METER, (kb,occ) -> format(occ.loc.y)), //$NON-NLS-1$
        z("z", SI.METER, (kb,occ) -> format(occ.loc.z)), //$NON-NLS-1$
        ; // /end enum

        public final String val;
        public final Unit<?> unit;
        public final BiFunction<KB,Occupant,String> formatter;
        private Header(String val, Unit<?> unit, BiFunction<KB,Occupant,String> formatter) {
            this.val = val;
            this.unit = unit;
            this.formatter = formatter;
        }
        @Override public String toString() {
            return val;
        }
    }

    private final KB d_kb;
    private final SerializedOutputStream d_stream;
    private final CSVWriter d_out;

    /** Creates a new writer; the writer can not be written to until {@link #open(Param)} is called. */
    public OccParamsWriter(KB kb) {
        d_kb = kb;
        d_stream = new SerializedOutputStream(kb.getParams().out_occ_params);
        d_out = new CSVWriter();
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    public void open(Param p) throws FileNotFoundException {
        // The target file is fixed in the constructor from the KB's out_occ_params.
        d_out.open(Output.openTxtStream(d_stream));
    }

    @Override
    public void close() {
        d_out.close();
    }

    private static String getColumnHeader(String name, Unit<?> unit) {
        // Unitless and dimensionless columns get the bare name; otherwise the unit goes in
        // parentheses, e.g. "height" with metres gives "height(m)".
        if (unit == null || unit.equals(Unit.ONE)) {
            return name;
        } else {
            return String.format("%s(%s)", name, unit);
        }
    }

    public void writeHeader() {
        // add the "frame" info
        for (Header hdr : Header.values()) {
            final String str = getColumnHeader(hdr.val, hdr.unit);
            d_out.add(str);
        }
        // add all the OccProps
        final String OCCPROP = "OccProfile.";
        for (OccProfileSim$IOccProp<?> prop : OUTPUT_PROPS) {
            String name = prop.getName();
            if (name.startsWith(OCCPROP)) {
                name = name.substring(OCCPROP.length());
            }
            final String str = getColumnHeader(name, prop.getDisplayUnit());
            d_out.add(str);
        }
        d_out.nextRow();
        d_out.flush();
    }

    /** Writes the data for all the currently active OccAgents, along with the current sim time */
    public void init(double curSimTime) {
        // Writes one row for each agent active at this moment; agents added later come through
        // addOccs.
        for (OccAgent o : d_kb.getActiveAgents()) {
            writeFrame(curSimTime, o);
        }
        d_out.flush();
    }

    /** Writes the run-time data (based on curSimTime) for the specified OccAgents */
    public void addOccs(double curSimTime, Collection<OccAgent> occs) {
        for (OccAgent o : occs) writeFrame(curSimTime, o);
        d_out.flush();
    }

    private void writeFrame(double curSimTime, OccAgent occAgent) {
        Occupant occ = occAgent.getOcc();
        // write the simulation data for the occupant
        for (Header hdr : Header.values()) {
            final String str = hdr.formatter.apply(d_kb, occ);
            // Values were already formatted by the Header formatter, so they are written as they
            // are.
            d_out.addAsIs(str);
        }
        // write the static properties of the occupant
        for (OccProfileSim$IOccProp<?> prop : OUTPUT_PROPS) {
            Object o = prop.getValue(d_kb, occ);
            // The occupant model is given as a path; only the first part of splitFilename on the
            // bare file name is written, dropping the directories.
            if (prop == OccProfileSim.PROP_OCCMODEL && o instanceof String) {
                // clean up the name a bit
                final String filePath = ((String) o);
                File f = new File(filePath);
                final String name = FilenameManager.splitFilename(f.getName())[0];
                o = name;
            }
            else if (o instanceof UnitDouble && prop.getDisplayUnit() != null) {
                // Add the property values as whatever unit they want
                UnitDouble val = (UnitDouble) o;
                // Converting to the display unit keeps the value consistent with the unit shown in
                // the header from getColumnHeader. A UnitDouble with no display unit goes to
                // format unconverted.
                Object convertedVal = val.get(prop.getDisplayUnit());
                o = convertedVal;
            }
            final String str = format(o);
            d_out.addAsIs(str);
        }
        d_out.nextRow();
    }
}
