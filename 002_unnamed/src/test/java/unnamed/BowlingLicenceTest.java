package unnamed;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import billing.BowlingSubscriptionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The licence gate, its forms, Buy and the trial, pending and full modes, and the rules of the
 * licence record UN_ATTWRAP, through Bowling's own start.
 */
public class BowlingLicenceTest {
    /**
     * A JAD attribute line, passed to BowlingRun.start as the JAD text.
     */
    private static final String CONSERVATIVE = "SUBSCRIPTIONMODE: conservative\n";
    private BowlingSubscriptionService service;
    private BowlingRun run;

    @Before
    public void setUp() throws Throwable {
        BowlingRun.clearRecords();
        // Started on port 0; the tests always reach it through getPort.
        service = new BowlingSubscriptionService(0);
    }

    @After
    public void tearDown() throws Throwable {
        service.stop();
        run.end();
    }

    /**
     * Asserted values: 0 on a first run, 1 with a pending purchase, 2 for the full game.
     */
    private Object mode() throws Throwable {
        return run.get(run.midlet, null, "screenMode");
    }

    private String text() {
        return ((StringItem) ((Form) run.current()).get(0)).getText();
    }

    /** Starts, buys on the first run's prompt and starts again: a purchase is now pending. */
    private void buyThenRestart(String jad, long subscribedFor) throws Throwable {
        // With subscribedFor 0 the service stays unsubscribed, so the second start checks and
        // stays pending.
        run = BowlingRun.start(service.getPort(), jad);
        BowlingRun.await("Buy prompt", () -> "GAME".equals(run.title()));
        run.press("Buy");
        BowlingRun.await("exit", run::destroyed);
        run.end();
        // Subscribed before the restart so that start's check sees the subscription.
        if (subscribedFor > 0) service.subscribeUntil(System.currentTimeMillis() + subscribedFor);
        run = BowlingRun.start(service.getPort(), jad);
    }

    @Test
    public void firstRunAsksNobodyAndOffersBuyOverTrial() throws Throwable {
        run = BowlingRun.start(service.getPort(), "");
        BowlingRun.await("Buy prompt", () -> "GAME".equals(run.title()));
        assertEquals("Buy,Play", run.commands());
        assertEquals(0, mode());
        // The first run's prompt comes without any request to the service.
        assertEquals(0, service.getRequests());
        assertEquals(1, run.stage());
        Object engine = run.engine();
        run.press("Play");
        BowlingRun.await("game", () -> run.current() == engine);
        assertSame(engine, run.get(null, "GameEngine", "current"));
        assertSame(engine, run.get(null, "GameMidlet", "screen"));
        int frames = run.frames();
        BowlingRun.await("game loop runs", () -> {
            try { return run.frames() > frames; } catch (Throwable e) { return false; }
        });
    }

    @Test
    public void buyRecordsPurchaseSoNextStartIsCheckedAndPending() throws Throwable {
        buyThenRestart("", 0);
        BowlingRun.await("game after check", run::checkedGame);
        assertEquals(1, service.getRequests());
        assertEquals(1, mode());
    }

    @Test
    public void validatingFormStaysWhileServiceIsSilentThenOfflineGameRuns() throws Throwable {
        buyThenRestart("", 0);
        BowlingRun.await("game after check", run::checkedGame);
        run.end();
        // Accepts the connection and closes it without an answer, so the check fails.
        ServerSocket silent = new ServerSocket(0);
        run = BowlingRun.start(silent.getLocalPort(), "");
        // The Validating form must show while the connection waits; only then is it accepted and
        // closed.
        BowlingRun.await("validating", () -> "Validating".equals(run.title()));
        silent.accept().close();
        silent.close();
        BowlingRun.await("game after failed check", run::checkedGame);
        assertEquals(1, mode());
    }

    @Test
    public void positiveCheckThanksOnceThenFullGameWithoutAsking() throws Throwable {
        // An hour's subscription, well past the test's run.
        buyThenRestart("", 3600000L);
        BowlingRun.await("thank-you form", () -> "GAME".equals(run.title()));
        assertEquals("Play", run.commands());
        assertEquals(2, mode());
        run.press("Play");
        BowlingRun.await("game", run::checkedGame);
        run.end();
        run = BowlingRun.start(service.getPort(), "");
        BowlingRun.await("full game", run::checkedGame);
        assertEquals(2, mode());
        // Still one request: a start in full mode asks the service nothing.
        assertEquals(1, service.getRequests());
    }

    /** Buys, is subscribed for a second in conservative mode (SUBSCRIPTIONMODE), lets it lapse. */
    private void subscribeConservativelyUntilLapsed() throws Throwable {
        buyThenRestart(CONSERVATIVE, 1000);
        BowlingRun.await("thank-you form", () -> "GAME".equals(run.title()));
        Thread.sleep(2200); // past the subscription, whose server time counts in seconds
        run.end();
    }

    @Test
    public void conservativeRefusalShowsErrorWhoseExitQuits() throws Throwable {
        subscribeConservativelyUntilLapsed();
        run = BowlingRun.start(service.getPort(), CONSERVATIVE);
        BowlingRun.await("refused", () -> "Error".equals(run.title()));
        assertTrue(text().indexOf("no longer valid") >= 0);
        run.press("Exit");
        BowlingRun.await("exit", run::destroyed);
        run.end();
    }

    @Test
    public void conservativeOfflineGetsOneGraceThenExpires() throws Throwable {
        subscribeConservativelyUntilLapsed();
        // With the service gone the next start is offline: it plays once more in full mode, the
        // start after that is refused.
        service.stop();
        run = BowlingRun.start(service.getPort(), CONSERVATIVE);
        BowlingRun.await("grace", run::checkedGame);
        assertEquals(2, mode());
        run.end();
        run = BowlingRun.start(service.getPort(), CONSERVATIVE);
        BowlingRun.await("expired", () -> "Error".equals(run.title()));
        assertTrue(text().indexOf("Unable to validate") >= 0);
    }
}
