package com.peldador.webphone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the app running when it is backgrounded
 * or the screen is off, shows an ongoing status notification and sends
 * periodic keepalive and network-change broadcasts to the app.
 *
 * START_STICKY: if the OS kills the service, it will attempt to restart it.
 */
public class CallForegroundService extends Service {

    /** Set true onCreate, false onDestroy. */
    static volatile boolean running = false;

    /**
     * The same ID must be used for channel creation and for the notification builder.
     */
    public static final String CHANNEL_ID = "webphone_service";
    /**
     * Every startForeground uses this ID, so status updates replace the one notification instead
     * of adding more.
     */
    public static final int    NOTIFICATION_ID = 1001;

    /**
     * Optional intent extra: a human-readable status string (e.g. "Idle",
     * "On Call"). Updates the running notification without stopping the
     * service.
     */
    public static final String EXTRA_STATUS = "status";

    /**
     * Shown when the first start intent has no EXTRA_STATUS.
     */
    private String statusText = "Starting...";

    // ---- Connection keepalive -----------------------------------------
    //   * Every ~4 min an allow-while-idle alarm holds a wake lock and
    //     broadcasts ACTION_TICK.
    //   * Default-network changes broadcast ACTION_NETWORK.
    // Both broadcasts are restricted to this app's package.
    public static final String ACTION_TICK    = "com.peldador.webphone.KEEPALIVE_TICK";
    public static final String ACTION_NETWORK = "com.peldador.webphone.NETWORK_CHANGED";
    public static final String ACTION_ALARM   = "com.peldador.webphone.KEEPALIVE_ALARM";
    /**
     * 4 * 60 * 1000 = 240000 ms between keepalive ticks.
     */
    private static final long KEEPALIVE_MS = 4 * 60 * 1000L;
    /**
     * 25000 ms is the timeout on each tick's wake lock, after which it releases by itself.
     */
    private static final long WAKE_MS      = 25 * 1000L;

    private PowerManager.WakeLock wakeLock;
    // Partial wake lock held for the service's entire life.
    private PowerManager.WakeLock readyLock;
    private BroadcastReceiver alarmReceiver;
    private ConnectivityManager.NetworkCallback netCallback;
    // The default-network callback fires once right when registered if a default
    // network exists. Swallow that first event; only later onAvailable events are relayed.
    private boolean firstNetworkCallback = true;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        createChannel();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntraPhone:keepalive");
            // Not reference-counted: repeated timed acquires do not stack, and one release or
            // timeout frees it.
            wakeLock.setReferenceCounted(false);

            // Always-held partial wake lock, acquired now and held until
            // onDestroy.
            readyLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntraPhone:ready");
            readyLock.setReferenceCounted(false);
            try { readyLock.acquire(); } catch (Exception ignore) {}
        }

        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                wakeAndTell(ACTION_TICK);
                // Allow-while-idle alarms fire once, so each tick has to arm the next. cancelAlarm
                // in onDestroy ends the chain.
                scheduleAlarm(); // re-arm the next tick
            }
        };
        IntentFilter f = new IntentFilter(ACTION_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The alarm's PendingIntent is sent under this app's identity, so it still reaches a
            // non-exported receiver.
            registerReceiver(alarmReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, f);
        }

        // The receiver is registered before the first alarm is armed, so the first tick cannot be
        // missed.
        watchNetwork();
        scheduleAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null when the OS restarts a sticky service after process death.
        if (intent == null) {
            // START_STICKY restarts deliver a null intent; the status text records that no call
            // state is known.
            statusText = "Not connected - tap to open Intra Phone";
        } else if (intent.hasExtra(EXTRA_STATUS)) {
            statusText = intent.getStringExtra(EXTRA_STATUS);
        }
        Notification notification = buildNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 requires a foreground service type.
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // This causes the null-intent restart handled above.
        return START_STICKY;
    }

    /**
     * Briefly hold the wake lock and broadcast the given action to this app.
     */
    private void wakeAndTell(String action) {
        try { if (wakeLock != null) wakeLock.acquire(WAKE_MS); } catch (Exception ignore) {}
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /** (Re-)arm the keepalive alarm. Uses allow-while-idle so it still
     *  fires while the device is idle. */
    private void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        // Request code 10 and an equal intent yield the same PendingIntent, so re-arming replaces
        // the pending alarm rather than adding one.
        PendingIntent pi = PendingIntent.getBroadcast(
            this, 10,
            new Intent(ACTION_ALARM).setPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Elapsed realtime keeps counting through sleep, and WAKEUP wakes the device. The system
        // may still defer idle alarms, so ticks are at least 4 min apart, not exact.
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + KEEPALIVE_MS,
            pi
        );
    }

    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        // Must match the PendingIntent in scheduleAlarm exactly, or the cancel finds nothing.
        am.cancel(PendingIntent.getBroadcast(
            this, 10,
            new Intent(ACTION_ALARM).setPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
    }

    /** Watch the default network and broadcast ACTION_NETWORK whenever it
     *  becomes available again or changes. */
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The registration-time replay of the current network isn't a
                // change — skip it.
                if (firstNetworkCallback) { firstNetworkCallback = false; return; }
                // This is reached only after the swallowed first event, after a loss, or when no
                // network existed at registration.
                wakeAndTell(ACTION_NETWORK);
            }
            @Override
            public void onLost(Network network) {
                // After a loss, the next availability is a real change.
                firstNetworkCallback = false;
            }
        };
        // With no default network there is no registration-time replay to swallow.
        firstNetworkCallback = cm.getActiveNetwork() != null;
        // On failure no network broadcasts are sent; onDestroy's unregister is guarded the same
        // way.
        try { cm.registerDefaultNetworkCallback(netCallback); } catch (Exception ignore) {}
    }

    private Notification buildNotification() {
        // Tap the notification → bring the Activity back to foreground
        Intent openIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to launch from a notification. SINGLE_TOP reuses the activity if it
        // is already on top.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Intra Phone")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private void createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "WebPhone Service",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Keeps the phone registered so it can receive calls");
        nm.createNotificationChannel(ch);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The flag is cleared before cleanup, so readers see the service as stopped as early as
        // possible.
        running = false;
        cancelAlarm();
        // Every cleanup step swallows its own exception so the later steps still run.
        try { unregisterReceiver(alarmReceiver); } catch (Exception ignore) {}
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && netCallback != null) {
            try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignore) {}
        }
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignore) {}
        try { if (readyLock != null && readyLock.isHeld()) readyLock.release(); } catch (Exception ignore) {}
        super.onDestroy();
    }
}
