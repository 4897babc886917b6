/*
 * Adds a template-type trigger to a template container. The main-menu instance always adds to
 * data.attractorTemplates. The context instance tracks the selection, is enabled only when it
 * holds a single object of the template or root class, and adds into a selected template container
 * when there is one. The whole change, including the new selection, is one undo step.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewAttractorTemplateObject extends AMerlinOp implements IEventObserver {
	private static final String s_uiHookLbl = Intl.intl("New Trigger Template");
	public static final UIHook MENU_HOOK = new UIHook(new NewAttractorTemplateObject(true),
		s_uiHookLbl, EntryPointFactory.attractorIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewAttractorTemplateObject(false),
		s_uiHookLbl);
	
	private final boolean d_mainMenu;
	
	/**
	 * Only the context variant listens to selection, so the main-menu variant keeps its default
	 * enabled state.
	 */
	public NewAttractorTemplateObject(boolean isMainMenuOp) {
		d_mainMenu = isMainMenuOp;
		if (!d_mainMenu) {
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}
	
	@Override
	public void update(Events e) {
		setEnabled(MerlinApp.getApp().getData().selection.
			isSingleExclusive(AttractorTemplateComp.class, AttractorRootComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		try (MerlinData.WriteLock l = data.lockWrite()) {
			Undo.begin(Intl.intl("Add Trigger Template"));
			AttractorTemplateComp templates = null;
			// When no AttractorTemplateComp is selected, for example when the root is, the default
			// container is used.
			if (!d_mainMenu) {
				Set<AttractorTemplateComp> comps = data.selection.getSelected(AttractorTemplateComp.class);
				if (!comps.isEmpty())
					templates = comps.iterator().next();
			}
			if (templates == null)
				templates = data.attractorTemplates;
			
			// The current name is used first and the generator is then advanced, so the next
			// trigger gets a different name.
			Attractor trigger = new Attractor(data.attractorsNameGen.getCurrentName());
			data.attractorsNameGen.nextName();
			trigger.setProperty(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
			data.queueObjectNameGen.nextName();
			// The undo entry is recorded before the add, so undoing removes the new trigger.
			Undo.insertUndoEntry_delete(data, templates, trigger);
			templates.add(trigger);
			// The old selection is saved for undo before the new trigger is selected.
			Undo.insertUndoEntry_restoreSelection(data);
			data.selection.set(trigger);
			Undo.end(data);
		}
	}
}
