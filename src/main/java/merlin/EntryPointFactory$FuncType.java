package merlin;

/**
 * Keys for functions looked up per class through findFunc, as with TV_GetIcon for proxy icons.
 */
enum EntryPointFactory$FuncType {
    GetDeletionErr,
    GetConflict,
    Delete,
    IsAutoDeleteGroup,
    IsDelUndoable,
    DomainRequiredType,
    IsVisible,
    SetVisible,
    GetCompositeRoot,
    GetNameGenerator,
    GetUniqueNameGroup,
    IsIndexed,
    IsMovable,
    ShowBounds,
    TypeString,
    CategoryName,
    GetNameFormatRules,
    CanShowInReferencingLists,
    GetErrorGens,
    TV_GetName,
    TV_SetName,
    TV_CanRename,
    TV_GetIcon,
    TV_GetBaseFont,
    TV_IsVisible,
    TV_IsEnabled,
    TV_GetForcedAutoexpand,
    TV_IsLeaf,
    TV_GetChildren,
    TV_GetParent,
}
