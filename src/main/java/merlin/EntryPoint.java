/*
 * Bundles, for one element type T, the callbacks that generic editing code uses to delete, name,
 * show, move and check elements of that type. The constructor stores each function in a final
 * field. Apart from the public clazz and tvEntryPoint fields, each public method passes its model
 * data and element straight to the matching callback, holding no other state. Behaviour therefore
 * lives wholly in the lambdas handed to the constructor.
 */
package merlin;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

public class EntryPoint<T> {

	/**
	 * Runtime class of T, exposed directly, unlike the callbacks, which are reached only through
	 * the methods below.
	 */
	public final Class<T> clazz;
	public final TVEntryPoint<T> tvEntryPoint;
	private final EntryPoint$Getter<T,T> getConflict;
	/**
	 * Only the delete method calls this, and it always passes null as the argument; the Boolean
	 * result reports success.
	 */
	private final EntryPoint$Action<T,Boolean,Object> delete;
	/**
	 * Returns null when the element may be deleted, otherwise the exception saying why;
	 * testDelete, canDelete and getDeletionErr all read this one function, so their answers always
	 * agree.
	 */
	private final EntryPoint$Getter<T,Exception> canDelete;
	private final EntryPoint$Getter<T,Boolean> isAutoDeleteGroup;
	private final EntryPoint$Getter<T,Boolean> isDelUndoable;
	private final EntryPoint$Getter<T,Boolean> isVisible;
	private final EntryPoint$Setter<T,Boolean> setVisible;
	private final EntryPoint$Supplier<T,Composite<? extends ICompElement>> getRootComposite;
	private final EntryPoint$Getter<T,INameGenerator> getNameGenerator;
	private final EntryPoint$Getter<T,Predicate<String>> getNameFormatAllowed;
	private final EntryPoint$Getter<T,EntryPoint$INameGroup> getUniqueNameGroup;
	private final EntryPoint$Getter<T,Boolean> isIndexed;
	private final EntryPoint$Getter<T,Boolean> isMovable;
	private final EntryPoint$Getter<T,Boolean> showBounds;
	private final EntryPoint$Getter<T,String> typeString;
	private final EntryPoint$Getter<T,String> categoryName;
	private final EntryPoint$Getter<T,Class<? super T>> getDomainRequiredType;
	private final EntryPoint$Getter<T,Boolean> showInReferencingLists;
	private final EntryPoint$Getter<T, Collection<? extends ErrorAnalysis$IErrorGenerator<? super T>>> errorGenerators;

	/**
	 * Parameter order differs from field order (canDelete before getConflict, getNameFormatAllowed
	 * before getNameGenerator), so positional calls must follow this list; arguments are stored
	 * without null checks, so a null callback fails only when its method is first called.
	 */
	public EntryPoint(
			Class<T> clazz,
            TVEntryPoint<T> tvEntryPoint,
            EntryPoint$Getter<T,Exception> canDelete,
            EntryPoint$Getter<T,T> getConflict,
			EntryPoint$Action<T,Boolean,Object> delete,
			EntryPoint$Getter<T,Boolean> isAutoDeleteGroup,
			EntryPoint$Getter<T,Boolean> isDelUndoable,
			EntryPoint$Getter<T,Boolean> isVisible,
			EntryPoint$Setter<T,Boolean> setVisible,
			EntryPoint$Supplier<T,Composite<? extends ICompElement>> getRootComposite,
			EntryPoint$Getter<T,Predicate<String>> getNameFormatAllowed,
			EntryPoint$Getter<T,INameGenerator> getNameGenerator,
			EntryPoint$Getter<T,EntryPoint$INameGroup> getUniqueNameGroup,
			EntryPoint$Getter<T,Boolean> isIndexed,
			EntryPoint$Getter<T,Boolean> isMovable,
			EntryPoint$Getter<T,Boolean> showBounds,
			EntryPoint$Getter<T,String> getTypeString,
			EntryPoint$Getter<T,String> getCategoryName,
			EntryPoint$Getter<T,Class<? super T>> getDomainRequiredType,
			EntryPoint$Getter<T,Boolean> showInReferencingLists,
			EntryPoint$Getter<T,Collection<? extends ErrorAnalysis$IErrorGenerator<? super T>>> errorGenerators
	) {
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.canDelete = canDelete;
		this.getConflict = getConflict;
		this.getNameFormatAllowed = getNameFormatAllowed;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isDelUndoable = isDelUndoable;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
		this.getUniqueNameGroup = getUniqueNameGroup;
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
		this.showBounds = showBounds;
		this.typeString = getTypeString;
		this.categoryName = getCategoryName;
		this.getDomainRequiredType = getDomainRequiredType;
		this.showInReferencingLists = showInReferencingLists;
		this.errorGenerators = errorGenerators;
	}

	//================================================================================
	// public interface
	//================================================================================

	public Collection<? extends ErrorAnalysis$IErrorGenerator<? super T>> getErrorGenerators(MerlinData data, T elt) { return errorGenerators.get(data, elt); }

	/** if named element is not viable delete candidate, throw descriptive error */
	public void testDelete(MerlinData data, T elt) throws Exception { Exception e = canDelete.get(data, elt); if (e != null) throw e; }
	/** test whether named element is viable delete candidate; false if not */
	public boolean canDelete(MerlinData data, T elt) { return canDelete.get(data, elt) == null; }
	/**
	 * Same check as testDelete but without throwing: the exception is returned, and null means
	 * deletion is allowed.
	 */
	public Exception getDeletionErr(MerlinData data, T elt) { return canDelete.get(data, elt); }
	/**
	 * The callback's Boolean is unboxed here, so it must never return null; the same holds for
	 * every boolean method below.
	 */
	public boolean isDeleteUndoable(MerlinData data, T elt) { return isDelUndoable.get(data, elt); }

	/** return a pre-existing element that this element will conflict with if/when added to data */
	public T getConflict(MerlinData data, T elt) { return getConflict.get(data, elt); }
	/** delete named element; return success */
	public boolean delete(MerlinData data, T elt) { return delete.perform(data, elt, null); }
	/** if is an group object that should delete when when it's last member is deleted */
	public boolean isAutoDeleteGroup(MerlinData data, T elt) { return isAutoDeleteGroup.get(data, elt); }

	/**
	 * The Class<? super T> from the callback may be T itself or any of its supertypes.
	 */
	public Class<? super T> getDomainRequiredType(MerlinData data, T elt) { return getDomainRequiredType.get(data, elt); }

	public boolean isIndexed(MerlinData data, T elt) { return isIndexed.get(data, elt); }

	public boolean isMovable(MerlinData data, T elt) { return isMovable.get(data, elt); }

	public boolean getShowBounds(MerlinData data, T elt) { return showBounds.get(data, elt); }

	public String getTypeString(MerlinData data, T elt) { return typeString.get(data, elt); }
	public String getCategoryName(MerlinData data, T elt) {return categoryName.get(data, elt); }

	/** returns a String Predicate that vets names of the same type and category */
	public Predicate<String> getNameValidator(MerlinData data, T elt) { return getNameFormatAllowed.get(data, elt); }

	/**
	 * Visibility is read and written through two separate callbacks, so isVisible reflects a
	 * setVisible call only if the two lambdas share their storage.
	 */
	public boolean isVisible(MerlinData data, T elt) { return isVisible.get(data, elt); }
	public void setVisible(MerlinData data, T elt, boolean b) { setVisible.set(data, elt, b); }

	/** return the root composite */
	public Composite<? extends ICompElement> getRootComposite(MerlinData data) { return getRootComposite.get(data); }
	/**
	 * The generator may depend on the element, unlike the root composite, which comes from model
	 * data alone.
	 */
	public INameGenerator getNameGenerator(MerlinData data, T elt) { return getNameGenerator.get(data, elt); }
	/**
	 * Returns the group function itself, not its contents; callers invoke its get with model data
	 * to obtain the collection.
	 */
	public EntryPoint$INameGroup getUniqueNameGroup(MerlinData data, T elt) { return getUniqueNameGroup.get(data, elt); }

	public boolean canShowInReferencingLists(MerlinData data, T elt) { return showInReferencingLists.get(data, elt); }

}
