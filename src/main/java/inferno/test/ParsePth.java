/*
 * Reads a serialized model from a file or stream, turns it into a simulation KB and writes the
 * mesh input file beside the scenario output. The stream path reads the model with upgrade choices
 * taken from the option bits and applies tweaks to the loaded model. It then derives the active
 * scenario's output directory under storageRoot/outRoot and builds the parameters and the KB.
 * Finally it tweaks the KB and writes the file, so tweaks run twice: once on the model and once on
 * the KB.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.io.MerlinOIS;

import thunderheadeng.util.EmptyTaskProgress;
import merlin.io.MerlinOIS$DecisionMaker;

public class ParsePth {
	public static final int OPT_PREPARE_VIS = 1;
	public static final int OPT_UPGRADE_DEFAULTS = 2;
	public static final int OPT_CONVERT_TO_SOCIAL_DISTANCE = 4;

	/**
	 * Any failure, including opening the file, is printed and reported as a null result instead of
	 * being thrown.
	 */
	public static KB load(final String file, final File storageRoot, String outRoot, Tweaks.ITweak tweaks, int options) {
		try(FileInputStream s = new FileInputStream(file)) {
			return load(s, storageRoot, outRoot, tweaks, options);
		} catch(Throwable th) {
			th.printStackTrace();
			return null;
		}
	}

	public static KB load(final InputStream s, final File storageRoot, String outRoot, Tweaks.ITweak tweaks, int options) throws Throwable {
		final Path rel = storageRoot.toPath().resolve(outRoot);
		final MerlinData deployment = new MerlinData(false);
		final BufferedInputStream in = new BufferedInputStream(s);
		MerlinOIS ois = new MerlinOIS(in, false, rel.toString(), ((progress, message) -> {}));
		final MerlinOIS$DecisionMaker dec = new MerlinOIS$DecisionMaker();
		// Each flag is one bit; options of 6 (2 | 4) turns on both default upgrading and social
		// distance conversion.
		dec.pre104UseNewDefaults = () -> test(options, OPT_UPGRADE_DEFAULTS);
		dec.pre139ConvertToSocialDistance = () -> test(options, OPT_CONVERT_TO_SOCIAL_DISTANCE);
		deployment.loadFrom(ois.readModel(dec));

		if(tweaks != null) {
			tweaks.tweak(deployment);
		}
		final ScenarioUtil.ScenarioOutputDir scenarioOutputDir = ScenarioUtil.getOutputDir(rel.toString(), deployment.scenarios.getActive().getName(),
																							  deployment.scenarios.flatten(Scenario.class).size());
		scenarioOutputDir.outputDirPath.toFile().mkdirs();
		final String fnBase = InfernoUtil.rootFn(rel.getFileName().toString());
		// Visualization debugging is on whenever the debug-vis system property is set, whatever
		// its value.
		final Param params = InfernoUtil.mkInfernoParam(null, deployment, scenarioOutputDir.outputDirPath.toFile(), fnBase, System.getProperty("debug-vis") != null);
		final InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(deployment, params, new ArrayList<>(), EmptyTaskProgress.INSTANCE);
		if(tweaks != null) {
			tweaks.tweak(kb.kb);
		}
		// A failed write is only printed; the KB is still returned.
		try {
			WriteMesh.writeInputFile(deployment, scenarioOutputDir.outputDirPath.toFile(), fnBase, kb, params, EmptyTaskProgress.INSTANCE);
		} catch(IOException e) {
			e.printStackTrace();
		}

		return kb.kb;
	}

	/**
	 * True only when every bit of y is set in x: with x = 3, y = 2 gives 2 == 2, true, while y = 4
	 * gives 0, false.
	 */
	private static boolean test(int x, int y) {
		return (x & y) == y;
	}
}
