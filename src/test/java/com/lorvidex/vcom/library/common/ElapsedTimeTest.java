package com.lorvidex.vcom.library.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ElapsedTimeTest {

    @Test
    void windowsStartAsTheCallersNeed() {
        // buzzer windows: silent from start until reset
        ElapsedTime buzzer = new ElapsedTime(3000, true);
        assertTrue(buzzer.isElapsed());
        buzzer.reset();
        assertFalse(buzzer.isElapsed());

        // silence detection before any set(): elapsed at once; set() re-arms
        ElapsedTime silence = new ElapsedTime();
        assertTrue(silence.isElapsed());
        silence.set(3000);
        assertFalse(silence.isElapsed());

        // startup illumination: runs from construction
        assertFalse(new ElapsedTime(3000).isElapsed());
    }
}
