/*
 * One editor row for a single restriction Type, built on ObjRestrictionEditorComponents using that
 * type's label, chooser and allowed modes. initCompRestrictions copies the type's mode, its
 * accepted flag and its objects out of a restrictions value into the row. commitRestrictions does
 * the reverse: it adds the row's chosen objects to a shared set and puts the row's mode info into
 * a shared type map. The panel calls each method on every row in turn, so all rows fill the same
 * set and map.
 */
package merlin.gui.agents;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile$CompRestrictions;
import merlin.data.egress.agents.OccProfile$CompRestrictions$CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile$CompRestrictions$Mode;
import merlin.data.egress.agents.OccProfile$CompRestrictions$Type;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;

import thunderheadeng.util.theUtil;

class CompRestrictionsPanel$CompRestriction<T extends IMerlinObj>
    extends ObjRestrictionEditorComponents<OccProfile$CompRestrictions$Mode,T> {
    private final OccProfile$CompRestrictions$Type d_type;
    public CompRestrictionsPanel$CompRestriction(final MerlinData data,
                           final OccProfile$CompRestrictions$Type t,
                           final Function<Object,Boolean> isActiveOverride) {
        // Arguments passed to the superclass, in order: a label tied to the restricted-components
        // property and isActiveOverride; a chooser rooted at the composite registered for t.clazz
        // and limited by t.filter; a mode renderer showing name and description as HTML; FROM_LIST
        // as the default mode; and t.modes as the available choices.
        super(guiUtil.lbl(OccProfile.PROP_RESTRICTED_COMPONENTS,
                  t.lbl,
                  "",
                  isActiveOverride),
              (Class<T>) t.clazz,
              ObjRestrictionEditorComponents.newChooser(data,
                                                        t.chooserLbl,
                                                        t.clazz,
                                                        getRoot(data,
                                                                t),
                                                        t.filter),
              m -> guiUtil.encodeToHtmlLabel(m.name,
                                     m.desc),
              OccProfile$CompRestrictions$Mode.FROM_LIST,
              t.modes);

        this.d_type = t;
    }

    /**
     * Looks up the entry point registered for the type's class and returns its root composite
     * within the given data.
     */
    private static Composite<? extends ICompElement> getRoot(final MerlinData data,
                                                             final OccProfile$CompRestrictions$Type t) {
        return (EntryPointFactory.get(t.clazz).getRootComposite(data));
    }

    @SuppressWarnings("unchecked")
    public void initCompRestrictions(final OccProfile$CompRestrictions restrictions) {
        // Data comes from the running app rather than from the constructor argument, and it is
        // used to keep only objects from that domain.
        final MerlinData data =
            MerlinApp.getApp().getData();
        if(restrictions==null) {
            this.load(null,
                      true,
                      Collections.emptySet());
        }
        else {
            final OccProfile$CompRestrictions$CompRestrictionsInfo ri =
                restrictions.getTypeInfo(this.d_type);
            // A stored rejected flag is shown inverted as the accepted flag. Objects are kept only
            // if they are of this row's class, pass the type filter, and are AMerlinObj instances
            // whose domain is the same data instance; all other objects are dropped from the row.
            this.load(ri.mode,
                      !ri.rejected,
                      (theUtil.filter
                       (restrictions.getObjs(this.clazz),
                        this.d_type.filter.and(obj -> ((obj instanceof AMerlinObj) &&
                                                       (((AMerlinObj)obj).getDomain()==data))))));
        }
    }

    @SuppressWarnings("incomplete-switch")
    public void commitRestrictions(final Set<IMerlinObj> objs,
                                   final Map<OccProfile$CompRestrictions$Type,OccProfile$CompRestrictions$CompRestrictionsInfo> types) {
        final ObjRestrictionEditorComponents.Data<OccProfile$CompRestrictions$Mode,T> data =
            this.save();
        final boolean rejected;
        // Maps the mode to the rejected flag. NONE and FROM_BEHAVIOR give false. ALL, UP_ONLY,
        // DOWN_ONLY and any other mode give true. Only FROM_LIST takes the flag from the accepted
        // checkbox and contributes objects; for example, FROM_LIST with accepted true gives
        // rejected false and adds the chosen objects to the shared set.
        switch(data.mode) {
            case ALL:
                rejected = true;
                break;

            case NONE:
                rejected = false;
                break;

            case FROM_BEHAVIOR:
                rejected = false;
                break;

            case UP_ONLY:
                rejected = true;
                break;

            case DOWN_ONLY:
                rejected = true;
                break;

            case FROM_LIST:
                rejected = !data.accepted;
                objs.addAll(data.objs);
                break;

            default:
                rejected = true;
                break;
        }
        final OccProfile$CompRestrictions$CompRestrictionsInfo ri =
            new OccProfile$CompRestrictions$CompRestrictionsInfo(rejected,
                                     data.mode);
        // Each row writes only its own type key, so rows never overwrite one another's entries.
        types.put(this.d_type,
                  ri);
    }
}
