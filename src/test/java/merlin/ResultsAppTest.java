/*
 * Sets up the results viewer as the results test program does: a root session, a mediator for it,
 * and a model view. It then checks that changing the session's time scale reaches an observer on
 * the mediator's events. The editor is started first and the view is built on the event thread.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import results.DefaultResultsFactory;
import results.api.ViewType;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

/**
 * The results test program's set-up (-Diresults): a root session from the viewer link, its
 * mediator and results view, and a session setting that reaches the mediator's events.
 */
class ResultsAppTest {
    @Test
    void rootSessionDrivesTheMediatorAndView() throws Exception {
        Editor.start();
        final var factory = new DefaultResultsFactory();
        final var api = factory.newApi();
        final var session = api.newRootSession("results-test.prefs");
        // The callbacks are built with a null argument.
        final var mediator = (SessionMediator) api.newMediator(session, new MerlinAppResultsTest$ResultsCallbacks(null));
        final AtomicBoolean seen = new AtomicBoolean();
        // Once an event reports the time scale changed, seen stays true for any later event.
        mediator.getEvents().addObserver(e -> seen.set(seen.get() || e.isChanged(session, Session.TIME_SCALE)));
        SwingUtilities.invokeAndWait(() -> assertNotNull(factory.newView(ViewType.MODELVIEW, mediator).getViewUI()));
        ((Session) session).set(Session.TIME_SCALE, 4.0);
        assertTrue(seen.get());
    }
}
