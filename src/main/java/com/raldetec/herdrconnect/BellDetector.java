package com.raldetec.herdrconnect;

/**
 * Counts terminal bells in output chunks. A BEL (0x07) that ends an OSC string (ESC ] ... BEL) is
 * a terminator, not a bell. The parser state is kept between chunks, so a sequence split across
 * two reads is still recognised.
 */
final class BellDetector {
    private static final int TEXT = 0, ESCAPE = 1, OSC = 2, OSC_ESCAPE = 3;
    private int state = TEXT;

    int scan(byte[] buffer, int length) {
        int bells = 0;
        for (int index = 0; index < length; index++) {
            int value = buffer[index] & 0xff;
            switch (state) {
            case ESCAPE:
                state = value == ']' ? OSC : TEXT;
                if (value == 0x07) bells++;
                break;
            case OSC:
                // BEL or ESC \ ends the string; CAN and SUB abort it.
                if (value == 0x07 || value == 0x18 || value == 0x1a) state = TEXT;
                else if (value == 0x1b) state = OSC_ESCAPE;
                break;
            case OSC_ESCAPE:
                state = value == ']' ? OSC : value == 0x1b ? ESCAPE : TEXT;
                if (value == 0x07) bells++;
                break;
            default:
                if (value == 0x07) bells++;
                else if (value == 0x1b) state = ESCAPE;
            }
        }
        return bells;
    }
}
