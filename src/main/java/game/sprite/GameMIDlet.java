/*
 * Hosts the MIDlet lifecycle and the static helpers that the sprites call: random numbers,
 * little-endian decoding, prioritised sound playback, a 13-byte save block and a packed resource
 * reader. startApp shows the GameView, pauseApp forwards to its hideNotify, and destroyApp stops
 * it. getSaveValue and setSaveValue pack fields into saveData, and loadSave moves that array to
 * and from a record store. loadImage, loadString and loadSounds all take entries from packed files
 * through readResource. loadSounds must run before playSound has anything to play, because every
 * sounds slot starts null.
 */
package game.sprite;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet {
    GameView view = new GameView(this);
    Display display = Display.getDisplay(this);
    /**
     * Created and seeded from the clock in the constructor, so an instance must exist before
     * nextRandom is called.
     */
    static Random random;
    
    /**
     * Scratch buffers shared by readByte, readShort and the resource readers; each read overwrites
     * them, so a value must be decoded before the next read.
     */
    static byte[] readBuf1 = new byte[1];
    static byte[] readBuf2 = new byte[2];
    static byte[] readBuf4 = new byte[4];
    /**
     * Save block addressed by byte offset. Offsets 0-3 and 6 hold one-byte fields, and 4, 7, 9 and
     * 11 each start a two-byte little-endian field. Byte 1 also gates playSound. loadSave(0) may
     * replace the whole array with a stored record.
     */
    public static byte[] saveData = { 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Sound
    public static int[] soundPriority = { 0, 4, 7, 8, 11, 9, 6, 10, 0, 0 };
    public static Sound[] sounds;
    public static int currentSound;
    /**
     * Number of entries read from the sound pack and the size of sounds; soundPriority is indexed
     * the same way.
     */
    public static int soundCount = 10;

    static {
        GameMIDlet.sounds = new Sound[soundCount];
        // -1 marks that nothing has played yet, and playSound tests for it before looking up a
        // current sound.
        GameMIDlet.currentSound = -1;
    }
    
    public GameMIDlet() {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    protected final void pauseApp() {
        view.hideNotify();
    }

    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(view);
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        display.setCurrent(null);
        view.stop();
        notifyDestroyed();
    }

    /**
     * Folds negative draws to positive and reduces them modulo bound, so bound must be nonzero.
     * Example: nextRandom(10) on a draw of -37 gives 37 % 10 = 7.
     */
    public static final int nextRandom(int bound) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return nextInt % bound;
    }

    public static final byte readByte(InputStream stream) throws IOException {
        stream.read(readBuf1);
        return readBuf1[0];
    }

    public static final short readShort(InputStream stream) throws IOException {
        stream.read(readBuf2);
        // Byte 0 is the low byte and byte 1 is the signed high byte, so the bytes 0x10, 0xFF give
        // -240.
        return (short)(readBuf2[1] << 8 | (readBuf2[0] & 0xFF));
    }

    // Little-endian read; the most significant byte keeps its sign
    public static final int readIntLE(final byte[] array, final int offset, final int length) {
        int value = 0;
        // Walks from the last byte down, shifting the running value left by 8 each step; only the
        // first byte visited is sign-extended. Example: bytes 0x34, 0x12 with length 2 give
        // 0x1234, and a single byte 0xFF gives -1.
        for (int i = length - 1; i >= 0; --i) {
            final int shifted = value << 8;
            if (i == length - 1) {
                value = (shifted | array[i + offset]);
            }
            else {
                value = (shifted | (array[i + offset] & 0xFF));
            }
        }
        return value;
    }

    public static final void playSound(final int index, final int loops, final int gain) {
        // Nothing plays while the sounds are unloaded, while save byte 1 is zero, or when the
        // requested slot is empty.
        if (GameMIDlet.sounds == null || GameMIDlet.saveData[1] == 0 || GameMIDlet.sounds[index] == null) {
            return;
        }
        // While the current sound is not in state 1, a new request interrupts it only if its
        // soundPriority is strictly higher. Example: while slot 3 (priority 8) is busy, a request
        // for slot 1 (priority 4) is dropped, but slot 4 (priority 11) stops slot 3 and takes
        // over.
        if (GameMIDlet.currentSound >= 0 && GameMIDlet.sounds[GameMIDlet.currentSound].getState() != 1) {
            if (GameMIDlet.soundPriority[GameMIDlet.currentSound] >= GameMIDlet.soundPriority[index]) {
                return;
            }
            GameMIDlet.sounds[GameMIDlet.currentSound].stop();
        }
        GameMIDlet.currentSound = index;
        GameMIDlet.sounds[index].setGain(gain);
        GameMIDlet.sounds[index].play(loops);
    }

    /**
     * Keys are the byte offsets of the fields. Two-byte fields come back with a signed high byte,
     * so a stored 40000 reads as -25536. Keys that fall inside a field (5, 8, 10, 12) and unknown
     * keys return 0.
     */
    public static final int getSaveValue(final int key) {
        switch (key) {
            case 0: {
                return readIntLE(GameMIDlet.saveData, 0, 1);
            }
            case 1: {
                return readIntLE(GameMIDlet.saveData, 1, 1);
            }
            case 2: {
                return readIntLE(GameMIDlet.saveData, 2, 1);
            }
            case 3: {
                return readIntLE(GameMIDlet.saveData, 3, 1);
            }
            case 4: {
                return readIntLE(GameMIDlet.saveData, 4, 2);
            }
            case 6: {
                return readIntLE(GameMIDlet.saveData, 6, 1);
            }
            case 7: {
                return readIntLE(GameMIDlet.saveData, 7, 2);
            }
            case 9: {
                return readIntLE(GameMIDlet.saveData, 9, 2);
            }
            case 11: {
                return readIntLE(GameMIDlet.saveData, 11, 2);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Writes the low byte first, to match getSaveValue, and drops bits beyond the field width.
     * Example: key 4 with 300 stores 44 at offset 4 and 1 at offset 5. The change stays in memory
     * until loadSave(1).
     */
    public static final void setSaveValue(final int key, final int value) {
        switch (key) {
            case 0: {
                GameMIDlet.saveData[0] = (byte)value;
                return;
            }
            case 1: {
                GameMIDlet.saveData[1] = (byte)value;
                return;
            }
            case 2: {
                GameMIDlet.saveData[2] = (byte)value;
                return;
            }
            case 3: {
                GameMIDlet.saveData[3] = (byte)value;
                return;
            }
            case 4: {
                GameMIDlet.saveData[4] = (byte)(value & 0xFF);
                GameMIDlet.saveData[5] = (byte)(value >>> 8 & 0xFF);
                return;
            }
            case 6: {
                GameMIDlet.saveData[6] = (byte)value;
                break;
            }
            case 7: {
                GameMIDlet.saveData[7] = (byte)(value & 0xFF);
                GameMIDlet.saveData[8] = (byte)(value >>> 8 & 0xFF);
                return;
            }
            case 9: {
                GameMIDlet.saveData[9] = (byte)(value & 0xFF);
                GameMIDlet.saveData[10] = (byte)(value >>> 8 & 0xFF);
                return;
            }
            case 11: {
                GameMIDlet.saveData[11] = (byte)(value & 0xFF);
                GameMIDlet.saveData[12] = (byte)(value >>> 8 & 0xFF);
                return;
            }
            default: {
                break;
            }
        }
    }

    // mode 0 loads, 1 saves, 2 resets the progress fields in memory
    public static final void loadSave(final int mode) {
        RecordStore open = null;
        try {
            // Reset keeps byte 1 and offsets 6-12 and writes nothing to storage.
            if (mode == 2) {
                GameMIDlet.saveData[0] = 0;
                GameMIDlet.saveData[2] = 2;
                GameMIDlet.saveData[3] = 0;
                GameMIDlet.saveData[4] = 0;
                GameMIDlet.saveData[5] = 0;
                return;
            }
            // Opens the store, creating it if needed; only its first enumerated record is read or
            // written.
            open = RecordStore.openRecordStore("BloodyKiller", true);
            final RecordEnumeration records = open.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final int nextRecordId = records.nextRecordId();
                if (mode == 0) {
                    // Replaces the array with the stored bytes, so saveData afterwards has the
                    // record's length.
                    GameMIDlet.saveData = open.getRecord(nextRecordId);
                }
                else if (mode == 1) {
                    open.setRecord(nextRecordId, GameMIDlet.saveData, 0, 13);
                }
            }
            else if (mode == 0) {
                // With no record yet, the defaults are loaded, and offset 6 is set to -1.
                GameMIDlet.saveData[0] = 0;
                GameMIDlet.saveData[1] = 1;
                GameMIDlet.saveData[2] = 2;
                GameMIDlet.saveData[3] = 0;
                GameMIDlet.saveData[4] = 0;
                GameMIDlet.saveData[5] = 0;
                GameMIDlet.saveData[6] = -1;
                GameMIDlet.saveData[7] = 0;
                GameMIDlet.saveData[8] = 0;
                GameMIDlet.saveData[9] = 0;
                GameMIDlet.saveData[10] = 0;
                GameMIDlet.saveData[11] = 0;
                GameMIDlet.saveData[12] = 0;
            }
            else if (mode == 1) {
                // The first save creates the record; later saves overwrite it in place.
                open.addRecord(GameMIDlet.saveData, 0, 13);
            }
            records.destroy();
            open.closeRecordStore();
        }
        catch (Exception ex) {
            // Errors are swallowed; closing the store is still attempted, and a failure there is
            // ignored too.
            try {
                open.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }

    public static final Image loadImage(final String path, final int index) {
        // Decodes the whole entry as an image, then requests a collection so the raw bytes can be
        // freed.
        final byte[] data = readResource(path, index);
        final Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    public static final String loadString(final String path, final int index) {
        String string = null;
        final byte[] data = readResource(path, index);
        if (data != null) {
            // Entries are UTF-16 little-endian code units after a 2-byte lead unit that is
            // skipped. Example: a 6-byte entry yields 2 characters, from bytes 2-3 and 4-5. A null
            // entry gives a null string.
            final char[] value = new char[data.length / 2 - 1];
            for (int i = 1; i < data.length / 2; ++i) {
                value[i - 1] = (char)readIntLE(data, i * 2, 2);
            }
            string = new String(value);
            System.gc();
            return string;
        }
        return string;
    }

    public static final void loadSounds() {
        for (int i = 0; i < soundCount; ++i) {
            final byte[] data = readResource("/res/sound.bin", i);
            if (data != null) {
                // Blobs under 256 bytes are created with sound format 1, and larger ones with
                // format 5.
                GameMIDlet.sounds[i] = new Sound(data, (data.length < 256) ? 1 : 5);
            }
        }
    }

    // Packed resources begin with an entry count followed by a 4-byte offset per entry
    final static InputStream openResource(final String name, final int index) {
        // Reads the entry count, then every 4-byte offset, so the stream ends up past the table.
        // The chosen offset is relative to the table's end and is skipped over, leaving the stream
        // at the entry's first byte for the caller to read and close. An index beyond the count
        // leaves the offset at 0. Any exception gives null.
        int value = 0;
        try {
            InputStream asStream = name.getClass().getResourceAsStream(name);
            asStream.read(readBuf4);
            for (int i = readIntLE(readBuf4, 0, 4), j = 0; j < i; ++j) {
                asStream.read(readBuf4);
                if (j == index) {
                    value = readIntLE(readBuf4, 0, 4);
                }
            }
            asStream.skip(value);
            return asStream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    final static byte[] readResource(final String name, final int index) {
        int value = 0;
        int size = 0;
        try {
            InputStream asStream = name.getClass().getResourceAsStream(name);
            asStream.read(readBuf4);
            for (int i = readIntLE(readBuf4, 0, 4), j = 0; j < i; ++j) {
                asStream.read(readBuf4);
                if (j == index) {
                    value = readIntLE(readBuf4, 0, 4);
                }
                else if (j == index + 1) {
                    // An entry's size is the next table offset minus its own. Example: offsets 0,
                    // 120 and 300 give entry 1 a size of 180. For the last index, size stays 0 and
                    // an empty array comes back.
                    size = readIntLE(readBuf4, 0, 4) - value;
                }
            }
            asStream.skip(value);
            byte[] array = new byte[size];
            asStream.read(array);
            asStream.close();
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }
}
