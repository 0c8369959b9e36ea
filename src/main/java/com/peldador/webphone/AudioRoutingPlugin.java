package com.peldador.webphone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Gives the JS side control over:
 *  - audio ROUTING (earpiece / speaker / bluetooth) via AudioManager
 *  - the INCOMING-CALL RINGTONE and OUTGOING RING-BACK (MediaPlayer /
 *    ToneGenerator, started straight from native code)
 *  - the SCREEN-OFF PROXIMITY LOCK so the screen blanks near the ear
 *
 * Routing sets MODE_IN_COMMUNICATION and then, on API 31+, tries
 * AudioManager.setCommunicationDevice(). If that is unavailable or fails,
 * the legacy setSpeakerphoneOn / Bluetooth-SCO calls are used instead.
 *
 * Exposed methods (plugin name = "AudioRouting", call via
 * Capacitor.Plugins.AudioRouting.*):
 *   - playRingtone() / stopRingtone()    incoming-call ring, looping
 *   - playRingback() / stopRingback()    outgoing ring-back
 *   - acquireProximityLock() / releaseProximityLock()
 *   - setRoute({ route })                'earpiece' | 'speaker' | 'bluetooth'
 */
@CapacitorPlugin(name = "AudioRouting")
public class AudioRoutingPlugin extends Plugin {

    private MediaPlayer ringtonePlayer;
    private ToneGenerator ringbackTone;
    private PowerManager.WakeLock proximityWakeLock;

    // ------------------------------------------------------------------
    // Incoming-call ringtone
    // ------------------------------------------------------------------

    @PluginMethod
    public void playRingtone(PluginCall call) {
        try {
            // This also resets the mode to MODE_NORMAL, so it must run before MODE_RINGTONE is set
            // below, or it would undo that mode.
            stopRingtoneInternal(); // never stack two players on re-entry
            AudioManager am =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Switch to ringtone mode while ringing.
                am.setMode(AudioManager.MODE_RINGTONE);
            }
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                getContext(), RingtoneManager.TYPE_RINGTONE);
            // Falls back to the system default-ringtone URI when no actual default ringtone is
            // set.
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            ringtonePlayer.setDataSource(getContext(), uri);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.setVolume(1.0f, 1.0f);
            // prepare() runs synchronously; any failure here or earlier is caught and rejects the
            // call.
            ringtonePlayer.prepare();
            ringtonePlayer.start();
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not play ringtone: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopRingtone(PluginCall call) {
        stopRingtoneInternal();
        call.resolve();
    }

    /**
     * Resets the mode to MODE_NORMAL even when no player exists. Calling stopRingtone after
     * setRoute therefore also drops MODE_IN_COMMUNICATION.
     */
    private void stopRingtoneInternal() {
        if (ringtonePlayer != null) {
            try {
                // isPlaying()/stop() can throw in an error state; release() and nulling the field
                // still run.
                if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
            } catch (Exception ignored) {}
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        // Restore normal mode.
        AudioManager am =
            (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    // ------------------------------------------------------------------
    // Outgoing ring-back ("ringing at the other end")
    // ------------------------------------------------------------------

    @PluginMethod
    public void playRingback(PluginCall call) {
        try {
            stopRingbackInternal();
            // Played on the voice-call stream.
            ringbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            // With no duration given, the tone plays until stopTone() is called.
            ringbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not play ringback: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopRingback(PluginCall call) {
        stopRingbackInternal();
        call.resolve();
    }

    private void stopRingbackInternal() {
        if (ringbackTone != null) {
            try { ringbackTone.stopTone(); } catch (Exception ignored) {}
            ringbackTone.release();
            ringbackTone = null;
        }
    }

    // ------------------------------------------------------------------
    // Audio routing
    // ------------------------------------------------------------------

    @PluginMethod
    public void setRoute(PluginCall call) {
        // A missing route means earpiece. Any unknown string also ends up on the earpiece path in
        // both switches.
        String route = call.getString("route", "earpiece");
        AudioManager am =
            (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            call.reject("AudioManager unavailable");
            return;
        }

        // Always drive a VoIP/call mode before applying the route.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        boolean usedComm = false;
        // setCommunicationDevice and getAvailableCommunicationDevices exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            usedComm = setRouteViaCommunicationDevice(am, route);
        }
        if (!usedComm) {
            // Fallback: legacy speakerphone / SCO toggles.
            setRouteViaLegacyApi(am, route);
        }

        JSObject ret = new JSObject();
        // This echoes the requested string, not the device actually chosen, so an unknown route
        // comes back as given.
        ret.put("route", route);
        // Tells JS which path applied the route.
        ret.put("method", usedComm ? "communicationDevice" : "legacy");
        call.resolve(ret);
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private boolean setRouteViaCommunicationDevice(AudioManager am, String route) {
        int targetType;
        switch (route) {
            case "speaker":
                targetType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                break;
            case "bluetooth":
                targetType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                break;
            case "earpiece":
            default:
                targetType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                break;
        }

        // Only devices currently available are listed, so a disconnected headset gives no match
        // and falls back to the legacy API.
        List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
        for (AudioDeviceInfo dev : devices) {
            if (dev.getType() == targetType) {
                boolean ok = am.setCommunicationDevice(dev);
                Log.i("AudioRoutingPlugin",
                    "setCommunicationDevice(" + route + ") -> " + ok);
                if (ok) return true;
                // The device exists but the system refused it; stop looking
                // and let the caller fall back to the legacy API.
                break;
            }
        }
        // This is reached both when nothing matches and when setCommunicationDevice refused the
        // matching device.
        Log.w("AudioRoutingPlugin",
            "No matching communication device found for route: " + route);
        return false;
    }

    @SuppressWarnings("deprecation")
    private void setRouteViaLegacyApi(AudioManager am, String route) {
        switch (route) {
            case "speaker":
                am.setSpeakerphoneOn(true);
                // keepOn=false leaves the SCO flag off once the delayed step runs.
                kickBluetoothScoState(am, false);
                break;
            case "bluetooth":
                // Disable speakerphone first, then bring up SCO and route to it.
                am.setSpeakerphoneOn(false);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                break;
            case "earpiece":
            default:
                am.setSpeakerphoneOn(false);
                kickBluetoothScoState(am, false);
                break;
        }
    }

    /**
     * Forces an SCO link teardown + re-arm so Android re-picks the right
     * audio endpoint after a route change.
     */
    @SuppressWarnings("deprecation")
    private void kickBluetoothScoState(AudioManager am, boolean keepOn) {
        // Teardown, then start, then a delayed stop: SCO ends up stopped and its flag equals
        // keepOn.
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.startBluetoothSco();
        // After ~300 ms stop SCO again and set the SCO flag to keepOn.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(keepOn);
        }, 300);
    }

    // ------------------------------------------------------------------
    // Proximity lock
    // ------------------------------------------------------------------

    @PluginMethod
    public void acquireProximityLock(PluginCall call) {
        try {
            PowerManager pm =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The old lock is released first, so at most one proximity lock is ever held.
            if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                releaseProximityLockInternal();
                proximityWakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PeldaDorWebPhone:ProximityLock");
                // Not reference-counted, so one release() frees it however many times acquire()
                // ran.
                proximityWakeLock.setReferenceCounted(false);
                // No timeout: the lock is held until releaseProximityLock or plugin destroy.
                proximityWakeLock.acquire();
            } else {
                Log.w("AudioRoutingPlugin",
                    "Proximity wake lock not supported on this device");
            }
            // Resolves even when the lock level is unsupported, so JS cannot tell the lock is
            // absent.
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not acquire proximity lock: " + e.getMessage());
        }
    }

    @PluginMethod
    public void releaseProximityLock(PluginCall call) {
        releaseProximityLockInternal();
        call.resolve();
    }

    private void releaseProximityLockInternal() {
        if (proximityWakeLock != null) {
            try {
                if (proximityWakeLock.isHeld()) proximityWakeLock.release();
            } catch (Exception ignored) {}
            // The field is cleared even if release() threw, so a later acquire starts fresh.
            proximityWakeLock = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // This also sets the audio mode back to MODE_NORMAL.
        stopRingtoneInternal();
        stopRingbackInternal();
        releaseProximityLockInternal();
        super.handleOnDestroy();
    }
}
