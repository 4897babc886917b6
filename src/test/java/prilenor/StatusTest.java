/*
 * Checks the argument parsers of Status and SetAi. procArgs takes the command word, then switches,
 * and returns a map from Status$StatusArg to typed values. It throws Api$ApiException for a
 * missing value or for a word where a number is due.
 */
package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatusTest {
    @Test
    void procArgsReadsEverySwitch() throws Exception {
        // -NAME is given in capitals and is still read.
        Map<Status$StatusArg, Object> m = Status.procArgs(Arrays.asList(
                "agents", "-NAME", "bob", "-id", "7", "-room", "Room 1", "-sphere", "1", "2", "3", "0.5"));
        assertEquals("bob", m.get(Status$StatusArg.NAME));
        // assertEquals with an int boxes it to Integer, so the id must be parsed as an Integer,
        // not a Long.
        assertEquals(7, m.get(Status$StatusArg.ID));
        assertEquals("Room 1", m.get(Status$StatusArg.ROOM));
        Status$SphereData s = (Status$SphereData) m.get(Status$StatusArg.SPHERE);
        assertEquals(1.0, s.x);
        assertEquals(2.0, s.y);
        assertEquals(3.0, s.z);
        assertEquals(0.5, s.r);
    }

    @Test
    void procArgsRejectsMissingValueAndBadNumber() {
        Api$ApiException e = assertThrows(Api$ApiException.class,
                () -> Status.procArgs(Arrays.asList("rooms", "-sphere", "1", "2")));
        assertTrue(e.getMessage().startsWith("Missing argument after 2"), e.getMessage());

        e = assertThrows(Api$ApiException.class,
                () -> Status.procArgs(Arrays.asList("agents", "-id", "seven")));
        assertTrue(e.getMessage().startsWith("Bad number: "), e.getMessage());
    }

    @Test
    void setAiRejectsNonIntegerId() {
        Api$ApiException e = assertThrows(Api$ApiException.class,
                () -> SetAi.procArgs(Arrays.asList("severe", "-id", "seven")));
        assertTrue(e.getMessage().startsWith("Invalid id: seven"), e.getMessage());
    }
}
