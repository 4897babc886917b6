/*
 * Pairs a CSV column label with the header entry that supplies its quantity and unit rows,
 * defaulting the label to that entry's description.
 */
package inferno.sim.output;

class MeasurementRegionWriter$Column {
	public final String name;
	public final MeasurementRegionWriter$Header header;
	
	public MeasurementRegionWriter$Column(String name, MeasurementRegionWriter$Header header) {
		this.name = name;
		this.header = header;
	}
	
	public MeasurementRegionWriter$Column(MeasurementRegionWriter$Header header) {
		this(header.desc.fileStr, header);
	}
}
