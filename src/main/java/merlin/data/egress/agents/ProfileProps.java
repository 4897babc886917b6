package merlin.data.egress.agents;

import java.io.ObjectStreamException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp$ValEditorSupplier;
import merlin.data.property.IFormatValue;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import merlin.data.property.DisplayProps$TBuilder;
import merlin.data.property.Function1dProp$PredefFunction;

/** A static factory class for building {@link IProfileProp}s.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class ProfileProps {
	/**
	 * The seeds are passed straight to the sampler. DistProp supplies the simulation occupant
	 * index as extraSeed.
	 */
	public interface ISampleVal<SampledT, DistT> {
		SampledT sampleValue(OccProfile profile, DistT value, long baseSeed, long extraSeed);
	}

	/** Profile property that samples a {@code SampledT} occupant value from a {@code DistT} profile value.
	 * @param <DistT> user-specified distribution type
	 * @param <SampledT> underlying sampled value type
	 * @see ProfileProps#buildDistProp
	 */
	public static class DistProp<SampledT, DistT> extends Prop<SampledT, DistT> implements IProfilePropDist<SampledT, DistT> {
		private static final long serialVersionUID = 1L;
		public final long seed;
		public final Class<SampledT> sampledType;
		public final IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor;
		public final Function<? super SampledT, ? extends DistT> newConstValue;
		public final ISampleVal<SampledT, DistT> sampleValue;

		@SuppressWarnings("rawtypes")
		public DistProp(Group group, String key, Object simKeyOverride, long seed,
				 Class<DistT> type, Class<SampledT> sampledType, DistT defVal, boolean geometric,
				 String name, String desc,
				 IFormatValue<ICompElement, DistT> formatValue, UnaryOperator<DistT> cloneValue,
				 IDisplayProp$ValEditorSupplier<DistT> getValEditor, IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor,
				 IGetErrors<DistT> getErrors,
				 Function<? super DistProp<SampledT, DistT>, ? extends DepCallback<MerlinData, ICompElement, DistT, ?>> depCallback,
				 Function<? super SampledT, ? extends DistT> newConstValue,
				 Function<? super DistProp<SampledT, DistT>, ? extends ISampleVal<SampledT, DistT>> getSampleValue, Set<Object> markers) {
			// Prop's constructor applies the dependency callback to this object before the
			// DistProp fields below are assigned. A callback that reads sampledType, seed or the
			// sampler during that call sees null or 0.
			super(group, key, simKeyOverride, type, defVal, geometric, name, desc, formatValue, cloneValue, getValEditor, getErrors, depCallback, markers);
			this.sampledType = sampledType;
			this.getSampledValEditor = getSampledValEditor;
			this.newConstValue = newConstValue;
			// The sampler factory receives this object before seed is assigned on the next line.
			// It sees seed as 0 if it reads the field during this call; reading it at sampling
			// time gives the final value.
			this.sampleValue = getSampleValue.apply(this);
			this.seed = seed;
		}

		@Override
		public long getSeed() {
			return seed;
		}

		@Override
		public Class<DistT> getDistType() {
			return type;
		}

		@Override
		public Class<SampledT> getSampledType() {
			return sampledType;
		}

		@Override
		public IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor() {
			return getSampledValEditor;
		}

		@Override
		public DistT toProfileValue(SampledT sampledVal) {
			return newConstValue.apply(sampledVal);
		}

		@Override
		public SampledT toOccValue(OccProfile profile, DistT value, long baseSeed, long simOccIdx) {
			// The occupant index acts as the extra seed, so each occupant can get its own sample
			// from the same profile value.
			return sampleValue.sampleValue(profile, value, baseSeed, simOccIdx);
		}
	}

	/** Builder for {@link DistProp} fields.
	 * @param <DistT> profile property type
	 * @param <SampledT> occ property type
	 */
	public static class DistPropBuilder<SampledT, DistT> extends DistPropTBuilder<SampledT, DistT, DistProp<SampledT, DistT>, DistPropBuilder<SampledT, DistT>> {}

	/** Builder for {@link DistProp} fields.
	 * @param <DistT> profile property type
	 * @param <SampledT> occ property type
	 */
	public static class DistPropTBuilder<SampledT, DistT, PropT extends DistProp<SampledT, DistT>, BuilderT extends DistPropTBuilder<SampledT, DistT, PropT, BuilderT>>
			extends PropTBuilder<SampledT, DistT, PropT, BuilderT> {
		protected Class<SampledT> sampledType = null;
		protected long seed = 0;
		protected IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor;
		protected Function<? super SampledT, ? extends DistT> valFromSample;
		protected Function<? super PropT, ? extends ISampleVal<SampledT, DistT>> getSampleValue;

		protected BuilderT init(String key, Class<DistT> type,
				 Class<SampledT> sampledType, DistT defVal, String name, String desc, long seed) {
			super.init(key, type, defVal, name, desc);
			this.sampledType = sampledType;
			this.seed = seed;
			// This unchecked self-type cast holds only when BuilderT is the concrete builder's own
			// class, as it is for DistPropBuilder.
			return (BuilderT) this;
		}

		public BuilderT attrSampledValEditor(IDisplayProp$ValEditorSupplier<SampledT> getSampledValEditor) {
			this.getSampledValEditor = getSampledValEditor;
			return (BuilderT) this;
		}

		/** Attribute: Provides the sampler that produces the underlying {@link #sampledType} value.
		 * This function must be supplied before {@link #attrToProp()}.
		 * @param getValueFn function that constructs the value sampler
		 * @return this (builder)
		 */
		public BuilderT attrSampleVal(Function<? super PropT, ? extends ISampleVal<SampledT, DistT>> getValueFn) {
			this.getSampleValue = getValueFn;
			return (BuilderT) this;
		}

		/** Attribute: Converts the underlying {@link #sampledType} value to a constant profile value.
		 * <p>
		 * This function must be supplied before {@link #attrToProp()}.
		 * @param getValueFn function that converts a sampled value to a profile value
		 * @return this (builder)
		 */
		public BuilderT attrValFromSample(Function<? super SampledT, ? extends DistT> getValueFn) {
			this.valFromSample = getValueFn;
			return (BuilderT) this;
		}
		/** {@inheritDoc}*/
		@Override
		@SuppressWarnings("AssertWithSideEffects")
		public PropT attrToProp() {
			// These checks run only with assertions enabled. Without them, a missing sampler fails
			// with a NullPointerException in the DistProp constructor. A missing valFromSample
			// fails only later, when toProfileValue() is called.
			assert (valFromSample != null) : String.format("%s(%s) must supply attrNewConstValue", key.toString(), name);
			assert (getSampleValue != null) : String.format("%s(%s) must supply attrSampleVal", key.toString(), name);
			return (PropT) new DistProp<>(group, (String) key, simKey, seed,
					type, sampledType, defVal, geometric,
					name, desc, formatValue,
					cloneValue, valEditorSupplier, getSampledValEditor,
					getErrors, (Function) depCallback, valFromSample, (Function) getSampleValue, markers);
		}
	}

	/** Categorization group types.
	 * Each constant stores its display string.
	 */
	public enum Group {
		/**
		 * The empty display string matches what Prop uses when the group is null.
		 */
		NONE(""),
		APPEARANCE(Intl.intl("Appearance")),
		CHARACTERISTICS(Intl.intl("Characteristics")),
		MOVEMENT(Intl.intl("Movement")),
		RESTRICTIONS(Intl.intl("Restrictions")),
		DOOR_CHOICE(Intl.intl("Door Choice")),
		OUTPUT(Intl.intl("Output")),
		ADVANCED(Intl.intl("Advanced")),
		ADVANCED_SPEED(Intl.intl("Advanced Speed")),
		ANIMATION(Intl.intl("Animation")),
		;
		public final String displayStr;

		Group(String displayStr) {
			this.displayStr = displayStr;
		}
	}

	/**
	 * Errors are pushed to the consumer, so one value can report none or several.
	 */
	interface IGetErrors<T> {
		void get(MerlinData data, IMerlinObj context, T value, Consumer<? super SimError> output);
	}

	/** Constructs a new builder of a {@link UnaryProp} object. */
	public static <T> UnaryPropBuilder<T> buildUnaryProp(Group group, String key, Class<T> type, T defVal, String name, String desc) {
		UnaryPropBuilder<T> b = new UnaryPropBuilder<>();
		b.init(key, type, defVal, name, desc);
		b.attrGroup(group);
		return b;
	}

	/**
	 * The seed is stored on the property and returned by getSeed(). Per-occupant sampling also
	 * receives a base seed and the occupant index.
	 */
	public static <SampledT, DistT> DistPropBuilder<SampledT, DistT> buildDistProp(Group group, String key, long seed, Class<DistT> type, Class<SampledT> sampledType, DistT defVal, String name, String desc) {
		DistPropBuilder<SampledT, DistT> b = new DistPropBuilder<>();
		b.init(key, type, sampledType, defVal, name, desc, seed);
		b.attrGroup(group);
		return b;
	}

	/** Static class constructed only by static constructor functions located in {@link ProfileProps}.
	 * @param <OccT> underlying occupant property type
	 * @param <ProfT> user-specified profile property type
	 * @see #buildUnaryProp
	 */
	public static abstract class Prop<OccT, ProfT> extends DisplayProp<ProfT> implements IProfileProp<OccT, ProfT> {
		private static final long serialVersionUID = 1L;
		public final Object simKey;
		public final Group group;
		public final boolean geometric;
		public final IGetErrors<ProfT> getErrors;
		public final DepCallback<MerlinData, ICompElement, ProfT, ?> depCallback;

		<PropT extends Prop<OccT, ProfT>> Prop(Group group, String key, Object simKeyOverride,
				Class<ProfT> type, ProfT defVal, boolean geometric,
				String name, String desc,
				IFormatValue<ICompElement, ProfT> formatValue, UnaryOperator<ProfT> cloneValue,
				IDisplayProp$ValEditorSupplier<ProfT> getValEditor, IGetErrors<ProfT> getErrors,
				Function<? super PropT, ? extends DepCallback<MerlinData, ICompElement, ProfT, ?>> depCallback, Set<Object> markers) {
			super(key, group != null ? group.displayStr : "", name, desc, type, defVal, getValEditor, cloneValue, formatValue, markers);
			// A null override, including an explicit attrSimKey(null), makes the simulation key
			// fall back to the property key.
			this.simKey = simKeyOverride != null ? simKeyOverride : key;
			this.group = group;
			this.geometric = geometric;
			// The dependency callback is built from this object while it is still being
			// constructed, so subclass fields are unset at that point.
			this.getErrors = getErrors;
			//noinspection unchecked
			this.depCallback = (depCallback != null) ? depCallback.apply((PropT) this) : null;
		}

		/**
		 * Only the key is written, inside an OccProfile.SerializedProp. Callbacks, editors and the
		 * other fields are not serialized with the property.
		 */
		protected Object writeReplace() throws ObjectStreamException {
			return new OccProfile.SerializedProp(getKey());
		}

		@Override
		public Object getSimKey() {
			return simKey;
		}

		public String toString() {
			return "[OccProfile.Prop:" + key + "]";
		}

		/** Type-specific clone function stored by {@link #cloneValue}. */
		@Override
		public ProfT cloneValue(ProfT val) {
			return cloneValue.apply(val);
		}

		/** Returns whether the supplied marker object is contained in the provided set of marks during construction. */
		@Override
		public boolean testMarker(Object marker) {
			return markers.contains(marker);
		}

		@Override
		public Stream<?> streamMarkers() {
			return markers.stream();
		}

		@Override
		public void getValueErrors(MerlinData data, IMerlinObj context, ProfT val, Consumer<? super SimError> output) {
			if (getErrors != null)
				getErrors.get(data, context, val, output);
		}

		@Override
		public Stream<DepCallback<MerlinData, ICompElement, ProfT, ?>> streamDependencies() {
			// There is at most one dependency: the callback built at construction, or none.
			return depCallback != null ? Stream.of(depCallback) : Stream.empty();
		}
	}

	/** Builder for {@link Prop} fields.
	 * @param <ProfT> profile property type
	 * @param <OccT> occ property type
	 */
	public static abstract class PropTBuilder<OccT, ProfT, PropT extends Prop<OccT, ProfT>, BuilderT extends PropTBuilder<OccT, ProfT, PropT, BuilderT>> extends DisplayProps$TBuilder<ProfT, PropT, BuilderT> {
		/**
		 * Defaults to NONE rather than null, so a builder that never calls attrGroup still has a
		 * display group.
		 */
		protected Group group = Group.NONE;
		protected Object simKey = null;
		protected boolean geometric = false;
		protected IGetErrors<ProfT> getErrors;
		protected Function<? super PropT, ? extends DepCallback<MerlinData, ICompElement, ProfT, ?>> depCallback;

		protected BuilderT init(String key, Class<ProfT> type, ProfT defVal, String name, String desc) {
			return super.init(key, type, defVal, name, desc);
		}

		/** Attribute: Grouping category used for display.
		 * Leave unspecified for no group.
		 * @param group category
		 * @return this (builder)
		 */
		public BuilderT attrGroup(Group group) {
			// A null group here reaches Prop, which maps it to an empty display string.
			this.group = group;
			return (BuilderT) this;
		}

		/** Attribute: Key used for this property in the simulation.
		 * Leave unassigned (<em>or null</em>) to use the property key.
		 * @param key simulation key
		 * @return this (builder)
		 */
		public BuilderT attrSimKey(Object key) {
			this.simKey = key;
			return (BuilderT) this;
		}

		/** Attribute: If set, the occupant profile property is flagged as a geometric type.
		 * @return this (builder)
		 */
		public BuilderT attrMarkGeometric() {
			this.geometric = true;
			return (BuilderT) this;
		}

		public BuilderT attrGetErrors(IGetErrors<ProfT> getErrors) {
			this.getErrors = getErrors;
			return (BuilderT) this;
		}

		/** Attribute: Dependency callback built from the property. */
		public <RefT> BuilderT attrDependency(Function<? super PropT, ? extends DepCallback<MerlinData, ICompElement, ProfT, RefT>> getCallback) {
			this.depCallback = getCallback;
			return (BuilderT) this;
		}
	}

	/** Static class constructed only by static constructor functions located in {@link ProfileProps}.
	 * @param <T> profile property type
	 * @see #buildUnaryProp
	 */
	public static class UnaryProp<T> extends Prop<T, T> implements IProfilePropUnary<T> {
		private static final long serialVersionUID = 1L;

		<PropT extends UnaryProp<T>> UnaryProp(
				Group group, String key, Object simKeyOverride, Class<T> type, T defVal, boolean geometric, String name, String desc,
				IFormatValue<ICompElement, T> formatValue, UnaryOperator<T> cloneValue,
				IDisplayProp$ValEditorSupplier<T> getValEditor, IGetErrors<T> getErrors,
				Function<? super PropT, ? extends DepCallback<MerlinData, ICompElement, T, ?>> depCallback, Set<Object> markers) {
			super(group, key, simKeyOverride, type, defVal, geometric, name, desc, formatValue, cloneValue, getValEditor, getErrors, depCallback, markers);
		}
	}

	/** Builder for {@link UnaryProp} fields.
	 * @param <T> property type
	 */
	public static class UnaryPropBuilder<T> extends UnaryPropTBuilder<T, UnaryProp<T>, UnaryPropBuilder<T>> {}

	/** Builder for {@link UnaryProp} fields.
	 * @param <T> property type
	 */
	public static class UnaryPropTBuilder<T, PropT extends UnaryProp<T>, BuilderT extends UnaryPropTBuilder<T, PropT, BuilderT>> extends PropTBuilder<T, T, PropT, BuilderT> {
		/** {@inheritDoc}*/
		@Override
		public PropT attrToProp() {
			// Without an override, the key is passed on as the simulation key, because Prop falls
			// back to it when simKey is null.
			return (PropT) new UnaryProp<T>(group, (String) key, simKey, type, defVal,
					geometric,
					name, desc,
					formatValue, cloneValue, valEditorSupplier,
					getErrors, depCallback, markers);
		}
	}


	/** Property that stores a {@link Function1dProp} used by a {@link OccProfile.IProfileFunction} property.
	 */
	public static class ProfileFunction1dProp extends TypedProp<IFunction1d> implements IProfilePropUnary<IFunction1d> {
		private static final long serialVersionUID = 1L;
		public final Group group;
		public final Function1dProp fprop;

		public ProfileFunction1dProp(Group group, Function1dProp fprop) {
			// Markers come from fprop at construction and are held by this property.
			// ProfileFunctionProp instead delegates marker queries to fprop each time.
			super(fprop.key, IFunction1d.class, (IFunction1d) fprop.defVal, fprop.markers);
			this.group = group;
			this.fprop = fprop;
		}

		@Override
		public String getGroupDisplayName() {
			// Unlike Prop, this does not map a null group to an empty string.
			return group.displayStr;
		}

		@Override
		public String getDisplayName() {
			return fprop.getDisplayName();
		}

		@Override
		public Object getSimKey() {
			// The simulation key is always the function property's key; there is no override.
			return fprop.key;
		}

		@Override
		public String getDisplayDesc() {
			return fprop.getDisplayDesc();
		}

		@Override
		public IDisplayProp$ValEditorSupplier<IFunction1d> getValEditorSupplier() {
			return fprop.getValEditorSupplier();
		}

		/* Immutable values; just return self. */
		@Override
		public IFunction1d cloneValue(IFunction1d val) {
			// Values are shared rather than copied, which relies on every IFunction1d stored here
			// staying unchanged.
			return val;
		}

		@Override
		public String formatValue(ICompElement context, IFunction1d val) {
			return val.format(MerlinUtil.getDisplayUnitSupplier());
		}

		@Override
		public void getValueErrors(MerlinData data, IMerlinObj context, IFunction1d val, Consumer<? super SimError> output) {
			/* no errors allowed, use value editor to restrict */
		}

		@Override
		public Stream<DepCallback<MerlinData, ICompElement, IFunction1d, ?>> streamDependencies() {
			return Stream.empty();
		}

		@Override
		public IPropertySet.Prop<IFunction1d> asProp() {
			return this;
		}

		/**
		 * The new property keeps the group and function property. Its default becomes
		 * OccProfile.FromLevelFundamental.INSTANCE instead of fprop's default.
		 */
		public ProfileFunctionProp toProfileFunctionProp() {
			return new ProfileFunctionProp(group, fprop);
		}
	}

	/** Property that stores a {@link Function1dProp} used by a {@link OccProfile.IProfileFunction} property.
	 */
	public static class ProfileFunctionProp extends IPropertySet.Prop<OccProfile.IProfileFunction> implements IProfilePropUnary<OccProfile.IProfileFunction> {
		private static final long serialVersionUID = 1L;
		public final Group group;
		public final Function1dProp fprop;

		public ProfileFunctionProp(Group group, Function1dProp fprop) {
			// The default value is FromLevelFundamental.INSTANCE, not fprop's own default.
			super(fprop.key, OccProfile.FromLevelFundamental.INSTANCE);
			this.group = group;
			this.fprop = fprop;
		}

		@Override
		public String getGroupDisplayName() {
			return group.displayStr;
		}

		@Override
		public String getDisplayName() {
			return fprop.getDisplayName();
		}

		@Override
		public Object getSimKey() {
			return fprop.key;
		}

		@Override
		public String getDisplayDesc() {
			return fprop.getDisplayDesc();
		}

		@Override
		public IDisplayProp$ValEditorSupplier<OccProfile.IProfileFunction> getValEditorSupplier() {
			// The fallback function is the constant inside defVal when defVal is a
			// ConstProfileFunction. Otherwise it is a constant zero in the unit type of fprop.y.
			return (data, func) ->
					OccProfile.newSlopedFundEditor(this, () -> {
						if (defVal instanceof OccProfile.ConstProfileFunction)
							return ((OccProfile.ConstProfileFunction) defVal).function;
						else
							return new ConstFunction1d(SIUS.newud(0, fprop.y.unitType));
					});
		}

		/* Immutable values; just return self. */
		@Override
		public OccProfile.IProfileFunction cloneValue(OccProfile.IProfileFunction val) {
			return val;
		}

		@Override
		public String formatValue(ICompElement context, OccProfile.IProfileFunction val) {
			// The function is obtained with a null argument. A null result skips the preset
			// lookup.
			IFunction1d f = val.apply(null);
			if (f != null) {
				// The first preset whose function equals f gives the short description. Presets
				// with no function are skipped, and with no match the value formats itself.
				Optional<Function1dProp$PredefFunction> sel =
						Stream.of(fprop.predef)
								.filter(p -> p.func != null && p.func.equals(f))
								.findFirst();
				if (sel.isPresent())
					return sel.get().shortDesc;
			}
			return val.format();
		}

		@Override
		public void getValueErrors(MerlinData data, IMerlinObj context, OccProfile.IProfileFunction val, Consumer<? super SimError> output) {
			/* no errors allowed, use value editor to restrict */
		}

		@Override
		public Stream<DepCallback<MerlinData, ICompElement, OccProfile.IProfileFunction, ?>> streamDependencies() {
			return Stream.empty();
		}

		@Override
		public IPropertySet.Prop<OccProfile.IProfileFunction> asProp() {
			return this;
		}

		@Override
		public boolean testMarker(Object marker) {
			// Marker queries always go to fprop, so they follow its markers rather than a copy
			// taken at construction.
			return fprop.testMarker(marker);
		}

		@Override
		public Stream<?> streamMarkers() {
			return fprop.streamMarkers();
		}
	}
}
