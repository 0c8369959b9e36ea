/*
 * Connects the web app's JavaScript to Android notification, service and power APIs for incoming
 * calls and messages. load creates two notification channels and registers a receiver. That
 * receiver turns answer/decline broadcasts into "incomingCallAction" events and tick/network
 * broadcasts into "keepAlive"/"networkChanged" events. showIncomingCallNotification posts the call
 * notification, whose buttons send those answer/decline broadcasts back to the receiver, so load
 * has to run before it. Start, stop and status methods drive CallForegroundService through
 * intents, and the two settings-prompt methods share one preferences file that records when each
 * prompt was already opened.
 */
package com.peldador.webphone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Registers under the JS name "CallService"; the "notifications" alias maps to POST_NOTIFICATIONS
 * so requestNotificationPermission can check and request it by alias.
 */
@CapacitorPlugin(
    name = "CallService",
    permissions = {
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
    }
)
public class CallServicePlugin extends Plugin {
    // Shared by createCallChannel and the incoming-call builder; on API 26+ the notification lands
    // in this channel only after load has created it.
    public static final String CALL_CHANNEL_ID = "webphone_incoming_call";
    // Fixed ID with no tag, so the receiver, dismissIncomingCallNotification and a repeated
    // showIncomingCallNotification all address one notification; a second call replaces the first
    // instead of stacking.
    public static final int CALL_NOTIFICATION_ID = 2001;
    // The notification buttons fire these actions and the receiver's filter matches the same
    // strings, so both sides change together.
    public static final String ACTION_ANSWER = "com.peldador.webphone.ACTION_ANSWER";
    public static final String ACTION_DECLINE = "com.peldador.webphone.ACTION_DECLINE";
    // Used by showMessageNotification; created alongside the call channel.
    public static final String MSG_CHANNEL_ID = "webphone_messages";

    // Kept so handleOnDestroy can unregister the same instance that load registered.
    private BroadcastReceiver actionReceiver;

    @Override
    public void load() {
        // Creating a channel whose ID already exists keeps the importance the user set, so
        // repeating this on every load does not undo user choices.
        createCallChannel();

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clear the incoming-call notification on real call actions only;
                // keepalive and network-change broadcasts must not clear other notifications.
                String action = intent.getAction();
                if (!CallForegroundService.ACTION_TICK.equals(action)
                        && !CallForegroundService.ACTION_NETWORK.equals(action)) {
                    NotificationManager nm = (NotificationManager)
                        getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
                }
                // Tick and network actions return here, so they never reach the log or the
                // answer/decline branch below.
                if (CallForegroundService.ACTION_TICK.equals(action)) {
                    notifyListeners("keepAlive", new JSObject());
                    return;
                }
                if (CallForegroundService.ACTION_NETWORK.equals(action)) {
                    notifyListeners("networkChanged", new JSObject());
                    return;
                }
                // Logs whether JS has subscribed yet, which helps tell a missing broadcast apart
                // from an event sent with nobody listening.
                Log.i("CallServicePlugin", "actionReceiver.onReceive: " + action
                    + " (hasListeners=" + hasListeners("incomingCallAction") + ")");
                JSObject data = new JSObject();
                // Answer and decline become the payloads {action:"answer"} and {action:"decline"}
                // on the same event name.
                if (ACTION_ANSWER.equals(action)) {
                    data.put("action", "answer");
                    notifyListeners("incomingCallAction", data);
                } else if (ACTION_DECLINE.equals(action)) {
                    data.put("action", "decline");
                    notifyListeners("incomingCallAction", data);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ANSWER);
        filter.addAction(ACTION_DECLINE);
        // Keepalive tick, forwarded to JS as "keepAlive".
        filter.addAction(CallForegroundService.ACTION_TICK);
        // Connectivity change, forwarded to JS as "networkChanged".
        filter.addAction(CallForegroundService.ACTION_NETWORK);
        
        // On API 33+ the receiver is registered as not exported, so only broadcasts from inside
        // the app, such as the package-targeted PendingIntents below, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(actionReceiver, filter);
        }
    }

    @PluginMethod
    public void startCallService(PluginCall call) {
        // On API 26+ startForegroundService is used, and the platform then expects the service to
        // call startForeground shortly after starting.
        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
        // Resolves as soon as the start request is sent, not when the service is actually up.
        call.resolve();
    }

    @PluginMethod
    public void setServiceStatus(PluginCall call) {
        // A missing key defaults to empty text, which the check below treats as nothing to send.
        String text = call.getString("text", "");
        // Sends only while the service reports running, so this method never starts the service
        // itself; startService on a running service just delivers the new intent to it.
        if (CallForegroundService.running && text != null && !text.isEmpty()) {
            try {
                Intent i = new Intent(getContext(), CallForegroundService.class);
                // Caps the status at 80 characters, e.g. a 120-character text is cut to its first
                // 80.
                if (text.length() > 80) text = text.substring(0, 80);
                i.putExtra(CallForegroundService.EXTRA_STATUS, text);
                getContext().startService(i);
            } catch (Exception e) {
                // Failures are only logged; the JS call still resolves.
                Log.w("CallServicePlugin", "setServiceStatus: " + e.getMessage());
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject r = new JSObject();
            r.put("version", pi.versionName);
            // On API 28+ the 64-bit long version code is returned; older versions fall back to the
            // int versionCode field.
            r.put("build", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
            // Install and update times are epoch milliseconds as reported by PackageManager.
            r.put("installed", pi.firstInstallTime);
            r.put("updated", pi.lastUpdateTime);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("app info: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopCallService(PluginCall call) {
        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        getContext().stopService(serviceIntent);
        call.resolve();
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // If already granted, the call resolves at once; otherwise Capacitor shows the prompt and
        // later calls notificationPermsCallback by its name.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermsCallback");
        } else {
            call.resolve();
        }
    }

    @PermissionCallback
    private void notificationPermsCallback(PluginCall call) {
        // Resolves with no data whatever the user chose; the caller must check the permission
        // state itself to learn the outcome.
        call.resolve();
    }

    // Preferences file and flags shared by the two settings-prompt methods below.
    private static final String PREFS_NAME = "webphone_prefs";
    private static final String PREF_ASKED_BATTERY_OPT = "asked_battery_optimization";
    private static final String PREF_ASKED_FSI = "asked_full_screen_intent";

    /**
     * Open the system "ignore battery optimization" prompt for this app, so
     * Android does not restrict it when idle. This only opens the system
     * dialog; the user still has to allow it there.
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            // A null PowerManager is treated like "nothing to ask" and the call resolves.
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            String pkg = getContext().getPackageName();
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean alreadyAsked = prefs.getBoolean(PREF_ASKED_BATTERY_OPT, false);
            // Skip if already exempt, or if we already prompted once.
            if (pm == null || pm.isIgnoringBatteryOptimizations(pkg) || alreadyAsked) {
                call.resolve();
                return;
            }
            // The flag is written before startActivity, so a failed launch or a cancelled dialog
            // still counts as asked and the prompt is not retried.
            prefs.edit().putBoolean(PREF_ASKED_BATTERY_OPT, true).apply();
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI names this app so the dialog targets it directly.
            i.setData(Uri.parse("package:" + pkg));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not request battery optimization exemption: " + e.getMessage());
        }
    }

    @PluginMethod
    public void showIncomingCallNotification(PluginCall call) {
        // Shown as the notification text; "Unknown" when the key is absent.
        String from = call.getString("from", "Unknown");

        // These flags bring an existing MainActivity to the front, clearing activities above it,
        // instead of stacking a new copy.
        Intent activityIntent = new Intent(getContext(), MainActivity.class);
        activityIntent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // Request codes 0, 1, 2 here and 3 in showMessageNotification keep the PendingIntents
        // distinct; FLAG_UPDATE_CURRENT reuses each on repeat calls, and API 31+ requires an
        // explicit mutability flag.
        PendingIntent contentPi = PendingIntent.getActivity(
            getContext(), 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // setPackage makes the broadcast explicit to this app, which lets the non-exported
        // receiver receive it on API 33+.
        Intent answerIntent = new Intent(ACTION_ANSWER).setPackage(getContext().getPackageName());
        PendingIntent answerPi = PendingIntent.getBroadcast(
            getContext(), 1, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent declineIntent = new Intent(ACTION_DECLINE).setPackage(getContext().getPackageName());
        PendingIntent declinePi = PendingIntent.getBroadcast(
            getContext(), 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Decline is added before Answer, so it appears first in the action row.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setContentText(from)
            // CATEGORY_CALL plus full-screen intent lets Android show the incoming-call
            // screen immediately, even when the lock screen is active.
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(contentPi, true)
            .setContentIntent(contentPi)
            .addAction(0, "Decline", declinePi)
            .addAction(0, "Answer", answerPi);

        NotificationManager nm = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before the screen wake below, so the alert is already in place when the display
        // turns on.
        if (nm != null) nm.notify(CALL_NOTIFICATION_ID, builder.build());

        // Wake the screen explicitly for 30 seconds if it is off.
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // Wakes only when the screen is not interactive; a screen that is already on is left
            // alone.
            if (pm != null && !pm.isInteractive()) {
                // ACQUIRE_CAUSES_WAKEUP turns the display on when the lock is taken;
                // ON_AFTER_RELEASE keeps it lit briefly after release.
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock wl = pm.newWakeLock(flags, "IntraPhone:incoming");
                // The timed acquire releases itself after 30,000 ms, so the lock reference is not
                // stored and never released by hand.
                wl.acquire(30_000L);
            }
        } catch (Exception e) {
            Log.w("CallServicePlugin", "screen wake failed: " + e.getMessage());
        }

        // Resolves even when NotificationManager was null and nothing was posted.
        call.resolve();
    }

    /**
     * Open the system "full-screen alerts" screen for this app so the user can
     * enable it -- required on Android 14+ for an incoming call to appear as a
     * full-screen alert instead of a plain notification. Prompts at most once.
     */
    @PluginMethod
    public void requestFullScreenPermission(PluginCall call) {
        try {
            // UPSIDE_DOWN_CAKE == Android 14 == API 34.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm = (NotificationManager)
                    getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                boolean alreadyAsked = prefs.getBoolean(PREF_ASKED_FSI, false);
                // Skip if already granted, or if we already prompted once.
                if (nm != null && !nm.canUseFullScreenIntent() && !alreadyAsked) {
                    // As with the battery prompt, the flag is set before launching, so only the
                    // first eligible call opens the screen.
                    prefs.edit().putBoolean(PREF_ASKED_FSI, true).apply();
                    Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    i.setData(Uri.parse("package:" + getContext().getPackageName()));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the full-screen alert setting: " + e.getMessage());
        }
    }

    /**
     * Local notification for an incoming message / missed call / voicemail,
     * shown by the native plugin.
     */
    @PluginMethod
    public void showMessageNotification(PluginCall call) {
        String title = call.getString("title", "Intra Phone");
        String body = call.getString("body", "");
        // The tag plus the fixed ID 3001 decides replacement: two posts with tag "msg" leave only
        // the latest, while "msg" and "vm" would both stay.
        String tag = call.getString("tag", "msg");

        Intent activityIntent = new Intent(getContext(), MainActivity.class);
        activityIntent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // Request code 3 keeps this PendingIntent separate from the call notification's content
        // intent, which uses code 0 with an equal Intent.
        PendingIntent contentPi = PendingIntent.getActivity(
            getContext(), 3, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), MSG_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPi);

        NotificationManager nm = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Same ID as other messages but keyed by tag, so these never collide with the untagged
        // call notification 2001.
        if (nm != null) nm.notify(tag, 3001, builder.build());
        call.resolve();
    }

    @PluginMethod
    public void dismissIncomingCallNotification(PluginCall call) {
        NotificationManager nm = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the untagged call ID; tagged message notifications stay visible.
        if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
        call.resolve();
    }

    private void createCallChannel() {
        // Channels exist only on API 26+; older versions rely on the builder priorities instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getContext()
                .getSystemService(NotificationManager.class);
            NotificationChannel callChannel = new NotificationChannel(
                CALL_CHANNEL_ID,
                "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Incoming call alerts");
            callChannel.enableVibration(true);
            // Allow call alerts to bypass Do Not Disturb.
            callChannel.setBypassDnd(true);
            nm.createNotificationChannel(callChannel);

            NotificationChannel msgChannel = new NotificationChannel(
                MSG_CHANNEL_ID,
                "Messages and missed calls",
                NotificationManager.IMPORTANCE_HIGH
            );
            msgChannel.setDescription("Chat messages, texts, missed calls and voicemail");
            // Unlike the call channel, this one keeps default vibration and does not bypass Do Not
            // Disturb.
            nm.createNotificationChannel(msgChannel);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (actionReceiver != null) {
            // Any unregister error is swallowed so super.handleOnDestroy still runs.
            try { getContext().unregisterReceiver(actionReceiver); } catch (Exception e) {}
        }
        super.handleOnDestroy();
    }
}
