/*
 * Reads occupant positions from a CSV file and turns each one into an egress agent. The wizard
 * card lets the user pick weighted distributions of occupant profiles and behaviors, which are
 * stored under PROFILE_PROP and BEHAVIOR_PROP. update keeps those distributions valid when
 * profiles or behaviors are deleted from the model. read parses each line as x, y, z with an
 * optional name and draws a profile and behavior per line with a seeded random generator. It
 * returns the agents as a composite paired with the model's agent list, alongside an empty
 * geometry composite.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class ImportCSV implements IImporter {

	/**
	 * A null value means no distribution has been chosen yet.
	 */
	static final Prop<IUrn<OccProfile>> PROFILE_PROP = new Prop<>("PROFILE", null);
	static final Prop<IUrn<Behavior>> BEHAVIOR_PROP = new Prop<>("BEHAVIOR", null);

	@Override
	public ExtensionFilter[] getFileFilters() {
		return new ExtensionFilter[] { FileFilters.EXT_FILTER_CSV_OCCUPANTS };
	}

	@Override
	public void initDefaultOptions(MerlinData md, String fileCommandArg, IPropertySet data) {}
	
	@Override
	public boolean getAllowNewFile(MerlinData md, String fileCommandArg, IPropertySet data) {
		return false;
	}

	/**
	 * A deleted profile's weight falls back to the profile named like the default one, if present;
	 * behaviors have no such fallback.
	 */
	@Override
	public void update(MerlinData md, Events events, IPropertySet data) {
		/* if profiles or behaviors are deleted, move their weight to the default profile, otherwise to the first remaining entry */
		removeInvalidFromDist(
				md,
				events,
				data,
				PROFILE_PROP,
				OccProfile.class,
				md.profiles.flatten(OccProfile.class).stream().filter(p -> p.getName().equals(md.profiles.DEFAULT.getName())).findFirst());

		removeInvalidFromDist(
				md,
				events,
				data,
				BEHAVIOR_PROP,
				Behavior.class,
				Optional.empty());
	}
	
	/**
	 * Example: weights {A:2, B:1, C:1} with A deleted gives a removed weight of 2. With defVal C
	 * the result is {B:1, C:3}; with no defVal it goes to the first remaining key, giving {B:3,
	 * C:1}. defVal need not already be present, since merge adds it. If every entry was removed,
	 * the property is cleared.
	 */
	private <T> void removeInvalidFromDist(MerlinData md, Events events, IPropertySet data, Prop<IUrn<T>> p, Class<T> clazz, Optional<T> defVal) {
		IUrn<T> urn = data.get(p);
		if (urn == null) return;
		
		IEventRecord profileEvents = events.getEvents(clazz);
		// Nothing to do unless objects of this class were removed.
		if (!profileEvents.hasRemovedObjs()) return;
		
		Map<T, Double> weights = new LinkedIdentityHashMap<>(urn.getWeights());
		double removedWeight = 0;
		
		for (Object removed : profileEvents.getRemovedObjs()) {
			Double w = weights.remove(removed);
			// Removed objects that are not part of the distribution are skipped.
			if (w == null) continue;
			removedWeight += w;
		}
		
		if (removedWeight > 0) {
			if (weights.isEmpty()) {
				data.remove(p);
			}
			else {
				T target = defVal.orElse(null);

				if (target == null) {
					target = weights.keySet().iterator().next();
				}
				
				weights.merge(target, removedWeight, Double::sum);
				data.setIfNotDefault(p, UrnUtil.newUrn(weights));
			}
		}
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet data) {
		final MerlinData md = data.get(ImportOptions.MD);
		return new AgentPositionsImportCard(md);
	}

	@Override
	public void cleanup(IPropertySet data) {}

	@Override
	public Result read(MerlinApp mapp, String path, IPropertySet data)
			throws IOException, CancelledException {
		List<EgressAgent> agents = new ArrayList<>();

		IUrn<Behavior> behaviorDist = data.get(BEHAVIOR_PROP);
		IUrn<OccProfile> profileDist = data.get(PROFILE_PROP);
		MerlinData md = data.get(ImportOptions.MD);

		/* set random seed */
		long rseed = 0;
		// The seed defaults to 0, so repeated imports draw the same profiles and behaviors; the
		// csvimport_rseed system property overrides it, and an unparsable value is printed and
		// ignored.
		if (System.getProperty("csvimport_rseed") != null) {
			try {
				rseed = Long.parseLong(System.getProperty("csvimport_rseed"));
			}
			catch (RuntimeException e) { // catch RuntimeException because Long.parseLong() may fail
				e.printStackTrace();
			}
		}
		final Random rn = new Random(rseed);

		try (FileInputStream in = new FileInputStream(path);
				BufferedReader inreader = TextFileEncoding.buildEncodeSafeReader(in)) {

			for (String line = inreader.readLine(); line != null; line = inreader.readLine()) {
				// Each line is split on commas.
				List<String> lineParts = CSVLineParser.parse(line, ",", "");

				Optional<String> name = Optional.empty();

				// Any line that does not start with three numbers, such as a header "x,y,z",
				// throws here and is printed and skipped without stopping the import.
				try {
					/* if number of parts > 3, assume the fourth item is a name */
					Point3d pt = new Point3d(
							Double.parseDouble(lineParts.get(0)),
							Double.parseDouble(lineParts.get(1)),
							Double.parseDouble(lineParts.get(2)));

					if (lineParts.size() > 3) {
						name = Optional.of(lineParts.get(3));
					}

					/* create agent and put it into list */
					Behavior b = behaviorDist.getValue(rn);
					OccProfile profile = profileDist.getValue(rn);
					// Each agent gets a new OccProfile built from the drawn one.
					EgressAgent agent = new EgressAgent(new OccProfile(profile), b);
					agent.setLocation(new OccLocation(pt));
					// orElse evaluates its argument eagerly, so the name generator advances for
					// every line, even one with its own name.
					agent.setName(name.orElse(md.occNameGen.nextName(true)));
					agents.add(agent);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		/* if no agents, return no-op result */
		if (agents.isEmpty()) return Result.EMPTY;

		EgressAgentComp comp = new EgressAgentComp(Intl.intl("Imported Occupants"));
		comp.addAll(agents);

		// The pair names md.agents as the place the composite of agents is added.
		return new Result(new GeomComposite(""), new Pair<>(md.agents, comp));
	}

	/**
	 * The only wizard page for this importer; it holds one editor each for the profile and
	 * behavior distributions.
	 */
	static class AgentPositionsImportCard extends AWizardCard<IPropertySet> {
		private static final long serialVersionUID = -5480141221455494060L;

		private final DistributionEditor<OccProfile> d_profileDistEd;
		private final DistributionEditor<Behavior> d_behaviorDistEd;

		public AgentPositionsImportCard(MerlinData md) {
			super(Intl.intl("Import occupants from CSV positions."));

			d_profileDistEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
			d_behaviorDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);

			GridBagHelper cards = new GridBagHelper(this, true);

			cards.addRow(Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0);
			cards.addRow(Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0);
			cards.finalizeRows();
		}

		/**
		 * No further page follows this one.
		 */
		public AWizardCard<?> getNext() {
			return null;
		}

		protected Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action) {
			// Action 0 is always enabled, action 4 only once both distributions are set, and every
			// other action is disabled.
			boolean complete = d_profileDistEd.getValue() != null && d_behaviorDistEd.getValue() != null;

			switch (action) {
				case 0: return true;
				case 4: return complete;
				default: return false;
			}
		}

		@Override
		public void initFrom(IPropertySet data) {
			// Only stored values are restored, so the editors keep their defaults otherwise.
			if (data.get(ImportCSV.PROFILE_PROP) != null) d_profileDistEd.setValue(data.get(ImportCSV.PROFILE_PROP));
			if (data.get(ImportCSV.BEHAVIOR_PROP) != null) d_behaviorDistEd.setValue(data.get(ImportCSV.BEHAVIOR_PROP));
		}

		@Override
		public void saveTo(IPropertySet data) {
			// Values are written even when null, which read and update treat as unset.
			data.set(ImportCSV.PROFILE_PROP, d_profileDistEd.getValue());
			data.set(ImportCSV.BEHAVIOR_PROP, d_behaviorDistEd.getValue());
		}

		public void cancel() {}
	}
}
