/*
 * Provides the view-mode combo box and the floor-separation and wall-height fields, and connects
 * them in both directions with the session. User edits write session properties through listeners.
 * Once connect() is called, session events push values back into the widgets, with listeners
 * removed while they are set so a programmatic update is not written back. The createXToolBar
 * methods place these same widget instances into new toolbars.
 */
package results.nativebuffered.mv;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import results.Intl;
import results.api.UnitType;
import results.nativebuffered.Geometry;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.RWProp;

public class MVViewProps implements IBindable, IEventObserver
{
    /**
     * Passed to animateFloors() each time a floor-separation value is committed.
     */
    private static final double FLOOR_ANIMATE_TIME = 1.3;

    private final SessionMediator d_mediator;
    private final guiComboBox<ViewMode> d_viewCombo;
    private final ValueField<UnitDouble> d_wallHeightFld;
    private final ValueField<UnitDouble> d_floorSepFld;

    public MVViewProps(SessionMediator med, ResultsSceneView sceneView)
    {
        d_mediator = med;

        //-------------------------------------------
        guiComboBox<ViewMode> combo = new guiComboBox<>(Arrays.asList(ViewMode.values()));
        // Shows each mode's description and icon instead of the enum's toString().
        combo.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 4628717168143122938L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    ViewMode mode = (ViewMode)value;
                    setText(mode.desc);
                    setIcon(mode.icon);
                    return this;
                }
            });

        combo.addItemListener(e ->
            {
                // A selection change also fires a DESELECTED event for the old item; only the
                // newly selected mode is applied.
                if(e.getStateChange() != ItemEvent.SELECTED)
                    return;

                ViewMode vm = (ViewMode)combo.getSelectedItem();
                vm.apply(d_mediator.getSession());
            });
        combo.setMaximumSize(combo.getPreferredSize());
        d_viewCombo = combo;

        //-------------------------------------------
        //keep fields from stretching unnaturally
        Function<RWProp<Double>, ValueField<UnitDouble>> f = pr ->
            {
                // Shows values in the session's length unit, and the validator works from a lower
                // bound of 0 metres.
                ValueField<UnitDouble> fld = ValueFields.udFld(med.getUnit(UnitType.LENGTH), UnitDoubleVR.above(0, SI.METER, true));
                fld.setColumns(8);
                fld.setMaximumSize(fld.getPreferredSize());
                fld.addValueCommitListener(e ->
                    {
                        UnitDouble ud = fld.getValue();
                        // A cleared field is stored as Float.MAX_VALUE; other values are converted
                        // to Geometry.LU before being stored in the session.
                        double val = ud == null ? Float.MAX_VALUE : ud.get(Geometry.LU);
                        d_mediator.getSession().set(pr, val);
                        // Deferred with invokeLater so the select-all runs after the current
                        // commit handling finishes.
                        SwingUtilities.invokeLater(fld::selectAll);
                    });
                return fld;
            };

        d_wallHeightFld = f.apply(Session.WALL_HEIGHT);
        d_wallHeightFld.setNullAllowed(true);
        // For wall height a null value reads as "<full>", which pairs with the Float.MAX_VALUE
        // value stored on commit.
        ValueFields.getFormat(d_wallHeightFld).alias(null, Intl.intl("<full>"));

        d_floorSepFld = f.apply(Session.FLOOR_SEP);
        d_floorSepFld.addValueCommitListener(e ->
            {
                // Registered in addition to the factory's session-writing listener, so committing
                // a separation also animates the floors.
                sceneView.animateFloors(MVViewProps.FLOOR_ANIMATE_TIME);
            });

        sync();
    }

    @Override
    public void connect()
    {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect()
    {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync()
    {
        syncViewMode();
        syncFloorSettings();
    }

    private void syncViewMode()
    {
        // Listeners are removed while the selection is set; otherwise the item listener would
        // re-apply the same mode to the session.
        IListenerStripper stripper = guiUtil.stripListeners(d_viewCombo);

        ViewMode vm = ViewMode.find(d_mediator.getSession());
        // A flag combination that matches no ViewMode, such as wireframe with outlines on, leaves
        // the combo's previous selection showing.
        if(vm != null)
            d_viewCombo.setSelectedItem(vm);

        stripper.restore();
    }

    private void syncFloorSettings()
    {
        BiConsumer<ValueField<UnitDouble>, RWProp<Double>> f = (fld, prop) ->
            {
                IListenerStripper st = guiUtil.stripListeners(fld::addValueCommitListener,
                                                              fld::getValueCommitListeners,
                                                              fld::removeValueCommitListener);

                double v = d_mediator.getSession().get(prop);
                // Reverses the commit mapping for wall height only: a stored Float.MAX_VALUE
                // becomes null, which shows as "<full>".
                UnitDouble ud = fld == d_wallHeightFld && v == Float.MAX_VALUE ? null : new UnitDouble(v, Geometry.LU);
                fld.setValue(ud);
                st.restore();
            };

        f.accept(d_wallHeightFld, Session.WALL_HEIGHT);
        f.accept(d_floorSepFld, Session.FLOOR_SEP);
    }

    public guiToolBar createViewPropsToolBar()
    {
        // Each call builds a new toolbar but adds the one shared combo; a Swing component has one
        // parent, so an earlier toolbar loses it.
        guiToolBar toolbar = new guiToolBar();
        toolbar.add(new guiLabel(Intl.intl("View Mode:")));
        toolbar.addSpace(6);
        toolbar.add(d_viewCombo);
        return toolbar;
    }

    public guiToolBar createFloorSettingsToolBar()
    {
        guiToolBar toolbar = new guiToolBar();
        toolbar.add(new guiLabel(Intl.intl("Floor Separation:")));
        toolbar.addSpace(6);
        toolbar.add(d_floorSepFld);
        toolbar.addSpace(6);
        toolbar.add(new guiLabel(Intl.intl("Wall Height:")));
        toolbar.addSpace(6);
        toolbar.add(d_wallHeightFld);
        return toolbar;
    }

    @Override
    public void update(Events myEvents)
    {
        IEventRecord r = myEvents.getEvents(Session.class);
        Session s = d_mediator.getSession();
        // Checked in order, and at most one branch runs per event: attach/detach resyncs
        // everything, a drawing-flag change resyncs only the combo, and a floor property change
        // resyncs only the fields.
        if(r.isChanged(s, results.api.Events.PATHFINDER_RESULTS_ATTACHED) || r.isChanged(s, results.api.Events.PATHFINDER_RESULTS_DETACHED))
            sync();
        else if(r.isChanged(s, Session.DRAW_MATERIALS) || r.isChanged(s, Session.DRAW_OUTLINES) || r.isChanged(s, Session.DRAW_WIREFRAME))
            syncViewMode();
        else if(r.isChanged(s, Session.FLOOR_SEP) || r.isChanged(s, Session.WALL_HEIGHT))
            syncFloorSettings();
    }

    enum ViewMode
    {
        /**
         * Columns to options() are wireframe, outline, materials; each of the five combinations is
         * different, so find() after apply() returns the same mode.
         */
        MATERIALS(Intl.intl("Textured"), "merlin/icons/textures.png"                , options(false, false,true )),
        MATERIALS_OUTLINE(Intl.intl("Textured+Outlines"), "merlin/icons/textures.png" , options(false, true, true )),
        NO_MATERIALS(Intl.intl("Colors Only"), "merlin/icons/shaded.png"      , options(false, false,false)),
        NO_MATERIALS_OUTLINE(Intl.intl("Colors+Outlines"), "merlin/icons/shaded.png"  , options(false, true, false)),
        WIREFRAME(Intl.intl("Wireframe"), "merlin/icons/wireframe.png"          , options(true,  false,false));

        public final String desc;
        public final Icon icon;
        public final Consumer<Session> apply;
        public final Predicate<Session> find;

        ViewMode(String desc, String iconFile, Pair<Consumer<Session>,Predicate<Session>> o)
        {
            this(desc, guiUtil.loadIcon(iconFile), o);
        }

        ViewMode(String desc, Icon icon, Pair<Consumer<Session>,Predicate<Session>> o)
        {
            this.desc = desc;
            this.icon = icon;
            this.apply = o.v1;
            this.find = o.v2;
        }

        public void apply(Session s)
        {
            apply.accept(s);
        }

        public static ViewMode find(Session s)
        {
            // Returns the first mode whose three flags all equal the session's, or null if none
            // match.
            for(ViewMode vm: ViewMode.values())
                if(vm.find.test(s))
                    return vm;
            return null;
        }

        /**
         * Builds the setter and the matcher from the same three flags, e.g. options(true, false,
         * false) sets wireframe on with materials and outlines off, and matches only that state.
         */
        private static Pair<Consumer<Session>,Predicate<Session>> options(boolean wireframe, boolean outline, boolean materials)
        {
            Consumer<Session> sessApply = sess ->
                {
                    sess.set(Session.DRAW_WIREFRAME, wireframe);
                    sess.set(Session.DRAW_MATERIALS, materials);
                    sess.set(Session.DRAW_OUTLINES , outline);
                };

            Predicate<Session> sessFind = sess ->
                {
                    return ((boolean)sess.get(Session.DRAW_MATERIALS) == materials)
                        && ((boolean)sess.get(Session.DRAW_OUTLINES ) == outline)
                        && ((boolean)sess.get(Session.DRAW_WIREFRAME) == wireframe);
                };
            return new Pair<>(sessApply, sessFind);
        }
    }
}
