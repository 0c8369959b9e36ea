/*
 * Checks the AudioRouting plugin by sending it page calls through Phone steps. Each step returns
 * the call's reply, followed by any change in audio mode, speakerphone flag, communication device
 * or held wake locks. Every test launches a fresh Phone as from the launcher icon. That Phone
 * offers an earpiece and a speaker as communication devices and supports the proximity wake-lock
 * level. A test that needs a different device changes those shadows after construction and before
 * its step. Phone reports only changes, so a step that leaves the audio state as it was adds no
 * audio line.
 */
package com.peldador.webphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingPluginTest {
    @Test
    public void ringtonePlaysInRingtoneModeUntilStopped() throws Exception {
        Phone phone = new Phone((String) null);
        // Nothing has chosen a route yet, so the ringtone changes the mode and leaves the device
        // at none.
        assertEquals(List.of("reply AudioRouting.playRingtone {}", "audio mode=RINGTONE speakerphone=false device=none"),
            phone.step("AudioRouting.playRingtone"));
        // Stopping returns the mode to NORMAL, which Phone reports as a change from RINGTONE.
        assertEquals(List.of("reply AudioRouting.stopRingtone {}", "audio mode=NORMAL speakerphone=false device=none"),
            phone.step("AudioRouting.stopRingtone"));
    }

    @Test
    public void ringbackPlaysTheRingingTone() throws Exception {
        Phone phone = new Phone((String) null);
        // The ringback leaves mode, speakerphone and device as they were, so the step reports only
        // the reply.
        assertEquals(List.of("reply AudioRouting.playRingback {}"), phone.step("AudioRouting.playRingback"));
        // ShadowToneGenerator records the tones played, and the first recorded one must be the
        // ringing tone.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(List.of("reply AudioRouting.stopRingback {}"), phone.step("AudioRouting.stopRingback"));
    }

    @Test
    public void speakerRouteUsesTheCommunicationDevice() throws Exception {
        // The speaker is in the available device list, so setRoute makes it the communication
        // device and says so in its reply; the speakerphone flag stays false.
        assertEquals(List.of("reply AudioRouting.setRoute {\"route\":\"speaker\",\"method\":\"communicationDevice\"}",
                "audio mode=IN_COMMUNICATION speakerphone=false device=speaker"),
            new Phone((String) null).step("AudioRouting.setRoute={\"route\":\"speaker\"}"));
    }

    @Test
    public void proximityLockIsHeldUntilReleased() throws Exception {
        Phone phone = new Phone((String) null);
        assertEquals(List.of("reply AudioRouting.acquireProximityLock {}", "wakelocks [PeldaDorWebPhone:ProximityLock]"),
            phone.step("AudioRouting.acquireProximityLock"));
        assertEquals(List.of("reply AudioRouting.releaseProximityLock {}", "wakelocks []"),
            phone.step("AudioRouting.releaseProximityLock"));
    }

    // setRoute's paths, the ringtone's error path and mode, and the proximity lock without support

    @Test
    public void routeFallsBackToLegacyWithoutAMatchingDevice() throws Exception {
        Phone phone = new Phone((String) null);
        // With no device to choose, setRoute reports the legacy method: the speakerphone flag goes
        // on and the communication device stays none.
        shadowOf(phone.activity.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of());
        assertEquals(List.of("reply AudioRouting.setRoute {\"route\":\"speaker\",\"method\":\"legacy\"}",
                "audio mode=IN_COMMUNICATION speakerphone=true device=none"),
            phone.step("AudioRouting.setRoute={\"route\":\"speaker\"}"));
    }

    @Test
    public void routeWithoutARouteIsTheEarpiece() throws Exception {
        // A step with no JSON sends empty options, and the route falls back to the earpiece.
        assertEquals(List.of("reply AudioRouting.setRoute {\"route\":\"earpiece\",\"method\":\"communicationDevice\"}",
                "audio mode=IN_COMMUNICATION speakerphone=false device=earpiece"),
            new Phone((String) null).step("AudioRouting.setRoute"));
    }

    @Test
    public void ringtoneThatCannotBeOpenedIsRejected() throws Exception {
        Phone phone = new Phone((String) null);
        // ShadowMediaPlayer throws this IOException when the default ringtone becomes the player's
        // source, and the plugin rejects the call with the exception's message after its own
        // prefix.
        ShadowMediaPlayer.addException(DataSource.toDataSource(phone.activity, Settings.System.DEFAULT_RINGTONE_URI),
            new IOException("no ringtone"));
        assertEquals("error AudioRouting.playRingtone Could not play ringtone: no ringtone",
            phone.step("AudioRouting.playRingtone").get(0));
    }

    @Test
    public void stopRingtoneRestoresNormalModeWithoutAPlayer() throws Exception {
        Phone phone = new Phone((String) null);
        // The route leaves IN_COMMUNICATION with the earpiece as the communication device, and no
        // ringtone player exists before stopRingtone runs.
        phone.step("AudioRouting.setRoute={\"route\":\"earpiece\"}");
        // contains, because the reply line comes first; the mode goes back to NORMAL while the
        // earpiece stays the device.
        assertTrue(phone.step("AudioRouting.stopRingtone").contains(
            "audio mode=NORMAL speakerphone=false device=earpiece"));
    }

    @Test
    public void proximityLockWithoutSupportResolvesWithoutALock() throws Exception {
        Phone phone = new Phone((String) null);
        // With the proximity level unsupported, the plugin resolves with no lock held, so no
        // wakelocks line follows the reply.
        shadowOf(phone.activity.getSystemService(PowerManager.class))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false);
        assertEquals(List.of("reply AudioRouting.acquireProximityLock {}"), phone.step("AudioRouting.acquireProximityLock"));
    }
}
