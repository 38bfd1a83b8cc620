/*
 * Feeds text lines straight into DetectorMonitor and checks several behaviours. These are how
 * detections group into tracks, how many first sightings history keeps, what sweep and reset leave
 * behind, and the export text.
 */
package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorMonitorTest {
    private final DetectorMonitor monitor = new DetectorMonitor(RuntimeEnvironment.getApplication());

    @Test
    public void joinsFramesOfOneEmitterWithin50MhzAndShowsTheStrongest() {
        assertTrue(monitor.onLine("F5800R300T02"));
        assertTrue(monitor.onLine("F5850R700T02"));
        assertTrue(monitor.onLine("F5820R700T02"));
        assertTrue(monitor.onLine("F5871R100T02"));
        assertTrue(monitor.onLine("F5871R100T20"));
        assertFalse(monitor.onLine("READY"));

        List<DetectorMonitor.Track> tracks = monitor.snapshot();
        assertEquals(3, tracks.size());
        assertEquals(5820, tracks.get(0).strongest.frequency);
        assertEquals(3, tracks.get(0).channelCount());
        assertEquals(5871, tracks.get(1).strongest.frequency);
        assertEquals("20", tracks.get(2).type);
        assertEquals(3, monitor.historySize());
        assertEquals("F5871R100T20", monitor.history().get(0).detection.code);
    }

    @Test
    public void keepsTheNewest300FirstSightings() {
        // 301 distinct frequencies, 1000 to 31000 in steps of 100: the oldest, 1000, is dropped,
        // leaving 31000 first and 1100 last.
        for (int i = 0; i < 301; i++) monitor.onLine("F" + (1000 + i * 100) + "R50T00");
        List<DetectorMonitor.Event> history = monitor.history();
        assertEquals(300, history.size());
        assertEquals(31000, history.get(0).detection.frequency);
        assertEquals(1100, history.get(299).detection.frequency);
        monitor.clearHistory();
        assertEquals(0, monitor.historySize());
    }

    @Test
    public void sweepKeepsTracksSeenWithinSixSeconds() {
        monitor.onLine("F5800R500T02");
        // A sweep right after the line keeps the track; reset clears tracks but not history.
        monitor.sweep();
        assertEquals(1, monitor.snapshot().size());
        monitor.reset();
        assertEquals(0, monitor.snapshot().size());
        assertEquals(1, monitor.historySize());
    }

    @Test
    public void exportsTheHistoryAsText() {
        // With no entries the export ends in its placeholder line; one entry shows frequency,
        // bars, level, type name and the raw code in brackets.
        assertTrue(monitor.exportText().endsWith("Записей нет\n"));
        monitor.onLine("F5800R500T02");
        String text = monitor.exportText();
        assertTrue(text.startsWith("Lorneren detector log\n"));
        assertTrue(text, text.contains("  5800 МГц  ▮▮▯ 500  Видеопередача DJI OCU"));
        assertTrue(text, text.endsWith("  [F5800R500T02]\n"));
    }
}
