package inferno.test;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each Prop pairs a key name with a default value. Only Boolean and String defaults get a parser
 * automatically. Any other type needs an explicit parser, as TESTSUITE has.
 */
public class TestPrefs {
	
	// ======================== Singleton Elements
	
	/*
	 * Reference to the location of the input files for the tests.
	 */
	public static final Prop<String> SOURCE_DIR = new Prop<>("PTH_TESTS_SOURCE_DIR", "");
	
	// a flag indicating if the simulation statistics can/should be written to file
	public static final Prop<Boolean> STORE = new Prop<>("PTH_TESTS_STORE", false);
	
	// path to the location which results will be stored if STORE == true
	public static final Prop<String> STORE_LOCATION = new Prop<>("PTH_TESTS_STORE_LOCATION", "test_results/");
	
	// flag indicating if the version number should be appended to the filename
	public static final Prop<Boolean> STORE_INCLUDE_VERSION = new Prop<>("PTH_TESTS_STORE_INCLUDE_VERSION", false);
	
	// flag indicating if vis files should be generated from the results of the simulation
	public static final Prop<Boolean> MAKE_VIS_FILES = new Prop<>("PTH_TESTS_MAKE_VIS_FILES", false);
	
	// flag indicating if the inputfile used to generated the simulation should be included in the results package
	public static final Prop<Boolean> COPY_INPUT_FILE = new Prop<>("PTH_TESTS_COPY_INPUT_FILE", false);
	
	/*
	 * What testsuite should be run.
	 */
	@SuppressWarnings("unchecked") // ClassParser is used as a raw type
	public static final Prop<ITestSuite> TESTSUITE = new Prop<>("PTH_TESTS_TESTSUITE", NightlyTests::new, new ClassParser());
	
	// ======================== private methods
	
	private static <T> Function<String, T> getDefaultParser(T t) {
		// The default must be non-null, because its runtime class picks the parser. For example,
		// false selects the Boolean parser.
		assert t != null;
		return getDefaultParser(t.getClass());
	}
	
	@SuppressWarnings("unchecked")
	private static <T> Function<String, T> getDefaultParser(Class<?> clazz) {
		// Any class other than Boolean or String yields null here, so such a Prop has no parser
		// unless one is given.
		if (Boolean.class.isAssignableFrom(clazz)) {
			// parseBoolean accepts only "true", ignoring case. Any other text, including null,
			// gives FALSE.
			return s -> Boolean.parseBoolean(s) ? (T) Boolean.TRUE : (T) Boolean.FALSE;
		} else if (String.class.isAssignableFrom(clazz)) {
			return s -> (T) s;
		} else {
			return null;
		}
	}
	
	// ======================== private classes

	/**
	 * A named setting with its default value and the parser for its text.
	 */
	public static class Prop<T> {
		public final String key;
		public final Supplier<T> defVal;
		public final Function<String, T> parser;

		public Prop(String key, T defVal) {
			this(key, () -> defVal, getDefaultParser(defVal));
		}

		public Prop(String key, Supplier<T> defVal, Function<String, T> parser) {
			this.key = key;
			this.defVal = defVal;
			this.parser = parser;
		}
	}
	
	// instantiates the class with the given name through its no-arg constructor
	static class ClassParser<T> implements Function<String, T> {
		@Override
		public T apply(String s) {
			// The named class needs a public no-arg constructor. Any failure to find or construct
			// it is rethrown as a RuntimeException.
			try {
				@SuppressWarnings("unchecked")
				Class<T> testSuiteClazz = (Class<T>) Class.forName(s);
				return testSuiteClazz.getConstructor().newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
