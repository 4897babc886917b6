package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

public class DoorUsageSnapshot implements Serializable{
	
	/*
	 * Tracks the usage of Door Queues Over Time
	 */
	static final long serialVersionUID=1L;
	
	/**
	 * The usage total seen at the last updateUsage call.
	 */
	private int d_count=0;
	public final ANode node;
	public final DoorDir dir;
	public final String name;
	public final String dirLabel;
	
	public DoorUsageSnapshot(ANode node,String name,DoorDir dir,String dirLabel){
		this.node=node;
		this.name=name;
		this.dir=dir;
		this.dirLabel=dirLabel;
	}
	/** Returns the ChangeInUsage since last access*/
	public int updateUsage(){
		int tot;
		// A null dir counts both directions.
		if (dir==null)
			tot=node.doorQueue.getUsage(DoorDir.POSITIVE).get()+node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
		else
			tot=node.doorQueue.getUsage(dir).get();
		// For example, a previous total of 5 and a new total of 8 return 3. The first call returns
		// the whole total.
		int delta=tot-d_count;
		d_count=tot;
		return delta;
	}
	/** Returns the total usage of the door*/
	public int get(){
		// Stale until updateUsage runs.
		return d_count;
	}
	

}
