// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import javax.swing.JButton;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/** A button showing a material; clicking it lets the user choose another. */
public class MaterialButton<M extends IMaterial> extends JButton implements IObservable {
	private static final long serialVersionUID = 1L;

	/** Lets the user choose a material, starting from orig; throws when the user cancels. */
	@FunctionalInterface
	public interface IChooser<M extends IMaterial> {
		M choose(MaterialButton<M> btn, M orig) throws CancelledException;
	}

	private final ObservableProxy d_observers = new ObservableProxy(this);
	private M d_material;
	private boolean d_multiple;
	private boolean d_modified;

	public MaterialButton(IChooser<M> chooser) {
		addActionListener(e -> {
			try {
				M m = chooser.choose(this, d_material);
				setMaterial(m);
				setModified(true);
				d_observers.modified(m);
			} catch (CancelledException ex) {
				// the user kept the material
			}
		});
		updateText();
	}

	public M getMaterial() { return d_material; }

	public void setMaterial(M m) {
		d_material = m;
		d_multiple = false;
		updateText();
	}

	/** Shows that the objects edited have different materials. */
	public void setMultiple() {
		d_material = null;
		d_multiple = true;
		updateText();
	}

	public boolean isModified() { return d_modified; }

	public void setModified(boolean b) { d_modified = b; }

	private void updateText() {
		setText(d_multiple ? "(multiple)" : d_material == null ? "(none)" : d_material.toString());
	}

	@Override
	public void addObserver(IObserver obs, boolean updateFirst) { d_observers.addObserver(obs, updateFirst); }

	@Override
	public void deleteObserver(IObserver obs) { d_observers.deleteObserver(obs); }
}
