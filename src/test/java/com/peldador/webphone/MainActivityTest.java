/*
 * Checks MainActivity's launch, its handling of view intents and its WebView download listener,
 * driven through Phone. A launch must load the page and register both plugins. A tel or sip intent
 * at launch becomes a URL-encoded dial parameter on the page's URL. The same intent while running
 * is passed as a JSON string to DIAL_SCRIPT instead. Other schemes, and a main intent carrying
 * data, dial nothing. A download must queue a DownloadManager request into the Download directory,
 * or show a failure toast when DownloadManager refuses the URL.
 */
package com.peldador.webphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The fixed start of the script evaluated for a running dial; the expected line appends the
     * number as a JSON string and a closing parenthesis.
     */
    private static final String DIAL_SCRIPT = "script (function(n){ if (typeof offerDial === 'function' && typeof ua "
        + "!== 'undefined' && ua && ua.isRegistered()) offerDial(cleanDialTarget(n)); else location.href = "
        + "'https://app-host.example/app/?dial=' + encodeURIComponent(n); })(";

    @Test
    public void startLoadsThePageWithBothPlugins() throws Exception {
        Phone phone = new Phone((String) null);
        assertEquals("load https://app-host.example/app/", phone.launched.get(0));
        assertNotNull(phone.activity.getBridge().getPlugin("AudioRouting"));
        assertNotNull(phone.activity.getBridge().getPlugin("CallService"));
    }

    @Test
    public void telIntentAtLaunchLoadsTheDialUrl() throws Exception {
        // The number is URL-encoded into the query: "+" becomes %2B and the space %20.
        assertTrue(new Phone("tel:+1 555").launched
            .contains("load https://app-host.example/app/?dial=%2B1%20555"));
    }

    @Test
    public void telIntentWhileRunningEvaluatesTheDialScript() throws Exception {
        // The # is written %23 so Uri.parse keeps it in the number rather than taking it as a
        // fragment; the script receives it decoded.
        assertEquals(List.of(DIAL_SCRIPT + "\"+1 555#\")"), new Phone((String) null).step("intent=tel:+1 555%23"));
    }

    @Test
    public void downloadIsQueuedIntoDownloads() throws Exception {
        List<String> out = new Phone((String) null).step("download=https://example.org/files/report.pdf");
        assertEquals("toast Downloading report.pdf", out.get(0));
        // The destination ends in the Download directory with the URL's last path segment as file
        // name.
        assertTrue(out.get(1), out.get(1).matches("download \"report.pdf\" file:.*/Download/report.pdf"));
    }

    // dialNumberFrom's branches and the download's error path

    @Test
    public void sipIntentAtLaunchDialsUserAtHost() throws Exception {
        // A sip URI dials user@host, with @ encoded as %40.
        assertTrue(new Phone("sip:alice@example.org").launched
            .contains("load https://app-host.example/app/?dial=alice%40example.org"));
    }

    @Test
    public void httpIntentIsNotDialed() throws Exception {
        // An https intent gives no output at all: no load, no script.
        assertEquals(List.of(), new Phone((String) null).step("intent=https://example.org/call"));
    }

    @Test
    public void mainIntentWithANumberIsNotDialed() throws Exception {
        // ACTION_MAIN with tel data loads the plain page, and no line mentions dialling.
        List<String> out = new Phone(new Intent(Intent.ACTION_MAIN, Uri.parse("tel:555"))).launched;
        assertEquals("load https://app-host.example/app/", out.get(0));
        assertTrue(out.stream().noneMatch(line -> line.contains("dial")));
    }

    @Test
    public void downloadThatCannotBeQueuedShowsDownloadFailed() throws Exception {
        // DownloadManager refuses a non-HTTP scheme, and its exception message follows the failure
        // prefix in the toast.
        assertEquals(List.of("toast Download failed: Can only download HTTP/HTTPS URIs: ftp://example.org/a"),
            new Phone((String) null).step("download=ftp://example.org/a"));
    }
}
