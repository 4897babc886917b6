/*
 * A Composite that supplies a JsonObj type filter as its element filter, so the group is used to
 * organise JsonObj elements.
 */
package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/**
 * Kind of {@link Composite} for organising {@link JsonObj}s
 */
public class JsonGroup extends Composite<JsonObj> {

	static final long serialVersionUID = 1L;

	public JsonGroup( String name ) {
		super( name );
	}

	private final Predicate<ICompElement> FILTER = new TypeFilter( JsonObj.class );

	@Override
	public Predicate<ICompElement> getFilter() {
		return FILTER;
	}
}
