/*
 * Command-line switches accepted by add_agent, each with its default value. A null default (LOC,
 * DOOR) keeps the property out of the default map, so its presence means the client supplied it.
 */
package prilenor;

import thunderheadeng.geometry.Util;

enum Api$AgentProp {
    NAME("-name", "controlled-1"),
    MODELID("-avatar", "Mannequin"),
    RADIUS("-radius", Util.inchesToMeters(9.0)),
    MAXVEL("-maxvel", 3.0),
    LOC("-loc", null),
    DOOR("-door", null);
    ;
    public final String argSwitch;
    public final Object defVal;
    private Api$AgentProp(String argSwitch, Object defVal) {
        this.argSwitch = argSwitch;
        this.defVal = defVal;
    }
}
