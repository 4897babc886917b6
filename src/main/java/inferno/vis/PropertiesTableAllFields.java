/*
 * Fills a properties table with the instance field values of one object, read through reflection.
 * initModel keeps only non-static fields, orders them through a priority queue of FieldNamePair,
 * and stores fields and names in matching arrays, so row i shows d_fields[i]. update writes each
 * value into column 1, formatting doubles and Tuple3d values, or blanks that column when no object
 * is given.
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

public class PropertiesTableAllFields extends AbstractPropertiesTable {

	public PropertiesTableAllFields(Field[] fields) {
		super(fields);
	}
	
	 @Override
	 public void initModel(Field[] fields) 
	          throws SecurityException, ClassNotFoundException 
	  {
	    d_fields = fields;
	    d_properties = new String[d_fields.length];
	    PriorityQueue<FieldNamePair> pq = new PriorityQueue<FieldNamePair>();
	    for (int i = 0; i < d_fields.length; i++) {
	    	// Made accessible so that update can read private fields.
	    	d_fields[i].setAccessible(true);
	    	if (!Modifier.isStatic(d_fields[i].getModifiers())) {
	    		pq.add(new FieldNamePair(this, d_fields[i], d_fields[i].getName()));
	    	}
	    }
	    
	    d_fields = new Field[pq.size()];
	    d_properties = new String[pq.size()];
	    
	    // Polling yields the order defined by FieldNamePair's comparison; iterating the queue
	    // directly would not.
	    for (int i = 0; i < d_fields.length; i++) {
	    	FieldNamePair fnp = pq.poll();
	    	d_fields[i] = fnp.field;
	    	d_properties[i] = fnp.name;
	    }
	    
	  }
	 
	  @Override
	  public void update(List<Object> objs) {
		  if ((objs == null) || (objs.get(0) == null)) {
		        for (int i = 0; i < d_table.getRowCount(); i++) {
		          d_table.setValueAt("", i, 1);
		        }
		        return;
		  }
		    int i = 0;
		    for (Field field : d_fields) {
			try {
				Object val = field.get(objs.get(0));
		      if (val instanceof Double) {
		        val = Global.format(((Double)val).doubleValue());
		      }
		      else if (val instanceof Tuple3d) {
		    	try {
					val = AbstractTable.format((Tuple3d)val);
				} catch (ParseException e) {
					e.printStackTrace();
				}
		      }
		      d_table.setValueAt(val, i++, 1);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		    }
	 }
}
