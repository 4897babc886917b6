package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$30
 * (EntryPoint$AsyncGetter<Proxy<? extends ICompElement>, Icon>).
 */
class ProxyIconGetter extends EntryPointFactory$30 {
}
