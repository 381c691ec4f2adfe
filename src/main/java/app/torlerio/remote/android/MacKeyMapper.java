/*
 * Translates Android key events and single characters into a Mapping made of a target key code and
 * modifier bit flags. Two lookup tables are filled once in the static initializer: ANDROID keyed
 * by Android key code and TEXT keyed by character. In TEXT, a shifted character reuses the code of
 * its unshifted partner and adds FLAG_SHIFT. fromAndroid reads the modifier state from the event,
 * while fromCharacter only looks up the table. Both return null for anything not in the tables.
 */
package app.torlerio.remote.android;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

final class MacKeyMapper {
    /**
     * Each flag is a single bit from 16 to 20, so flags combine with OR; Shift plus Command is
     * 0x20000 | 0x100000 = 0x120000.
     */
    static final long FLAG_CAPS = 1L << 16;
    static final long FLAG_SHIFT = 1L << 17;
    static final long FLAG_CONTROL = 1L << 18;
    static final long FLAG_OPTION = 1L << 19;
    static final long FLAG_COMMAND = 1L << 20;

    /**
     * These maps are written only in the static block. They must be declared above it, since
     * static initializers run in textual order and the block would otherwise find them null.
     */
    private static final Map<Integer, Integer> ANDROID =
            new HashMap<>();
    private static final Map<Character, Mapping> TEXT =
            new HashMap<>();

    static {
        putAndroid(KeyEvent.KEYCODE_A, 0x00);
        putAndroid(KeyEvent.KEYCODE_S, 0x01);
        putAndroid(KeyEvent.KEYCODE_D, 0x02);
        putAndroid(KeyEvent.KEYCODE_F, 0x03);
        putAndroid(KeyEvent.KEYCODE_H, 0x04);
        putAndroid(KeyEvent.KEYCODE_G, 0x05);
        putAndroid(KeyEvent.KEYCODE_Z, 0x06);
        putAndroid(KeyEvent.KEYCODE_X, 0x07);
        putAndroid(KeyEvent.KEYCODE_C, 0x08);
        putAndroid(KeyEvent.KEYCODE_V, 0x09);
        putAndroid(KeyEvent.KEYCODE_B, 0x0B);
        putAndroid(KeyEvent.KEYCODE_Q, 0x0C);
        putAndroid(KeyEvent.KEYCODE_W, 0x0D);
        putAndroid(KeyEvent.KEYCODE_E, 0x0E);
        putAndroid(KeyEvent.KEYCODE_R, 0x0F);
        putAndroid(KeyEvent.KEYCODE_Y, 0x10);
        putAndroid(KeyEvent.KEYCODE_T, 0x11);
        putAndroid(KeyEvent.KEYCODE_1, 0x12);
        putAndroid(KeyEvent.KEYCODE_2, 0x13);
        putAndroid(KeyEvent.KEYCODE_3, 0x14);
        putAndroid(KeyEvent.KEYCODE_4, 0x15);
        // KEYCODE_6 gets 0x16 and KEYCODE_5 gets 0x17; the digit text table below uses the same
        // pairing, so both lookups agree.
        putAndroid(KeyEvent.KEYCODE_6, 0x16);
        putAndroid(KeyEvent.KEYCODE_5, 0x17);
        putAndroid(KeyEvent.KEYCODE_EQUALS, 0x18);
        putAndroid(KeyEvent.KEYCODE_9, 0x19);
        putAndroid(KeyEvent.KEYCODE_7, 0x1A);
        putAndroid(KeyEvent.KEYCODE_MINUS, 0x1B);
        putAndroid(KeyEvent.KEYCODE_8, 0x1C);
        putAndroid(KeyEvent.KEYCODE_0, 0x1D);
        putAndroid(KeyEvent.KEYCODE_RIGHT_BRACKET, 0x1E);
        putAndroid(KeyEvent.KEYCODE_O, 0x1F);
        putAndroid(KeyEvent.KEYCODE_U, 0x20);
        putAndroid(KeyEvent.KEYCODE_LEFT_BRACKET, 0x21);
        putAndroid(KeyEvent.KEYCODE_I, 0x22);
        putAndroid(KeyEvent.KEYCODE_P, 0x23);
        putAndroid(KeyEvent.KEYCODE_ENTER, 0x24);
        putAndroid(KeyEvent.KEYCODE_L, 0x25);
        putAndroid(KeyEvent.KEYCODE_J, 0x26);
        putAndroid(KeyEvent.KEYCODE_APOSTROPHE, 0x27);
        putAndroid(KeyEvent.KEYCODE_K, 0x28);
        putAndroid(KeyEvent.KEYCODE_SEMICOLON, 0x29);
        putAndroid(KeyEvent.KEYCODE_BACKSLASH, 0x2A);
        putAndroid(KeyEvent.KEYCODE_COMMA, 0x2B);
        putAndroid(KeyEvent.KEYCODE_SLASH, 0x2C);
        putAndroid(KeyEvent.KEYCODE_N, 0x2D);
        putAndroid(KeyEvent.KEYCODE_M, 0x2E);
        putAndroid(KeyEvent.KEYCODE_PERIOD, 0x2F);
        putAndroid(KeyEvent.KEYCODE_TAB, 0x30);
        putAndroid(KeyEvent.KEYCODE_SPACE, 0x31);
        putAndroid(KeyEvent.KEYCODE_GRAVE, 0x32);
        putAndroid(KeyEvent.KEYCODE_DEL, 0x33);
        putAndroid(KeyEvent.KEYCODE_ESCAPE, 0x35);
        putAndroid(KeyEvent.KEYCODE_FORWARD_DEL, 0x75);
        putAndroid(KeyEvent.KEYCODE_HOME, 0x73);
        putAndroid(KeyEvent.KEYCODE_MOVE_END, 0x77);
        putAndroid(KeyEvent.KEYCODE_PAGE_UP, 0x74);
        putAndroid(KeyEvent.KEYCODE_PAGE_DOWN, 0x79);
        putAndroid(KeyEvent.KEYCODE_DPAD_LEFT, 0x7B);
        putAndroid(KeyEvent.KEYCODE_DPAD_RIGHT, 0x7C);
        putAndroid(KeyEvent.KEYCODE_DPAD_DOWN, 0x7D);
        putAndroid(KeyEvent.KEYCODE_DPAD_UP, 0x7E);
        // Indexed by alphabet position and must hold 26 entries. Example: index 1 is 'b', which
        // gets 0x0B, the same code KEYCODE_B gets above.
        int[] codes = {
                0x00,0x0B,0x08,0x02,0x0E,0x03,0x05,0x04,0x22,0x26,
                0x28,0x25,0x2E,0x2D,0x1F,0x23,0x0C,0x0F,0x01,0x11,
                0x20,0x09,0x0D,0x07,0x10,0x06
        };
        for (int index = 0; index < "abcdefghijklmnopqrstuvwxyz".length(); index += 1) {
            char character = "abcdefghijklmnopqrstuvwxyz".charAt(index);
            // Lowercase has no flags; uppercase uses the same code with FLAG_SHIFT, so 'Q' becomes
            // (0x0C, FLAG_SHIFT).
            TEXT.put(character, new Mapping(codes[index], 0));
            TEXT.put(
                    Character.toUpperCase(character),
                    new Mapping(codes[index], FLAG_SHIFT)
            );
        }
        addText("1234567890", new int[]{
                0x12,0x13,0x14,0x15,0x17,0x16,0x1A,0x1C,0x19,0x1D
        }, false);
        // Symbols pair with digits by position: '!' shares 0x12 with '1', and '(' shares 0x19 with
        // '9'.
        addText("!@#$%^&*()", new int[]{
                0x12,0x13,0x14,0x15,0x17,0x16,0x1A,0x1C,0x19,0x1D
        }, true);
        addText("-=[]\\;',./`", new int[]{
                0x1B,0x18,0x21,0x1E,0x2A,0x29,0x27,0x2B,0x2F,0x2C,0x32
        }, false);
        // Same codes as the unshifted row above, paired by position: '_' with '-', and '~' with
        // '`'.
        addText("_+{}|:\"<>?~", new int[]{
                0x1B,0x18,0x21,0x1E,0x2A,0x29,0x27,0x2B,0x2F,0x2C,0x32
        }, true);
        // These use the codes that KEYCODE_SPACE, ENTER and TAB get above; a carriage return is
        // not mapped.
        TEXT.put(' ', new Mapping(0x31, 0));
        TEXT.put('\n', new Mapping(0x24, 0));
        TEXT.put('\t', new Mapping(0x30, 0));
    }

    private MacKeyMapper() {
    }

    /**
     * Unmapped key codes return null before any modifier is read. Caps Lock sets FLAG_CAPS on its
     * own, apart from Shift. Example: Ctrl+Shift with KEYCODE_C gives (0x08, FLAG_SHIFT |
     * FLAG_CONTROL = 0x60000).
     */
    static Mapping fromAndroid(KeyEvent event) {
        Integer keyCode = ANDROID.get(event.getKeyCode());
        if (keyCode == null) {
            return null;
        }
        long flags = event.isCapsLockOn() ? FLAG_CAPS : 0L;
        if (event.isShiftPressed()) flags |= FLAG_SHIFT;
        if (event.isCtrlPressed()) flags |= FLAG_CONTROL;
        if (event.isAltPressed()) flags |= FLAG_OPTION;
        if (event.isMetaPressed()) flags |= FLAG_COMMAND;
        return new Mapping(keyCode, flags);
    }

    /**
     * Looks up the exact character with no case folding, so any character outside the table gives
     * null.
     */
    static Mapping fromCharacter(char value) {
        return TEXT.get(value);
    }

    private static void putAndroid(int androidCode, int macCode) {
        ANDROID.put(androidCode, macCode);
    }

    /**
     * codes must hold at least as many entries as characters; a repeated character keeps the last
     * mapping.
     */
    private static void addText(String characters, int[] codes, boolean shift) {
        for (int index = 0; index < characters.length(); index += 1) {
            TEXT.put(characters.charAt(index), new Mapping(codes[index], shift ? FLAG_SHIFT : 0L));
        }
    }

    record Mapping(int keyCode, long flags) {
    }
}
