/*
 * Sends one file to a device over a byte-stream transport using YMODEM-style framing with CRC-16
 * blocks. send runs up to four full attempts of sendOnce and waits for the link to reopen between
 * them. Each attempt does the same steps in order: enterDownloadMode writes the trigger until a C
 * arrives and the C stream settles, a 128-byte header block with sequence 0 is sent, the data
 * blocks follow from sequence 1, and finishTransfer sends EOT. Waits and sleeps poll the
 * CancelState, and a thread interrupt during a sleep is turned into CancelledException.
 */
package ru.lorneren.updater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class YmodemTransfer {
    /**
     * Byte link used by every step; the code treats a read result of zero or less as no data, and
     * a write result other than the requested length as a partial write.
     */
    interface Transport {
        int write(byte[] data, int offset, int length) throws IOException;
        int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException;
        boolean isOpen();
    }

    /**
     * Receives text log lines and progress as bytes sent out of the payload length.
     */
    interface Listener {
        void log(String line);
        void progress(int done, int total);
    }

    interface CancelState {
        boolean isCancelled();
    }

    /**
     * Extends IOException so it passes through the same throws clauses, which is why the retry
     * loops catch it separately and rethrow it.
     */
    static final class CancelledException extends IOException {
        CancelledException() {
            super("Transfer cancelled");
        }
    }

    /**
     * Thrown by sendPacket when every attempt fails, keeping the block number, attempt count, last
     * response and partial-write count for the caller.
     */
    static final class BlockFailure extends IOException {
        final int sequence;
        final int attempts;
        final int lastResponse;
        final int partialWrites;

        BlockFailure(int sequence, int attempts, int lastResponse, int partialWrites) {
            // The reason shown follows a priority: any partial write wins, then the last response
            // byte, with -1 (TIMEOUT) meaning nothing was received.
            super("Блок " + sequence + " не принят: "
                    + (partialWrites > 0 ? "обрыв USB-записи " + partialWrites + " раз"
                    : lastResponse == YmodemTransfer.NAK ? "детектор ответил NAK (15)"
                    : lastResponse == YmodemTransfer.CAN ? "детектор ответил CAN (18)"
                    : lastResponse == -1 ? "нет ответа от детектора"
                    : "код ответа " + lastResponse)
                    + ", попыток " + attempts);
            this.sequence = sequence;
            this.attempts = attempts;
            this.lastResponse = lastResponse;
            this.partialWrites = partialWrites;
        }
    }

    static final int SOH = 0x01;
    static final int STX = 0x02;
    static final int EOT = 0x04;
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final int CAN = 0x18;
    static final int C = 'C';

    private static final int RESPONSE_TIMEOUT_MS = 5000;
    private static final int READY_TIMEOUT_MS = 90_000;
    // Сколько ждать C перед первым блоком данных.
    private static final int FIRST_BLOCK_READY_MS = 10_000;
    private static final int NAK_PAUSE_MS = 150;
    private static final int FULL_RETRY_PAUSE_MS = 1_200;
    /**
     * Minus one cannot clash with any received byte, which is always masked into 0..255.
     */
    private static final int TIMEOUT = -1;
    private static final int MAX_RETRIES = 10;
    private static final int HEADER_FIELD_SIZE = 128;
    /**
     * Internal result code of waitForEndOfFile; it only has to differ from NAK, CAN and TIMEOUT.
     */
    private static final int COMPLETE = 0;
    private static final int FULL_ATTEMPTS = 4;
    private static final int HEADER_ATTEMPTS = 4;
    private static final int TRANSPORT_WAIT_MS = 20_000;
    private static final int CANCEL_POLL_MS = 50;
    private static final int CASCADE_TIMEOUT_MS = 8_000;
    private static final int CASCADE_QUIET_MS = 300;
    private static final int CASCADE_MIN_BYTES = 8;
    private static final int DRAIN_MS = 120;
    private static final int SETTLE_MS = 20;
    // Пауза перед первой отправкой DownLoad.txt.
    private static final int PORT_SETTLE_MS = 300;
    private static final int BLOCK_READY_MS = 400;
    private static final int TRIGGER_SLICE_MS = 2000;
    private static final int TRIGGER_WINDOW_BLE_MS = 15_000;
    private static final int CANCEL_SEQUENCE = 8;
    /**
     * Eight CAN bytes, filled in by the static block below.
     */
    private static final byte[] CANCEL = new byte[CANCEL_SEQUENCE];

    static {
        Arrays.fill(CANCEL, (byte) CAN);
    }

    private YmodemTransfer() {
    }

    /**
     * Checks the arguments once, then retries the whole session; a header or block failure
     * restarts from entering download mode, not from the failed block.
     */
    static void send(Transport transport, byte[] payload, String fileName, int packetSize,
                     byte[] trigger, Listener listener, CancelState cancel) throws IOException {
        if (transport == null) throw new IOException("Нет USB-соединения");
        if (payload == null || payload.length == 0) throw new IOException("Файл DAT пуст");
        if (packetSize != 128 && packetSize != 1024) throw new IOException("Размер блока должен быть 128 или 1024 байт");
        for (int attempt = 1; attempt <= FULL_ATTEMPTS; attempt++) {
            checkCancelled(cancel);
            try {
                sendOnce(transport, payload, fileName, packetSize, trigger, listener, cancel);
                return;
            } catch (CancelledException e) {
                // CancelledException is itself an IOException, so this catch must stay before the
                // general one or a cancel would be retried.
                throw e;
            } catch (IOException e) {
                // On the fourth failure the original exception is rethrown unchanged.
                if (attempt == FULL_ATTEMPTS) throw e;
                String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                listener.log("Сбой связи: " + reason + ". Жду восстановления и повторяю #" + (attempt + 1));
                // If the transport does not reopen within 20 seconds the last error is rethrown
                // rather than attempting a new session on a closed link.
                if (!waitForTransport(transport, listener, cancel)) throw e;
            }
        }
    }

    /**
     * Polls isOpen every 500 ms for up to 20 seconds and logs the waiting message only once;
     * returns false when time runs out.
     */
    private static boolean waitForTransport(Transport transport, Listener listener, CancelState cancel) throws IOException {
        long endTime = System.currentTimeMillis() + TRANSPORT_WAIT_MS;
        boolean announced = false;
        while (System.currentTimeMillis() < endTime) {
            checkCancelled(cancel);
            try {
                if (transport.isOpen()) return true;
            } catch (RuntimeException ignored) {
                // Сбой проверки состояния считаем закрытым соединением.
            }
            if (!announced) {
                listener.log("Ожидание восстановления связи...");
                announced = true;
            }
            sleep(500, cancel);
        }
        return false;
    }

    /**
     * A single attempt: download mode, header, data blocks and EOT, in that order; any IOException
     * other than a caught BlockFailure leaves the method and goes to send's retry loop.
     */
    private static void sendOnce(Transport transport, byte[] payload, String fileName, int packetSize,
                                  byte[] trigger, Listener listener, CancelState cancel) throws IOException {
        // 1024-byte blocks use STX and 128-byte blocks use SOH; the header block always uses SOH.
        int packetHeader = packetSize == 1024 ? STX : SOH;

        checkCancelled(cancel);
        enterDownloadMode(transport, trigger, listener, cancel);

        byte[] header = makeHeader(fileName, payload.length);
        boolean headerAccepted = false;
        // Up to four header attempts, each allowing three sends of the block; attempts after the
        // first repeat the full download-mode entry first.
        for (int headerAttempt = 1; headerAttempt <= HEADER_ATTEMPTS; headerAttempt++) {
            if (headerAttempt > 1) {
                listener.log("Заголовок не принят, повторный вход в режим обновления #" + headerAttempt);
                enterDownloadMode(transport, trigger, listener, cancel);
            }
            try {
                // A CAN reply throws a plain IOException, which this catch does not take, so it
                // ends the whole attempt.
                if (sendPacket(transport, header, 0, SOH, listener, cancel, 3) == ACK) {
                    headerAccepted = true;
                    break;
                }
            } catch (BlockFailure e) {
                listener.log(e.getMessage());
            }
        }
        // Reached only after all four header attempts return a BlockFailure.
        if (!headerAccepted) {
            throw new IOException("Заголовок файла не принят. Перезапустите детектор и повторите.");
        }
        listener.log("Заголовок принят: " + fileName + ", " + payload.length + " байт");

        int packetNo = 1;
        int offset = 0;
        // Перед первым блоком данных детектор должен снова прислать C.
        boolean waitingFirstBlockC = true;
        listener.progress(0, payload.length);
        byte[] buffer = new byte[packetSize];
        while (offset < payload.length) {
            checkCancelled(cancel);
            if (waitingFirstBlockC) {
                long readyDeadline = System.currentTimeMillis() + FIRST_BLOCK_READY_MS;
                // Waits up to 10 seconds for C; a timeout is not an error and the first block is
                // sent anyway, only CAN aborts.
                int firstReady = waitForC(transport, listener, cancel, readyDeadline);
                if (firstReady == CAN) {
                    throw new IOException("Детектор отменил передачу");
                }
                settle(cancel);
                waitingFirstBlockC = false;
            } else {
                // Later blocks just discard stale input so an old byte is not read as the reply to
                // the next block.
                drainRequests(transport, cancel);
            }
            checkCancelled(cancel);
            int actual = Math.min(packetSize, payload.length - offset);
            // The last block is padded with 0x1A; for example a 1500-byte payload at 1024 gives
            // one full block and then 476 data bytes followed by 548 padding bytes.
            Arrays.fill(buffer, (byte) 0x1A);
            System.arraycopy(payload, offset, buffer, 0, actual);
            int response = sendPacket(transport, buffer, packetNo, packetHeader, listener, cancel, MAX_RETRIES);
            if (response != ACK) throw new IOException("Блок " + packetNo + " не принят");
            offset += actual;
            packetNo++;
            // The sequence number wraps after 255 to 0, so block 256 is sent with number 0.
            packetNo &= 0xFF;
            listener.progress(offset, payload.length);
        }

        finishTransfer(transport, listener, cancel);
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0 and most significant bit first, as YMODEM CRC
     * mode uses; an empty array gives 0.
     */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Builds the 128-byte header: name, a zero byte, the decimal size, a zero byte, and zeros to
     * the end.
     */
    private static byte[] makeHeader(String fileName, int fileSize) {
        String safeName = sanitizeFileName(fileName);
        byte[] nameBytes = safeName.getBytes(StandardCharsets.US_ASCII);
        byte[] sizeBytes = Integer.toString(fileSize).getBytes(StandardCharsets.US_ASCII);
        byte[] raw = new byte[HEADER_FIELD_SIZE];
        int max = HEADER_FIELD_SIZE - 2;
        // The name is cut so both terminators fit: a 40960-byte file has a 5-digit size, so the
        // name keeps at most 121 bytes, the size ends at index 126 and its zero sits at 127.
        int nameLen = Math.min(nameBytes.length, max - sizeBytes.length);
        System.arraycopy(nameBytes, 0, raw, 0, nameLen);
        int sizePos = nameLen + 1;
        raw[nameLen] = 0;
        System.arraycopy(sizeBytes, 0, raw, sizePos, sizeBytes.length);
        raw[sizePos + sizeBytes.length] = 0;
        return raw;
    }

    private static String sanitizeFileName(String value) {
        String name = value == null ? "" : value.trim();
        // Keeps only the part after the last forward or back slash.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Any character outside printable ASCII becomes an underscore, so the US-ASCII
            // encoding in makeHeader never meets an unmappable character.
            sb.append(ch >= 0x20 && ch <= 0x7E ? ch : '_');
        }
        String clean = sb.toString();
        // An empty or null name falls back to firmware.dat.
        return clean.length() == 0 ? "firmware.dat" : clean;
    }

    /**
     * Frames one block and sends it up to the given number of times; returns ACK, throws
     * IOException on CAN, or throws BlockFailure once the attempts run out.
     */
    private static int sendPacket(Transport transport, byte[] block, int sequence, int header,
                                   Listener listener, CancelState cancel, int attempts) throws IOException {
        // Frame layout is header byte, sequence, inverted sequence, data, then CRC high and low
        // bytes, so a 1024-byte block becomes 1029 bytes.
        byte[] packet = new byte[block.length + 5];
        packet[0] = (byte) header;
        packet[1] = (byte) sequence;
        packet[2] = (byte) (sequence ^ 0xFF);
        System.arraycopy(block, 0, packet, 3, block.length);
        int crc = crc16(block);
        packet[packet.length - 2] = (byte) (crc >>> 8);
        packet[packet.length - 1] = (byte) crc;

        int lastResponse = TIMEOUT;
        int partialWrites = 0;
        int cleanWriteTimeoutMs = 1_500;
        for (int retry = 1; retry <= attempts; retry++) {
            checkCancelled(cancel);
            // Input is drained before every send so a C or NAK left over from earlier is not taken
            // as this block's reply.
            drainRequests(transport, cancel);
            int written = transport.write(packet, 0, packet.length);
            if (written != packet.length) {
                // Частично записанный блок перепосылается целиком.
                partialWrites++;
                listener.log(String.format(Locale.ROOT,
                        "частичная запись блока %d: %d из %d, повтор целиком",
                        sequence, written, packet.length));
                // After a partial write the reply is only awaited for 1.5 seconds and recorded for
                // the failure report; the loop always continues and resends the whole frame, using
                // up one attempt.
                lastResponse = waitForAck(transport, cleanWriteTimeoutMs, listener, cancel);
                settle(cancel);
                continue;
            }
            listener.log(String.format(Locale.ROOT, "TX %s block %d, %d bytes%s",
                    header == STX ? "STX" : "SOH", sequence, block.length,
                    retry > 1 ? ", повтор " + retry : ""));
            lastResponse = waitForAck(transport, RESPONSE_TIMEOUT_MS, listener, cancel);
            if (lastResponse == ACK) return ACK;
            if (lastResponse == CAN) throw new IOException("Детектор отменил передачу");
            if (lastResponse == NAK) {
                listener.log("RX NAK, повтор блока " + sequence);
                sleep(NAK_PAUSE_MS, cancel);
            } else {
                listener.log("RX timeout, повтор блока " + sequence);
            }
        }
        // lastResponse holds the last attempt's outcome, so a timeout on the final try reports no
        // answer even if earlier tries got NAK.
        throw new BlockFailure(sequence, attempts, lastResponse, partialWrites);
    }

    private static long readyWindow(Transport transport) {
        // Для BLE окно ожидания C короче, чем для проводного подключения.
        return transport instanceof BleSerialSession ? TRIGGER_WINDOW_BLE_MS : READY_TIMEOUT_MS;
    }

    /**
     * Sleeps 300 ms, then repeats the trigger every two seconds until a C arrives or the window
     * ends: 15 seconds for a BleSerialSession, 90 seconds otherwise, so at most about 45 trigger
     * sends on a wired link.
     */
    private static void enterDownloadMode(Transport transport, byte[] trigger, Listener listener,
                                           CancelState cancel) throws IOException {
        byte[] payload = trigger == null ? new byte[0] : trigger;
        listener.log("Перевожу детектор в режим обновления...");
        sleep(PORT_SETTLE_MS, cancel);

        long windowEnd = System.currentTimeMillis() + readyWindow(transport);
        int attempts = 0;
        while (System.currentTimeMillis() < windowEnd) {
            checkCancelled(cancel);
            attempts++;
            // With an empty or null trigger nothing is written and the loop only listens for C,
            // but attempts still counts each slice.
            if (payload.length > 0) {
                transport.write(payload, 0, payload.length);
                if (attempts == 1) {
                    listener.log(String.format(Locale.ROOT, "TX DownLoad.txt (%d байт, CRLF)", payload.length));
                } else {
                    listener.log("Повтор DownLoad.txt #" + attempts);
                }
            }
            // Each slice ends at two seconds or at the window end, whichever comes first.
            long sliceEnd = Math.min(windowEnd, System.currentTimeMillis() + TRIGGER_SLICE_MS);
            int readyResponse = waitForC(transport, listener, cancel, sliceEnd);
            if (readyResponse == C) {
                waitForCascadeToSettle(transport, listener, cancel);
                listener.log("Детектор в режиме обновления (C получен, попыток: " + attempts + ")");
                return;
            }
            if (readyResponse == CAN) throw new IOException("Детектор отменил передачу");
        }
        throw new IOException("Детектор не ответил C после " + attempts
                + " попыток. Питание подано? Кабель в порт обновления? Детектор был перезапущен?");
    }

    /**
     * Reads in 100 ms slices for up to 8 seconds and only counts the bytes; it never fails, it
     * just logs totals and returns.
     */
    private static void waitForCascadeToSettle(Transport transport, Listener listener,
                                               CancelState cancel) throws IOException {
        // После первого C ждём, пока поток повторов затихнет; принятые NAK только подсчитываются.
        long timeoutEnd = System.currentTimeMillis() + CASCADE_TIMEOUT_MS;
        byte[] buffer = new byte[256];
        int total = 0;
        int nakCount = 0;
        long quietSince = 0;
        while (System.currentTimeMillis() < timeoutEnd) {
            checkCancelled(cancel);
            int n = transport.read(buffer, 0, buffer.length, 100);
            long now = System.currentTimeMillis();
            if (n > 0) {
                total += n;
                for (int i = 0; i < n; i++) if ((buffer[i] & 0xFF) == NAK) nakCount++;
                quietSince = 0;
            } else {
                // quietSince marks the start of the current silent stretch and is reset to zero
                // whenever data arrives.
                if (quietSince == 0) quietSince = now;
                // Returns early once at least 8 bytes have arrived and 300 ms pass with nothing
                // new; with fewer than 8 bytes it always waits the full 8 seconds.
                if (total >= CASCADE_MIN_BYTES && now - quietSince >= CASCADE_QUIET_MS) {
                    listener.log(String.format(Locale.ROOT,
                            "Поток C стабилизировался: принято %d байт, NAK отброшено %d", total, nakCount));
                    return;
                }
            }
        }
        listener.log(String.format(Locale.ROOT,
                "Поток C: принято %d байт, NAK отброшено %d", total, nakCount));
    }

    /**
     * Sleeps in steps of at most 50 ms so a cancel request is noticed within about one step.
     */
    private static void sleep(long ms, CancelState cancel) throws CancelledException {
        long endTime = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < endTime) {
            checkCancelled(cancel);
            try {
                Thread.sleep(Math.max(0, Math.min(CANCEL_POLL_MS, endTime - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before cancelling so code further up still sees
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new CancelledException();
            }
        }
    }

    private static void settle(CancelState cancel) throws CancelledException {
        sleep(SETTLE_MS, cancel);
    }

    /**
     * Discards incoming bytes for at most 120 ms and stops at the first 20 ms read that returns
     * nothing.
     */
    private static void drainRequests(Transport transport, CancelState cancel) throws IOException {
        byte[] buffer = new byte[256];
        long endTime = System.currentTimeMillis() + DRAIN_MS;
        while (System.currentTimeMillis() < endTime) {
            checkCancelled(cancel);
            if (transport.read(buffer, 0, buffer.length, 20) <= 0) break;
        }
    }

    private static int waitForC(Transport transport, Listener listener, CancelState cancel) throws IOException {
        return waitForC(transport, listener, cancel, System.currentTimeMillis() + READY_TIMEOUT_MS);
    }

    /**
     * Returns C or CAN for whichever comes first within a read, or TIMEOUT at the deadline; bytes
     * after the matching one in that read are dropped.
     */
    private static int waitForC(Transport transport, Listener listener, CancelState cancel,
                                long deadline) throws IOException {
        byte[] buffer = new byte[128];
        while (System.currentTimeMillis() < deadline) {
            checkCancelled(cancel);
            int n = readSome(transport, buffer, deadline);
            if (n <= 0) continue;
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < n; i++) {
                int value = buffer[i] & 0xFF;
                if (value == C) {
                    if (hex.length() > 0) listener.log("RX перед C: " + hex);
                    return C;
                }
                if (value == CAN) return CAN;
                // Other bytes are logged as hex, capped at 24 characters, that is eight bytes per
                // read.
                if (hex.length() < 24) hex.append(String.format(Locale.ROOT, "%02X ", value));
            }
            if (hex.length() > 0) listener.log("RX: " + hex.toString().trim() + " (жду C)");
        }
        return TIMEOUT;
    }

    /**
     * Waits up to timeoutMs for the first ACK, NAK or CAN and ignores every other byte, including
     * C.
     */
    private static int waitForAck(Transport transport, int timeoutMs, Listener listener,
                                  CancelState cancel) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[128];
        while (System.currentTimeMillis() < deadline) {
            checkCancelled(cancel);
            int n = readSome(transport, buffer, Math.min(deadline, System.currentTimeMillis() + 50));
            if (n <= 0) continue;
            for (int i = 0; i < n; i++) {
                int value = buffer[i] & 0xFF;
                if (value == ACK || value == NAK || value == CAN) {
                    listener.log(String.format(Locale.ROOT, "RX %02X", value));
                    return value;
                }
            }
        }
        return TIMEOUT;
    }

    /**
     * Each read blocks for at most 50 ms and never less than 1 ms, so callers can check cancel and
     * their deadline between reads.
     */
    private static int readSome(Transport transport, byte[] buffer, long deadline) throws IOException {
        int available = (int) Math.max(1, deadline - System.currentTimeMillis());
        int timeout = Math.min(50, available);
        return transport.read(buffer, 0, buffer.length, timeout);
    }

    /**
     * Sends EOT up to ten times; a confirmation or a silent timeout both end normally, CAN throws,
     * and only NAK or a failed one-byte write leads to another try.
     */
    private static void finishTransfer(Transport transport, Listener listener, CancelState cancel) throws IOException {
        drainRequests(transport, cancel);
        byte[] eot = new byte[]{EOT};
        for (int retry = 1; retry <= MAX_RETRIES; retry++) {
            checkCancelled(cancel);
            // A failed write uses up one of the ten tries, so ten failed writes end in the
            // exception below.
            if (transport.write(eot, 0, 1) != 1) {
                settle(cancel);
                continue;
            }
            listener.log("TX EOT #" + retry);
            int response = waitForEndOfFile(transport, listener, cancel);
            if (response == COMPLETE) {
                listener.log("EOT подтверждён");
                return;
            }
            if (response == CAN) throw new IOException("Детектор отменил передачу");
            if (response != NAK) {
                // Отсутствие ответа на EOT считается штатным завершением передачи.
                listener.log("Нет ответа на EOT: детектор перезагрузился, файл принят");
                return;
            }
            listener.log("RX NAK на EOT, повтор");
            sleep(NAK_PAUSE_MS, cancel);
        }
        throw new IOException("Детектор не подтвердил завершение файла");
    }

    /**
     * Waits five seconds for the reply to EOT, returning NAK, CAN, COMPLETE or TIMEOUT.
     */
    private static int waitForEndOfFile(Transport transport, Listener listener, CancelState cancel) throws IOException {
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        byte[] buffer = new byte[128];
        while (System.currentTimeMillis() < deadline) {
            checkCancelled(cancel);
            int n = readSome(transport, buffer, Math.min(deadline, System.currentTimeMillis() + 50));
            if (n <= 0) continue;
            for (int i = 0; i < n; i++) {
                int value = buffer[i] & 0xFF;
                if (value == NAK || value == CAN) return value;
                // A zero byte is accepted as confirmation just like ACK.
                if (value == ACK || value == 0) {
                    listener.log(String.format(Locale.ROOT, "RX %02X", value));
                    return COMPLETE;
                }
            }
        }
        return TIMEOUT;
    }

    /**
     * A null CancelState means the transfer can only be stopped by interrupting the thread during
     * a sleep.
     */
    private static void checkCancelled(CancelState cancel) throws CancelledException {
        if (cancel != null && cancel.isCancelled()) throw new CancelledException();
    }
}
