/*
 * Lists model objects of one type in a Swing combo box, fills it from a value function and keeps
 * it current by observing data events. The convenience constructors all lead to the
 * function-taking one, mostly through ItemsFromModel, which gathers, filters and sorts matching
 * objects and puts any special values first. Later, update refills the box when objects of the
 * type are added or removed, and only repaints when existing ones change. A one-permit semaphore
 * makes update skip events while someone else holds it. A null item is drawn with a settable name,
 * which the subclass uses for an empty first option.
 */
package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A combo box displaying Merlin entry points of a specific type.
 * 
 * @param <T>
 *        the type of items in the combo box
 */

@SuppressWarnings("serial")
public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {
	/**
	 * With no filter every object is accepted, and with no sorter the sort order is picked each
	 * time the values are built.
	 */
	public MerlinComboBox(final MerlinData data,final Class<T> type,
			@SuppressWarnings("unchecked") final T... specialValues) {
		this(data,type,Predicates.alwaysTrue(),specialValues);
	}
	public MerlinComboBox(final MerlinData data, final Class<T> type,
			final Predicate<? super T> filter,
			@SuppressWarnings("unchecked") final T... specialValues) {
		this(data,type,filter,null,specialValues);
	}
	public MerlinComboBox(final MerlinData data,final Class<T> type,
			final Predicate<? super T> filter, final Comparator<T> sorter,
			@SuppressWarnings("unchecked") final T... specialValues) {
		this(data,type,new ItemsFromModel<>(type,filter,sorter,specialValues));
	}
	public MerlinComboBox(final MerlinData data,
			final Class<?> type,
			final Function<MerlinData,List<T>> getValues) {
		this.d_data=data;
		this.d_type=type;
		this.d_getValues=getValues;
		this.d_nullName="";
		data.getEvents().addObserver(this);
		// The default renderer sets the label first; a null value, or one that
		// decorateComboRenderer declines, is shown as d_nullName instead.
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
				if((value==null)
						|| !guiUtil.decorateComboRenderer(d_data,MerlinComboBox.this,list,
								value,this,isSelected,cellHasFocus,true)) {
					setText(MerlinComboBox.this.d_nullName);
				}
				return this;
			}
			private static final long serialVersionUID=1L;
		});
		// Runs last because it needs d_getValues, and it calls the overridable getItems, so a
		// subclass override already applies during construction.
		updateEntries();
	}
	public Semaphore getUpdateLock() {
		return this.d_updateLock;
	}
	/**
	 * Sets the filter for this combo box, if it is of the correct type.
	 * 
	 * @param filter
	 *        the filter to apply
	 * @return true if this combo box is of the correct type and the filter was changed;
	 *         otherwise, false.
	 */
	public boolean setFilter(final Predicate<? super T> filter) {
		// Only boxes built on ItemsFromModel accept a new filter, and the entries are refilled at
		// once.
		if(this.d_getValues instanceof ItemsFromModel<?>) {
			((ItemsFromModel<T>)this.d_getValues).setFilter(filter);
			updateEntries();
			return true;
		}
		return false;
	}
	public void setNullName(final String name) {
		this.d_nullName=name;
		repaint();
	}
	protected String getName(final MerlinData data, final Object o) {
		if(o instanceof IMerlinObj) {
			return EntryPointFactory.get((IMerlinObj)o).tvEntryPoint.getName(data,(IMerlinObj)o);
		}
		return o==null?"":o.toString();
	}
	protected List<T> getItems(final MerlinData data) {
		return d_getValues.apply(data);
	}
	/**
	 * Keeps the previous selection if the new list still contains it (by equals), otherwise
	 * selects the first entry; an empty list leaves whatever setItems produced.
	 */
	private void updateEntries() {
		final IMerlinObj selValue=(IMerlinObj)getSelectedItem();
		final List<T> items=getItems(this.d_data);
		setItems(items);
		if(items.contains(selValue)) {
			setSelectedItem(selValue);
		} else if(!items.isEmpty()) {
			setSelectedIndex(0);
		}
	}
	@Override
	public void update(final Events events) {
		// tryAcquire does not wait: while the permit is held elsewhere the event is dropped, not
		// queued.
		if(!this.d_updateLock.tryAcquire())
			return;
		try {
			// Only records for d_type count. Additions or removals rebuild the list, while plain
			// changes just repaint so names render again.
			final IEventRecord records=events.getEvents(this.d_type);
			if(!records.getAddedObjs().isEmpty() || !records.getRemovedObjs().isEmpty()) {
				updateEntries();
			} else if(records.hasChangedObjs()) {
				repaint();
			}
		} finally {
			this.d_updateLock.release();
		}
	}
	private final MerlinData d_data;
	private final Class<?> d_type;
	String d_nullName;
	private Semaphore d_updateLock=new Semaphore(1);
	private Function<MerlinData,List<T>> d_getValues;

	static class ItemsFromModel<T extends IMerlinObj> implements Function<MerlinData,List<T>> {
		public ItemsFromModel(final Class<T> type, final Predicate<? super T> filter, final Comparator<T> sorter,final T... specialValues) {
			this.d_type=type;
			this.d_filter=filter;
			this.d_sorter=sorter;
			this.d_specialValues=specialValues;
		}
		public void setFilter(final Predicate<? super T> filter) {
			this.d_filter=filter;
		}
		@Override
		public List<T> apply(final MerlinData data) {
			final List<T> val=new ArrayList<>();
			// Materials come from the flattened material library, not from composite members.
			if(this.d_type.equals(Material.class)) {
				// treat Materials as a special case
				val.addAll(theUtil.filter(data.materials.flatten(Material.class),
						this.d_type,this.d_filter));
			} else {
				// For other types, only top-level children that are Composites are searched,
				// through their deep members.
				for(final IMerlinObj root : data.getChildren())
					if(root instanceof Composite) {
						val.addAll(theUtil.filter(((Composite)root).getDeepMembers(this.d_type),this.d_filter));
					}
			}
			// Sorting happens before the special values go in, so they stay first in their given
			// order, e.g. specials [A,B] with sorted [x,y] gives [A,B,x,y].
			Collections.sort(val,this.d_sorter!=null?this.d_sorter:MerlinUtil.getSorter(data,val));
			val.addAll(0,Arrays.asList(this.d_specialValues));
			return val;
		}
		private final Class<T> d_type;
		private Predicate<? super T> d_filter;
		private final Comparator<T> d_sorter;
		private final T[] d_specialValues;
	}
	/**
	 * Adds a null entry at index 0, shown by default as the localized "[None]".
	 */
	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type, final String emptyItemName,
				final Predicate<? super T> filter) {
			super(data,type,filter);
			setNullName(emptyItemName);
		}
		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type, final String emptyItemName) {
			this(data,type,emptyItemName,Predicates.alwaysTrue());
		}
		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type,
				final Predicate<? super T> filter) {
			this(data,type,Intl.intl("[None]"),filter);
		}
		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type) {
			this(data,type,Intl.intl("[None]"));
		}
		@Override
		public List<T> getItems(final MerlinData data) {
			final List<T> val=super.getItems(data);
			// The null goes in front of any special values, so the list reads [null, specials…,
			// sorted items].
			val.add(0,null);
			return val;
		}
		@Override
		public int getSelectedIndex() {
			final int index=super.getSelectedIndex();
			// An index of -1 is reported as 0, the position of the null entry.
			return index==-1?0:index;
		}
		private static final long serialVersionUID=1;
	}
	private static final long serialVersionUID=1;
}
