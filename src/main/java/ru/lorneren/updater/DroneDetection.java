/*
 * Turns one detector text line into an immutable reading. parse matches the F/R/T prefix and pads
 * the type code, then the constructor derives every display field at once from the static tables
 * and helpers. A null line, or one without the prefix, yields null instead of an exception.
 */
package ru.lorneren.updater;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Разобранное сообщение детектора вида F<МГц>R<уровень>T<тип>. */
final class DroneDetection {
    /**
     * The whole trimmed input line, including any text after the matched prefix.
     */
    final String code;
    final int frequency;
    final int signal;
    final String typeCode;
    final String typeName;
    final String typeLabel;
    final String frequencyText;
    final int signalPercent;
    final String signalBars;

    private DroneDetection(String code, int frequency, int signal, String typeCode) {
        this.code = code;
        this.frequency = frequency;
        this.signal = signal;
        this.typeCode = typeCode;
        String name = TYPES.get(typeCode);
        // An unknown code stays visible in the name, e.g. T9 gives "Тип не распознан (09)".
        this.typeName = name == null ? "Тип не распознан (" + typeCode + ")" : name;
        this.typeLabel = LABELS.containsKey(typeCode) ? LABELS.get(typeCode) : "—";
        this.frequencyText = formatFrequency(frequency);
        // Values above 100 are treated as a 0–999 scale and rescaled, so 500 gives
        // round(50050/999)=50. Values up to 100 are taken as a percentage, then clamped to 0–100.
        int p = signal > 100 ? (int) Math.round(signal * 100.0 / 999.0) : signal;
        this.signalPercent = Math.max(0, Math.min(100, p));
        this.signalBars = bars(signalPercent);
    }

    /**
     * Leaves out the signal and the raw line, so two readings of the same emitter at different
     * levels give the same key, e.g. 5800/01.
     */
    String identity() {
        return frequency + "/" + typeCode;
    }

    static DroneDetection parse(String line) {
        if (line == null) return null;
        // Trimming first lets the ^ anchor accept leading blanks, and find needs only the prefix,
        // so trailing text is ignored.
        Matcher m = CODE.matcher(line.trim());
        if (!m.find()) return null;
        try {
            int frequency = Integer.parseInt(m.group(1));
            int signal = Integer.parseInt(m.group(2));
            String typeCode = pad(m.group(3));
            return new DroneDetection(line.trim(), frequency, signal, typeCode);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Left-pads to two characters and keeps only the last two, so 5 becomes 05 and 123 becomes 23.
     */
    private static String pad(String value) {
        StringBuilder out = new StringBuilder(value);
        while (out.length() < 2) out.insert(0, '0');
        return out.substring(out.length() - 2);
    }

    private static String formatFrequency(int mhz) {
        return mhz + " МГц";
    }

    private static String bars(int percent) {
        if (percent <= 0) return "▯▯▯";
        // 1–34 gives one filled bar, 35–68 two and 69–100 three; for example 35 gives 68/34=2.
        int q = (percent + 33) / 34;
        if (q > 3) q = 3;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < q; i++) out.append('▮');
        while (out.length() < 3) out.append('▯');
        return out.toString();
    }

    /**
     * Picks one of four constant colours by band: 0, 1–33, 34–66, 67–100.
     */
    int signalColor() {
        if (signalPercent <= 0) return 0xFF95A5A6;
        if (signalPercent <= 33) return 0xFFF1C40F;
        if (signalPercent <= 66) return 0xFFF39C12;
        return 0xFFE74C3C;
    }

    /**
     * Frequency takes up to five digits, level and type up to three each, which keeps
     * Integer.parseInt within int range.
     */
    private static final Pattern CODE = Pattern.compile(
            "^\\s*F(\\d{1,5})R(\\d{1,3})T(\\d{1,3})"
    );

    /**
     * Keys are padded two-digit type codes. LABELS holds a short tag for the same keys, and absent
     * codes get a dash.
     */
    private static final Map<String, String> TYPES = new LinkedHashMap<>();
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        TYPES.put("00", "Неопознанный сигнал");
        TYPES.put("01",
                "Видеопередача DJI LB (Phantom 3A, 3P, Phantom 4, Phantom 4A, "
                        + "Phantom 4P, Inspire 1, Inspire 2, серия Matrice M200)");
        TYPES.put("02",
                "Видеопередача DJI OCU (Mavic, Mavic Pro, Phantom 4PRO V2.0, Mavic 2, "
                        + "Mavic 2PRO, Mavic AIR2, Mavic mini3, Matrice M30)");
        TYPES.put("03", "Специальный тип DJI (Phantom 4RTK)");
        TYPES.put("04", "Специальный тип DJI (DJI MINI2)");
        TYPES.put("05", "Видеопередача DJI O3+ (серия Mavic 3, AVATA)");
        TYPES.put("06", "Видеопередача DJI O3 (DJI FPV, Mavic AIR2S, Mavic mini3Pro)");
        TYPES.put("07", "Видеопередача DJI O4");
        TYPES.put("10", "Видеопередача SkyLink (AUTEL EVO2)");
        TYPES.put("11", "Видеопередача SkyLink (AUTEL LITE/NANO)");
        TYPES.put("12", "Видеопередача SkyLink (AUTEL EVO2 PRO)");
        TYPES.put("20", "Аналоговая видеопередача FM (самостоятельно собранные гоночные дроны или планеры)");
        TYPES.put("30", "Тип WiFi (Phantom 3S, DJI SPARK, TELLO (совместный проект с DJI), линейка PARROT)");
        TYPES.put("50", "Видеопередача Walksnail");

        LABELS.put("00", "СИГНАЛ");
        LABELS.put("01", "DJI");
        LABELS.put("02", "DJI");
        LABELS.put("03", "DJI");
        LABELS.put("04", "DJI");
        LABELS.put("05", "DJI");
        LABELS.put("06", "DJI");
        LABELS.put("07", "DJI");
        LABELS.put("10", "AUTEL");
        LABELS.put("11", "AUTEL");
        LABELS.put("12", "AUTEL");
        LABELS.put("20", "FPV");
        LABELS.put("30", "WIFI");
        LABELS.put("50", "WALKSNAIL");
    }
}
