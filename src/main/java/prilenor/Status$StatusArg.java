/*
 * Each constant carries the switch that introduces it, and procArgs matches these switches without
 * regard to case.
 */
package prilenor;

/**
 * The selectors a status request may give, each with its switch; see Status.procArgs.
 */
public enum Status$StatusArg {
    NAME("-name"),
    ID("-id"),
    ROOM("-room"),
    SPHERE("-sphere");

    public final String argSwitch;

    private Status$StatusArg(String argSwitch) {
        this.argSwitch = argSwitch;
    }
}
