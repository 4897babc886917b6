/*
 * Implements the model's find dialog, which searches the tree's top-level objects and the deep
 * members of any composites among them. `find` gathers the candidates and either applies a
 * triangle-count filter, when the query starts with "numtris", or matches the text against each
 * object's name. `perform` routes the search through `UIHook` as the "Find" operation. The two
 * select methods change the document selection inside a write lock and an undo step, then ask the
 * tree view on the GUI thread to reveal that selection.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.dialogs.AFindDlg.ActionAfterQuery;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Filters;

public class PthFindDlg extends AFindDlg<INamed, MerlinData> {

	private static final long serialVersionUID = -2595614188856099398L;

	public PthFindDlg(Window owner, MerlinData domain){
		super(owner, domain);
	}
	
	@Override
	public void perform(final guiComboBox<String> searchStringData, final guiLabel status, final ActionAfterQuery action){
		// The search runs as an `AMerlinOp` through `UIHook` under the name "Find", and only
		// delegates back to the base class's `run` with the same combo, label and follow-up
		// action.
		UIHook.run(this, "Find", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				PthFindDlg.this.run(searchStringData, status, action);
			}
		}, 0);
	}
	
	@Override
	protected Collection<INamed> find(String text) {
		// A blank or whitespace-only query matches nothing and skips the tree walk entirely.
		if (text.trim().isEmpty()) {
			return Collections.emptySet();
		}
		else {
			Collection<INamed> namedObjs = new ArrayList<INamed>();
			MerlinData data = this.getDomain();
			// Candidates are the tree entry point's children of the document. An object that is
			// both `INamed` and a `Composite` adds itself and also all of its deep members.
			Collection<?> tree = EntryPointFactory.get(data).tvEntryPoint.getChildren(data, data);
			for (Object obj : tree) {
				if (obj instanceof INamed) {
					namedObjs.add((INamed)obj);
				}
				if (obj instanceof Composite) {
					Composite comp = (Composite)obj;
					namedObjs.addAll(comp.getDeepMembers());
				}
			}
			
			// The prefix test ignores case, so "numTris" and "NUMTRIS" both switch to the
			// triangle-count filter instead of a name search.
			if( text.toLowerCase().startsWith("numtris") ){
				return namedObjs.stream().filter(getNumTrisFilter(text)).collect(Collectors.toList());
			}
			
			// Any other query is matched only against each object's single name.
			return performSearch(text, namedObjs,
					(obj) -> Stream.of( obj.getName() )
					);
		}
	}
	
	/**
	 * Selects the next object that matches the search criteria
	 */
	@Override
	protected void selectNext() {
		// When the match iterator is exhausted, the call does nothing: no undo step is opened and
		// the selection is not touched.
		if (!getIterator().hasNext()) {
			return;
		}
				
		// The selection change happens under the write lock. The undo entry that restores the old
		// selection is recorded before the new selection is set, so undoing "Find Next" brings
		// back the previous selection.
		try (WriteLock lock = getDomain().lockWrite()) {
			Undo.begin(intl("Find Next"));
			Undo.insertUndoEntry_restoreSelection(getDomain());

			getDomain().selection.set(new Object[]{getIterator().next()});

			Undo.end(getDomain());
		}
		
		// This is called after the lock's try block has closed, so the tree is refreshed only once
		// the write lock has been released.
		showSelectionInTree();
	}
	
	/**
	 * Selects all objects that match the search criteria
	 */
	@Override
	protected void selectAll() {	
		// This works like `selectNext`, but replaces the selection with every match from
		// `getSelection()` at once, as a single undoable "Find All" step.
		try (WriteLock lock = getDomain().lockWrite()) {
			Undo.begin(intl("Find All"));
			Undo.insertUndoEntry_restoreSelection(getDomain());

			getDomain().selection.set(getSelection());

			Undo.end(getDomain());
		}
		
		showSelectionInTree();
	}
	
	/**
	 * Parses a query of exactly three space-separated tokens: the keyword, an operator (>, >=, <,
	 * <=, ==) and an integer. Any other shape, operator or number gives a filter that rejects
	 * everything. Each operator is written as a test of the difference (count − n) against zero.
	 * For example, "numTris >= 100" with a mesh of 120 primitives tests 20 >= 0, which is true.
	 */
	private static Predicate<INamed> getNumTrisFilter(String text) {
		if( !text.toLowerCase().startsWith("numtris") ){
			return Filters.rejectAll();
		}

		// `StringTokenizer` collapses runs of spaces, so "numTris  >  5" still yields three
		// tokens. "numTris >5" yields only two and is rejected.
		final StringTokenizer st = new StringTokenizer(text, " ");
		if( st.countTokens() != 3 ){
			return Filters.rejectAll();
		}

		st.nextToken();	//"numTris"
		final String   op   = st.nextToken();
		final String   num  = st.nextToken();

		IntPredicate   p;


		switch(op){
			case ">":  {
				p = ((in) -> in > 0);
				break;
			}
			case ">=": {
				p = ((in) -> in >= 0);
				break;
			}
			case "<":  {
				p = ((in) -> in < 0);
				break;
			}
			case "<=": {
				p = ((in) -> in <= 0);
				break;
			}
			case "==": {
				p = ((in) -> in == 0);
				break;
			}
			default: {
				return Filters.rejectAll(); //Bad op
			}
		}

		int n;

		try {
			// A number that does not parse, such as "5k", rejects every object rather than raising
			// an error.
			n = Integer.parseInt(num.trim());
		} catch (Throwable t) {
			return Filters.rejectAll();
		}

		// The parsed values are copied into final locals because the returned lambda can capture
		// only effectively final variables, and `n` and `p` are assigned in branches.
		final int    n2 = n;
		final IntPredicate  p2 = p;

		return ((data) -> {
			// Objects that are not `IMerlinGeomSrc` have no geometry to count and never match.
			if( !(data instanceof IMerlinGeomSrc) ){ return false; }
			return p2.test(  (((IMerlinGeomSrc)data).getGeom().getNumPrims(1)) - n2  );
		});
	}

	/**
	 * Runs {@link EventQueue#invokeLater(Runnable)} for events to show the selection
	 * in the tree on the GUI thread.
	 */
	private static void showSelectionInTree() {
		EventQueue.invokeLater(() -> {
			MerlinApp app = MerlinApp.getApp();
			// The app can be null, for example when no application instance exists, so the tree
			// refresh is skipped in that case.
			if (app != null) {
				app.getTreeView().showCurrentSelection();
			}
		});
	}
	
}//ENDCLASS
