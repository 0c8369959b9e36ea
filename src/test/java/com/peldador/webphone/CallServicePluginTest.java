/*
 * Checks the CallService plugin and the foreground service it has the system start. Phone steps
 * send plugin calls, fire the service's scheduled alarm, turn the network off and on, or tap
 * notification actions. Phone runs the services the app starts and stops. It reports notifications
 * by id (with tag), held wake locks, started activities, and messages sent to ids registered with
 * addListener as events. Tests cover the service notification 1001, the incoming-call notification
 * 2001 and its two actions, and tagged message notifications. They also cover the permission and
 * settings prompts, the status-text rules, and the service's sticky restart and stop.
 */
package com.peldador.webphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallServicePluginTest {
    /**
     * The incoming-call notification as Phone.report prints it: title, caller, then each action
     * label in brackets, which are also the labels a tap step matches.
     */
    private static final String ACTIONS = "\"Incoming call\" \"alice\" [Decline] [Answer]";

    @Test
    public void callServiceRunsWithItsNotificationAndStatus() throws Exception {
        Phone phone = new Phone((String) null);
        // Starting posts the service notification 1001 with its starting text and holds one wake
        // lock.
        assertEquals(List.of("reply CallService.startCallService {}", "notification 1001 \"Intra Phone\" \"Starting...\"",
            "wakelocks [IntraPhone:ready]"), phone.step("CallService.startCallService"));
        // The status replaces the text of the same notification id, so only that line changes.
        assertEquals(List.of("reply CallService.setServiceStatus {}", "notification 1001 \"Intra Phone\" \"On call\""),
            phone.step("CallService.setServiceStatus={\"text\":\"On call\"}"));
        // Stopping removes notification 1001 and releases the wake lock, which leaves the held
        // list empty.
        assertEquals(List.of("reply CallService.stopCallService {}", "notification 1001 removed", "wakelocks []"),
            phone.step("CallService.stopCallService"));
    }

    @Test
    public void keepaliveAndNetworkChangesReachThePage() throws Exception {
        Phone phone = new Phone((String) null);
        // Listeners are registered before the events happen; Phone records each addListener call's
        // id so later messages on that id are reported as events.
        phone.step("CallService.addListener={\"eventName\":\"keepAlive\"}");
        phone.step("CallService.addListener={\"eventName\":\"networkChanged\"}");
        assertEquals(List.of("reply CallService.startCallService {}", "notification 1001 \"Intra Phone\" \"Starting...\"",
            "wakelocks [IntraPhone:ready]"), phone.step("CallService.startCallService"));
        // Firing the scheduled alarm sends keepAlive and holds a second lock; the tags come out
        // sorted because Phone collects them in a TreeSet.
        assertEquals(List.of("event keepAlive {}", "wakelocks [IntraPhone:keepalive, IntraPhone:ready]"),
            phone.step("alarm"));
        // A bare network step takes the default network down and brings it back, and the page
        // hears networkChanged.
        assertEquals(List.of("event networkChanged {}"), phone.step("network"));

        // Started with no network, the first network to come up is a change too.
        phone.step("CallService.stopCallService");
        // The network goes off before the service starts, so the service begins with no network.
        phone.step("network=off");
        phone.step("CallService.startCallService");
        // Turning it on alone yields networkChanged, and the held list again shows the keepalive
        // lock beside the ready lock.
        assertEquals(List.of("event networkChanged {}", "wakelocks [IntraPhone:keepalive, IntraPhone:ready]"),
            phone.step("network=on"));
    }

    @Test
    public void incomingCallAnswerRemovesItAndTellsThePage() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.addListener={\"eventName\":\"incomingCallAction\"}");
        // The call notification 2001 carries both actions.
        assertEquals(List.of("reply CallService.showIncomingCallNotification {}", "notification 2001 " + ACTIONS),
            phone.step("CallService.showIncomingCallNotification={\"from\":\"alice\"}"));
        // The tap sends the Answer action's PendingIntent; the page gets the answer action on its
        // listener id and the notification is removed.
        assertEquals(List.of("event incomingCallAction {\"action\":\"answer\"}", "notification 2001 removed"),
            phone.step("tap=Answer"));
        // A second notification is posted so that dismissing it can be checked.
        phone.step("CallService.showIncomingCallNotification={\"from\":\"alice\"}");
        // Dismissing removes 2001 along with the reply.
        assertEquals(List.of("reply CallService.dismissIncomingCallNotification {}", "notification 2001 removed"),
            phone.step("CallService.dismissIncomingCallNotification"));
    }

    @Test
    public void messageNotificationIsOnePerTag() throws Exception {
        Phone phone = new Phone((String) null);
        // The first message is posted under this tag.
        phone.step("CallService.showMessageNotification={\"title\":\"Bob\",\"body\":\"hi\",\"tag\":\"chat-bob\"}");
        // The same tag replaces the earlier one: report keys tagged notifications as tag/id, and
        // only the changed text appears.
        assertEquals(List.of("reply CallService.showMessageNotification {}", "notification chat-bob/3001 \"Bob\" \"there?\""),
            phone.step("CallService.showMessageNotification={\"title\":\"Bob\",\"body\":\"there?\",\"tag\":\"chat-bob\"}"));
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() throws Exception {
        Phone phone = new Phone((String) null);
        // Without POST_NOTIFICATIONS the plugin opens the system permission request, whose intent
        // has no data, and no reply comes yet.
        assertEquals(List.of("activity android.content.pm.action.REQUEST_PERMISSIONS null"),
            phone.step("CallService.requestNotificationPermission"));
        // The request Robolectric recorded gives the request code and permissions needed to answer
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The test answers as the system would: it grants the permission, then hands the result to
        // the activity.
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // settle lets the plugin resolve the call it held, and report then shows the reply.
        phone.settle();
        assertEquals(List.of("reply CallService.requestNotificationPermission {}"), phone.report());
    }

    @Test
    public void appInfoGivesTheManifestVersion() throws Exception {
        String reply = new Phone((String) null).step("CallService.getAppInfo").get(0);
        // Only the prefix is checked, since the installed value is not fixed in this test.
        assertTrue(reply, reply.startsWith("reply CallService.getAppInfo {\"version\":\"1.0\",\"build\":1,\"installed\":"));
    }

    // setServiceStatus' rules, the receiver, the prompts and the service's restart and end

    @Test
    public void statusIsIgnoredWhileTheServiceIsNotRunning() throws Exception {
        // No service is running, so no notification changes and only the reply comes back.
        assertEquals(List.of("reply CallService.setServiceStatus {}"),
            new Phone((String) null).step("CallService.setServiceStatus={\"text\":\"On call\"}"));
    }

    @Test
    public void emptyStatusIsIgnored() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.startCallService");
        // An empty text leaves notification 1001 as it was, so the step reports nothing but the
        // reply.
        assertEquals(List.of("reply CallService.setServiceStatus {}"),
            phone.step("CallService.setServiceStatus={\"text\":\"\"}"));
    }

    @Test
    public void statusIsCutTo80Characters() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.startCallService");
        // The text sent is 82 characters, "yz" after 80 x's; the notification shows only the first
        // 80.
        String text = "x".repeat(80);
        // get(1) is the notification line that follows the reply.
        assertEquals("notification 1001 \"Intra Phone\" \"" + text + "\"",
            phone.step("CallService.setServiceStatus={\"text\":\"" + text + "yz\"}").get(1));
    }

    @Test
    public void keepaliveAndNetworkLeaveTheCallNotificationAndDeclineRemovesIt() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.addListener={\"eventName\":\"incomingCallAction\"}");
        phone.step("CallService.startCallService");
        phone.step("CallService.showIncomingCallNotification={\"from\":\"alice\"}");
        // Neither the alarm nor the network change removes notification 2001, so its Decline
        // action can still be tapped.
        phone.step("alarm");
        phone.step("network");
        // Decline reaches the page as the decline action and removes the notification.
        assertEquals(List.of("event incomingCallAction {\"action\":\"decline\"}", "notification 2001 removed"),
            phone.step("tap=Decline"));
    }

    @Test
    public void batteryPromptOpensOnce() throws Exception {
        Phone phone = new Phone((String) null);
        // The first request opens the battery-optimisation settings for this package; get(1) is
        // the activity line after the reply.
        assertEquals("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.peldador.webphone",
            phone.step("CallService.requestIgnoreBatteryOptimizations").get(1));
        // The second request only replies and starts no activity.
        assertEquals(List.of("reply CallService.requestIgnoreBatteryOptimizations {}"),
            phone.step("CallService.requestIgnoreBatteryOptimizations"));
    }

    @Test
    public void fullScreenPromptOpensOnce() throws Exception {
        Phone phone = new Phone((String) null);
        // The full-screen-intent settings open on the first request only, as with the battery
        // prompt.
        assertEquals("activity android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:com.peldador.webphone",
            phone.step("CallService.requestFullScreenPermission").get(1));
        assertEquals(List.of("reply CallService.requestFullScreenPermission {}"),
            phone.step("CallService.requestFullScreenPermission"));
    }

    @Test
    public void notificationPermissionAlreadyGrantedResolvesAtOnce() throws Exception {
        Phone phone = new Phone((String) null);
        // With the permission already granted, the call resolves at once and no request activity
        // starts.
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(List.of("reply CallService.requestNotificationPermission {}"),
            phone.step("CallService.requestNotificationPermission"));
    }

    @Test
    public void stickyRestartShowsNotConnected() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.startCallService");
        // The system restarts a sticky service with a null intent; 99 is just a start id unused by
        // Phone.
        phone.service(CallForegroundService.class).onStartCommand(null, 0, 99);
        // The restart shows the not-connected text, and report carries only that change because no
        // plugin call was made.
        assertEquals(List.of("notification 1001 \"Intra Phone\" \"Not connected - tap to open Intra Phone\""),
            phone.report());
    }

    @Test
    public void stoppedServiceCancelsItsAlarmAndReleasesItsWakeLocks() throws Exception {
        Phone phone = new Phone((String) null);
        phone.step("CallService.startCallService");
        phone.step("alarm");
        // After one alarm has fired, exactly one alarm is scheduled again.
        AlarmManager alarms = phone.service(CallForegroundService.class).getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Stopping releases every lock and cancels the scheduled alarm.
        assertTrue(phone.step("CallService.stopCallService").contains("wakelocks []"));
        assertEquals(List.of(), shadowOf(alarms).getScheduledAlarms());
    }
}
