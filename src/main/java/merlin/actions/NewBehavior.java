/*
 * Builds the menu and context UI hooks that create behaviors through the generic NewObject with a
 * NewDlg. The two hooks differ only in the ctx flag.
 */
package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.NewDlg;

public class NewBehavior {
	public static final UIHook MENU_HOOK = newHook(false);
	public static final UIHook CONTEXT_HOOK = newHook(true);
	
	/**
	 * Both factories build a Behavior with an empty name: one with a new GotoExits, the other from
	 * the value NewObject passes in.
	 */
	private static UIHook newHook(boolean ctx) {
		return new UIHook(
				new NewObject<>(
					Behavior.class,
					data -> data.behaviors,
					data -> data.behaviorNameGen,
					NewDlg::new,
					(dlg, b) -> {},
					Intl.intl("New Behavior"),
					Behavior.NAME,
					BehaviorRoot.class,
					data -> new Behavior("", new GotoExits()),
					(data, b) -> new Behavior("", b),
					ctx),
				Intl.intl("New Behavior..."),
				EntryPointFactory.behaviorIcon);
	}

}
