/*
 * Tests FeestSkate's byte copy, the fixed non-Friday message and the Friday path that reads the
 * first item of an RSS feed served by FeedServer on the loopback address. today() picks a default
 * time zone in which today is or is not a Friday, and serve() writes a temporary feed and points
 * the "feestskate.feed" property at it. The feed is read on another thread, so check() starts
 * checkFridayStatus and then polls the title until it changes or time runs out. polling() finds
 * threads running Urlcheck.run, to show that no new poll starts. tearDown undoes the zone, the
 * property and the server.
 */
package nl.lanviria.feestskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import stubs.FeedServer;

public class FeestSkateTest {
    /**
     * Unlike the screen text, this keeps its newlines, including a trailing one.
     */
    private static final String OTHER_DAY = "Behalve vrijdag wordt er geen update geplaatst\nKijk vrijdag nog eens ;-)\n";
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer server;

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("feestskate.feed");
        if (server != null) {
            server.stop(0);
        }
    }

    /** Sets the default time zone to one in which today is a Friday, or is not. */
    static void today(boolean friday) {
        // Tries raw offsets of 0, 1, 2, … days until the weekday matches. If it is Wednesday at
        // offset 0, friday=true stops at days=2 (Friday), and friday=false stops at days=0. At
        // most 6 steps are needed, and 6 × 86400000 still fits in an int.
        for (int days = 0; ; days++) {
            // Locale.ENGLISH makes "Fri" match whatever the default locale is.
            SimpleDateFormat day = new SimpleDateFormat("E", Locale.ENGLISH);
            day.setTimeZone(new SimpleTimeZone(days * 86400000, "days" + days));
            if (day.format(new Date()).equals("Fri") == friday) {
                TimeZone.setDefault(day.getTimeZone());
                return;
            }
        }
    }

    /** Serves the sample feed, its item titled itemTitle, from the stand-in; the app reads it there. */
    static HttpServer serve(String itemTitle) throws IOException {
        Path feed = Files.createTempFile("feed", ".xml");
        // The path is resolved against the working directory; replacing the first item's title
        // chooses which light the feed gives.
        Files.writeString(feed, Files.readString(Paths.get("stubs/feed.xml")).replace("Ja, de tocht gaat door", itemTitle));
        // Port 0 lets the system pick a free port, read back below for the property.
        HttpServer server = FeedServer.start(0, feed);
        System.setProperty("feestskate.feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** Checks, then waits up to millis for a title other than "checking" and the one before. */
    private static FeestSkate check(FeestSkate feest, long millis) throws InterruptedException {
        String before = feest.getTitle();
        feest.checkFridayStatus();
        // With millis 0 the loop never runs, so a result must already be set when
        // checkFridayStatus returns. With 10000, there are at most 200 sleeps of 50 ms.
        for (long waited = 0; waited < millis && (feest.getTitle().equals("checking") || feest.getTitle().equals(before)); waited += 50) {
            Thread.sleep(50);
        }
        return feest;
    }

    /** The threads that are polling a feed now. */
    private static Set<Thread> polling() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // Finds pollers by the text of their stack frames, so it depends on the method being
            // named Urlcheck.run.
            if (Arrays.toString(stack).contains("Urlcheck.run")) {
                threads.add(thread);
            }
        });
        return threads;
    }

    @Test
    public void bytesMakeAFaithfulCopyAndBadBytesKeepTheDefaults() {
        // A light of 0 gives "groen", as the assertions show.
        FeestSkate feest = new FeestSkate("Het gaat door!!!", "<b>ja</b>", 0);
        feest.setEtag("\"e1\"");
        FeestSkate copy = new FeestSkate(feest.getClassintoBytes());
        assertEquals("Het gaat door!!!", copy.getTitle());
        assertEquals("<b>ja</b>", copy.getDescription());
        assertEquals("groen", copy.getTrafficlight());
        assertEquals("\"e1\"", copy.getEtag());
        // Both null and malformed bytes leave every default in place, including the "unset" ETag.
        for (byte[] bad : new byte[][] {null, "{broken".getBytes()}) {
            FeestSkate kept = new FeestSkate(bad);
            assertEquals("not updated yet", kept.getTitle());
            assertEquals("oranje", kept.getTrafficlight());
            assertEquals("unset", kept.getEtag());
        }
    }

    @Test
    public void anotherDayGivesTheFixedMessage() throws Exception {
        today(false);
        // Starts from other values to show that every field is replaced by the non-Friday message.
        FeestSkate feest = check(new FeestSkate("x", "y", 2), 0);
        assertEquals("vrijdag weten we het zeker", feest.getTitle());
        assertEquals(OTHER_DAY, feest.getDescription());
        assertEquals("oranje", feest.getTrafficlight());
    }

    @Test
    public void onFridayTheFeedsFirstItemDecides() throws Exception {
        today(true);
        server = serve("Ja, de tocht gaat door");
        FeestSkate feest = check(new FeestSkate(), 10000);
        assertEquals("groen", feest.getTrafficlight());
        assertEquals("Het gaat door!!!", feest.getTitle());
        assertEquals("<p>Vanavond <b>rijden</b> we! Start om 20:00.</p>", feest.getDescription());
        // A successful read stores the server's ETag in place of "unset".
        assertNotEquals("unset", feest.getEtag());
        // A second check right after a successful one leaves the title as it is.
        feest.checkFridayStatus();
        assertEquals("Het gaat door!!!", feest.getTitle());
        FeestSkate noEtag = new FeestSkate();
        noEtag.setEtag(null); // what a first read from a server without ETags stores
        assertEquals("groen", check(noEtag, 10000).getTrafficlight());
        String[][] cases = {{"Twijfel: regen", "oranje", "Check het later nog eens"},
                {"Nee, het regent", "rood", "Helaas, volgende week beter"}};
        for (String[] c : cases) {
            // Each case starts a new server on a new port and moves the property to it.
            server.stop(0);
            server = serve(c[0]);
            feest = check(new FeestSkate(), 10000);
            assertEquals(c[1], feest.getTrafficlight());
            assertEquals(c[2], feest.getTitle());
        }
    }

    @Test
    public void onFridayNothingChangesWhenTheEtagIsTheSameOrTheServerIsGone() throws Exception {
        today(true);
        server = serve("Ja, de tocht gaat door");
        String etag = check(new FeestSkate(), 10000).getEtag();
        FeestSkate same = new FeestSkate();
        same.setEtag(etag);
        // With the server's current ETag, the title is expected to stay unchanged, so this waits
        // the full 1000 ms.
        check(same, 1000);
        Set<Thread> polling = polling();
        check(same, 1000);
        // Every thread polling now was already polling before, so the repeated check started no
        // new one.
        assertTrue(polling.containsAll(polling()));
        server.stop(0);
        server = null;
        // With no server, the read never ends, and the title stays at "checking".
        FeestSkate gone = check(new FeestSkate(), 1000);
        assertEquals("not updated yet", same.getTitle());
        assertEquals("checking", gone.getTitle());
        for (FeestSkate feest : new FeestSkate[] {same, gone}) {
            assertEquals("not updated yet", feest.getDescription());
            assertEquals("oranje", feest.getTrafficlight());
        }
    }
}
