/*
 * Groups parsed detection lines into tracks and drives a repeating vibration and sound alarm while
 * any track exists. onLine() parses a line and merges it into the nearest track of the same type
 * within 50 MHz, or creates a new track and a history event. It then notifies the listener and,
 * for new tracks, posts syncAlert() to the main looper. sweep() drops tracks unseen for more than
 * 6 s. syncAlert() switches vibration and sound on or off from whether tracks exist and from the
 * two persisted settings. Tracks and history are guarded by lock, and readers get copies from
 * snapshot() and history().
 */
package ru.lorneren.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DetectorMonitor {
    interface Listener {
        void onChanged();
        void onNewDetection(DroneDetection detection);
    }

    static final class Event {
        final DroneDetection detection;
        final int channels;     // число каналов кадра в момент первого появления
        /**
         * Wall-clock milliseconds of the first sighting; stamp() renders it as local time of day.
         */
        final long at;

        Event(DroneDetection detection, int channels, long at) {
            this.detection = detection;
            this.channels = channels;
            this.at = at;
        }

        String stamp() {
            return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(at));
        }
    }

    static final class Track {
        final String type;
        DroneDetection strongest;   // кадр с максимальным сигналом — цифры для показа
        long lastSeen;
        /**
         * Insertion-ordered, so the trimming in onLine() drops the earliest channel first;
         * re-adding a known frequency does not move it.
         */
        final Set<Integer> channels = new LinkedHashSet<>();

        Track(DroneDetection first, long at) {
            this.type = first.typeCode;
            this.strongest = first;
            this.lastSeen = at;
            this.channels.add(first.frequency);
        }

        /**
         * Copies the channel set, but strongest still refers to the same detection object.
         */
        Track(Track other) {
            this.type = other.type;
            this.strongest = other.strongest;
            this.lastSeen = other.lastSeen;
            this.channels.addAll(other.channels);
        }

        int channelCount() { return channels.size(); }
    }

    /**
     * A track whose lastSeen is more than this far behind the current time is removed by sweep().
     */
    private static final long PRESENCE_TIMEOUT_MS = 6_000;
    /**
     * Maximum frequency distance, in the detection's frequency units, between a frame and a
     * track's strongest frame for the frame to join that track.
     */
    private static final int CLUSTER_MHZ = 50;
    private static final int MAX_HISTORY = 300;
    private static final int MAX_CHANNELS_KEPT = 24;
    private static final String SOUND_FILE = "hazard-warning.mp3";

    private final Context context;
    private final SharedPreferences prefs;
    private final Object lock = new Object();
    /**
     * Keys "d1", "d2", and so on come from nextId and are never reused; insertion order decides
     * tie-breaks in findTrack().
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final List<Event> history = new ArrayList<>();
    private volatile Listener listener;
    private volatile boolean vibrationEnabled = true;
    private volatile boolean soundEnabled = true;
    private Vibrator vibrator;
    private volatile MediaPlayer player;
    private volatile boolean vibrationRunning;
    private volatile boolean soundWanted;
    private boolean alertRunning;
    private Runnable soundGapTask;
    private final Handler alertHandler = new Handler(Looper.getMainLooper());
    private int nextId = 1;

    DetectorMonitor(Context context) {
        this.context = context.getApplicationContext();
        // Both settings default to true when the keys are absent.
        prefs = this.context.getSharedPreferences("lorneren_settings", Context.MODE_PRIVATE);
        vibrationEnabled = prefs.getBoolean("vibration", true);
        soundEnabled = prefs.getBoolean("sound", true);
        vibrator = findVibrator();
    }

    void setListener(Listener listener) { this.listener = listener; }

    void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        prefs.edit().putBoolean("vibration", enabled).apply();
        syncAlert();
    }

    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        prefs.edit().putBoolean("sound", enabled).apply();
        if (!enabled) stopSound();
        syncAlert();
    }

    boolean isVibrationEnabled() { return vibrationEnabled; }

    boolean isSoundEnabled() { return soundEnabled; }

    /**
     * Clears live tracks but keeps history; syncAlert() then sees no tracks and silences the
     * alarm.
     */
    void reset() {
        synchronized (lock) { tracks.clear(); }
        syncAlert();
        Listener target = listener;
        if (target != null) target.onChanged();
    }

    void clearHistory() {
        synchronized (lock) { history.clear(); }
        Listener target = listener;
        if (target != null) target.onChanged();
    }

    int historySize() {
        synchronized (lock) { return history.size(); }
    }

    /**
     * Caller must hold lock. The nearest matching track wins, and strict < keeps the earlier track
     * on a tie. Example: same-type tracks at 5800 and 5840 with a detection at 5820 give gaps 20
     * and 20, so the 5800 track wins; a detection at 5860 gives 60 and 20, so only the 5840 track
     * qualifies.
     */
    private Track findTrack(DroneDetection detection) {
        Track best = null;
        int bestGap = Integer.MAX_VALUE;
        for (Track track : tracks.values()) {
            if (!track.type.equals(detection.typeCode)) continue;
            int gap = Math.abs(track.strongest.frequency - detection.frequency);
            if (gap <= CLUSTER_MHZ && gap < bestGap) { best = track; bestGap = gap; }
        }
        return best;
    }

    /**
     * Returns false only when the line does not parse.
     */
    boolean onLine(String line) {
        DroneDetection detection = DroneDetection.parse(line);
        if (detection == null) return false;
        long now = System.currentTimeMillis();
        boolean added;
        synchronized (lock) {
            Track track = findTrack(detection);
            added = track == null;
            if (added) {
                track = new Track(detection, now);
                tracks.put("d" + (nextId++), track);
                // Newest events go first; the list is trimmed from the tail to the 300 most
                // recent.
                history.add(0, new Event(detection, 1, now));
                while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
            } else {
                track.channels.add(detection.frequency);
                // Caps the remembered channels at 24 by evicting the earliest inserted.
                while (track.channels.size() > MAX_CHANNELS_KEPT) {
                    track.channels.remove(track.channels.iterator().next());
                }
                // >= lets a later frame with an equal signal replace the shown one.
                if (detection.signal >= track.strongest.signal) track.strongest = detection;
                track.lastSeen = now;
            }
        }
        // The volatile listener is read once so that both calls go to the same target even if it
        // is swapped meanwhile.
        Listener target = listener;
        if (target != null) {
            target.onChanged();
            if (added) target.onNewDetection(detection);
        }
        // Only new tracks post an alert sync; merges into an existing track leave the alarm state
        // as is.
        if (added) alertHandler.post(this::syncAlert);
        return true;
    }

    // Периодически убирает пропавшие треки и синхронизирует сигнал тревоги.
    void sweep() {
        long now = System.currentTimeMillis();
        boolean pruned = false;
        synchronized (lock) {
            if (tracks.isEmpty()) return;
            // Iterates a copy of the entries so removing from the map inside the loop cannot throw
            // ConcurrentModificationException.
            for (Iterator<Map.Entry<String, Track>> it = new ArrayList<>(tracks.entrySet()).iterator(); it.hasNext();) {
                Map.Entry<String, Track> entry = it.next();
                // Example: lastSeen 10000 and now 16001 give 6001 > 6000, so the track goes; at
                // now 16000 it stays.
                if (now - entry.getValue().lastSeen > PRESENCE_TIMEOUT_MS) {
                    tracks.remove(entry.getKey());
                    pruned = true;
                }
            }
        }
        if (pruned) {
            syncAlert();
            Listener target = listener;
            if (target != null) target.onChanged();
        }
    }

    List<Track> snapshot() {
        synchronized (lock) {
            List<Track> result = new ArrayList<>(tracks.size());
            for (Track track : tracks.values()) result.add(new Track(track));
            return result;
        }
    }

    List<Event> history() {
        synchronized (lock) { return new ArrayList<>(history); }
    }

    /**
     * Uses VibratorManager on API 31 and later, else the older service. Any runtime failure yields
     * null, which makes startVibration() a no-op.
     */
    private Vibrator findVibrator() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                return manager == null ? null : manager.getDefaultVibrator();
            }
            return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Takes this monitor and then lock, so the settings and track state are read together. Any
     * track with at least one output enabled starts that output; otherwise both outputs stop.
     */
    private synchronized void syncAlert() {
        boolean active;
        boolean vibrate;
        boolean sound;
        synchronized (lock) {
            active = !tracks.isEmpty() && (vibrationEnabled || soundEnabled);
            vibrate = vibrationEnabled;
            sound = soundEnabled;
        }
        if (active) {
            alertRunning = true;
            if (vibrate) startVibration(); else stopVibration();
            if (sound) startSound(); else stopSound();
        } else {
            alertRunning = false;
            stopVibration();
            stopSound();
        }
    }

    /**
     * Reposts itself every 1150 ms while vibrationRunning is set, so each 450 ms pulse is followed
     * by a pause; stopVibration() clears the flag and removes pending runs.
     */
    private final Runnable buzzTask = new Runnable() {
        @Override public void run() {
            if (!vibrationRunning) return;
            pulseVibrator();
            alertHandler.postDelayed(this, 1_150);
        }
    };

    private void startVibration() {
        // Guards against starting a second buzz chain.
        if (vibrationRunning || vibrator == null || !vibrator.hasVibrator()) return;
        vibrationRunning = true;
        alertHandler.post(buzzTask);
    }

    @SuppressWarnings("deprecation")
    private void pulseVibrator() {
        if (vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // Uses full amplitude when the device supports amplitude control.
                int amplitude = vibrator.hasAmplitudeControl() ? 255 : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(VibrationEffect.createOneShot(450, amplitude));
            } else {
                vibrator.vibrate(450);
            }
        } catch (RuntimeException ignored) {}
    }

    private void stopVibration() {
        vibrationRunning = false;
        alertHandler.removeCallbacks(buzzTask);
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * A non-null player means playback or a gap replay is already in progress, so the call only
     * re-arms soundWanted. The asset is prepared synchronously. On any caught error the player
     * stays null, so the next syncAlert() tries again.
     */
    private synchronized void startSound() {
        soundWanted = true;
        if (player != null) return;
        MediaPlayer created = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd(SOUND_FILE);
            created.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            created.setLooping(false);
            created.setVolume(1.0f, 1.0f);
            // Each completed play schedules a replay after SOUND_GAP_MS, which turns single-shot
            // playback into a paced loop.
            created.setOnCompletionListener(unused -> scheduleNextSound());
            created.prepare();
            if (!soundWanted) { created.release(); return; }
            player = created;
            created.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            try { created.release(); } catch (RuntimeException ignored) {}
        }
    }

    private static final long SOUND_GAP_MS = 900;

    // Пауза между повторами сигнала.
    private void scheduleNextSound() {
        if (!soundWanted) return;
        Runnable task = soundGapTask = () -> {
            MediaPlayer current = player;
            if (soundWanted && current != null) {
                try { current.start(); } catch (IllegalStateException ignored) {}
            }
        };
        alertHandler.postDelayed(task, SOUND_GAP_MS);
    }

    /**
     * Clears player before stopping it and detaches the completion listener, so no new replay gets
     * scheduled.
     */
    private synchronized void stopSound() {
        soundWanted = false;
        if (soundGapTask != null) {
            alertHandler.removeCallbacks(soundGapTask);
            soundGapTask = null;
        }
        MediaPlayer current = player;
        player = null;
        if (current == null) return;
        try { current.setOnCompletionListener(null); } catch (RuntimeException ignored) {}
        try { if (current.isPlaying()) current.stop(); } catch (IllegalStateException ignored) {}
        try { current.release(); } catch (RuntimeException ignored) {}
    }

    /**
     * Stops output without touching tracks, so a later syncAlert() from a new track, a prune or a
     * settings change can restart it.
     */
    synchronized void stopAlert() {
        stopVibration();
        stopSound();
    }

    /**
     * Writes a header with the current time, then one line per event, newest first, such as
     * "12:00:01  <frequencyText>  <signalBars> <signal>  <typeName>  [<code>]". An empty history
     * yields only a placeholder line.
     */
    String exportText() {
        synchronized (lock) {
            StringBuilder out = new StringBuilder();
            out.append("Lorneren detector log\n");
            out.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n\n");
            if (history.isEmpty()) return out.append("Записей нет\n").toString();
            for (Event event : history) {
                DroneDetection d = event.detection;
                out.append(event.stamp()).append("  ").append(d.frequencyText)
                        .append("  ").append(d.signalBars).append(' ').append(d.signal)
                        .append("  ").append(d.typeName);
                if (event.channels > 1) out.append("  [каналов: ").append(event.channels).append(']');
                out.append("  [").append(d.code).append("]\n");
            }
            return out.toString();
        }
    }
}
