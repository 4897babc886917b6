/*
 * Copies the selected objects to the system clipboard. getPasteMap pairs each selected object with
 * the class name of the top-level object it sits under, and canCopy checks that Paste supports at
 * least one pair. run packs the map, with the current file version number, into a
 * PthCopyDataContainer. The command registers as a selection observer and is enabled only while an
 * IDomainObject is selected.
 */
package merlin.actions.copypaste;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.io.MerlinIO$Version;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;

public class Copy extends AMerlinOp implements IEventObserver {

	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy...,C,Copy selected objects"), ICON );

	public Copy() {
		SelectionObserver.add(this, Object.class);
		// Calling update here sets the enabled state before any selection event arrives.
		update(null);
	}

	/**
	 * Check if the current selection is copyable (no error messages)
	 * @return `true` if copyable, `false` otherwise (displays warnings as to why)
	 */
	public static boolean canCopy(MerlinData data) {

		final List<Warning> warnings = new ArrayList<>();
		final Map<IDomainObject, String> objects = getPasteMap(data);

		// Unsupported objects only add warnings. The copy goes ahead if any one object is
		// supported, and the warnings are shown only when none is, including an empty selection
		// that has no warnings.
		boolean anyCopyable = false;
		for (Map.Entry<IDomainObject, String> entry : objects.entrySet()) {
			if (Paste.isUnsupported(entry.getKey(), entry.getValue())) {
				warnings.add(CopyPasteUtil.getPasteSupportWarning(entry.getKey(), true));
			} else {
				anyCopyable = true;
			}
		}

		if (!anyCopyable) {
			//show reasons for no-copy
			Paste.showWarnings(MerlinApp.getApp(), warnings);
		}
		return anyCopyable;
	}

	public static Map<IDomainObject, String> getPasteMap(MerlinData data) {

		Map<IDomainObject, String> res = new LinkedHashMap<>();
		for (IDomainObject sel : data.selection.get(IDomainObject.class, Predicates.alwaysTrue())) {
			Object[] pth = data.hierarchy.getPath(sel);
			// Objects whose hierarchy path does not start at the model are logged and left out.
			if (pth[0] != data) {
				System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", sel.getClass().getName(), sel.toString());
				continue;
			}
			assert (pth.length > 1 && pth[0] == data);
			String parentClassName = "";
			if (pth.length > 1) {
				parentClassName = pth[1].getClass().getName();
				res.put(sel, parentClassName);
			}
			// A path of length 2 means the selected object is itself a top-level root. It is
			// replaced by its children, each mapped to that root's class name, so selecting a root
			// copies its contents.
			if (pth.length == 2) {
				res.remove(sel);
				for (var subSel : ((Composite<?>)pth[1]).getChildren()) {
					res.put((IDomainObject)subSel, parentClassName);
				}
			}
		}

		return res;
	}

	private static void checkScenarioWarning(MerlinApp app, MerlinData data, Map<IDomainObject, String> res) {
		if (data.scenarios.anyOverriden(res.keySet())) {
			//some scenarios will be overriden, display the warning
			showScenarioWarning(app.getActiveFrame());
		}	
	}
	
	public static void showScenarioWarning(Component parent) {
		JOptionPane.showMessageDialog(parent, Intl.intl("Some selected objects have customized scenario properties. These customizations will not be copied. The copied objects will retain only their current properties."), Intl.intl("Warning: Scenario Setup Will not be Copied"), JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (!canCopy(data)) {
			return;
		}

		Map<IDomainObject, String> selection = getPasteMap(data);
		// The scenario check only warns; it does not stop the copy.
		checkScenarioWarning(app, data, selection);
		var savePthContainer = new PthCopyDataContainer(MerlinIO$Version.curr().num, selection);

		// The container goes on the clipboard in the binary flavor, with its toString as the text
		// form, and no clipboard owner is registered.
		clip.setContents(new ObjectSelection(
				savePthContainer, 
				savePthContainer.toString(), 
				PthCopyDataContainer.DATAFLAVOR_BINARY), null);
	}

	@Override
	public void update(Events events) { 	
		setEnabled(!MerlinApp.getApp().getData().selection.isEmpty(IDomainObject.class));
	}

}
