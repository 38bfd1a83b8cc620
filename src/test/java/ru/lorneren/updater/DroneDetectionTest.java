/*
 * Checks DroneDetection.parse on lines shaped F<frequency>R<level>T<type>, and the values it
 * derives: a two-digit type code, signal percent, bars, colour and type names.
 */
package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DroneDetectionTest {
    @Test
    public void parsesALineAndIgnoresTextAfterTheType() {
        // Surrounding spaces are trimmed, and text after the type stays in code but not in
        // typeCode; other text, a line without the T part, and null all give null.
        DroneDetection d = DroneDetection.parse("  F5800R500T02xyz ");
        assertEquals(5800, d.frequency);
        assertEquals(500, d.signal);
        assertEquals("02", d.typeCode);
        assertEquals("DJI", d.typeLabel);
        assertEquals("5800 МГц", d.frequencyText);
        assertEquals("F5800R500T02xyz", d.code);
        assertEquals("5800/02", d.identity());
        assertNull(DroneDetection.parse("OK 5800"));
        assertNull(DroneDetection.parse("F5800R500"));
        assertNull(DroneDetection.parse(null));
    }

    @Test
    public void padsTheTypeToTwoDigits() {
        // The type code keeps the last two digits: T5 becomes 05, T123 becomes 23.
        assertEquals("05", DroneDetection.parse("F5800R50T5").typeCode);
        assertEquals("23", DroneDetection.parse("F5800R50T123").typeCode);
    }

    @Test
    public void readsTheSignalAsPercentUpTo100AndOnA999ScaleAbove() {
        // Levels up to 100 read as percent; above that they read on a 999 scale, truncated: 101
        // gives 10, 500 gives 50, 999 gives 100.
        assertEquals(100, percent(100));
        assertEquals(10, percent(101));
        assertEquals(50, percent(500));
        assertEquals(100, percent(999));
        assertEquals(0, percent(0));
    }

    @Test
    public void drawsBarsAndColoursBySignalBand() {
        // Two bars from 35 and three from 69, while the colour changes between 0 and 33, at 34 and
        // at 67, so bars and colour use different thresholds.
        assertEquals("▯▯▯", DroneDetection.parse("F5800R0T01").signalBars);
        assertEquals("▮▯▯", DroneDetection.parse("F5800R34T01").signalBars);
        assertEquals("▮▮▯", DroneDetection.parse("F5800R35T01").signalBars);
        assertEquals("▮▮▯", DroneDetection.parse("F5800R68T01").signalBars);
        assertEquals("▮▮▮", DroneDetection.parse("F5800R69T01").signalBars);
        assertEquals(0xFF95A5A6, DroneDetection.parse("F5800R0T01").signalColor());
        assertEquals(0xFFF1C40F, DroneDetection.parse("F5800R33T01").signalColor());
        assertEquals(0xFFF39C12, DroneDetection.parse("F5800R34T01").signalColor());
        assertEquals(0xFFF39C12, DroneDetection.parse("F5800R66T01").signalColor());
        assertEquals(0xFFE74C3C, DroneDetection.parse("F5800R67T01").signalColor());
    }

    @Test
    public void namesUnknownTypesWithTheirCode() {
        // An unknown type keeps its code in the name and gets a dash as label.
        DroneDetection d = DroneDetection.parse("F2400R10T99");
        assertEquals("Тип не распознан (99)", d.typeName);
        assertEquals("—", d.typeLabel);
    }

    private static int percent(int level) {
        return DroneDetection.parse("F5800R" + level + "T00").signalPercent;
    }
}
