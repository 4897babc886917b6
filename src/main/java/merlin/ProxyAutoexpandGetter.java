package merlin;

/**
 * The function EntryPointFactory registers under this name; it works as EntryPointFactory$29
 * (EntryPoint$Getter<Proxy<? extends ICompElement>, Boolean>).
 */
class ProxyAutoexpandGetter extends EntryPointFactory$29 {
}
