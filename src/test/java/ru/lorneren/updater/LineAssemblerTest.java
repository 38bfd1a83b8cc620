package ru.lorneren.updater;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LineAssemblerTest {
    private final LineAssembler lines = new LineAssembler();
    private final List<String> got = new ArrayList<>();

    private void feed(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        lines.feed(bytes, bytes.length);
    }

    @Test
    public void splitsOnCrLfOrBothAndDropsControlBytes() {
        lines.setListener(got::add);
        feed("A\rB\nC\r\n\r\n D \u0001E\u0007\n");
        assertEquals(Arrays.asList("A", "B", "C", "D E"), got);
    }

    @Test
    public void dropsBytesWhileNoListenerIsSet() {
        feed("lost");
        lines.setListener(got::add);
        feed("kept\n");
        assertEquals(Arrays.asList("kept"), got);
    }
}
