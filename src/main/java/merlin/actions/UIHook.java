package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.gui.ActionErrorDialog;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiUtil;

/** Encapsulation of a UI control hook (e.g., menu item, keyboard shortcut) whose primary function is to invoke a MerlinOp, plus a few other useful UI things. */
public class UIHook extends AbstractAction implements PropertyChangeListener
{
	/**
	 * Fixed serial ID for AbstractAction, which is Serializable.
	 */
	private static final long serialVersionUID = 8217712023865840926L;

	private final static Logger LOGGER = Logger.getLogger(UIHook.class.getSimpleName());
	
	// Options (bitflags)
	public final static int RETAIN_MODELESS_OPS = 0b0000000100;
	public final static int SKIP_NAME_PARSE     = 0b0000001000; // use the text as the name without parsing mnemonic, accelerator or descriptions
	public final static int SKIP_PROP_COMMIT    = 0b0000010000;
	public final static int SKIP_PRE_OPS        = 0b0001000000;
	/**
	 * BACKGROUND is RETAIN_MODELESS_OPS | SKIP_PROP_COMMIT | SKIP_PRE_OPS (4 + 16 + 64 = 84).
	 * Because test() needs all bits, passing BACKGROUND to test() matches only flags with all
	 * three set.
	 */
	public final static int BACKGROUND          = 0b0001010100;
	
	// Ops to run once before the next triggered op
	private final static Set<MerlinOp> s_preOps = Collections.synchronizedSet(new LinkedHashSet<MerlinOp>());

	private final int d_options;
	private final MerlinOp d_callback;
	/**
	 * -1 means no mnemonic, and registerUIComponent then leaves menu items alone.
	 */
	private int mnemonicKey = -1; // value as an int (char)
	private final Collection<JComponent> d_uiElements = new HashSet<>();
	
	public UIHook(MerlinOp op, String text)
	{
		this(op, text, (Icon) null);
	}
	
	public UIHook(MerlinOp op, String text, int flags)
	{
		this(op, text, (Icon) null, flags);
	}
	
	public UIHook(MerlinOp op, String text, Icon icon)
	{
		this(op, text, icon, 0);
	}
	
	public UIHook(MerlinOp op, String text, Icon icon, int flags)
	{
		super(text, icon);
		
		if (test(flags, SKIP_NAME_PARSE))
		{
			putValue(NAME, text);
		}
		else
		{
			initFromName(this, text);
		}

		d_options = flags;
		d_callback = op;
		// set our enabled state to match MerlinOp's. This is to be propagated to children and maintained thereafter 
		super.setEnabled(d_callback.isEnabled());
		// Listening lets changes the op makes to its own enabled state reach this action and its
		// components.
		d_callback.addPropertyChangeListener(this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Calls super.setEnabled so that a change coming from the op is not written back to the
		// op.
		if (evt.getPropertyName().equals("ENABLED_CHANGED"))
			super.setEnabled((boolean) evt.getNewValue());
	}
	
	public void setName(String name)
	{
		putValue(NAME, name);
	}
	
	public void setShortDesc(String desc)
	{
		putValue(SHORT_DESCRIPTION, desc);
	}
	
	public void setLongDesc(String desc)
	{
		putValue(LONG_DESCRIPTION, desc);
	}
	
	/** Sets the enabled state of both this action and the MerlinOp */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Unlike propertyChange, this also pushes the state to the op so both stay equal.
		super.setEnabled(enabled);
		d_callback.setEnabled(enabled);
	}
	
	public JMenuItem getMenuItem()
	{
		JMenuItem menuItem = new JMenuItem(this);
		registerUIComponent(menuItem);
		
		return menuItem;
	}
	
	public void registerUIComponent(JComponent comp)
	{
		// Mnemonics apply only to menu items. Other components get only the accelerators.
		if (comp instanceof JMenuItem && mnemonicKey != -1)
		{
			( (JMenuItem) comp).setMnemonic(mnemonicKey);
		}
		
		// accelerator (without which this isn't useful)
		List<KeyStroke> accelStrokes = new ArrayList<>();

		// Extra accelerators are stored under ACCELERATOR_KEY + 1, + 2, and so on. The scan stops
		// at the first missing index, so a gap hides every later key.
		KeyStroke key = (KeyStroke) getValue(ACCELERATOR_KEY);
		if (key != null)
		{
			accelStrokes.add(key);
			
			// support for multiple alternative accelerators, if any
			for (int i = 1; true; ++i)
			{
				KeyStroke updatedKey = (KeyStroke) getValue(ACCELERATOR_KEY + i);
				if (updatedKey == null)
					break;
				accelStrokes.add(updatedKey);
			}

			// map this action and all its accelerators in the component
			comp.getActionMap().put(this, this);
			// WHEN_IN_FOCUSED_WINDOW fires the keystroke while any component in the window has
			// focus. The action map entry is keyed by this action itself.
			InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			for (KeyStroke stroke : accelStrokes)
			{
				im.put(stroke, this);
			}
		}
		
		// Components are kept even without an accelerator, so a later setKeyStroke can bind one.
		d_uiElements.add(comp);
	}
	
	public void setKeyStroke(KeyStroke key)
	{
		// Only the primary accelerator is replaced. The old key is mapped to "none", and
		// alternates stay bound.
		KeyStroke oldKey = (KeyStroke) getValue(ACCELERATOR_KEY);

		for (JComponent jco : d_uiElements)
		{
			if (oldKey != null)
				jco.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(oldKey, "none");
			
			if (key != null)
			{
				jco.getActionMap().put(this, this);
				jco.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, this);
			}
		}

		putValue(ACCELERATOR_KEY, key);
	}
	
	public MerlinOp getMerOp()
	{
		return d_callback;
	}
	
	/** Convenience; returns an Icon loaded from the given path.<br/>
	 * Only forwards to {@link guiUtil} */
	public static Icon loadIcon(String path)
	{
		return guiUtil.loadIcon(path);
	}

	/** Parses "name,accelerator,short desc,long desc"; '&' in the name marks the mnemonic, "-" skips a field. */
	public void initFromName(AbstractAction action, String name)
	{
		// The text is split on every comma, so no field can contain one. For example, "Save Views
		// File...,-,Update the 3D Results Views file" gives a name, no accelerator, and both
		// descriptions.
		String[] fields = name.split(",");
		for (int i = 0; i < fields.length; ++i)
			fields[i] = fields[i].trim();
		
	 	// title
		name = fields[0];
		int index = name.indexOf('&');
		
		if (index >= 0)
		{
			// A '&' must be followed by a character. A trailing '&' makes charAt throw.
			char mnemonic = name.charAt(index + 1);
			// The regex "&" is literal, and only the first '&' is removed.
			name = name.replaceFirst("&", "");
			mnemonicKey = Character.toUpperCase(mnemonic); // value as an int (char)
		}

		action.putValue(NAME, name);
		
		// accelerator - use "-" as filler
		if (fields.length >= 2 && ! fields[1].equals("-"))
		{
			// The char widens to an int key code. For example, 's' becomes 'S' (83), which equals
			// VK_S and gives Ctrl+S. Only the first character is used.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(Character.toUpperCase(fields[1].charAt(0)), InputEvent.CTRL_MASK));
		}

		// short desc - use "-" as filler
		if (fields.length >= 3 && ! fields[2].equals("-"))
		{
			putValue(SHORT_DESCRIPTION, fields[2]);
			// The long description defaults to the short one until a fourth field overrides it.
			putValue(LONG_DESCRIPTION, fields[2]);
		}

		// long desc
		if (fields.length >= 4 && ! fields[2].equals("-"))
		{
			putValue(LONG_DESCRIPTION, fields[3]);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		System.out.println(formatForActionLog(this));

		// the keyboard shortcut wrapper may block the event depending on the focus owner
		FocusManager fm = FocusManager.getCurrentManager();
		
		KeyStroke key = (KeyStroke) getValue(ACCELERATOR_KEY);
		
		// Blocked keyboard events are dropped without running anything or reporting.
		if (guiUtil.keyboardShortcutWrapperNeeded(key) && guiUtil.keyboardShortcutWrapperShouldBlock(fm))
		{
			// trash the event
		}
		else
		{
			// The source is null when the event did not come from a Component.
			run(getComponent(evt));
		}
	}
	
	/**
	 * Preference order is short description, then long, then name. Returns null if all are null or
	 * empty.
	 */
	public static String formatForActionLog(Action action)
	{
		String[] attrs = {SHORT_DESCRIPTION, LONG_DESCRIPTION, NAME};
		
		for (String attr : attrs)
		{
			String value = (String) action.getValue(attr);
			if (value != null && ! value.isEmpty())
				return value;
		}
		
		return null;
	}
	
	public static Component getComponent(EventObject evt)
	{
		return evt.getSource() instanceof Component ? (Component) evt.getSource() : null;
	}
	
	/** Runs this hook's op from the given source component, using the options set at construction */
	public void run(Component source)
	{
		run(source, formatForActionLog(this), d_callback, d_options);
	}
	
	private static List<WaitCursorMgr> getWaitMgrs(MerlinApp app, Component c)
	{
		List<WaitCursorMgr> waitMgrs = app.getWaitMgrs();

		// if source component has a local WaitCursorMgr, add it as well
		WaitCursorMgr mgr = guiUtil.getWaitMgr(c);

		if (mgr != null && ! waitMgrs.contains(mgr))
		{
			waitMgrs.add(mgr);
		}

		return waitMgrs;
	}

	/** Convenience: adds an op to be run once before the next op triggered without flag <code>SKIP_PRE_OPS</code> */
	public static void addPreOp(MerlinOp op)
	{
		s_preOps.add(op);
	}

	/** Convenience: removes the given op from the pending pre-ops. */
	public static boolean removePreOp(MerlinOp op)
	{
		return s_preOps.remove(op);
	}

	/** Invokes the given op on the event dispatch thread.<br/>
	 * Series of actions triggered here:<ul>
	 * <li>set pointer to "wait" cursor on MerlinApp and the source component
	 * <li>commit modified tool properties in an undo entry (unless turned off by <code>SKIP_PROP_COMMIT</code>)
	 * <li>cancel the current tool (unless turned off by <code>RETAIN_MODELESS_OPS</code>)
	 * <li>run the pending pre-ops (unless turned off by <code>SKIP_PRE_OPS</code>)
	 * <li>run the given op
	 * <li>restore the pointer </ul>
	 * Any error is passed to {@link MerlinApp#crash}.
	 */
	public static void run(Component srcComponent, String cmdName, MerlinOp op, int flags)
	{
		// The assert works only with -ea. The check below still skips the op when assertions are
		// off.
		assert EventQueue.isDispatchThread() : "UIHook.run must only be invoked from the event dispatch thread";
		// can't meaningfully recover from this since we don't run the requested op
		if (! EventQueue.isDispatchThread())
		{
			LOGGER.log(Level.SEVERE, "UIHook.run must only be invoked from the event dispatch thread. Action skipped.");
			return;
		}
		
		MerlinApp app = MerlinApp.getApp();

		if (cmdName != null && ! cmdName.isEmpty())
			CrashCatcher.logAction(cmdName);

		// Starts empty so the finally block has a list to walk even if getWaitMgrs throws.
		List<WaitCursorMgr> waitMgrs = Collections.emptyList();

		try
		{
			waitMgrs = getWaitMgrs(app, srcComponent);

			for (WaitCursorMgr m : waitMgrs)
				m.beginWaitCursor(true);

			MerlinData data;

			//////////// update objects
			if (! test(flags, SKIP_PROP_COMMIT))
			{
				if (app.getModelView() != null)
				{
					data = app.getData();

					// validate before (possibly) committing properties
					if (data.ui(() -> app.getModelView().getToolPropsPanel().validateData(false, true)))
					{
						// The write lock covers the whole undo group. Undo.end runs in finally so
						// the group is closed even if commit throws.
						try (WriteLock lock = data.lockWrite())
						{
							Undo.begin(Intl.intl("Commit Property"));
							try
							{
								app.getModelView().getToolPropsPanel().commit();
							}
							finally
							{
								Undo.end(data);
							}
						}
					}
				}
			}

			//////////// exit editing mode if necessary
			if (! test(flags, RETAIN_MODELESS_OPS) && app.getModelView() != null)
			{
				app.getModelView().getTools().cancelCurrentTool();
			}

			//////////// run the prespecified ops, if any
			if (! test(flags, SKIP_PRE_OPS))
			{
				List<MerlinOp> preOps;

				// take the pending ops and clear the list so each runs only once
				synchronized (s_preOps)
				{
					// Copying before running lets a pre-op add new pre-ops. Those wait for the
					// next triggered op.
					preOps = new ArrayList<>(s_preOps);
					s_preOps.clear();
				}

				for (MerlinOp preOp : preOps)
				{
					// If a pre-op throws, the remaining pre-ops and the requested op do not run.
					// The drained list is already cleared, so those pre-ops are not retried.
					preOp.run(app, app.getData());
				}
			}

			//////////// process the requested op
			op.run(app, app.getData());
		}
		catch (Throwable err)
		{
			// Catches Errors too. Nothing is rethrown to the Swing caller.
			MerlinApp.crash(err);
		}
		finally
		{
			// A separate try so a failure ending the wait cursor is reported rather than escaping.
			// It stops the loop, though, so later managers are not restored.
			try
			{
				for (WaitCursorMgr m : waitMgrs)
					m.endWaitCursor();
			}
			catch (Throwable err)
			{
				MerlinApp.crash(err);
			}
		}
	}
	
	/** Returns <code>true</code> if all bits of <code>test</code> are set in <code>flags</code>; <code>false</code> otherwise. */
	private static boolean test(int flags, int test)
	{
		// For example, test(BACKGROUND, SKIP_PRE_OPS) is true, but test(SKIP_PRE_OPS, BACKGROUND)
		// is false.
		return (flags & test) == test;
	}

	public static void showErrorMsg(JFrame parent, MerlinOp op, Throwable err)
	{
		ActionErrorDialog errDia = new ActionErrorDialog(parent);
		
		StringBuffer msg = new StringBuffer();
		msg.append(op.getClass().getName() + "\n");
		msg.append("\n");
		msg.append(err.getLocalizedMessage() + "\n");

		int maxLines = 8;
		for (int i = 0; i < maxLines && i < err.getStackTrace().length; ++i)
		{
			msg.append("     " + err.getStackTrace()[i].toString());

			if (i < err.getStackTrace().length - 1)
				msg.append("\n");
		}

		// At most 8 frames are listed. With 20 frames this adds "... (12 more elements)". With
		// exactly 9 frames, the ninth is printed instead of a "1 more" line.
		if (err.getStackTrace().length - maxLines > 1)
		{
			msg.append("     ... (" + (err.getStackTrace().length - maxLines) + " more elements)");
		}
		else if (err.getStackTrace().length - maxLines == 1)
		{
			msg.append("     " + err.getStackTrace()[maxLines].toString());
		}

		errDia.setMsg(msg.toString());
		errDia.doModal();
	}
}
