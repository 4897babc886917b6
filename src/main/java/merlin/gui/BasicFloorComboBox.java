/*
 * A floor combo box that lists every floor from the data, ordered by ascending working Z. When a
 * null name is given, a null entry placed first stands for "no floor" and is shown under that
 * name.
 */
package merlin.gui;

import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Predicates;

public class BasicFloorComboBox extends MerlinComboBox<Floor> {

	private static final long serialVersionUID = 3972878896281373370L;
	
	private final boolean d_includeNull;

	public BasicFloorComboBox( MerlinData data ) {
		this( data, null );
	}

	public BasicFloorComboBox( MerlinData data, String nullName ) {
		super( data,
			Floor.class,
			Predicates.alwaysTrue(),
			(f1,f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()),
			new Floor[0] );
		setNullName( nullName );
		d_includeNull = nullName != null;
	}

	@Override
	protected List<Floor> getItems( MerlinData data ) {
		List<Floor> list = super.getItems( data );
		// The null entry goes at index 0 so that it comes before the Z-sorted floors.
		if( d_includeNull ) {
			list.add( 0, null );
		}
		return list;
	}

}
