/*
 * Splits a raw byte stream into text lines and hands each trimmed, non-blank line to the listener.
 * Each byte maps to the char of the same value, CR or LF ends a line, and other control bytes are
 * dropped. Without a listener, input is discarded.
 */
package ru.lorneren.updater;

final class LineAssembler {
    interface Listener {
        void onLine(String line);
    }

    private static final int MAX_PENDING = 4096;
    private final StringBuilder pending = new StringBuilder();
    private Listener listener;

    synchronized void setListener(Listener listener) { this.listener = listener; }

    synchronized void reset() {
        pending.setLength(0);
    }

    synchronized void feed(byte[] bytes, int length) {
        if (listener == null || bytes == null) return;
        for (int i = 0; i < length; i++) {
            char c = (char) (bytes[i] & 0xff);
            if (c == '\r' || c == '\n') { emit(); continue; }
            if (c < 0x20) continue;
            pending.append(c);
            // Без внешней рамки строк мусор не должен расти в памяти до бесконечности.
            if (pending.length() > MAX_PENDING) pending.delete(0, pending.length() - MAX_PENDING);
        }
    }

    private void emit() {
        if (pending.length() == 0) return;
        // A CRLF pair emits only once, because the second terminator finds pending empty.
        String line = pending.toString().trim();
        pending.setLength(0);
        if (!line.isEmpty()) listener.onLine(line);
    }
}
