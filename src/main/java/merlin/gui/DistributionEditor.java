/*
 * Shows a weighted distribution over model objects of one class as a one-line HTML label and opens
 * a DistributionDialog to edit it when the label is clicked. The candidate objects are rebuilt
 * from the root composite, plus optional extra objects, whenever the data reports a change to that
 * class. Each rebuild drops weights for objects that are gone and tops the total back up to 1 on
 * the first candidate. The label text is then recomputed from the current value.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class DistributionEditor<T extends IMerlinObj>
        extends APopupValEditor<IUrn<T>>
        implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    /** 
     *  If the number of available objects is greater than SHOW_SEL_CROSSOVER,
     *  and there are any weights other than 0, then the dialog is told to
     *  show the selected objects.
     */
    private static final int SHOW_SEL_CROSSOVER = 10;

    private final MerlinData d_data;
    /**
     * Tracked here as well as in the superclass so that isModified reflects only this field.
     */
    private boolean          d_modified = false;

    private final JEditorPane d_editor;

    private final String d_desc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T>     d_clazz;
    private final Predicate<T> d_filter;
    private List<T> d_availObjs;
    /**
     * Optional source of objects to list ahead of the root's members, and also passed on to the
     * dialog; null means none.
     */
    private Function<MerlinData, Collection<T>> d_getExtraObjs;
    
    public DistributionEditor(final MerlinData data, 
                              final String desc,
                              final Composite<? extends ICompElement> root,
                              Class<T> clazz,
                              Predicate<T> filter) {
        super(IUrn.class);
        d_data = data;
        d_desc = desc;
        d_root = root;
        d_clazz = clazz;
        d_filter = (filter == null) ? Filters.acceptAll(clazz) : filter;
        d_editor = guiUtil.getHtmlLabel("", ev -> editValue());

        GridBagHelper helper = new GridBagHelper(this);
        add(helper);
        helper.finalizeRows();
        
        // Registers for data events so that update can refresh the candidate list.
        d_data.getEvents().addObserver(this);
        // The first call fills d_availObjs before any value exists, so description updates that
        // read its size have a list to use.
        updateAvailable();

        Dimension dim = d_editor.getPreferredSize();
        dim.width = 160;
        d_editor.setPreferredSize(dim);
        
        // Starts from an empty distribution.
        setValue(UrnUtil.<T>newUrn(Collections.<T,Double>emptyMap()));

        // With empty weights the sum is 0, so this call gives the first candidate a weight of 1.
        // The editor therefore opens at 100% of that object, or stays at "[none]" if there are no
        // candidates.
        updateAvailable(); // update the value
        setModified(false);
    }
    
    @Override
    public boolean isLive() {
        return true;
    }
    
    @Override
    public String formatNonLiveValue() {
        return ""; // no value here
    }

    @Override
    public void add(GridBagHelper helper) {
        helper.addRow(d_editor, 1.0);
    }

    /**
     * Refreshes the candidates and pairs each one with its current weight, using 0 for objects
     * missing from the value. It runs the dialog modally and on OK stores the dialog's map as a
     * new urn. Returns false when the dialog is cancelled.
     */
    public boolean editValue() {
        @SuppressWarnings("unchecked")
        IUrn<T> weights = (IUrn<T>) getValue();
        updateAvailable(); // update the value
        
        // For example, with 12 candidates and weights {A:1.0} this is true; with 8 candidates it
        // is false whatever the weights.
        boolean mustShowSelected = (d_availObjs.size() > SHOW_SEL_CROSSOVER &&
                                    weights != null &&
                                    weights.getWeights().values().stream().anyMatch(v -> v!=0));
        
        List<Pair<Double, T>> elements = new ArrayList<>();
        if (!d_availObjs.isEmpty()) {
            Map<T,Double> weightMap = (weights != null) ? weights.getWeights()
                                                        : Collections.emptyMap();
            for (T obj : d_availObjs) {
                Double weight = weightMap.getOrDefault(obj, 0d);
                elements.add(new Pair<>(weight, obj));
            }
        }
        
        Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class,this);
        DistributionDialog<T> dlg = 
                new DistributionDialog<>(parent,
                                         d_desc,
                                         elements,
                                         d_root,
                                         d_getExtraObjs,
                                         mustShowSelected);
        applyButtonLabels(dlg);
        // Any result other than 1 is treated as cancel, and the value is left unchanged.
        if (dlg.doModal() != 1) {
            return false;
        }
        
        Map<T,Double> dlgData = (Map<T,Double>)dlg.getDistributionData();
        setValue(UrnUtil.newUrn(dlgData));
        return true;
    }

    @Override
    public void update(Events events) {
        // Events that do not touch the edited class are ignored.
        if (!events.isAffected(d_clazz)) return;
        updateAvailable();
    }

    /**
     * Rebuilds the candidate list, keeps only weights whose keys are still candidates (matched by
     * identity), and tops the total up to 1 on the first candidate.
     */
    public void updateAvailable() {
        d_availObjs = getAllAvailableObjs();

        // Get rid of references to objects that no longer exist.
        IUrn<T> currWeights = getValue();
        // With no candidates the value is left as it is, because there is no object to put the
        // missing weight on.
        if (currWeights != null && !d_availObjs.isEmpty()) {
            @SuppressWarnings("unchecked")
            Map<T,Double> rawWeights = 
                    (Map<T,Double>)currWeights.getWeights();
            Map<T,Double> reducedWeights = 
                    new LinkedIdentityHashMap<>(rawWeights);
            reducedWeights.keySet().retainAll(
                    new IdentityHashSet<>(d_availObjs));
            double weight = sum(reducedWeights.values());
            // The sum is compared with 1 using a 1e-6 tolerance, so tiny rounding gaps do not
            // trigger a top-up.
            if (theUtil.lt(weight,1, 1e-6)) {
                assert !d_availObjs.isEmpty();
                T key = d_availObjs.get(0);
                // Sets the first candidate so the total becomes exactly 1. For example, with
                // {B:0.5, C:0.2} left and C first, the sum is 0.7 and C becomes 1-(0.7-0.2)=0.5.
                double addWeight = 1 - (weight - reducedWeights.getOrDefault(key,0d));
                reducedWeights.put(key, addWeight);
            }
            setValue(UrnUtil.<T>newUrn(reducedWeights));
        }
        updateDesc();
    }
    
    /**
     * Takes effect on the next updateAvailable or editValue call.
     */
    public void setExtraObjs(Function<MerlinData, Collection<T>> getExtraObjs) {
        d_getExtraObjs = getExtraObjs;
    }

    private static double sum(Collection<Double> values) {
        double result = 0;
        for (double value : values) {
            result += value;
        }
        return result;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }
    
    @Override
    public boolean isModified() {
        return d_modified;
    }
    
    @SuppressWarnings("unchecked")
    private List<T> getAllAvailableObjs() {
        List<T> result = new ArrayList<>();
        for (IMerlinObj obj : d_root.getDeepMembers(d_clazz)) {
            if (d_filter.test((T)obj)) {
                result.add((T)obj);
            }
        }
        Collections.sort(result, ObjSorter.INSTANCE);
        if (d_getExtraObjs != null) {
            List<T> copy = new ArrayList<>(theUtil.filter(d_getExtraObjs.apply((MerlinData)d_root.getDomain()),d_filter));
            copy.addAll(result);
            result = copy;
        }
        return result;
    }
    
    public List<T> getAvailable() {
        return d_availObjs;
    }

    /**
     * Replaces the candidate list without recomputing it from the root; only the label is
     * refreshed.
     */
    public void setAvailable(List<T> availObjs) {
        d_availObjs = availObjs;
        updateDesc();
    }
    
    /**
     * The passed value is not read here; the label is rebuilt from getValue().
     */
    @Override
    public void loadValue(IUrn<T> value) {
        updateDesc();
    }

    @Override
    protected IUrn<T> saveValue(Mediator mediator) {
        return getValue();
    }

    /**
     * Builds the label text: "[mixed]" for a null value, "[none]" for no weights, the bare name
     * for one entry. Otherwise entries are listed by descending weight, ties broken by name, such
     * as "75.0% A; 25.0% B".
     */
    protected void updateDesc() {
        String desc;
        Map<?,Double> weights = (getValue() != null) ? getValue().getWeights() 
                                                     : null;
        if (weights == null) {
            desc = Intl.intl("[mixed]");
        } else if (weights.isEmpty()) {
            desc = Intl.intl("[none]");
        } else if (weights.size() == 1) {
            @SuppressWarnings("unchecked")
            T obj = (T)weights.keySet().iterator().next();
            desc = MerlinUtil.getName(obj);
        } else {
            List<T> objs = new ArrayList<>((Collection<? extends T>)weights.keySet());
            Collections.sort(objs, new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    double w1 = weights.get(o1);
                    double w2 = weights.get(o2);
                    int result = Double.compare(w2,w1);
                    if (result != 0) return result;
                    return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
                }
            });
            StringBuffer buf = new StringBuffer();
            Iterator<T> iter = objs.iterator();
            while (iter.hasNext()) {
                T obj = iter.next();
                if (!buf.isEmpty()) {
                    buf.append("; ");
                }
                double pct = weights.get(obj);
                buf.append(String.format(Intl.intl("%.1f%% %s"),pct*100,MerlinUtil.getName(obj)));
            }
            desc = buf.toString();
        }
        
        // The text is shortened against the editor's font metrics; when it is cut, the full text
        // goes into the tooltip.
        String disp = thunderheadeng.gui.guiUtil.shorten(desc,150,d_editor.getFontMetrics(d_editor.getFont()));
        boolean isShort = !disp.equals(desc);
        
        // The text is wrapped as a clickable link only when there is something to choose: more
        // than one candidate, or an empty distribution with at least one candidate.
        if ((d_availObjs.size() > 1) || ((weights != null) && weights.isEmpty() && !d_availObjs.isEmpty())) {
            // If there's only one available, then no point to showing a link here
            disp = "<html><a href=\"blank\">"+disp+"</a></html>";
        }
        
        d_editor.setText(disp);
        if (isShort) {
            d_editor.setToolTipText(desc);
        } else {
            d_editor.setToolTipText(null);
        }
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        updateDesc();
    }

    /**
     * Case-insensitive name order used to sort root members; it is a singleton with a private
     * constructor.
     */
    static class ObjSorter<T extends IMerlinObj>
            implements Comparator<T>
    {
        private ObjSorter() {
            // nop
        }

        public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();

        @Override
        public int compare(T o1, T o2) {
            return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
        }
    }

}
