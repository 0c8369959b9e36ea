/*
 * Drives MainActivity under Robolectric and turns what it does into text lines. Each constructor
 * clears static state left by an earlier Phone and launches a new activity. It then sets up the
 * device's audio devices and proximity support, and settles and reports once to fill launched.
 * After that, each step makes one change, settles, and reports. settle runs the Bridge thread and
 * main looper and plays the system's part in starting and stopping services. report turns the
 * WebView log, notifications, started activities, toasts, downloads, audio state and wake locks
 * into lines. Counters and last-seen snapshots kept between reports make each report list only
 * what is new or changed since the previous one.
 */
package com.peldador.webphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's part around the app under Robolectric, for the launcher and the tests: a device with what
 * a phone has, the system that launches MainActivity and runs the services it asks for, and the page
 * and the user, whose actions come in as steps. After each step {@link #report()} tells what the app
 * did, one line each.
 */
public class Phone {
    /**
     * Indexed by AudioManager.getMode(), whose values 0 to 3 are these modes in this order; any
     * other mode value would throw in report.
     */
    private static final String[] MODES = {"NORMAL", "RINGTONE", "IN_CALL", "IN_COMMUNICATION"};
    /**
     * The script prefix through which the Capacitor bridge sends a result to the page; report
     * parses the JSON between it and the closing parenthesis.
     */
    private static final String FROM_NATIVE = "script window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /** What the app did at launch. */
    public final List<String> launched;
    /**
     * The application shadow, which queues the services started and stopped and the activities
     * started, each taken once.
     */
    private final ShadowApplication system;
    /**
     * Running services, keyed by component class name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Callback id to event name for each addListener call, so later messages on that id count as
     * events rather than replies.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Notifications as last reported, keyed tag/id or id alone, mapped to their printed text; each
     * report replaces the map.
     */
    private Map<String, String> notifications = new TreeMap<>();
    /**
     * callbackId and startId count up for each plugin call and each start command; scripts and
     * toasts count the log entries and toasts already reported.
     */
    private int callbackId, startId, scripts, toasts;
    /**
     * Index of the next DownloadManager request to report.
     */
    private long downloads;
    /**
     * The last reported audio and wake-lock lines; audio starts empty, so the launch report always
     * includes an audio line, while no locks held gives no wakelocks line.
     */
    private String audio = "", wakeLocks = "[]";

    /** Launches MainActivity with {@code ACTION_VIEW} and data, or as from the launcher icon when null. */
    public Phone(String data) throws Exception {
        this(data == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
    }

    /** Launches MainActivity with that intent, in a new process. */
    public Phone(Intent intent) throws Exception {
        // The service's running flag is static and shared by every Phone in the JVM, so it is
        // cleared for the new process.
        CallForegroundService.running = false;
        // A current WebView provider package is registered before the activity is built, so it is
        // in place when the Bridge starts.
        PackageInfo webViewProvider = new PackageInfo();
        webViewProvider.packageName = "com.google.android.webview";
        webViewProvider.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewProvider);
        // Duration 30000 ms and no preparation delay for the default ringtone, so
        // ShadowMediaPlayer knows that source when the app plays it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI),
            new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // The list of wake locks is static, so locks made by an earlier Phone are dropped.
        RecordingPowerManager.CREATED.clear();
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        system = shadowOf(activity.getApplication());
        // The device abilities are set after setup; a test can still override them before its
        // first step.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(activity.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        // Work queued during launch finishes before the first report, which becomes launched.
        settle();
        launched = report();
    }

    /**
     * Runs one step: {@code Plugin.method[={json}]}, {@code intent=URI}, {@code tap=LABEL}, {@code alarm},
     * {@code network[=off|on]} or {@code download=URL}; returns what the app did.
     */
    public List<String> step(String step) throws Exception {
        // Only the first '=' splits, so any '=' inside the JSON stays in the value.
        int eq = step.indexOf('=');
        String name = eq < 0 ? step : step.substring(0, eq);
        String value = eq < 0 ? "" : step.substring(eq + 1);
        switch (name) {
            case "intent":
                // The activity is already running, so the intent arrives through newIntent.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                break;
            case "tap":
                tap(value);
                break;
            case "alarm":
                AlarmManager alarms = service(CallForegroundService.class).getSystemService(AlarmManager.class);
                // Fires the earliest alarm the running call service scheduled; service throws when
                // that service is not running.
                shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
                break;
            case "network":
                // Robolectric tells the callbacks: onLost as the default network goes, onAvailable as it comes.
                ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
                // A bare network step runs both lines, so the network goes down and comes back;
                // "off" or "on" runs only one.
                if (!value.equals("on")) shadowOf(cm).setDefaultNetworkActive(false);
                if (!value.equals("off")) shadowOf(cm).setDefaultNetworkActive(true);
                break;
            case "download":
                // Calls the listener the app set on the WebView, passing the WebView's user agent,
                // no content disposition or MIME type, and length 0.
                shadowOf(webView).getDownloadListener().onDownloadStart(
                    value, webView.getSettings().getUserAgentString(), null, null, 0);
                break;
            default:
                // Any other name must have the form Plugin.method.
                if (!name.contains(".")) throw new IllegalArgumentException("Unknown step: " + step);
                // The limit of 2 keeps any further dots in the method name.
                String[] pluginMethod = name.split("\\.", 2);
                // No value means empty options.
                JSONObject options = new JSONObject(value.isEmpty() ? "{}" : value);
                // Each plugin call gets the next id, starting at 1.
                String id = String.valueOf(++callbackId);
                if (pluginMethod[1].equals("addListener")) listeners.put(id, options.optString("eventName"));
                ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                    new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginMethod[0])
                        .put("methodName", pluginMethod[1]).put("options", options).toString());
        }
        // The plugin's work must finish before the report, or its reply would show up in a later
        // step.
        settle();
        return report();
    }

    /** The running service of that class; fails when it is not running. */
    public <T extends Service> T service(Class<T> type) {
        // Keyed by class name, as settle stores it.
        ServiceController<? extends Service> running = services.get(type.getName());
        if (running == null) throw new IllegalStateException(type.getSimpleName() + " is not running");
        return type.cast(running.get());
    }

    /** The user taps the action with that label on the notification that has it. */
    private void tap(String label) throws Exception {
        // Searches active notifications in order and stops at the first action with that label; a
        // notification without actions counts as having none.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            for (Notification.Action action : posted.getNotification().actions == null
                    ? new Notification.Action[0] : posted.getNotification().actions) {
                // contentEquals, because the title is a CharSequence.
                if (label.contentEquals(action.title)) {
                    // Sending the action's PendingIntent stands for the tap; the settle in step
                    // delivers what it starts.
                    action.actionIntent.send();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No notification action " + label);
    }

    /** Lets the Bridge's thread and the main looper run, and the system start and stop services. */
    public void settle() {
        // Each round's last part can queue more work, such as a service start posting to the
        // bridge, so three rounds run in turn.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // Posts a marker to the Bridge's thread and waits for it, so tasks queued there before
            // it have run; after 10 seconds the wait gives up and continues.
            activity.getBridge().execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // Advances the main looper's clock by half a second, so posts delayed up to that long
            // run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Stops are handled before starts, so a stop followed by a start in one round ends
            // with a fresh service.
            for (Intent stop; (stop = system.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(stop.getComponent().getClassName());
                if (running != null) running.destroy();
            }
            for (Intent start; (start = system.getNextStartedService()) != null; ) {
                ServiceController<? extends Service> running = services.get(start.getComponent().getClassName());
                // Only the first start builds and creates the service; later starts reach the
                // running one, as Android does.
                if (running == null) {
                    running = Robolectric.buildService(serviceClass(start), start).create();
                    services.put(start.getComponent().getClassName(), running);
                }
                // Each start command gets the next start id.
                running.withIntent(start).startCommand(0, ++startId);
            }
            // Runs what the start commands posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The service class comes from the intent's component; a missing class becomes an
            // IllegalArgumentException.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the app did since the last report, one line each. */
    public List<String> report() throws Exception {
        List<String> lines = new ArrayList<>();
        // The WebView's shadow must be RecordingWebView; its log holds every load and script in
        // order.
        List<String> log = ((RecordingWebView) Shadow.extract(webView)).log;
        // scripts marks how far the log has been reported, and the loop moves it to the end.
        for (; scripts < log.size(); scripts++) {
            String line = log.get(scripts);
            // Loads and other scripts are reported as logged.
            if (!line.startsWith(FROM_NATIVE)) {
                lines.add(line);
                continue;
            }
            // Cuts the prefix and the final ")" to leave the message JSON.
            JSONObject message = new JSONObject(line.substring(FROM_NATIVE.length(), line.length() - 1));
            String event = listeners.get(message.getString("callbackId"));
            String call = message.getString("pluginId") + "." + message.getString("methodName");
            // A rejected call reads error Plugin.method message.
            if (!message.getBoolean("success")) {
                lines.add("error " + call + " " + message.getJSONObject("error").optString("message"));
            } else {
                // With no data the line ends in {}, as in reply AudioRouting.playRingtone {}.
                Object data = message.has("data") ? message.get("data") : "{}";
                lines.add(event != null ? "event " + event + " " + data : "reply " + call + " " + data);
            }
        }

        // A TreeMap, so notification lines come out sorted by key.
        Map<String, String> shown = new TreeMap<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder text = new StringBuilder("\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            if (n.actions != null) {
                for (Notification.Action action : n.actions) text.append(" [").append(action.title).append("]");
            }
            // Tagged notifications are keyed tag/id, such as chat-bob/3001; untagged ones by id
            // alone, such as 1001.
            shown.put((posted.getTag() == null ? "" : posted.getTag() + "/") + posted.getId(), text.toString());
        }
        for (Map.Entry<String, String> entry : shown.entrySet()) {
            // Lines appear only for notifications that are new or whose text changed.
            if (!entry.getValue().equals(notifications.get(entry.getKey()))) {
                lines.add("notification " + entry.getKey() + " " + entry.getValue());
            }
        }
        // A notification reported before but no longer active is reported removed.
        for (String key : notifications.keySet()) {
            if (!shown.containsKey(key)) lines.add("notification " + key + " removed");
        }
        notifications = shown;

        // Drains the activities started since the last report, for example the permission request
        // with action and null data.
        for (Intent started; (started = system.getNextStartedActivity()) != null; ) {
            lines.add("activity " + started.getAction() + " " + started.getData());
        }
        // Only the latest toast's text is reported, even if several were shown since the last
        // report.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            lines.add("toast " + ShadowToast.getTextOfLatestToast());
        }
        ShadowDownloadManager downloadManager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Reports each queued download request once, by index.
        while (downloads < downloadManager.getRequestCount()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager.getRequest(downloads++));
            lines.add("download \"" + request.getTitle() + "\" " + request.getDestination());
        }

        AudioManager am = activity.getSystemService(AudioManager.class);
        AudioDeviceInfo device = am.getCommunicationDevice();
        // Names the communication device speaker, earpiece, other or none; a route to the speaker
        // reads audio mode=IN_COMMUNICATION speakerphone=false device=speaker.
        String now = "audio mode=" + MODES[am.getMode()] + " speakerphone=" + am.isSpeakerphoneOn()
            + " device=" + (device == null ? "none" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                ? "speaker" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "earpiece" : "other");
        // Assigns and reports the line only when it differs from the last one.
        if (!now.equals(audio)) lines.add(audio = now);
        TreeSet<String> held = new TreeSet<>();
        // Takes the tags of every lock still held, sorted and without duplicates; TreeSet's
        // toString gives the [a, b] form compared below.
        for (PowerManager.WakeLock lock : RecordingPowerManager.CREATED) {
            if (lock.isHeld()) held.add(shadowOf(lock).getTag());
        }
        if (!held.toString().equals(wakeLocks)) lines.add("wakelocks " + (wakeLocks = held.toString()));
        return lines;
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Keeps every URL loaded and script evaluated in the WebView, where Robolectric keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every load and script in order, read by Phone.report.
         */
        final List<String> log = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The super call keeps Robolectric's own record of the last URL.
            super.loadUrl(url);
            log.add("load " + url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            log.add("script " + script);
        }
    }

    /** Tells a new default-network callback of the current network at once, as Android does and Robolectric does not. */
    @Implements(ConnectivityManager.class)
    public static class ReplayingConnectivityManager extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
            super.registerDefaultNetworkCallback(callback, handler);
            // The current network is passed to the new callback at once, on the caller's thread
            // rather than through the handler.
            Network network = getActiveNetwork();
            if (network != null) callback.onAvailable(network);
        }
    }

    /** Keeps every wake lock made, where Robolectric keeps the last. */
    @Implements(PowerManager.class)
    public static class RecordingPowerManager extends ShadowPowerManager {
        /**
         * Static, so it is shared across Phones; each Phone constructor clears it.
         */
        static final List<PowerManager.WakeLock> CREATED = new ArrayList<>();

        @Implementation
        @Override
        protected PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
            // The lock is made as Robolectric makes it, then kept so report can check whether it
            // is held.
            PowerManager.WakeLock lock = super.newWakeLock(levelAndFlags, tag);
            CREATED.add(lock);
            return lock;
        }
    }
}
