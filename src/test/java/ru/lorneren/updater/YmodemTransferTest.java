package ru.lorneren.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class YmodemTransferTest {
    private static final byte[] TRIGGER = "DownLoad.txt\r\n".getBytes(StandardCharsets.US_ASCII);

    /** Answers each write as a receiver would, with the replies given for packets, else ACK. */
    private static final class Receiver implements YmodemTransfer.Transport {
        final List<byte[]> packets = new ArrayList<>();
        final ArrayDeque<Integer> replies = new ArrayDeque<>();
        final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<>();
        int triggers;
        int eots;

        @Override
        public synchronized int write(byte[] data, int offset, int length) {
            byte[] bytes = Arrays.copyOfRange(data, offset, offset + length);
            if (Arrays.equals(bytes, TRIGGER)) {
                triggers++;
                for (int i = 0; i < 9; i++) input.add((byte) 'C');
            } else if (bytes[0] == YmodemTransfer.EOT) {
                eots++;
                input.add((byte) YmodemTransfer.ACK);
            } else {
                packets.add(bytes);
                int reply = replies.isEmpty() ? YmodemTransfer.ACK : replies.poll();
                input.add((byte) reply);
                // After block 0 a receiver asks for the data with C, a moment later.
                if (reply == YmodemTransfer.ACK && bytes[1] == 0) {
                    CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> input.add((byte) 'C'));
                }
            }
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException {
            try {
                Byte value = input.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (value == null) return -1;
                buffer[offset] = value;
                return 1;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    private static final YmodemTransfer.Listener QUIET = new YmodemTransfer.Listener() {
        @Override public void log(String line) {}
        @Override public void progress(int done, int total) {}
    };

    private static byte[] firmware(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
        return bytes;
    }

    @Test
    public void sendsHeaderThenPaddedBlocksWithSequenceAndCrc() throws IOException {
        Receiver receiver = new Receiver();
        byte[] payload = firmware(1300);
        YmodemTransfer.send(receiver, payload, "dir/fw.dat", 1024, TRIGGER, QUIET, null);

        assertEquals(0x31C3, YmodemTransfer.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, receiver.triggers);
        assertEquals(3, receiver.packets.size());
        assertEquals(1, receiver.eots);
        byte[] header = receiver.packets.get(0);
        assertEquals(133, header.length);
        assertEquals(YmodemTransfer.SOH, header[0]);
        assertEquals("fw.dat\u00001300\u0000", new String(header, 3, 12, StandardCharsets.US_ASCII));
        byte[] received = new byte[2048];
        for (int block = 1; block <= 2; block++) {
            byte[] packet = receiver.packets.get(block);
            assertEquals(1029, packet.length);
            assertEquals(YmodemTransfer.STX, packet[0]);
            assertEquals(block, packet[1]);
            assertEquals(block ^ 0xFF, packet[2] & 0xFF);
            byte[] data = Arrays.copyOfRange(packet, 3, 1027);
            int crc = YmodemTransfer.crc16(data);
            assertEquals(crc, ((packet[1027] & 0xFF) << 8) | (packet[1028] & 0xFF));
            System.arraycopy(data, 0, received, (block - 1) * 1024, 1024);
        }
        assertArrayEquals(payload, Arrays.copyOf(received, 1300));
        for (int i = 1300; i < 2048; i++) assertEquals(0x1A, received[i]);
    }

    @Test
    public void resendsABlockOnNakAndRestartsFromTheTriggerAfterCan() throws IOException {
        Receiver receiver = new Receiver();
        receiver.replies.add(YmodemTransfer.CAN);
        receiver.replies.add(YmodemTransfer.ACK);
        receiver.replies.add(YmodemTransfer.NAK);
        YmodemTransfer.send(receiver, firmware(100), "fw.dat", 128, TRIGGER, QUIET, null);

        assertEquals(2, receiver.triggers);
        assertEquals(4, receiver.packets.size());
        assertEquals(YmodemTransfer.SOH, receiver.packets.get(2)[0]);
        assertArrayEquals(receiver.packets.get(2), receiver.packets.get(3));
    }

    @Test
    public void stopsAtOnceWhenCancelled() {
        Receiver receiver = new Receiver();
        assertThrows(YmodemTransfer.CancelledException.class, () -> YmodemTransfer.send(receiver,
                firmware(4096), "fw.dat", 1024, TRIGGER, QUIET, () -> receiver.packets.size() >= 2));
        assertEquals(1, receiver.triggers);
        assertEquals(2, receiver.packets.size());

        // Each check outlasts the 300 ms pause before the trigger, so that pause ends during one.
        Receiver next = new Receiver();
        YmodemTransfer.CancelState slow = () -> {
            try {
                Thread.sleep(350);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return next.triggers > 0;
        };
        assertThrows(YmodemTransfer.CancelledException.class,
                () -> YmodemTransfer.send(next, firmware(100), "fw.dat", 128, TRIGGER, QUIET, slow));
        assertEquals(1, next.triggers);
    }

    @Test
    public void refusesABadBlockSizeOrAnEmptyFileBeforeSending() {
        Receiver receiver = new Receiver();
        assertThrows(IOException.class, () -> YmodemTransfer.send(receiver, firmware(10), "fw", 512, TRIGGER, QUIET, null));
        assertThrows(IOException.class, () -> YmodemTransfer.send(receiver, new byte[0], "fw", 1024, TRIGGER, QUIET, null));
        assertEquals(0, receiver.triggers);
    }
}
