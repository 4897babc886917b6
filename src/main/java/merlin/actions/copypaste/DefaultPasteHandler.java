/*
 * Pastes an object under a target composite for one configured root type, first renaming it and
 * chosen descendants so their names don't collide. pasteApply renames the pasted root against the
 * target's named members, and each descendant whose class matches a unique-name type against all
 * names of that type under the default root. It then appends the object to the target through
 * CopyPasteUtil.pasteIntoAndTransform, which applies the hints' transform.
 */
package merlin.actions.copypaste;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class DefaultPasteHandler implements PasteHandler {
    /**
     * The root component for which this handler applies.
     */
    public final Class<?> rootType;
    /**
     * Types for which renames should be generated for. Subtypes of these types match as well.
     */
    public final Set<Class<?>> uniqueNameTypes;
    /**
     * The action used to generate new names.
     */
    public final CopyPasteUtil$INameGenerator generateName;

    /**
     * Renames only the pasted root object, never its descendants.
     */
    public DefaultPasteHandler(final Class<?> rootType) {
        this(rootType,Collections.emptySet(),CopyPasteUtil.DEFAULT_NAME_GEN);
    }

    public DefaultPasteHandler(final Class<?> rootType, final Set<Class<?>> uniqueNameTypes, final CopyPasteUtil$INameGenerator generateName) {
        this.rootType=rootType;
        this.uniqueNameTypes=uniqueNameTypes;
        this.generateName=generateName;
    }

    @Override
    public boolean isHandlerFor(final IDomainObject objToPaste, final String root) {
        return rootType.getName().equals(root);
    }

    @Override
    public PasteHints getPasteHints(final MerlinData data, final IDomainObject obj) {
        return new PasteHints();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void pasteApply(final MerlinData data, final MerlinApp app, final Predicate<? super IDomainObject> neverPaste, final IDomainObject obj, final String defaultRoot, final PasteHints hints, final Consumer<? super IDomainObject> onPasted, final IDomainObject target, final Consumer<? super Warning> onWarn) {
        final Composite<ICompElement> dr=CopyPasteUtil.getDefaultRoot(data,obj,defaultRoot);
        final Composite<ICompElement> ct=(Composite<ICompElement>)target;
        final Map<Class<?>,Set<String>> used=new HashMap<>();
        // the root object is always renamed; descendants only when they match a unique-name type
        final BiConsumer<IDomainObject,Boolean> rename=(final IDomainObject test, final Boolean isRoot) -> {
            final Class<?> hit=uniqueNameTypes.stream().filter((final Class<?> rt) -> rt.isAssignableFrom(test.getClass())).findFirst().orElse(null);
            if (hit!=null || isRoot) {
                // Name sets are cached per matched type, with null for a root that matches none;
                // e.g. root "Room" with "Room" and "Room - Copy" already in the target becomes
                // "Room - Copy (2)" under the default generator.
                CopyPasteUtil.renamePasteObj(test,used.computeIfAbsent(hit,(final Class<?> key) -> {
                    return CopyPasteUtil.getInUseNames(key==null?ct.getMembers(INamed.class):dr.flatten(INamed.class,key::isInstance));
                }),generateName);
            }
        };
        rename.accept(obj,true);
        // The filter drops the root itself so it is not renamed a second time.
        for (final IDomainObject<?> io : MerlinUtil.flatten(Collections.singleton(obj),IDomainObject.class,(child) -> child!=obj)) {
            rename.accept(io,false);
        }
        // Index -1 appends; the generator is null because naming is already done.
        CopyPasteUtil.pasteIntoAndTransform(data,app,obj,hints,onPasted,ct,-1,null);
        onPasted.accept(obj);
    }
}
