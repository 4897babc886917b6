/*
 * Reads a PFR properties file that names a trajectory animation file, along with a transform and
 * optional per-source bounds, and turns the occupants in that animation into occupant sources.
 * Each trajectory line's point is transformed. An occupant's first line gives its entry time and
 * spawn point, and the occupant goes to the first source whose bounds hold that point, with a
 * final bounds-less source taking the rest. For each non-empty source, sorted entry times become
 * the flow rate, entry points become spawn locations, and the average travel direction becomes the
 * initial orientation. All sources go into one composite paired with the model's occupant source
 * list.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.ImpulseFunction1d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.theUtil;

/** Imports a trajectory (PFR) file into merlin as occupant sources */
public class ImportTraj implements IImporter
{

	private static final Logger LOGGER = Logger.getLogger(ImportTraj.class.getSimpleName());

	/**
	 * Keys looked up in the PFR file, with the default used when a key is absent.
	 */
	private static final TypedProp<Integer> Version = TypedProps.newProp("Version", 0);
	private static final TypedProp<String> AnimFile = TypedProps.newProp("AnimFile", "");
	private static final TypedProp<Double> TrajRot = TypedProps.newProp("TrajRot", 0.0);
	private static final TypedProp<Double> TrajScale = TypedProps.newProp("TrajScale", 1.0);
	private static final TypedProp<Double> TrajOffsetX = TypedProps.newProp("TrajOffsetX", 0.0);
	private static final TypedProp<Double> TrajOffsetY = TypedProps.newProp("TrajOffsetY", 0.0);
	private static final TypedProp<Double> TrajOffsetZ = TypedProps.newProp("TrajOffsetZ", 0.0);
	/**
	 * NaN means keep each point's own transformed Z. Any other value flattens all points to that
	 * elevation.
	 */
	private static final TypedProp<Double> TrajZOverride = TypedProps.newProp("TrajZOverride", Double.NaN);
	private static final TypedProp<Double> TrajFramerate = TypedProps.newProp("TrajFramerate", 1.0 / 0.0625); // 16
																												// fps
																												// (sec
																												// per
																												// frame)
	private static final String Source = "Source";

	@Override
	public ExtensionFilter[] getFileFilters()
	{
		return new ExtensionFilter[] { FileFilters.EXT_FILTER_PFR };
	}

	@Override
	public void initDefaultOptions(MerlinData md, String currentFile, IPropertySet options)
	{
		// nothing to do here
	}

	@Override
	public boolean getAllowNewFile(MerlinData md, String file, IPropertySet options)
	{
		return true;
	}

	@Override
	public void update(MerlinData md, Events events, IPropertySet options)
	{
		// nothing to do here
	}

	@Override
	public Result read(MerlinApp app, String fileName, IPropertySet options) throws IOException, CancelledException
	{
		final List<OccSourceObj> sources = new ArrayList<>();
		// The model must be set in the options, since the default profile and behavior are taken
		// from it below.
		final MerlinData md = options.get(ImportOptions.MD);

		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(fileName)))
		{
			final TeciProps p = new TeciProps();
			p.load(is);

			final String animFile = p.get(AnimFile);
			if (animFile.trim().isEmpty()) throw new IOException(Intl.intl("An animation file must be specified."));
			File f = new File(animFile);
			// A relative path that does not exist from the working directory is retried next to
			// the PFR file. For example, /runs/a.pfr with AnimFile=traj.txt resolves to
			// /runs/traj.txt.
			if (!f.exists() && !f.isAbsolute()) f = new File(new File(fileName).getParentFile(), animFile);
			if (!f.exists()) throw new FileNotFoundException(f.getAbsolutePath());

			// pre-process the xform during the loading sequence
			// rotation about global Z axis in degrees
			final double rotation = p.get(TrajRot);
			final Vector3d offset = new Vector3d(p.get(TrajOffsetX), p.get(TrajOffsetY), p.get(TrajOffsetZ));
			final double scale = p.getDouble(TrajScale);
			final double zOverride = p.getDouble(TrajZOverride);

			// Because mul multiplies on the right, the transform works as translate·rotate·scale,
			// so points are scaled first, then rotated about Z, then offset. With scale 2,
			// rotation 90 and offset (1,0,0), the point (1,0,0) goes to (2,0,0), then (0,2,0),
			// then (1,2,0).
			final Matrix4d xform = Util.translateMat(offset.x, offset.y, offset.z);
			// Zeroing the third column drops the input Z. Rotation about Z and uniform scale keep
			// that column zero after the later multiplies, so every output Z equals zOverride.
			if (!Double.isNaN(zOverride))
			{
				// use affine transform to have all points flattened to the input Z elev
				xform.m22 = 0;
				xform.m12 = 0;
				xform.m02 = 0;
				xform.m23 = zOverride;
			}
			xform.mul(Util.rotMat(0, 0, 1, Math.toRadians(rotation)));
			xform.mul(Util.scaleMat(scale, scale, scale));

			// look for source-specific options
			final List<SourceInfo> sourceInfos = new ArrayList<>();
			ImportTraj.SourceInfo si;
			// Keys Source1, Source2 and so on are read until the first missing number. An empty
			// value is skipped but does not end the scan.
			for (int i = 1;; ++i)
			{
				final String tmp = Source + i;
				if (!p.containsKey(tmp)) break;

				final String tmpVal = p.get(TypedProps.newProp(tmp, ""));
				if (tmpVal.isEmpty()) continue; // no bounds/color specified
				// The value must hold six comma-separated coordinates (min xyz, then max xyz)
				// followed by three color components.
				si = parseSourceInfo(tmpVal);
				sourceInfos.add(si);
			}

			// finally, add one "bounds-less" source. Want at least one non-constrained region
			sourceInfos.add(new SourceInfo(new AABox(), Color.BLUE));

			// defaults for agents (use the first profile and behavior)
			final double animFramerate = p.get(TrajFramerate);
			// The maximum number of locations kept per occupant is half the frame rate, rounded,
			// but at least 4. At the default 16 fps that is 8; at 6 fps, 3 is raised to 4.
			final int FlowRate_downsamplefactor = Math.max((int) Math.round(animFramerate / 2), 4);
			// Each urn holds a single element, so every agent gets the model's first profile and
			// first behavior. A model with none of either makes next() throw.
			final InfiniteUrn<OccProfile> profileDef = new InfiniteUrn<>(new OccProfile[] { md.profiles.flatten(OccProfile.class)
																									   .iterator()
																									   .next() });
			final InfiniteUrn<Behavior> behaviorDef = new InfiniteUrn<>(new Behavior[] { md.behaviors.flatten(Behavior.class)
																									 .iterator()
																									 .next() });

			final Map<Integer, OccInfo> occs = new HashMap<>();
			// read through the entire file and lazily load occupant entry times
			// aggregate the occupant location data and do the subsetting later
			try (BufferedReader reader = new BufferedReader(new FileReader(f)))
			{
				// Lines are processed in file order, so the first line seen for an id is treated
				// as that occupant's entry.
				reader.lines().forEach(x -> {
					// Tokens are "oid frame x y z", separated by spaces or tabs. A blank or short
					// line throws, and the import fails.
					if (x.trim().startsWith("#")) return; // skip line

					final StringTokenizer t = new StringTokenizer(x, " \t");
					final int oid = Integer.parseInt(t.nextToken());
					final OccInfo oi = occs.computeIfAbsent(oid, k -> new OccInfo());

					// check frame count limit before processing line
					if (oi.locs.size() >= FlowRate_downsamplefactor) return;

					final long frame = Long.parseLong(t.nextToken());
					final double x0 = Double.parseDouble(t.nextToken());
					final double y0 = Double.parseDouble(t.nextToken());
					final double z0 = Double.parseDouble(t.nextToken());

					final Point3d xformed = Util3D.xform(xform, new Point3d(x0, y0, z0));
					if (oi.locs.isEmpty())
					{
						// this is an entrance.
						oi.enterTime = frame / animFramerate;
						oi.locs.add(xformed);

						// add to the first source whose bounds contain the point (the bounds-less source takes the rest)
						final Optional<SourceInfo> src = sourceInfos.stream()
																	.filter(s -> !s.bounds.isValid()
																					|| s.bounds.contains(xformed, 0.001))
																	.findFirst();
						// get() cannot be empty here, because the bounds-less source at the end
						// always matches. Containment uses a 0.001 tolerance.
						src.get().occs.put(oid, oi);
					}
					else
					{
						// add location
						oi.locs.add(xformed);
					}
					return;
				});

				for (final SourceInfo src : sourceInfos)
				{
					if (src.occs.isEmpty()) continue;

					final List<OccInfo> occsSorted = new ArrayList<OccInfo>(src.occs.values());
					// Sorting by entry time keeps the spawn locations and flow-rate times in the
					// same ascending order.
					Collections.sort(occsSorted, (a, b) -> {
						return Double.compare(a.enterTime, b.enterTime);
					});

					final List<UnitDouble> tmpTimes = new ArrayList<>(occsSorted.size());
					final List<Point3d> tmpLocs = new ArrayList<>(occsSorted.size());

					int nOrientClamped = 0;
					final Vector3d nor = new Vector3d();
					for (final OccInfo oi : occsSorted)
					{
						tmpTimes.add(new UnitDouble(oi.enterTime, SI.SECOND));
						tmpLocs.add(oi.locs.get(0));

						// accumulate the normalized direction from first to last recorded location
						if (oi.locs.size() > 1)
						{
							final Vector3d vec = Util3D.vector(oi.locs.get(0), oi.locs.get(oi.locs.size() - 1));
							// A path whose start and end are within 1e-9 of each other gives no
							// direction and is left out of both the sum and the count.
							final double l = Util3D.safeNormalize(vec, 1e-9);
							if (l != 0)
							{
								nor.add(vec);
								++nOrientClamped;
							}
						}
					}

					// try to set initial orientation iff occupants oriented
					final ConstantCurve orientCurve;
					if (nOrientClamped != 0)
					{
						// The average of the unit directions is measured as an angle from +X about
						// +Z. An occupant source with no moving occupants gets no initial
						// orientation.
						nor.scale(1.0 / nOrientClamped);
						final double angle = Util3D.angle(GeomConstants.VEC3D_XPOS, nor, GeomConstants.VEC3D_ZPOS);
						orientCurve = new ConstantCurve(new UnitDouble(angle, SI.RADIAN));
					}
					else
					{
						orientCurve = null;
					}

					// for the bounds, if none is defined, then just take the enclosed aabb for the new source
					// otherwise use it
					if (!src.bounds.isValid()) tmpLocs.stream().forEach(p3d -> src.bounds.add(p3d));
					AABox bounds = src.bounds;
					// A flat box is padded by 0.25 below and above. If all spawn points are at
					// z=0, the source spans z from -0.25 to 0.25.
					if (theUtil.eq0(bounds.getHeight(), 1e-6))
					{
						// add some Z height to flat bounds
						final Point3d min = bounds.getMin(), max = bounds.getMax();
						bounds = new AABox(min.x, min.y, min.z - 0.5 * .5, max.x, max.y, max.z + 0.5 * .5);
					}

					final String baseObjName = FilenameManager.splitFilename(new File(fileName).getName())[0];
					// The name is the PFR file name without its extension plus a running index
					// over the sources already made, for example run0 and run1 from run.pfr.
					final String objName = String.format("%s%d", baseObjName, sources.size());
					final OccSourceObj os = new OccSourceObj(objName, bounds);

					// Flow-rate enforcement is always switched on for imported sources.
					final InfiniteUrn<Boolean> enforceFlowratesDef = new InfiniteUrn<>(new Boolean[] { true });
					os.set(OccSourceObj.PROP_ENFORCE_FLOWRATE, enforceFlowratesDef);

					os.set(OccSourceObj.PROP_SPAWN_LOCS, tmpLocs);
					os.set(OccSourceObj.PROP_PROFILE_DIST, profileDef);
					os.set(OccSourceObj.PROP_BEHAVIOR_DIST, behaviorDef);
					os.set(OccSourceObj.PROP_FLOW_RATE,
							ImpulseFunction1d.toImpulseFunction(13, tmpTimes));

					if (orientCurve != null) os.set(OccSourceObj.PROP_INIT_ORIENT,
													new AgentValue<>(true,
																	orientCurve));

					sources.add(os);
				}
			}
		}
		catch (Throwable th)
		{
			// Every failure, including parse errors in the animation file, is logged and then
			// rethrown unchanged to the caller.
			TeciLogging.log(LOGGER, th);
			throw th;
		}

		// The sources are returned only when some occupant was read; the geometry composite is
		// left empty, and the occupant composite, named after the PFR file, is paired with
		// md.occSources.
		if (!sources.isEmpty())
		{
			final OccSourceObj.OccSourceComp comp = new OccSourceObj.OccSourceComp(new File(fileName).getName());
			comp.addAll(sources);

			return new Result(new GeomComposite<>(""), new Pair<>(md.occSources, comp));
		}
		return Result.EMPTY;
	}

	private static SourceInfo parseSourceInfo(String values)
	{
		// Tokens are consumed strictly in order, so fewer than nine values throws
		// NoSuchElementException. The float Color constructor also rejects components outside 0 to
		// 1.
		final StringTokenizer t = new StringTokenizer(values, ",");
		final DoubleSupplier parseDouble = () -> {
			return Double.parseDouble(t.nextToken());
		};
		final Supplier<Float> parseFloat = () -> {
			return Float.parseFloat(t.nextToken());
		};

		final Point3d min = new Point3d(parseDouble.getAsDouble(),
										parseDouble.getAsDouble(),
										parseDouble.getAsDouble());
		final Point3d max = new Point3d(parseDouble.getAsDouble(),
										parseDouble.getAsDouble(),
										parseDouble.getAsDouble());

		final AABox bnds = new AABox(min, max);
		final Color color = new Color(parseFloat.get(),
										parseFloat.get(),
										parseFloat.get());
		return new SourceInfo(bnds, color);
	}

	@Override
	public void cleanup(IPropertySet options)
	{
		// nothing needed here
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		return null;
	}

	/**
	 * Per-occupant data: enterTime in seconds, and locs holding up to the per-occupant cap of
	 * transformed points, with the first one being the spawn point.
	 */
	static class OccInfo
	{
		public double enterTime;
		public List<Point3d> locs = new ArrayList<>();
	}

	static class SourceInfo
	{
		public final AABox bounds;
		public final Color color;
		/**
		 * Occupants whose entry point fell in this source, keyed by occupant id. Filled during the
		 * file scan and read when the source is built.
		 */
		public final Map<Integer, OccInfo> occs = new HashMap<>();

		public SourceInfo(AABox bounds, Color color)
		{
			this.bounds = bounds;
			this.color = color;
		}
	}
}
