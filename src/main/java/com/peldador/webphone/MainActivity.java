package com.peldador.webphone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String APP_URL = "https://app-host.example/app/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before super.onCreate() so the Bridge sees them during init.
        registerPlugin(AudioRoutingPlugin.class);
        registerPlugin(CallServicePlugin.class);
        super.onCreate(savedInstanceState);
        setupDownloads();

        // Launched from the OS dialer / a tel: link? Dial the number once the page loads.
        String number = dialNumberFrom(getIntent());
        if (number != null) {
            // Uri.encode percent-escapes the number so characters like "+" and "#" survive in the
            // query, e.g. "+1 555" becomes "%2B1%20555".
            getBridge().getWebView().loadUrl(APP_URL + "?dial=" + Uri.encode(number));
        }
    }

    /** App already running and a tel:/dial intent arrived. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String number = dialNumberFrom(intent);
        if (number == null) return;
        // If the page is live and registered, ask it to place the call now;
        // otherwise fall back to a full load with ?dial=.
        final String js = "(function(n){ if (typeof offerDial === 'function' && typeof ua !== 'undefined' && ua && ua.isRegistered()) offerDial(cleanDialTarget(n)); else location.href = '" + APP_URL + "?dial=' + encodeURIComponent(n); })(" + JSONObject.quote(number) + ")";
        // evaluateJavascript must run on the WebView's thread, hence the post.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    /** Extract the number/URI from a tel:, sip:, or dial intent. */
    private String dialNumberFrom(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)
                && !Intent.ACTION_DIAL.equals(action)
                && !Intent.ACTION_CALL.equals(action)) return null;
        Uri data = intent.getData();
        String scheme = data.getScheme();
        // The scheme is matched case-insensitively, and any other scheme is ignored. For
        // "tel:+15551234" the result is "+15551234"; for sip it is user@host.
        if (!"tel".equalsIgnoreCase(scheme) && !"sip".equalsIgnoreCase(scheme)) return null;
        return data.getSchemeSpecificPart(); // number, or user@host for sip:
    }

    private void setupDownloads() {
        // Save WebView downloads to the shared Downloads folder via DownloadManager.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setMimeType(mimetype);
                request.addRequestHeader("User-Agent", userAgent);
                request.setTitle(filename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name comes from guessFileName, using the URL, Content-Disposition and
                // MIME type, and lands in the shared public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager != null) {
                    manager.enqueue(request);
                }
                Toast.makeText(this, "Downloading " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
