/*
 * Runs a pseudo-3D rally race game as a MIDlet on a 128 by 128 full-screen canvas. One background
 * thread repaints at a fixed rate, and paint hands each frame to drawFrame. drawFrame is a state
 * machine that moves from splash (-1) to menus (0), race loading (3), countdown (1), racing (2)
 * and teardown (4). Menu layouts, strings and per-level values come from the packed menuData
 * through getOffset. loadRace builds the track, sprite and depth tables, which freeRaceData drops
 * before loadAssets restores the menu data. Keys become the keyState bitmask read each frame, and
 * progress persists through loadSave and saveRecords.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet owns the canvas and the single game thread. pauseApp and destroyApp do nothing;
 * quitting is done from the canvas, which saves and then calls notifyDestroyed.
 */
public class Rally7210 extends MIDlet {
  private RaceCanvas canvas;
  Thread gameThread;
  Display display;
  /**
   * Building the canvas already loads the splash image, the sounds and the saved record, so all of
   * that happens before startApp first runs.
   */
  public Rally7210() {
    System.gc();

    canvas = new RaceCanvas(this);
    display = Display.getDisplay(this);
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
    // A resume calls startApp again, and the thread of the first start still runs the game.
    if (gameThread == null) {
      gameThread = new Thread(canvas);
      gameThread.start();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean flag) {
  }

  /**
   * Keeps the whole game in fields shared by paint and the key callbacks. keyPressed and
   * keyReleased overwrite keyState from the event thread. drawFrame reads it once per frame and
   * clears it where an input should act only once.
   */
  static class RaceCanvas extends FullCanvas implements Runnable {
    private boolean ready;
    /**
     * Maps the low byte of a key code to input bits. Negative codes wrap, so a code of -6 reads
     * index 250.
     */
    private byte[] keyMap;
    /**
     * Input bits: 1 and 2 step left and right (previous or next item, steering), 4 and 8 go up and
     * down (scrolling, accelerating, braking), 16 selects and 64 pauses a race.
     */
    private int keyState;
    /**
     * Depth per road row, indexed by the row counter shifted right by 14. The renderer starts at
     * index 196 and walks down.
     */
    private int[] zTable;
    /**
     * For each depth 1 to 255, which of the 16 obstacle size frames is drawn, chosen in loadRace.
     */
    private byte[] depthIndex;
    /**
     * For each depth 1 to 255, which of the 8 opponent car sizes is drawn.
     */
    private byte[] spriteIndex;
    /**
     * 256 sine values in 16.16 fixed point over one turn, so index 64 is a quarter turn and
     * sinTable[(a + 64) & 255] serves as the cosine of a.
     */
    private int[] sinTable;
    /**
     * Running sums of the shift.bin values. Curve rows read it to find how far x has moved along
     * the arc at a given depth.
     */
    private int[] shiftSums;
    /**
     * Index 0 holds the segment count and index 1 the track length used for the finish line. From
     * index 2 each segment takes six shorts: flags (low two bits are the type, 0 straight and 1 or
     * 2 the two curve directions; the 4 bit picks roadPaletteB), length, radius, end distance, row
     * step and sprite pattern. Patterns live in the same array as count, spacing, then triples of
     * x offset, distance and sprite type.
     */
    private short[] trackSegments;
    /**
     * Per depth z a palette window shift, (10240 / (z + 37) >> 2) + 64. At z 0 this gives 276 >> 2
     * = 69, plus 64 = 133, and it shrinks toward 64 with distance.
     */
    private byte[] shadeTable;
    /**
     * Two banks of 512 entries. In bank 0, entries 0 to 255 hold roadColors[0] and 256 to 511 hold
     * roadColors[2]; bank 1 uses [1] and [3]. A 128-entry window copied from a bank shows a colour
     * boundary whose screen column follows the window start, and rows alternate banks every 8
     * depth units.
     */
    private short[] roadPaletteA;
    /**
     * Same layout as roadPaletteA, but the upper half of each bank is the fixed colour 3822.
     */
    private short[] roadPaletteB;
    /**
     * 32 rows of 128 pixels, filled bottom row first from offset 3968 and handed to drawPixels in
     * 4444 format whenever all 32 rows are used.
     */
    private short[] rowBuffer;
    /**
     * Set for the first race frame, which paints the sky band and HUD labels. After that only
     * changed HUD numbers are repainted.
     */
    private boolean fullRedraw;
    /**
     * Marks the clock readout for repainting on the next race frame.
     */
    private boolean timeDirty;
    /**
     * Marks the damage readout for repainting after an obstacle hit.
     */
    private boolean damageDirty;
    private Image background;
    private Image carImage;
    private Image opponentImage;
    private int lastLoaded;
    private int lastCarIndex;
    private Font smallFont;
    private Font font;
    /**
     * Together with segPtr, caches the first sprite nearer than the far clip in the farthest drawn
     * segment. Later frames resume that scan instead of starting over; -1 forces a restart for a
     * new race.
     */
    private int lastSeg;
    private int segPtr;
    private int roadOffset;
    private int drawY;
    private Image tileSheet;
    private byte[] tileData;
    private byte[] carInfo;
    private byte[] car2Info;
    /**
     * Four ints per drawn segment, written by the road pass and read back by the sprite pass. For
     * straights: start x, end depth, cosine and sine. For curves: arc centre x and depth, start
     * depth and start angle. 64 ints hold 16 segments.
     */
    private int[] rowParams;
    /**
     * Two ints per segment: how many roadside sprites it has, and where its first triple starts in
     * spriteData.
     */
    private int[] segSpriteOffsets;
    /**
     * Triples of position within the segment, x offset and sprite type for every roadside sprite,
     * ordered far to near within each segment.
     */
    private int[] spriteData;
    /**
     * Size frames for sprite types 1 to 4, 64 bytes per type. Each frame is 4 bytes: width,
     * height, and x and y offset into its sheet. Types 1 to 3 come from obsg.bin and type 4 from
     * the theme file.
     */
    private byte[] obstacleInfo;
    private byte[] obsgInfo;
    private Image obsgSprite;
    private byte[] obsThemeInfo;
    private byte[] obsdInfo;
    private Image obsThemeSprite;
    private Image goImage;
    private Image numbersImage;
    private Image mphImage;
    private Image timeImage;
    private byte[] tmpBytes;
    /**
     * Player state by index: 0 lateral x and 1 distance (both 16.16), 2 speed, 3 acceleration, 4
     * heading in sine-table units (-35 to 35), 5 whole distance, 6 current segment's index in
     * trackSegments, 7 position within the segment (opponent only), 8 race phase, 9 forward step
     * this frame, 10 last obstacle hit, 11 damage 0 to 100, 12 drag, 13 last shown speed, 14 slope
     * term, 15 and 16 last frame's x and distance, 17 steering hold count.
     */
    private int[] carState;
    /**
     * Same index layout for the opponent, which uses only the fields its own update and drawing
     * read.
     */
    private int[] opponentState;
    /**
     * Clock drawn by drawDigits from right to left: [0] seconds units, [1] seconds tens, [2] fixed
     * at frame 10 of the number strip, [3] minutes units, [4] minutes tens.
     */
    private byte[] timeDigits;
    private int frameCounter;
    private Image splashImage;
    private Image logoBuffer;
    private Graphics backGraphics;
    private Image winnerImage;
    private Image awardsImage;
    private Image chevronLeft;
    private Image chevronRight;
    private Image logoImage;
    private byte[] logoPalette;
    private byte[] logoData;
    private byte[] carData;
    private byte[] car2Data;
    private byte[] carPalettes;
    private byte[] car2Palettes;
    private byte[] menuData;
    private char[] textBuf;
    /**
     * Racer indices 0 to 5 sorted by career time in sortRacers; index 0 is the player.
     */
    private int[] raceOrder;
    /**
     * Index of the selected layout entry. During a race it is reused as the pause-box choice.
     */
    private int menuSel;
    private int firstSelectable;
    /**
     * Keeps the previously selected entry while the slide animation runs, so both can be drawn.
     */
    private int menuSelAlt;
    /**
     * Current menu layout id, looked up as kind 2 in menuData.
     */
    private int screen;
    /**
     * 0 when no slide runs, 1 after stepping to the previous entry, 2 after stepping to the next.
     */
    private int slideDir;
    /**
     * 0 when idle, 1 while blanking before a screen switch, 2 while blanking after it.
     */
    private int transState;
    /**
     * Frame counter shared by the slide and the screen transition.
     */
    private int slideOff;
    /**
     * First wrapped line shown on the scrolling text screen.
     */
    private int scrollPos;
    private int scrollAlt;
    /**
     * String id that screen 11 wraps and shows, set by onAction.
     */
    private int pendingText;
    /**
     * Number of entries in lineLengths, counting the -1 newline markers.
     */
    private int lineCount;
    private int[] lineLengths;
    private boolean needRedraw;
    private int lastLogoIdx;
    private char[][] textLines;
    /**
     * 1 only once the player's car has stopped after crossing the line; state 4 adds career times
     * only then.
     */
    private int finished;
    /**
     * Whole seconds since the start, used for stars and career times.
     */
    private int raceTime;
    private int targetTime;
    private int stars;
    private int selectedLevel;
    /**
     * 1 for a single race, 2 for a career race with an opponent.
     */
    private int mode;
    private int opponentIdx;
    private Random random;
    private int state;
    /**
     * Holds the splash start time in ms on the splash, then counts frames or ticks in loading,
     * countdown and end-of-race phases.
     */
    private int timer;
    private int pauseFlag;
    /**
     * Frames left to show the go image after the countdown.
     */
    private int goCountdown;
    private int frameDelay;
    private int frameCount;
    private int lastTime;
    private int fps;
    private short[] roadColors;
    private int skyColor;
    private byte[] sound1Data;
    private byte[] sound2Data;
    private byte[] sound3Data;
    private Sound[] sounds;
    private String[] bgNames;
    private String[] bgImageNames;
    private String[] obsImageNames;
    private String[] obsBinNames;
    private String theme;
    private String[] trackFiles;
    /**
     * Career time in seconds for each of six racers, index 0 being the player; saved with the
     * record.
     */
    private int[] racerTimes;
    /**
     * One byte per level. The low three bits hold the best star count 0 to 5, and the 8 bit marks
     * the level unlocked.
     */
    private byte[] unlockFlags;
    /**
     * Bit 1 mutes sounds and bit 2 stops vibration; handleInput toggles them on screens 8 and 9.
     */
    private int optionFlags;
    /**
     * Level 0 to 15 picked for a single race.
     */
    private int levelChoice;
    /**
     * Career races completed; 16 ends the career.
     */
    private int careerStage;
    /**
     * Paint variant 0 to 7 of the player car.
     */
    private int carIdx;
    private final Rally7210 midlet;

    public RaceCanvas(Rally7210 game) {
      // Tone data passed to Sound with type 1 below; playSound picks one by index.
      sound1Data = new byte[] { 2, 74, 58, -128, 64, 0, -79, -51, -88, -94, -80, 0, 0 };
      sound2Data = new byte[] { 2, 74, 58, -128, 64, 0, -79, -51, -88, -93, 76, 0, 0 };
      sound3Data = new byte[] { 2, 74, 58, -128, 64, 0, -47, -51, -88, -110, -80, 35, 64, 0 };
      bgNames = new String[] { "bgd.map", "bgf.map", "bgm.map", "bgs.map" };
      bgImageNames = new String[] { "/bgd.png", "/bgf.png", "/bgm.png", "/bgs.png" };
      obsImageNames = new String[] { "/obsd.png", "/obsf.png", "/obsm.png", "/obss.png" };
      obsBinNames = new String[] { "obsd.bin", "obsf.bin", "obsm.bin", "obss.bin" };
      theme = "Racer01";
      // Sixteen levels, four per theme in bgNames order. Each theme's third entry reuses its first
      // track, which loadRace mirrors for levels whose index & 3 is 2.
      trackFiles = new String[] { "d1.bin", "d2.bin", "d1.bin", "d4.bin", "f1.bin", "f2.bin", "f1.bin", "f4.bin", "m1.bin", "m2.bin", "m1.bin", "m4.bin", "s1.bin", "s2.bin", "s1.bin", "s4.bin" };
      midlet = game;
      ready = false;
      smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      random = new Random();
      keyMap = new byte[256];
      tmpBytes = new byte[4];
      roadColors = new short[4];
      racerTimes = new int[6];
      unlockFlags = new byte[16];
      textLines = new char[3][24];
      // Levels 0, 1, 4 and 5 start unlocked with no stars. loadSave replaces all sixteen bytes
      // when a record exists.
      unlockFlags[0] = 8;
      unlockFlags[1] = 8;
      unlockFlags[4] = 8;
      unlockFlags[5] = 8;
      sounds = new Sound[3];
      sounds[0] = new Sound(sound1Data, 1);
      sounds[1] = new Sound(sound2Data, 1);
      sounds[2] = new Sound(sound3Data, 1);

      try {
        splashImage = Image.createImage("/ddl.png");
      } catch (Exception ex) {
      }

      for (int idx = 0; idx < 256; idx++) {
        keyMap[idx] = 0;
      }

      // Key codes whose low byte is 249 to 255; keyPressed masks each code with 255 before
      // indexing.
      keyMap[250] = 64;
      keyMap[249] = 16;
      keyMap[253] = 1;
      keyMap[252] = 2;
      keyMap[255] = 4;
      keyMap[254] = 8;
      // The digit keys 4, 6, 2, 8 and 5 repeat the direction and select bits.
      keyMap[KEY_NUM4] = 1;
      keyMap[KEY_NUM6] = 2;
      keyMap[KEY_NUM2] = 4;
      keyMap[KEY_NUM8] = 8;
      keyMap[KEY_NUM5] = 16;
      // Runs after the defaults above so a saved record overrides them.
      loadSave();
      System.gc();
      // Frames per clock tick minus one. run sleeps 1000 / 18 = 55 ms, and counters such as
      // frameCounter act once they pass 17, so every 18th frame.
      frameDelay = 17;
      // Splash start time; drawFrame leaves the splash 2000 ms later.
      timer = (int)System.currentTimeMillis();
      state = -1;
      lastLoaded = -1;
      lastCarIndex = -1;
      // paint draws nothing until this is true, so a repaint during construction sees no
      // half-built state.
      ready = true;
    }

    /**
     * A stream may hand out fewer bytes a read than asked, so this reads until size bytes or the
     * end of the stream.
     */
    private void readFully(InputStream stream, byte[] data, int size) throws Exception {
      for (int pos = 0, count; pos < size && (count = stream.read(data, pos, size - pos)) > 0; pos += count) {
      }
    }

    /**
     * Reads until size bytes or the end of the stream, so a shorter resource leaves the rest of
     * the array zero. A missing resource makes the read throw, and the method then returns a
     * zero-filled array of the asked size rather than null.
     */
    public byte[] loadBytes(String name, int size) {
      byte[] data = null;

      try {
        InputStream stream = getClass().getResourceAsStream(name);
        data = new byte[size];
        readFully(stream, data, size);
        stream.close();
      } catch (Exception ex) {
      }

      return data;
    }

    /**
     * Reads size / 4 little-endian ints, so 1024 bytes give 256. Unlike loadBytes, any failure
     * returns null.
     */
    public int[] loadInts(String name, int size) {
      int[] ints = null;

      try {
        InputStream stream = getClass().getResourceAsStream(name);
        ints = new int[size >> 2];

        for (int idx = 0; idx < size >> 2; idx++) {
          readFully(stream, tmpBytes, 4);
          ints[idx] = tmpBytes[0] & 255 | ((tmpBytes[1] & 255) << 8) | ((tmpBytes[2] & 255) << 16) | ((tmpBytes[3] & 255) << 24);
        }

        stream.close();
      } catch (Exception ex) {
        ints = null;
      }

      return ints;
    }

    /**
     * Reads size / 2 little-endian shorts, so 4098 bytes give 2049. Any failure returns null.
     */
    public short[] loadShorts(String name, int size) {
      short[] shorts = null;

      try {
        InputStream stream = getClass().getResourceAsStream(name);
        shorts = new short[size >> 1];

        for (int idx = 0; idx < size >> 1; idx++) {
          readFully(stream, tmpBytes, 2);
          shorts[idx] = (short)(tmpBytes[0] & 255 | ((tmpBytes[1] & 255) << 8));
        }

        stream.close();
      } catch (Exception ex) {
        shorts = null;
      }

      return shorts;
    }

    /**
     * Packs the first size / 4 little-endian ints of data, which must hold at least size bytes.
     */
    public int[] bytesToInts(byte[] data, int size) {
      int[] result = new int[size >> 2];
      int idx = 0;

      int pos;
      for(pos = 0; idx < size >> 2; pos += 4) {
        result[idx] = data[pos] & 255 | ((data[pos + 1] & 255) << 8) | ((data[pos + 2] & 255) << 16) | ((data[pos + 3] & 255) << 24);
        ++idx;
      }

      return result;
    }

    /**
     * The record layout is byte 0 option flags, 1 level choice, 2 career stage, 3 car colour,
     * bytes 4 to 19 the unlock flags, and from byte 20 six big-endian ints of racer times. It
     * returns 1 when loaded and 0 when no store exists, in which case the constructor defaults
     * stay.
     */
    private int loadSave() {
      int result = 0;

      try {
        RecordStore store = RecordStore.openRecordStore("rhrally", false);
        byte[] record = new byte[256];
        store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0);
        store.closeRecordStore();
        optionFlags = record[0] & 255;
        levelChoice = record[1] & 255;
        careerStage = record[2] & 255;
        carIdx = record[3] & 255;
        System.arraycopy(record, 4, unlockFlags, 0, 16);

        for (int idx = 0; idx < 6; idx++) {
          racerTimes[idx] = readInt(record, 20 + (idx << 2));
        }

        record = null;
        System.gc();
        result = 1;
      } catch (Exception ex) {
      }

      return result;
    }

    /**
     * Big-endian, matching writeInt, unlike the little-endian resource readers.
     */
    private int readInt(byte[] data, int offset) {
      return (data[offset + 0] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] << 0 & 255;
    }

    private void writeInt(byte[] data, int offset, int value) {
      data[offset + 0] = (byte)(value >> 24 & 255);
      data[offset + 1] = (byte)(value >> 16 & 255);
      data[offset + 2] = (byte)(value >> 8 & 255);
      data[offset + 3] = (byte)(value >> 0 & 255);
    }

    /**
     * Rebuilds the store as one 256-byte record in the loadSave layout, leaving bytes 44 onward
     * zero. The old store is deleted first so the new one holds just this record. Failures are
     * swallowed, so a failed save reports nothing.
     */
    private void saveRecords() {
      byte[] record = new byte[256];
      record[0] = (byte)optionFlags;
      record[1] = (byte)levelChoice;
      record[2] = (byte)careerStage;
      record[3] = (byte)carIdx;
      System.arraycopy(unlockFlags, 0, record, 4, 16);

      for (int idx = 0; idx < 6; idx++) {
        writeInt(record, 20 + (idx << 2), racerTimes[idx]);
      }

      try {
        RecordStore.deleteRecordStore("rhrally");
      } catch (Exception ex) {
      }

      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("rhrally", true);
        store.addRecord(record, 0, 256);
      } catch (Exception ex) {
      }

      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }

      record = null;
      System.gc();
    }

    /**
     * Sounds play only while option bit 1 is clear.
     */
    private void playSound(int index) {
      if ((optionFlags & 1) == 0 && sounds[index] != null) {
        sounds[index].play(1);
      }

    }

    /**
     * Drops menu assets before loadRace, so menu and race data are not held together; loadAssets
     * rebuilds them.
     */
    private void releaseImages() {
      backGraphics = null;
      logoBuffer = null;
      logoImage = null;
      logoPalette = null;
      logoData = null;
      winnerImage = null;
      sinTable = null;
      menuData = null;
      chevronLeft = null;
      chevronRight = null;
      awardsImage = null;
      carData = null;
      carPalettes = null;
      carImage = null;
      carInfo = null;
      lineLengths = null;
      textBuf = null;
      raceOrder = null;
      System.gc();
      Runtime.getRuntime().freeMemory();
    }

    /**
     * logoBuffer is a 128x128 off-screen image that setScreen fills for static screens. An
     * exception stops the remaining loads, but the text buffers at the end are allocated either
     * way.
     */
    private void loadAssets() {
      try {
        logoBuffer = Image.createImage(128, 128);
        backGraphics = logoBuffer.getGraphics();
        logoData = loadBytes("logo.png", 2418);
        logoPalette = loadBytes("logopal.bin", 408);
        logoImage = loadSprite(logoData, logoPalette, 2418, 0);
        lastLogoIdx = 0;
        winnerImage = Image.createImage("/winner.png");
        sinTable = loadInts("sintab.bin", 1024);
        menuData = loadBytes("menu.bin", 2776);
        chevronLeft = Image.createImage("/chevl.png");
        chevronRight = Image.createImage("/chevr.png");
        awardsImage = Image.createImage("/awards.png");
        carData = loadBytes("car.png", 2389);
        carPalettes = loadBytes("carpals.bin", 768);
        carImage = loadSprite(carData, carPalettes, 2389, carIdx);
        carInfo = loadBytes("car.bin", 28);
      } catch (Exception ex) {
      }

      lineLengths = new int[100];
      raceOrder = new int[6];
      textBuf = new char[256];
    }

    /**
     * The table starts with two little-endian ints, an offset into the image bytes and a block
     * size, followed by variant blocks. The chosen block, at 8 + index * size, is copied over the
     * image bytes before decoding. The image array is patched in place, so each call overwrites
     * the previous variant.
     */
    private Image loadSprite(byte[] sprite, byte[] table, int length, int index) {
      int offset = table[0] & 255 | ((table[1] & 255) << 8) | ((table[2] & 255) << 16) | ((table[3] & 255) << 24);
      int size = table[4] & 255 | ((table[5] & 255) << 8) | ((table[6] & 255) << 16) | ((table[7] & 255) << 24);
      System.arraycopy(table, 8 + size * index, sprite, offset, size);
      return Image.createImage(sprite, 0, length);
    }

    /**
     * Little-endian int at offset in menuData.
     */
    private int readResInt(int offset) {
      return menuData[offset] & 255 | ((menuData[offset + 1] & 255) << 8) | ((menuData[offset + 2] & 255) << 16) | ((menuData[offset + 3] & 255) << 24);
    }

    /**
     * menuData starts with a count and then that many (id, offset) pairs. The offset for id is
     * returned, or -1 when no pair matches; getOffset uses it to find table kinds 0 to 3.
     */
    private int findResource(int id) {
      int count = readResInt(0);
      int idx = 0;

      int pos;
      for(pos = 4; idx < count; pos += 8) {
        if (readResInt(pos) == id) {
          return readResInt(pos + 4);
        }

        ++idx;
      }

      return -1;
    }

    /**
     * Entry sub of string list id; list 4, for example, gives the option value names picked by a
     * flag bit.
     */
    private int findSubResource(int id, int sub) {
      int base = getOffset(id, 1);
      return sub < readResInt(base + 0) ? readResInt(base + (sub << 2) + 4) : -1;
    }

    /**
     * Entry sub of value list id. List 0 gives a level's target time, 1 a career stage's level, 2
     * a theme's sky colour and 3 the road colours, four per theme.
     */
    private int lookupValue(int id, int sub) {
      int base = getOffset(id, 3);
      return sub < readResInt(base + 0) ? readResInt(base + (sub << 2) + 4) : -1;
    }

    /**
     * The table for kind is a count followed by one offset per index; an index at or past the
     * count gives -1. Kind 0 holds strings, 1 string lists, 2 screen layouts and 3 value lists.
     */
    private int getOffset(int index, int kind) {
      int table = findResource(kind);
      return index < readResInt(table + 0) ? readResInt(table + (index << 2) + 4) : -1;
    }

    /**
     * Order matters here. needRedraw is cleared before onScreenChange may set it, and
     * onScreenChange may call setScreen itself (the finished-career case), so the layout below is
     * read from the field screen as it stands afterwards.
     */
    private void setScreen(int screenId) {
      screen = screenId;
      needRedraw = false;
      scrollPos = 0;
      scrollAlt = 0;
      onScreenChange(screen);
      int base = getOffset(screen, 2);
      // A layout is a count byte, then 4-byte entries starting at base+5: item id, selectable
      // flag, target screen, action code. firstSelectable ends up as the index of the first
      // selectable entry. The entries above it are fixed rows drawn as headers.
      byte count = menuData[base + 0];

      for (int idx = 0; idx < count; idx++) {
        if (menuData[base + 6 + (idx << 2)] == 1) {
          // When no entry is selectable, firstSelectable keeps the value it had on the previous
          // screen.
          firstSelectable = idx;
          break;
        }
      }

      menuSel = firstSelectable;
      // Static screens are drawn once into logoBuffer here, and drawMenu then only copies that
      // image each frame.
      if (needRedraw) {
        drawMenu(backGraphics, true);
      }

    }

    /**
     * Copies up to length bytes into textBuf as chars 0 to 255, stopping at a zero byte, and draws
     * them. textBuf holds 256 chars.
     */
    private void drawText(Graphics graphics, byte[] data, int offset, int length, int x, int y, int anchor, boolean highlight) {
      int n = 0;

      while(true) {
        if (n < length) {
          if (data[offset] != 0) {
            textBuf[n] = (char)(data[offset] & 255);
            ++n;
            ++offset;
            continue;
          }

          length = n;
        }

        if (length > 0) {
          graphics.drawChars(textBuf, 0, length, x, y, anchor);
        }

        return;
      }
    }

    /**
     * Stores a string in textLines[slot] with its length in element 0 and the chars from element
     * 1, the layout the pause box passes to drawChars. Rows hold 24 chars, so strings longer than
     * 23 chars don't fit.
     */
    private void loadText(int slot, int offset) {
      int len = menuData[offset + 0] & 255 | ((menuData[offset + 1] & 255) << 8);
      int pos = offset + 2;
      int n = 0;

      while(true) {
        if (n < len) {
          if (menuData[pos] != 0) {
            textLines[slot][n + 1] = (char)(menuData[pos] & 255);
            ++n;
            ++pos;
            continue;
          }

          len = n;
        }

        textLines[slot][0] = (char)len;
        return;
      }
    }

    /**
     * A string record is a 2-byte little-endian length followed by its bytes.
     */
    private void drawMenuItem(Graphics graphics, int offset, int x, int y, int anchor, boolean highlight) {
      int len = menuData[offset + 0] & 255 | ((menuData[offset + 1] & 255) << 8);
      drawText(graphics, menuData, offset + 2, len, x, y, anchor, highlight);
    }

    /**
     * With full set it draws only the static part (picture, chevrons and header rows), as used for
     * logoBuffer. Otherwise it draws a whole frame: a white screen during screen transitions, or
     * the static part (copied from logoBuffer when prepared) plus the selected entry at the
     * bottom, sliding when the selection changes.
     */
    private void drawMenu(Graphics graphics, boolean full) {
      int currentScreen = screen;
      int base = getOffset(currentScreen, 2);
      int selColor = 15728640;

      int want;
      if (!full) {
        if (transState != 0) {
          graphics.setGrayScale(255);
          graphics.fillRect(0, 0, 128, 128);
          // The logo variant follows the new screen: 1 when it has header rows, 0 when its first
          // entry is selectable.
          if (transState == 2) {
            if (firstSelectable != 0) {
              want = 1;
            } else {
              want = 0;
            }

            if (lastLogoIdx != want) {
              logoImage = loadSprite(logoData, logoPalette, 2418, want);
              lastLogoIdx = want;
            }
          }

          return;
        }
      } else {
        if (firstSelectable != 0) {
          want = 1;
        } else {
          want = 0;
        }

        if (lastLogoIdx != want) {
          logoImage = loadSprite(logoData, logoPalette, 2418, want);
          lastLogoIdx = want;
        }
      }

      int rowH = font.getHeight() + 1;
      if (!full && needRedraw) {
        graphics.drawImage(logoBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 128, 128);
        if (currentScreen == 5) {
          graphics.drawImage(winnerImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        } else {
          graphics.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        graphics.drawImage(chevronLeft, 0, 126, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(chevronRight, 128, 126, Graphics.BOTTOM | Graphics.RIGHT);
        int rowY = 2;
        graphics.setFont(font);
        // With more than four header rows, the first row starts one row down.
        if (firstSelectable > 4) {
          rowY = rowH;
        }

        for (int row = 0; row < firstSelectable; row++) {
          graphics.setColor(0);
          byte itemId = menuData[base + 5 + (row << 2)];
          int itemCode = menuData[base + 8 + (row << 2)] & 255;
          int drawn = 0;
          if (itemCode != 0) {
            drawn = drawItem(graphics, currentScreen, itemCode, itemId, 64, rowY, false);
          }

          if (drawn == 0) {
            drawMenuItem(graphics, getOffset(itemId, 0), 64, rowY, Graphics.TOP | Graphics.HCENTER, false);
          }

          rowY += rowH + 1;
        }
      }

      int lineH = font.getHeight() + 1;
      if (!full) {
        graphics.setColor(selColor);
        graphics.setFont(font);
        int cx = 64;
        int cy = 128 - lineH;
        int sel;
        if (slideDir != 0) {
          // The displacement is 64 * (1 - cos(slideOff)): 0 at slideOff 0, 64 at 64, 128 at 128.
          // With slideDir 1 the old entry moves from 64 to -64, while the new one, drawn 128 to
          // its right, arrives at 64. slideDir 2 mirrors this.
          cx = (65536 - sinTable[slideOff + 64 & 255]) * 64 >> 16;
          if (slideDir == 1) {
            cx = -cx;
          }

          cx += 64;
          sel = menuSelAlt;
        } else {
          sel = menuSel;
        }

        byte itemId = menuData[base + 5 + (sel << 2)];
        if (menuData[base + 6 + (sel << 2)] == 1) {
          drawMenuItem(graphics, getOffset(itemId, 0), cx, cy, Graphics.TOP | Graphics.HCENTER, false);
        }

        if (slideDir != 0) {
          if (slideDir == 1) {
            cx += 128;
          } else {
            cx -= 128;
          }

          byte otherId = menuData[base + 5 + (menuSel << 2)];
          if (menuData[base + 6 + (menuSel << 2)] == 1) {
            drawMenuItem(graphics, getOffset(otherId, 0), cx, cy, Graphics.TOP | Graphics.HCENTER, false);
          }
        }
      }

    }

    /**
     * Each call advances one of three modes: a running slide, a running screen transition, or
     * otherwise reading input.
     */
    private void updateMenu(int key) {
      int currentScreen = screen;
      int base = getOffset(currentScreen, 2);
      byte count = menuData[base + 0];
      if (slideDir != 0) {
        // Six units a frame, so a slide lasts 22 frames.
        slideOff += 6;
        // Passing 128 ends the slide.
        if (slideOff > 128) {
          slideOff = 0;
          slideDir = 0;
        }
      } else if (transState != 0) {
        // Each transition half lasts five frames.
        ++slideOff;
        if (slideOff > 4) {
          slideOff = 0;
          if (transState == 1) {
            // base still points at the old layout, so the target screen is read from the entry
            // that was selected.
            setScreen(menuData[base + 7 + (menuSel << 2)]);
            transState = 2;
          } else {
            transState = 0;
          }
        }
      } else {
        int input = handleInput(currentScreen, key);
        // handleInput may have cleared the select bit, as on a locked level, so onAction runs only
        // for an accepted select.
        if (menuData[base + 6 + (menuSel << 2)] == 1 && (input & 16) != 0) {
          onAction(currentScreen, menuData[base + 8 + (menuSel << 2)] & 255);
          transState = 1;
        } else if (count - firstSelectable > 1) {
          if ((input & 1) != 0) {
            slideDir = 1;
            menuSelAlt = menuSel;
            --menuSel;
            if (menuSel < firstSelectable) {
              menuSel = count - 1;
            }
          }

          if ((input & 2) != 0) {
            slideDir = 2;
            menuSelAlt = menuSel;
            ++menuSel;
            if (menuSel >= count) {
              menuSel = firstSelectable;
            }
          }
        }
      }

    }

    /**
     * Screens 3, 4 and 5 are prepared into logoBuffer, 11 wraps the pending text and 6 sorts the
     * standings.
     */
    private void onScreenChange(int screenId) {
      if (screenId == 3 || screenId == 5 || screenId == 4) {
        needRedraw = true;
      }

      if (screenId == 11) {
        wrapText(smallFont, getOffset(pendingText, 0));
      }

      if (screenId == 6) {
        sortRacers(raceOrder);
      }

      // careerStage 16 ends the career. The screen becomes 5 when the player has the lowest total
      // time and 4 otherwise.
      if (screenId == 3 && careerStage == 16) {
        sortRacers(raceOrder);
        if (raceOrder[0] == 0) {
          setScreen(5);
        } else {
          setScreen(4);
        }
      }

    }

    /**
     * Per-screen handling runs before selection, and the returned keys are what updateMenu acts
     * on.
     */
    private int handleInput(int screenId, int keys) {
      int visible;
      int maxScroll;
      if (screenId == 8) {
        if ((keys & 3) != 0) {
          optionFlags ^= 1;
        }
      } else if (screenId == 9) {
        if ((keys & 3) != 0) {
          optionFlags ^= 2;
        }
      } else if (screenId == 11) {
        // Lines that fit above the bottom bar. maxScroll stops once the last line reaches the
        // bottom.
        visible = (128 - (font.getHeight() + 4)) / (smallFont.getHeight() + 2);
        maxScroll = lineCount - visible;
        if (maxScroll < 0) {
          maxScroll = 0;
        }

        if ((keys & 4) != 0 && scrollPos > 0) {
          --scrollPos;
        }

        if ((keys & 8) != 0 && scrollPos < maxScroll) {
          ++scrollPos;
        }
      } else if (screenId == 1) {
        if ((keys & 1) != 0) {
          --levelChoice;
        }

        if ((keys & 2) != 0) {
          ++levelChoice;
        }

        // Wraps the level 0 to 15 both ways.
        if (levelChoice < 0) {
          levelChoice = 15;
        }

        if (levelChoice > 15) {
          levelChoice = 0;
        }

        // Select on a locked level is dropped by clearing all keys.
        if ((keys & 16) != 0) {
          if ((unlockFlags[levelChoice] & 8) == 0) {
            keys = 0;
          }
        }
      } else if (screenId == 2) {
        visible = 0;
        if ((keys & 1) != 0) {
          --carIdx;
          if (carIdx < 0) {
            carIdx = 7;
          }

          visible = 1;
        }

        if ((keys & 2) != 0) {
          ++carIdx;
          if (carIdx > 7) {
            carIdx = 0;
          }

          visible = 1;
        }

        // The sprite is rebuilt only when the variant actually changed.
        if (visible != 0 && lastCarIndex != carIdx) {
          carImage = loadSprite(carData, carPalettes, 2389, carIdx);
          lastCarIndex = carIdx;
        }
      }

      return keys;
    }

    /**
     * Action 19 resets career times and stage. Actions 15, 16 and 17 pick which string screen 11
     * wraps and shows.
     */
    private void onAction(int screenId, int action) {
      if (action == 19) {
        for (int idx = 0; idx < 6; idx++) {
          racerTimes[idx] = 0;
        }

        careerStage = 0;
      }

      if (action == 15) {
        pendingText = 31;
      }

      if (action == 16) {
        pendingText = 32;
      }

      if (action == 17) {
        pendingText = 33;
      }

    }

    /**
     * Returns 0 when nothing was drawn, so drawMenu falls back to the entry's own string. Returns
     * 1 after drawing the string at offset value centred at x, and 2 when the item drew itself.
     */
    private int drawItem(Graphics graphics, int screenId, int item, int value, int x, int y, boolean selected) {
      int stage;
      int index;
      // On screen 3 the level is the one for the current career stage. Elsewhere it is
      // levelChoice, greyed when locked.
      if (screenId == 3) {
        stage = careerStage;
        index = lookupValue(1, stage);
      } else {
        stage = 0;
        index = levelChoice;
        if ((unlockFlags[index] & 8) == 0) {
          graphics.setColor(13684944);
        }
      }

      int drawn = 0;
      if (item >= 7 && item <= 12) {
        // Items 7 to 12 are standings rows 1 to 6, the player's row in red, each with its gap to
        // the leader.
        int racer = raceOrder[item - 7];
        if (racer == 0) {
          graphics.setColor(11534336);
        }

        value = findSubResource(5, racer);
        drawMenuItem(graphics, value, 2, y, Graphics.TOP | Graphics.LEFT, false);
        int diff = racerTimes[racer] - racerTimes[raceOrder[0]];
        // The gap is written as +MM'SS: 75 s gives mins 1 and secs 15, shown +01'15.
        int mins = diff / 60;
        int secs = diff % 60;
        textBuf[0] = 43;
        textBuf[1] = (char)(mins / 10 + 48);
        textBuf[2] = (char)(mins % 10 + 48);
        textBuf[3] = 39;
        textBuf[4] = (char)(secs / 10 + 48);
        textBuf[5] = (char)(secs % 10 + 48);
        graphics.drawChars(textBuf, 0, 6, 126, y, Graphics.TOP | Graphics.RIGHT);
        drawn = 2;
      }

      switch(item) {
        case 1:
          value = findSubResource(1, index);
          drawn = 1;
          break;
        case 2:
          value = findSubResource(2, index);
          drawn = 1;
          break;
        case 3:
          value = findSubResource(3, index);
          drawn = 1;
          break;
        case 4:
          // The awards image holds a filled cell then an empty one, each cell wide. Five cells are
          // centred from (128 - (cell + 2) * 5) >> 1, so with cell 10 they start at 34. The filled
          // count is the level's star bits.
          int cell = awardsImage.getWidth() >> 1;
          x = 128 - (cell + 2) * 5 >> 1;

          for (int idx = 0; idx < 5; idx++) {
            int dx;
            if (idx < (unlockFlags[index] & 7)) {
              dx = 0;
            } else {
              dx = cell;
            }

            graphics.setClip(x, y, cell, cell);
            graphics.drawImage(awardsImage, x - dx, y, Graphics.TOP | Graphics.LEFT);
            x += cell + 2;
          }

          graphics.setClip(0, 0, 128, 128);
          drawn = 2;
          break;
        case 5:
          // Frame 0 of carInfo gives width, height and the offset in the sprite sheet; the car is
          // centred both ways.
          int half = (carInfo[0] & 255) >> 1;
          y = 128 - (carInfo[1] & 255) >> 1;
          graphics.setClip(x - half, y, carInfo[0] & 255, carInfo[1] & 255);
          graphics.drawImage(carImage, x - half - (carInfo[2] & 255), y - (carInfo[3] & 255), Graphics.TOP | Graphics.LEFT);
          graphics.setClip(0, 0, 128, 128);
          drawn = 2;
          break;
        case 6:
          value = findSubResource(0, stage);
          drawn = 1;
          break;
        case 13:
          value = findSubResource(4, optionFlags & 1);
          drawn = 1;
          break;
        case 14:
          value = findSubResource(4, optionFlags >> 1 & 1);
          drawn = 1;
          break;
        case 18:
          // Skips the chars of lines above scrollPos, each -1 marker standing for one newline
          // char, to find where the first visible line starts.
          int total = 0;

          for(int line = 0; line < scrollPos; line++) {
            if (lineLengths[line] == -1) {
              ++total;
            } else {
              total += lineLengths[line];
            }
          }

          graphics.setFont(smallFont);
          y = 2;

          int lineH = smallFont.getHeight() + 2;
          int limit = 128 - font.getHeight() - 4;
          int textPos = total + (getOffset(pendingText, 0) + 2);

          for(int row = scrollPos; row < lineCount; ++row) {
            if (lineLengths[row] != -1) {
              drawText(graphics, menuData, textPos, lineLengths[row], 1, y, Graphics.TOP | Graphics.LEFT, false);
              textPos += lineLengths[row];
            } else {
              ++textPos;
            }

            y += lineH;
            // Stops before the bottom bar of font height plus 4.
            if (y + lineH > limit) {
              break;
            }
          }
      }

      if (drawn == 1) {
        drawMenuItem(graphics, value, x, y, Graphics.TOP | Graphics.HCENTER, false);
      }

      return drawn;
    }

    /**
     * Splits string `offset` into lineLengths, a character count per line, breaking at the last
     * space that fits in 126 px. A newline adds its line plus a -1 marker. lineLengths has 100
     * entries, which bounds how long the text can be.
     */
    private void wrapText(Font font, int offset) {

      int len = menuData[offset + 0] & 255 | ((menuData[offset + 1] & 255) << 8);
      offset += 2;
      int maxWidth = 126;
      int lineStart = 0;
      int breakAt = -1;
      int lineIdx = 0;
      boolean forced = false;

      for (int idx = 0; idx < len; idx++) {
        char ch = (char)(menuData[offset + idx] & 255);
        // At the last char the line is checked for overflow even without a space.
        if (idx == len - 1) {
          if (font.charsWidth(textBuf, 0, idx - lineStart) >= maxWidth) {
            forced = true;
          }
        } else if (ch == 32) {
          if (font.charsWidth(textBuf, 0, idx - lineStart) < maxWidth) {
            breakAt = idx;
          } else {
            forced = true;
          }
        }

        // A newline records the line and a -1 marker, so item 18 skips the newline char.
        if (ch == 10) {
          lineLengths[lineIdx] = idx - lineStart;
          ++lineIdx;
          lineLengths[lineIdx] = -1;
          ++lineIdx;
          lineStart = idx + 1;
          breakAt = -1;
        } else {
          textBuf[idx - lineStart] = ch;
          if (forced) {
            if (breakAt == -1) {
              // No space fitted, so the loop backs up until the line plus one char fits, breaking
              // mid-word.
              while(font.charsWidth(textBuf, 0, idx - lineStart + 1) >= maxWidth) {
                --idx;
              }

              breakAt = idx;
            }

            lineLengths[lineIdx] = breakAt - lineStart + 1;
            lineStart = breakAt + 1;
            // The for loop's increment resumes just after the break, rebuilding textBuf from the
            // new line start.
            idx = breakAt;
            ++lineIdx;
            breakAt = -1;
            forced = false;
          }
        }
      }

      if (len - lineStart > 0) {
        lineLengths[lineIdx] = len - lineStart;
        ++lineIdx;
      }

      lineCount = lineIdx;
    }

    /**
     * Drops every race table and image so loadAssets has room for menu data again.
     */
    private void freeRaceData() {
      opponentImage = null;
      obsThemeSprite = null;
      obsgSprite = null;
      carImage = null;
      tileData = null;
      tileSheet = null;
      background = null;
      numbersImage = null;
      shiftSums = null;
      sinTable = null;
      zTable = null;
      obstacleInfo = null;
      obsThemeInfo = null;
      obsdInfo = null;
      obsgInfo = null;
      carInfo = null;
      car2Info = null;
      trackSegments = null;
      mphImage = null;
      timeImage = null;
      awardsImage = null;
      goImage = null;
      rowBuffer = null;
      roadPaletteA = null;
      roadPaletteB = null;
      carState = null;
      opponentState = null;
      rowParams = null;
      shadeTable = null;
      depthIndex = null;
      spriteIndex = null;
      segSpriteOffsets = null;
      spriteData = null;
      timeDigits = null;
      System.gc();
      Runtime.getRuntime().freeMemory();
    }

    /**
     * level is the theme 0 to 3 (selectedLevel >> 2), while per-level data such as the track come
     * from selectedLevel. Loads images and tables, then builds sprite placement and depth tables
     * and resets car state.
     */
    private void loadRace(int level) {
      int themeIdx = level & 3;

      try {
        obsgSprite = Image.createImage("/obsg.png");
        obsThemeSprite = Image.createImage(obsImageNames[themeIdx]);
        car2Palettes = loadBytes("car2pals.bin", 768);
        car2Data = loadBytes("car2.png", 5391);
        carPalettes = loadBytes("carpals.bin", 768);
        carData = loadBytes("car.png", 2389);
        // Each sprite is decoded and its source bytes dropped before the next, so only one source
        // array is held at a time.
        opponentImage = loadSprite(car2Data, car2Palettes, 5391, opponentIdx);
        car2Palettes = null;
        car2Data = null;
        System.gc();
        carImage = loadSprite(carData, carPalettes, 2389, carIdx);
        carPalettes = null;
        carData = null;
        System.gc();
        tileData = loadBytes(bgNames[themeIdx], 136);
        tileSheet = Image.createImage(bgImageNames[themeIdx]);
        buildBackground();
        awardsImage = Image.createImage("/awards.png");
        numbersImage = Image.createImage("/numbers.png");
        mphImage = Image.createImage("/mph.png");
        timeImage = Image.createImage("/time.png");
        short[] shifts = loadShorts("shift.bin", 4098);
        shiftSums = new int[2049];
        int sum = 0;

        // shiftSums[i] is the sum of the first i + 1 shifts.
        for(int idx = 0; idx < 2049; ++idx) {
          sum += shifts[idx];
          shiftSums[idx] = sum;
        }

        shifts = null;
        goImage = Image.createImage("/321go.png");
        sinTable = loadInts("sintab.bin", 1024);
        // 800 bytes give 200 depths; the renderer reads indices up to 196.
        zTable = loadInts("zvals2.bin", 800);
        obsdInfo = loadBytes("obsd.bin", 64);
        carInfo = loadBytes("car.bin", 28);
        car2Info = loadBytes("car2.bin", 160);
        obsgInfo = loadBytes("obsg.bin", 192);
        obsThemeInfo = loadBytes(obsBinNames[themeIdx], 64);
        obstacleInfo = new byte[256];
        // Types 1 to 3 take the first 192 bytes and type 4 the theme block, matching (type - 1) <<
        // 6 in the sprite pass.
        System.arraycopy(obsgInfo, 0, obstacleInfo, 0, 192);
        System.arraycopy(obsThemeInfo, 0, obstacleInfo, 192, 64);
        // 1024 bytes give 512 shorts, holding the header, segment records and patterns.
        trackSegments = loadShorts(trackFiles[selectedLevel], 1024);
      } catch (Exception ex) {
      }

      rowBuffer = new short[4096];
      int idx = 512;
      roadPaletteA = new short[2 * idx];
      roadPaletteB = new short[2 * idx];
      carState = new int[18];
      opponentState = new int[18];
      rowParams = new int[64];
      shadeTable = new byte[256];
      depthIndex = new byte[256];
      spriteIndex = new byte[256];
      // Two ints per segment.
      segSpriteOffsets = new int[trackSegments[0] * 2];
      timeDigits = new byte[5];
      int segNo;
      int pos;
      int kind;
      // Mirrored tracks swap left and right curves
      if ((selectedLevel & 3) == 2) {
        segNo = 0;

        for(pos = 2; segNo < trackSegments[0]; pos += 6) {
          kind = trackSegments[pos + 0] & 3;
          if (kind == 1) {
            trackSegments[pos + 0] = (short)(trackSegments[pos + 0] & 252 | 2);
          } else if (kind == 2) {
            trackSegments[pos + 0] = (short)(trackSegments[pos + 0] & 252 | 1);
          }

          ++segNo;
        }
      }

      // Count the roadside sprites of each segment and where they start in spriteData
      int total = 0;
      short signPatternA = 0;
      short signPatternB = 0;

      int pattern;
      int count;
      segNo = 0;
      for(pos = 2; segNo < trackSegments[0]; pos += 6) {
        pattern = trackSegments[pos + 5];
        count = 0;
        if (pattern >= 0) {
          // On a mirrored level, the first single-sprite pattern of type 2 and the first of type 3
          // are each flipped once: x is negated and the type swapped. Recording the pattern keeps
          // a pattern shared by several segments from flipping back.
          if (((selectedLevel & 3) == 2) && (trackSegments[pattern + 0] == 1) && ((signPatternA == 0) || signPatternB == 0)) {
            if (signPatternA == 0 && signPatternB != pattern && trackSegments[pattern + 2 + 2] == 2) {
              signPatternA = (short)pattern;
              trackSegments[pattern + 2 + 0] = (short)(-trackSegments[pattern + 2 + 0]);
              trackSegments[pattern + 2 + 2] = 3;
            }

            if (signPatternB == 0 && signPatternA != pattern && trackSegments[pattern + 2 + 2] == 3) {
              signPatternB = (short)pattern;
              trackSegments[pattern + 2 + 0] = (short)(-trackSegments[pattern + 2 + 0]);
              trackSegments[pattern + 2 + 2] = 2;
            }
          }

          int span;
          // A straight's span is its length. A curve's span is scaled from radius times length by
          // the same factor the curve code uses throughout. Both are 16.16.
          if ((trackSegments[pos + 0] & 3) == 0) {
            span = trackSegments[pos + 1] << 16;
          } else {
            span = (trackSegments[pos + 2] * 411774 >> 8) * trackSegments[pos + 1];
          }

          int spanLen = span >> 16;
          // A pattern repeats every trackSegments[pattern+1] units along the span. Each repeat
          // places up to trackSegments[pattern] sprites, each with an x offset, a distance and a
          // type.
          int steps = spanLen / trackSegments[pattern + 1] + 1;
          int step = 0;

          for(int dist = 0; step < steps; dist += trackSegments[pattern + 1]) {
            for (int k = 0; k < trackSegments[pattern + 0]; k++) {
              if (dist + trackSegments[pattern + 2 + k * 3 + 1] < spanLen) {
                ++count;
              }
            }

            ++step;
          }
        }

        segSpriteOffsets[segNo * 2 + 0] = count;
        segSpriteOffsets[segNo * 2 + 1] = total;
        total += count * 3;
        ++segNo;
      }

      // Fill spriteData with position, offset and type of each sprite, far to near
      spriteData = new int[total];
      int fill = 0;
      segNo = 0;

      for(pos = 2; segNo < trackSegments[0]; pos += 6) {
        pattern = trackSegments[pos + 5];
        count = segSpriteOffsets[segNo * 2 + 0];
        int startS = segSpriteOffsets[segNo * 2 + 1];
        if (pattern >= 0) {
          int span;
          if ((trackSegments[pos + 0] & 3) == 0) {
            span = trackSegments[pos + 1] << 16;
          } else {
            span = (trackSegments[pos + 2] * 411774 >> 8) * trackSegments[pos + 1];
          }

          // Writing from the end backward makes spriteData run far to near within the segment.
          int wPos = startS + count * 3;
          int spanLen = span >> 16;
          int steps = spanLen / trackSegments[pattern + 1] + 1;
          int stepIdx = 0;

          for(int dist = 0; stepIdx < steps; dist += trackSegments[pattern + 1]) {
            for (int k = 0; k < trackSegments[pattern + 0]; k++) {
              int d2 = dist + trackSegments[pattern + 2 + k * 3 + 1];
              if (d2 < spanLen) {
                // Straights store distance from the far end, so their positions count the other
                // way.
                if ((trackSegments[pos + 0] & 3) == 0) {
                  d2 = spanLen - d2;
                }

                wPos -= 3;
                // Rescales the distance from span units to the segment's own length units.
                spriteData[wPos + 0] = trackSegments[pos + 1] * d2 / spanLen;
                spriteData[wPos + 1] = trackSegments[pattern + 2 + k * 3 + 0];
                spriteData[wPos + 2] = trackSegments[pattern + 2 + k * 3 + 2];
              }
            }

            ++stepIdx;
          }
        }

        // From here on, field 5 holds the segment number that the sprite pass uses to index
        // segSpriteOffsets.
        trackSegments[pos + 5] = (short)segNo;
        ++segNo;
      }

      int div;
      // For depth z the wanted height is obsdInfo[1] * 37 / z, matched to the nearest of the 16
      // frame heights in obsdInfo. The scan stops once the difference grows, which relies on
      // frames ordered by size, and heights below the last frame's use frame 15. At z 37 the
      // wanted height equals frame 0's.
      for(segNo = 1; segNo < 256; ++segNo) {
        pos = (obsdInfo[1] & 255) * 37 / segNo;
        if (pos >= (obsdInfo[61] & 255)) {
          int best = Integer.MAX_VALUE;

          for(int cand = 0; cand < 16; cand++) {
            kind = pos - (obsdInfo[cand * 4 + 1] & 255);
            if (kind < 0) {
              kind = -kind;
            }

            if (kind >= best) {
              break;
            }

            depthIndex[segNo] = (byte)cand;
            best = kind;
          }
        } else {
          depthIndex[segNo] = 15;
        }
      }

      // Same for the opponent: 8 sizes of 5 view directions, 20 bytes a size. The height of size
      // cand is at cand * 20 + 1, and that of the last size at 141.
      for(segNo = 1; segNo < 256; ++segNo) {
        pos = (car2Info[1] & 255) * 37 / segNo;
        if (pos >= (car2Info[141] & 255)) {
          int best = Integer.MAX_VALUE;

          for(int cand = 0; cand < 8; cand++) {
            kind = pos - (car2Info[cand * 5 * 4 + 1] & 255);
            if (kind < 0) {
              kind = -kind;
            }

            if (kind >= best) {
              break;
            }

            spriteIndex[segNo] = (byte)cand;
            best = kind;
          }
        } else {
          spriteIndex[segNo] = 7;
        }
      }

      // Fills shadeTable for z 0 to 255.
      for(segNo = 0; segNo < 256; ++segNo) {
        shadeTable[segNo] = (byte)((10240 / (segNo + 37) >> 2) + 64);
      }

      // roadColors were filled from value list 3 when the race was chosen.
      short nearA = roadColors[0];
      short nearB = roadColors[1];
      short farA = roadColors[2];
      short farB = roadColors[3];
      div = 256;

      for(kind = 0; kind < div; ++kind) {
        roadPaletteA[kind] = nearA;
        roadPaletteA[kind + idx] = nearB;
        roadPaletteB[kind] = nearA;
        roadPaletteB[kind + idx] = nearB;
      }

      for(kind = div; kind < idx; ++kind) {
        roadPaletteA[kind] = farA;
        roadPaletteA[kind + idx] = farB;
        roadPaletteB[kind] = 3822;
        roadPaletteB[kind + idx] = 3822;
      }

      timeDigits[2] = 10;
      carState[6] = 2;
      carState[8] = 0;
      // In a career race the player starts at x 6 (393216 = 6 << 16) and the opponent at -6. In a
      // single race the opponent's segment is -1, which no segment matches, so the opponent is
      // never drawn.
      if (mode == 2) {
        carState[0] = 393216;
        opponentState[5] = 0;
        opponentState[0] = -393216;
        opponentState[6] = 2;
        opponentState[7] = 0;
      } else {
        carState[0] = 0;
        opponentState[6] = -1;
      }

      // Reset for the new track.
      lastSeg = -1;
      roadOffset = 0;
      drawY = 64;
      System.gc();
      Runtime.getRuntime().freeMemory();
    }

    /**
     * Draws value with digits digits and leading zeros, from the rightmost 9-pixel cell leftwards;
     * 47 with 3 digits shows 047. Digit d sits at x 9 * d in numbersImage.
     */
    public void drawNumber(Graphics graphics, int x, int y, int value, int digits) {
      int px = x + 9 * (digits - 1);

      for(int d = 0; d < digits; ++d) {
        int digit = value % 10;
        graphics.setClip(px, y, 9, 9);
        graphics.drawImage(numbersImage, px - digit * 9, y, Graphics.TOP | Graphics.LEFT);
        value /= 10;
        px -= 9;
      }

      graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws five frame indices right to left from x + 36, so digits[4] ends up leftmost.
     */
    public void drawDigits(Graphics graphics, int x, int y, byte[] digits) {
      x += 36;

      for(int k = 0; k < 5; ++k) {
        byte digit = digits[k];
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(numbersImage, x - digit * 9, y, Graphics.TOP | Graphics.LEFT);
        x -= 9;
      }

      graphics.setClip(0, 0, 128, 128);
    }

    private int readIntLE(byte[] data, int offset) {
      return data[offset] & 255 | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16) | ((data[offset + 3] & 255) << 24);
    }

    /**
     * The header gives width and height in 8-pixel tiles. Each following byte picks a sheet tile
     * by low nibble column and high nibble row, so 35 is column 3, row 2, source 24, 16. Sheet and
     * tile data are dropped afterwards.
     */
    private void buildBackground() {
      int width = readIntLE(tileData, 0) << 3;
      int height = readIntLE(tileData, 4) << 3;
      background = Image.createImage(width, height);
      Graphics graphics = background.getGraphics();
      int pos = 8;

      for(int ty = 0; ty < height; ty += 8) {
        for(int tx = 0; tx < width; tx += 8) {
          int tile = tileData[pos] & 255;
          ++pos;
          int sx = (tile & 15) << 3;
          int sy = tile >> 4 << 3;
          graphics.setClip(tx, ty, 8, 8);
          graphics.drawImage(tileSheet, tx - sx, ty - sy, Graphics.TOP | Graphics.LEFT);
        }
      }

      tileData = null;
      tileSheet = null;
    }

    /**
     * Vibrates only while option bit 2 is clear.
     */
    private void vibrate(int millis) {
      if ((optionFlags & 2) == 0) {
        DeviceControl.startVibra(100, millis);
      }

    }

    /**
     * Called from paint for every frame. Besides drawing, it advances all game logic, so the game
     * runs at the repaint rate.
     */
    public void drawFrame(Graphics graphics) {
      graphics.setClip(0, 0, 128, 128);
      ++frameCount;
      // fps is recomputed every 100 frames from elapsed ms; 5500 ms gives 100000 / 5500 = 18.
      if (frameCount == 100) {
        int now = (int)System.currentTimeMillis();
        fps = 100000 / (now - lastTime);
        lastTime = now;
        frameCount = 0;
      }

      if (state == -1) {
        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // After 2 s the splash is dropped, menu assets load, strings 20 to 22 fill the pause-box
        // lines, and menus start at screen 0.
        if ((int)System.currentTimeMillis() - timer > 2000) {
          splashImage = null;
          System.gc();
          state = 0;
          loadAssets();
          loadText(0, getOffset(20, 0));
          loadText(1, getOffset(21, 0));
          loadText(2, getOffset(22, 0));
          setScreen(0);
        }
      } else if (state == 0) {
        updateMenu(keyState);
        drawMenu(graphics, false);
        int action = 0;
        // Screens 14, 15 and 16 are targets with no layout of their own. 14 saves and quits, 15
        // starts a single race on the chosen level, and 16 starts the next career race.
        if (screen == 14) {
          saveRecords();
          midlet.notifyDestroyed();
        }

        if (screen == 15) {
          opponentIdx = 2;
          selectedLevel = levelChoice;
          action = 1;
        }

        if (screen == 16) {
          selectedLevel = lookupValue(1, careerStage);
          sortRacers(raceOrder);
          int last = 0;

          // last ends as the player's place. The opponent is the racer just ahead, or the
          // second-placed racer when the player leads; with order {3, 0, ...} the player is at 1,
          // so racer 3 is the opponent.
          for(int idx = 0; idx < 6; idx++) {
            if (raceOrder[idx] == 0) {
              last = idx;
            }
          }

          if (last == 0) {
            last += 2;
          }

          opponentIdx = raceOrder[last - 1];
          action = 2;
        }

        if (action != 0) {
          saveRecords();
          mode = action;
          finished = 0;
          // The target time for the level sets the star thresholds and the career penalty. The sky
          // colour is per theme and paints the sky and the HUD's background.
          targetTime = lookupValue(0, selectedLevel);
          skyColor = lookupValue(2, selectedLevel >> 2);
          // Four road colours per theme, starting at theme * 4.
          int base = selectedLevel >> 2 << 2;
          roadColors[0] = (short)lookupValue(3, base + 0);
          roadColors[1] = (short)lookupValue(3, base + 1);
          roadColors[2] = (short)lookupValue(3, base + 2);
          roadColors[3] = (short)lookupValue(3, base + 3);
          timer = 0;
          state = 3;
        }

        // Clearing keys makes each press act for one frame only.
        keyState = 0;
      } else {
        if (state != 1 && state != 2) {
          if (state == 3) {
            graphics.setGrayScale(255);
            graphics.fillRect(0, 0, 128, 128);
            ++timer;
            // Loading runs on the third white frame.
            if (timer > 2) {
              releaseImages();
              loadRace(selectedLevel >> 2);
              state = 1;
              frameCounter = 0;
              timer = 0;
              fullRedraw = true;
              pauseFlag = 0;
              menuSel = 0;
              raceTime = 0;
            }
          } else if (state == 4) {
            // Swaps race data back for menus. Career times advance only on a clean finish, and
            // markStars unlocks levels before the save.
            freeRaceData();
            loadAssets();
            if (mode == 2 && finished != 0) {
              addRacerTimes();
              ++careerStage;
            }

            markStars();
            saveRecords();
            if (mode == 2) {
              setScreen(3);
            } else {
              setScreen(0);
            }

            state = 0;
          }
        } else {
          if (state == 1) {
            // Every 18 frames is one countdown tick. Ticks 1 to 3 play sound 0; tick 4 plays sound
            // 1 and starts the race, with the go image shown for 2 * frameDelay frames.
            ++frameCounter;
            if (frameCounter > frameDelay) {
              frameCounter = 0;
              ++timer;
              if (timer == 4) {
                playSound(1);
                keyState = 0;
                goCountdown = frameDelay * 2;
                state = 2;
              } else {
                playSound(0);
              }
            }

            carState[9] = 0;
          } else {
            // Last frame's positions decide below who was behind in a collision.
            carState[15] = carState[0];
            carState[16] = carState[1];
            opponentState[15] = opponentState[0];
            opponentState[16] = opponentState[1];
            if (pauseFlag == 0) {
              if ((keyState & 64) != 0) {
                pauseFlag = 1;
              }

              ++frameCounter;
              if (frameCounter > frameDelay) {
                frameCounter = 0;
                ++raceTime;
                // The clock counts only during phase 0; timeDigits carry at 10 seconds, 6 tens and
                // 10 minutes.
                if (carState[8] == 0) {
                  timeDirty = true;
                  ++timeDigits[0];
                  if (timeDigits[0] > 9) {
                    timeDigits[0] = 0;
                    ++timeDigits[1];
                    if (timeDigits[1] > 5) {
                      timeDigits[1] = 0;
                      ++timeDigits[3];
                      if (timeDigits[3] > 9) {
                        timeDigits[3] = 0;
                        ++timeDigits[4];
                      }
                    }
                  }
                }
              }

              // Steering needs speed. With no side key, a heading within 3 units of straight snaps
              // to 0 and the hold count resets. Holding a side key turns 4 + hold / 4 units a
              // frame, up to 7, clamped at 35 either way.
              if (carState[2] > 0) {
                if ((keyState & 3) == 0) {
                  int steer = carState[4];
                  if (steer < 0) {
                    steer = -steer;
                  }

                  if (steer < 4) {
                    carState[4] = 0;
                  }

                  carState[17] = 0;
                } else {
                  if ((keyState & 1) != 0) {
                    ++carState[17];
                    if (carState[17] > 12) {
                      carState[17] = 12;
                    }

                    carState[4] -= 4 + (carState[17] >> 2);
                    if (carState[4] < -35) {
                      carState[4] = -35;
                    }
                  }

                  if ((keyState & 2) != 0) {
                    ++carState[17];
                    if (carState[17] > 12) {
                      carState[17] = 12;
                    }

                    carState[4] += 4 + (carState[17] >> 2);
                    if (carState[4] > 35) {
                      carState[4] = 35;
                    }
                  }
                }
              }

              // Phases of carState[8]: 0 racing, 1 finished and braking, 2 stopped after
              // finishing, 3 wrecked and braking, 4 stopped after the wreck.
              if (carState[8] == 0) {
                if ((keyState & 4) != 0) {
                  // Acceleration falls with damage as 4096 - 16 * damage, so 2496 at 100. With
                  // neither key pressed, carState[3] keeps its last value.
                  carState[3] = 4096 - (carState[11] << 4);
                }

                if ((keyState & 8) != 0) {
                  carState[3] = -4096;
                }

                // Drag is (speed / 6144) squared, so 1024 at speed 196608. More than 20 units off
                // centre and above speed 131072, the car loses 7000 a frame instead.
                int drag = carState[2] / 6144;
                carState[12] = drag * drag;
                int side = carState[0] >> 16;
                if (side < 0) {
                  side = -side;
                }

                if (side > 20 && carState[2] > 131072) {
                  carState[2] -= 7000;
                } else {
                  carState[2] += carState[3] - (carState[12] - (carState[14] >> 5));
                }

                if (carState[11] == 100) {
                  carState[8] = 3;
                }
              } else if (carState[8] == 1) {
                carState[3] = -6000;
                carState[2] += carState[3];
                // In a career race the player counts as finished only once the opponent has also
                // crossed the line.
                if (carState[2] <= 0 && (opponentState[8] == 1 || mode == 1)) {
                  finished = 1;
                  carState[8] = 2;
                  timer = 0;
                }
              } else if (carState[8] == 2) {
                ++timer;
                if (timer > frameDelay * 4) {
                  state = 4;
                }
              } else if (carState[8] == 3) {
                carState[3] = -6000;
                carState[2] += carState[3];
                if (carState[2] <= 0) {
                  carState[8] = 4;
                  timer = 0;
                }
              } else if (carState[8] == 4) {
                ++timer;
                if (timer > frameDelay * 3) {
                  state = 4;
                  if (mode == 2) {
                    // A wreck adds target time plus 20 s to the player's career time.
                    racerTimes[0] += targetTime + 20;
                  }
                }
              }

              if (carState[2] < 0) {
                carState[2] = 0;
              }

              // Both speed and the sine value are shifted down 8 bits first, so the product stays
              // within 32 bits.
              carState[0] += (sinTable[carState[4] & 255] >> 8) * (carState[2] >> 8);
              carState[9] = (sinTable[carState[4] + 64 & 255] >> 8) * (carState[2] >> 8);
              carState[1] += carState[9];
              carState[5] = carState[1] >> 16;
              if (mode == 2) {
                if (opponentState[8] == 0) {
                  // The opponent accelerates at 3400 while ahead of the player and 3500 otherwise.
                  if (opponentState[5] > carState[5]) {
                    opponentState[3] = 3400;
                  } else {
                    opponentState[3] = 3500;
                  }

                  int drag = opponentState[2] / 6144;
                  opponentState[12] = drag * drag;
                  opponentState[2] += opponentState[3] - (opponentState[12] - (opponentState[14] >> 5));
                } else {
                  opponentState[3] = -6000;
                  opponentState[2] += opponentState[3];
                  if (opponentState[2] <= 0) {
                    opponentState[2] = 0;
                  }
                }

                opponentState[9] = (sinTable[opponentState[4] + 64 & 255] >> 8) * (opponentState[2] >> 8);
                opponentState[1] += opponentState[9];
                opponentState[5] = opponentState[1] >> 16;
                // The opponent finishes 400 units before the track length, like the player, adding
                // its race time in career mode.
                if (opponentState[5] > trackSegments[1] - 400 && opponentState[8] == 0) {
                  if (mode == 2) {
                    racerTimes[opponentIdx] += raceTime;
                  }

                  opponentState[8] = 1;
                }

                while(opponentState[5] > trackSegments[opponentState[6] + 3]) {
                  opponentState[6] += 6;
                }
              }
            } else {
              carState[9] = 0;
            }
          }

          // Opponent follows the curve of its current segment
          if (mode == 2) {
            // On straights the opponent keeps heading 0. On curves its heading moves one unit a
            // frame toward the sideways speed the curve needs, once the gap exceeds 8000.
            // opponentState[7] then holds its position in the segment for drawing.
            int oppType = trackSegments[opponentState[6] + 0] & 3;
            short oppLength = trackSegments[opponentState[6] + 1];
            short oppRadius = trackSegments[opponentState[6] + 2];
            short oppLimit = trackSegments[opponentState[6] + 3];
            int oppStep = trackSegments[opponentState[6] + 4] << 2;
            opponentState[14] = oppStep - 65536;
            if (oppType == 0) {
              opponentState[7] = oppLimit - opponentState[5];
              opponentState[4] = 0;
            } else {
              int wanted = opponentState[9] / (oppRadius * 411774 >> 12) << 13;
              int actual = (sinTable[opponentState[4] & 255] >> 8) * (opponentState[2] >> 8);
              int error = wanted - actual;
              if (error < 0) {
                error = -error;
              }

              if (error > 8000) {
                if (wanted > actual) {
                  ++opponentState[4];
                } else if (wanted < actual) {
                  --opponentState[4];
                }
              }

              if (opponentState[4] < -35) {
                opponentState[4] = -35;
              }

              if (opponentState[4] > 35) {
                opponentState[4] = 35;
              }

              opponentState[7] = oppLength - (oppLimit - opponentState[5] << 16) / (oppRadius * 411774 >> 8);
            }
          }

          if (carState[5] > trackSegments[1] - 400 && carState[8] == 0) {
            if (mode == 2) {
              racerTimes[0] += raceTime;
            }

            // behind is seconds over target: 0 or less gives 5 stars, 1 to 2 give 4, 3 gives 3, 4
            // to 5 give 2, 6 to 8 give 1. So 64 s on a 60 s target gives 2. Only a better result
            // is stored, and the unlock bit is kept.
            int behind = raceTime - targetTime;
            int award;
            if (behind <= 0) {
              award = 5;
            } else if (behind <= 2) {
              award = 4;
            } else if (behind <= 3) {
              award = 3;
            } else if (behind <= 5) {
              award = 2;
            } else if (behind <= 8) {
              award = 1;
            } else {
              award = 0;
            }

            stars = award;
            if (award > (unlockFlags[selectedLevel] & 7)) {
              unlockFlags[selectedLevel] = (byte)(unlockFlags[selectedLevel] & 248 | award);
            }

            carState[8] = 1;
          }

          while(carState[5] > trackSegments[carState[6] + 3]) {
            carState[6] += 6;
          }

          int seg = carState[6];
          short segFlags = trackSegments[seg + 0];
          short[] palette;
          if ((segFlags & 4) != 0) {
            palette = roadPaletteB;
          } else {
            palette = roadPaletteA;
          }

          int trackType = segFlags & 3;
          short segRadius = trackSegments[seg + 2];
          short segLimit = trackSegments[seg + 3];
          int rowStep = trackSegments[seg + 4] << 2;
          carState[14] = rowStep - 65536;
          int lead;
          int step;
          // lead is what remains of the segment, converted to curve angle units on curves.
          if (trackType == 0) {
            lead = segLimit - carState[5];
            step = 0;
          } else {
            lead = (segLimit - carState[5] << 16) / (segRadius * 411774 >> 8);
            if (trackType == 1) {
              // On curves the background scrolls through roadOffset and step pushes the car
              // sideways, in opposite directions for the two curve types.
              roadOffset += carState[9] / (segRadius * 411774 >> 12);
              step = carState[9] / (segRadius * 411774 >> 12);
            } else {
              roadOffset -= carState[9] / (segRadius * 411774 >> 12);
              step = -carState[9] / (segRadius * 411774 >> 12);
            }
          }

          // How far into the segment the car is, used to turn the nearest curve's sprites.
          int progress = trackSegments[seg + 1] - lead;
          carState[0] += step << 13;
          if (mode == 2) {
            int dx;
            int dy;
            // When within 6 units sideways and less than 12 ahead, whichever car was behind last
            // frame is put 13 units (851968 = 13 << 16) behind the other and loses 4000 speed.
            if (carState[16] < opponentState[16]) {
              dx = opponentState[0] - carState[0] >> 16;
              dy = opponentState[1] - carState[1] >> 16;
              if (dx < 6 && dx > -6 && dy < 12) {
                carState[1] = opponentState[1] - 851968;
                carState[2] -= 4000;
              }
            } else {
              dx = carState[0] - opponentState[0] >> 16;
              dy = carState[1] - opponentState[1] >> 16;
              if (dx < 6 && dx > -6 && dy < 12) {
                opponentState[1] = carState[1] - 851968;
                opponentState[2] -= 4000;
              }
            }
          }

          // x is clamped to plus or minus 64 units (4194304 = 64 << 16).
          if (carState[0] < -4194304) {
            carState[0] = -4194304;
          }

          if (carState[0] > 4194304) {
            carState[0] = 4194304;
          }

          // Render the road rows from near to far, flushing the buffer every 32 rows
          seg += 6;
          // The camera starts straight ahead. counter walks down zTable by each segment's rowStep
          // per screen row, and rows fill from the screen bottom up. Segments follow one another
          // until counter goes negative.
          int cosv = 65536;
          int sinv = 0;
          int xPos = -carState[0];
          int zA = 0;
          int zB = 0;
          int rowIdx = 0;
          int bufPos = 3968;
          int startCount = 3211264;
          int prevZ = zTable[startCount >> 14];
          int counter = startCount - rowStep;
          int lastIdx = -1;
          drawY = 128;
          short[] rowBuf = rowBuffer;
          int carPos = carState[5];
          DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
          int sinIdx = 0;
          int crossings = 0;

          while(counter >= 0) {
            if (trackType == 0) {
              // Change in x per unit of depth along the current heading.
              int slope = (-sinv << 8) / (cosv >> 8);
              int xStart = xPos - lead * sinv;
              zB = cosv * lead + zB;
              rowParams[rowIdx + 0] = xStart;
              rowParams[rowIdx + 1] = zB;
              rowParams[rowIdx + 2] = cosv;
              rowParams[rowIdx + 3] = sinv;
              rowIdx += 4;
              // crossings counts segments whose end is nearer than depth already drawn; a second
              // one ends the pass.
              if (zA > zB) {
                ++crossings;
              }

              while(counter >= 0 && zA < zB) {
                int zi = zA >> 16;
                // bank switches every 8 depth units, offset by car distance so the stripes move.
                int bank = (zi + carPos & 8) << 6;
                // The lateral offset shrinks with depth (z + 37).
                int off = (xPos >> 9) / (zi + 37);
                int shade = shadeTable[zi] & 255;
                int edge = shade + off;
                // Past 127 the whole row is one window, with its start clamped at 0. Otherwise the
                // row is split at edge between two windows.
                if (edge >= 128) {
                  int start = shade - off + 128;
                  if (start < 0) {
                    start = 0;
                  }

                  System.arraycopy(palette, bank + start, rowBuf, bufPos, 128);
                } else {
                  if (edge > 0) {
                    System.arraycopy(palette, bank + shade - off + 128, rowBuf, bufPos, edge);
                  } else {
                    edge = 0;
                  }

                  System.arraycopy(palette, bank, rowBuf, bufPos + edge, 128 - edge);
                }

                // Each row takes its depth step from zTable and moves x along the heading.
                int dz = prevZ - (prevZ = zTable[counter >> 14]);
                xPos += (slope >> 8) * (dz >> 8);
                zA += dz;
                counter -= rowStep;
                bufPos -= 128;
                // A full buffer is drawn as a 32-row strip above the previous one.
                if (bufPos < 0) {
                  drawY -= 32;
                  directGraphics.drawPixels(rowBuf, false, 0, 128, 0, drawY, 128, 32, 0, 4444);
                  bufPos = 3968;
                }
              }

              // x goes back to the segment's far end, which starts the next segment.
              xPos = xStart;
            } else if (trackType == 1) {
              // The arc centre lies one radius off to the side. rowParams keeps centre, start
              // depth and start angle for sprites, and zB moves to the arc's end depth.
              int xa = -cosv * segRadius + xPos;
              int za = -sinv * segRadius + zB;
              rowParams[rowIdx + 0] = xa;
              rowParams[rowIdx + 1] = za;
              rowParams[rowIdx + 2] = zB;
              rowParams[rowIdx + 3] = sinIdx;
              rowIdx += 4;
              zB = (sinTable[sinIdx + lead & 255] - sinv) * segRadius + zB;
              sinIdx = sinIdx + lead & 255;
              int zEdge = za - 65536 * segRadius;
              int arcStep = segRadius << 6;
              if (zA > zB) {
                ++crossings;
              }

              while(counter >= 0 && zA < zB) {
                // x along the arc comes from the prefix sums at how far depth has moved through
                // the arc.
                int xi = xa + shiftSums[(zA - zEdge) / arcStep] * segRadius;
                int zi = zA >> 16;
                int bank = (zi + carPos & 8) << 6;
                int off = (xi >> 9) / (zi + 37);
                int shade = shadeTable[zi] & 255;
                int edge = shade + off;
                if (edge >= 128) {
                  int start = shade - off + 128;
                  if (start < 0) {
                    start = 0;
                  }

                  System.arraycopy(palette, bank + start, rowBuf, bufPos, 128);
                } else {
                  if (edge > 0) {
                    System.arraycopy(palette, bank + shade - off + 128, rowBuf, bufPos, edge);
                  } else {
                    edge = 0;
                  }

                  System.arraycopy(palette, bank, rowBuf, bufPos + edge, 128 - edge);
                }

                zA += prevZ - (prevZ = zTable[counter >> 14]);
                counter -= rowStep;
                bufPos -= 128;
                if (bufPos < 0) {
                  drawY -= 32;
                  directGraphics.drawPixels(rowBuf, false, 0, 128, 0, drawY, 128, 32, 0, 4444);
                  bufPos = 3968;
                }
              }

              // The heading and x at the arc end become the start of the next segment.
              cosv = sinTable[sinIdx + 64 & 255];
              sinv = sinTable[sinIdx & 255];
              xPos = xa + cosv * segRadius;
            } else {
              int xb = cosv * segRadius + xPos;
              int zb = sinv * segRadius + zB;
              rowParams[rowIdx + 0] = xb;
              rowParams[rowIdx + 1] = zb;
              rowParams[rowIdx + 2] = zB;
              rowParams[rowIdx + 3] = -sinIdx;
              rowIdx += 4;
              zB = (sinTable[lead - sinIdx & 255] + sinv) * segRadius + zB;
              sinIdx = sinIdx - lead & 255;
              int zEdge = zb + 65536 * segRadius;
              int arcStep = segRadius << 6;
              if (zA > zB) {
                ++crossings;
              }

              while(counter >= 0 && zA < zB) {
                int xi = xb - shiftSums[(zEdge - zA) / arcStep] * segRadius;
                int zi = zA >> 16;
                int bank = (zi + carPos & 8) << 6;
                int off = (xi >> 9) / (zi + 37);
                int shade = shadeTable[zi] & 255;
                int edge = shade + off;
                if (edge >= 128) {
                  int start = shade - off + 128;
                  if (start < 0) {
                    start = 0;
                  }

                  System.arraycopy(palette, bank + start, rowBuf, bufPos, 128);
                } else {
                  if (edge > 0) {
                    System.arraycopy(palette, bank + shade - off + 128, rowBuf, bufPos, edge);
                  } else {
                    edge = 0;
                  }

                  System.arraycopy(palette, bank, rowBuf, bufPos + edge, 128 - edge);
                }

                zA += prevZ - (prevZ = zTable[counter >> 14]);
                counter -= rowStep;
                bufPos -= 128;
                if (bufPos < 0) {
                  drawY -= 32;
                  directGraphics.drawPixels(rowBuf, false, 0, 128, 0, drawY, 128, 32, 0, 4444);
                  bufPos = 3968;
                }
              }

              cosv = sinTable[sinIdx + 64 & 255];
              sinv = sinTable[sinIdx & 255];
              xPos = xb - cosv * segRadius;
            }

            if (crossings > 1) {
              break;
            }

            // The next segment starts at full length, with its own radius, row step and palette.
            if (counter >= 0) {
              short nextFlags = trackSegments[seg + 0];
              lead = trackSegments[seg + 1];
              segRadius = trackSegments[seg + 2];
              rowStep = trackSegments[seg + 4] << 2;
              if ((nextFlags & 4) != 0) {
                palette = roadPaletteB;
              } else {
                palette = roadPaletteA;
              }

              trackType = nextFlags & 3;
              seg += 6;
            }
          }

          // Flushes the rows left in the buffer, 31 - (bufPos >> 7). After 5 rows bufPos is 3328
          // and 3328 >> 7 = 26, so 5 rows are drawn from offset 27 * 128.
          int remaining = 31 - (bufPos >> 7);
          if (remaining > 0) {
            drawY -= remaining;
            directGraphics.drawPixels(rowBuf, false, (32 - remaining) * 128, 128, 0, drawY, 128, remaining, 0, 4444);
          }

          graphics.setColor(skyColor);
          int horizon = 32;
          // A full redraw fills the sky band above row 32. Otherwise only the area between row 32
          // and the road top is clipped for the background.
          if (fullRedraw) {
            graphics.setClip(0, 0, 128, drawY);
            graphics.fillRect(0, 0, 128, horizon);
          } else {
            int clipH = drawY - horizon;
            if (clipH > 0) {
              graphics.setClip(0, 32, 128, clipH);
            }
          }

          // The background scroll wraps to 0..127 and the image is drawn twice, 128 apart, so the
          // gap is always covered.
          int scrollX = roadOffset - (carState[0] >> 14) >> 4 & 127;
          graphics.drawImage(background, scrollX, horizon, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(background, scrollX - 128, horizon, Graphics.TOP | Graphics.LEFT);

          // Draw roadside sprites and the opponent from far to near
          rowIdx -= 4;
          // Walks the drawn segments from the farthest back to the nearest. zPrev starts at the
          // far clip 204, and accum adds each segment's projected height, so nearer segments'
          // sprites land lower on screen.
          int zPrev = 204;
          int accum = 0;
          boolean first = true;

          for(; rowIdx >= 0; rowIdx -= 4) {
            seg -= 6;
            int type = trackSegments[seg + 0] & 3;
            short length = trackSegments[seg + 1];
            short radius = trackSegments[seg + 2];
            int segStep = trackSegments[seg + 4] << 2;
            short segIndex = trackSegments[seg + 5];
            int spriteCount = segSpriteOffsets[segIndex * 2 + 0];
            int spriteBase = segSpriteOffsets[segIndex * 2 + 1];
            int px = rowParams[rowIdx + 0];
            int pz = rowParams[rowIdx + 1];
            int startIdx;
            // Only the farthest segment skips sprites beyond the far clip, resuming from segPtr
            // while the same segment stays farthest.
            if (first) {
              if (seg != lastSeg) {
                lastSeg = seg;
                segPtr = spriteCount - 1;
              }

              if (type == 0) {
                cosv = rowParams[rowIdx + 2];

                for(int k = segPtr; k >= 0; --k) {
                  zA = (pz - cosv * spriteData[k * 3 + spriteBase + 0] >> 16) + 37;
                  if (zA >= zPrev) {
                    break;
                  }

                  segPtr = k;
                }
              } else {
                for(int k = segPtr; k >= 0; --k) {
                  int ang = spriteData[k * 3 + spriteBase + 0] + rowParams[rowIdx + 3];
                  if (rowIdx == 0) {
                    ang -= progress;
                  }

                  zA = (pz + sinTable[ang & 255] * radius >> 16) + 37;
                  if (zA >= zPrev) {
                    break;
                  }

                  segPtr = k;
                }
              }

              if (spriteCount == 0) {
                startIdx = 0;
              } else {
                startIdx = segPtr;
              }
            } else {
              startIdx = 0;
            }

            // Vertical projection scale for this segment.
            int proj = 3604480 / segStep * 50;
            if (type == 0) {
              cosv = rowParams[rowIdx + 2];
              horizon = rowParams[rowIdx + 3];
            }

            boolean carFound = false;
            int carZ = 0;
            int carX = 0;
            // When the opponent is on this segment it is projected like a sprite, and drawn only
            // between depth 16 and 204.
            if (opponentState[6] == seg) {
              int oppOff = opponentState[7];
              if (type == 0) {
                zA = (pz - cosv * oppOff >> 16) + 37;
                xPos = px + horizon * oppOff;
              } else if (type == 1) {
                int ang = oppOff + rowParams[rowIdx + 3];
                if (rowIdx == 0) {
                  ang -= progress;
                }

                xPos = px + sinTable[ang + 64 & 255] * radius;
                zA = (pz + sinTable[ang & 255] * radius >> 16) + 37;
              } else if (type == 2) {
                int ang = oppOff + rowParams[rowIdx + 3];
                if (rowIdx == 0) {
                  ang -= progress;
                }

                xPos = px - sinTable[ang + 64 & 255] * radius;
                zA = (pz + sinTable[ang & 255] * radius >> 16) + 37;
              }

              if (zA >= 16 && zA < 204) {
                carX = xPos;
                carZ = zA;
                carFound = true;
              }
            }

            int sIdx = spriteBase + startIdx * 3;

            for(int k = startIdx; k < spriteCount; ++k) {
              int sOff = spriteData[sIdx + 0];
              if (type == 0) {
                zA = (pz - cosv * sOff >> 16) + 37;
                xPos = px + horizon * sOff;
              } else if (type == 1) {
                int ang = sOff + rowParams[rowIdx + 3];
                if (rowIdx == 0) {
                  ang -= progress;
                }

                xPos = px + sinTable[ang + 64 & 255] * radius;
                zA = (pz + sinTable[ang & 255] * radius >> 16) + 37;
              } else if (type == 2) {
                int ang = sOff + rowParams[rowIdx + 3];
                if (rowIdx == 0) {
                  ang -= progress;
                }

                xPos = px - sinTable[ang + 64 & 255] * radius;
                zA = (pz + sinTable[ang & 255] * radius >> 16) + 37;
              }

              // Drawn just before the first sprite nearer than itself, keeping depth order.
              if (carFound && carZ > zA) {
                int sy = (((zPrev - carZ) * proj + accum) / carZ >> 8) + drawY;
                carX = (carX + (opponentState[0] * 11 >> 3) >> 9) / carZ + 64;
                // View direction 0 to 4 comes from heading and screen x; cfg picks size and
                // direction in car2Info, 4 bytes a frame.
                int dir = -(horizon >> 13) + (64 - carX >> 4) + 2;
                if (dir < 0) {
                  dir = 0;
                }

                if (dir > 4) {
                  dir = 4;
                }

                int cfg = spriteIndex[carZ] * 5 + dir << 2;
                int halfW = (car2Info[cfg + 0] & 255) >> 1;
                graphics.setClip(carX - halfW, sy - (car2Info[cfg + 1] & 255), car2Info[cfg + 0] & 255, car2Info[cfg + 1] & 255);
                graphics.drawImage(opponentImage, carX - halfW - (car2Info[cfg + 2] & 255), sy - (car2Info[cfg + 1] & 255) - (car2Info[cfg + 3] & 255), Graphics.TOP | Graphics.LEFT);
                carFound = false;
              }

              // Depth 37 is the camera plane, and nearer sprites end the segment.
              if (zA < 37) {
                break;
              }

              if (zA < zPrev) {
                int sy = (((zPrev - zA) * proj + accum) / zA >> 8) + drawY;
                xPos = ((xPos >> 9) + spriteData[sIdx + 1]) / zA + 64;
                int pIdx = (depthIndex[zA] << 2) + (spriteData[sIdx + 2] - 1 << 6);
                int hw = (obstacleInfo[pIdx + 0] & 255) >> 1;
                // A hit is a sprite within 9 depth units of the camera that covers screen column
                // 64, where the player car is drawn. carState[10] stops the same sprite from
                // hitting again on the following frames.
                if (zA <= 46 && 64 > xPos - hw && 64 < xPos + hw && carState[10] != sIdx) {
                  playSound(2);
                  damageDirty = true;
                  carState[10] = sIdx;
                  vibrate(100);
                  // Type 1 sprites are knocked aside by 1000 and cost speed/65536 damage with half
                  // speed. Others cost twice as much and leave a quarter speed.
                  if (spriteData[sIdx + 2] == 1) {
                    spriteData[sIdx + 1] += 1000;
                    carState[11] += carState[2] >> 16;
                    carState[2] = carState[2] >> 1;
                  } else {
                    carState[11] += carState[2] >> 15;
                    carState[2] = carState[2] >> 2;
                  }

                  if (carState[11] > 100) {
                    carState[11] = 100;
                  }

                  carState[3] = 0;
                  // The crash turns the car toward the centre line.
                  if (carState[0] > 0) {
                    carState[4] = -24;
                  } else {
                    carState[4] = 24;
                  }
                }

                graphics.setClip(xPos - hw, sy - (obstacleInfo[pIdx + 1] & 255), obstacleInfo[pIdx + 0] & 255, obstacleInfo[pIdx + 1] & 255);
                // Types above 3 come from the theme sheet, the others from the generic one.
                if (spriteData[sIdx + 2] > 3) {
                  graphics.drawImage(obsThemeSprite, xPos - hw - (obstacleInfo[pIdx + 2] & 255), sy - (obstacleInfo[pIdx + 1] & 255) - (obstacleInfo[pIdx + 3] & 255), Graphics.TOP | Graphics.LEFT);
                } else {
                  graphics.drawImage(obsgSprite, xPos - hw - (obstacleInfo[pIdx + 2] & 255), sy - (obstacleInfo[pIdx + 1] & 255) - (obstacleInfo[pIdx + 3] & 255), Graphics.TOP | Graphics.LEFT);
                }
              }

              sIdx += 3;
            }

            // No nearer sprite came, so the opponent is drawn after them.
            if (carFound) {
              int sy = (((zPrev - carZ) * proj + accum) / carZ >> 8) + drawY;
              int cx = (carX + (opponentState[0] * 11 >> 3) >> 9) / carZ + 64;
              int dir = -(horizon >> 13) + (64 - cx >> 4) + 2;
              if (dir < 0) {
                dir = 0;
              }

              if (dir > 4) {
                dir = 4;
              }

              int cfg = spriteIndex[carZ] * 5 + dir << 2;
              int halfW = (car2Info[cfg + 0] & 255) >> 1;
              graphics.setClip(cx - halfW, sy - (car2Info[cfg + 1] & 255), car2Info[cfg + 0] & 255, car2Info[cfg + 1] & 255);
              graphics.drawImage(opponentImage, cx - halfW - (car2Info[cfg + 2] & 255), sy - (car2Info[cfg + 1] & 255) - (car2Info[cfg + 3] & 255), Graphics.TOP | Graphics.LEFT);
              carFound = false;
            }

            // The depth where this segment ends becomes the far limit for the next.
            if (type == 0) {
              zA = (rowParams[rowIdx + 1] - cosv * length >> 16) + 37;
            } else {
              zA = (rowParams[rowIdx + 2] >> 16) + 37;
            }

            accum = (zPrev - zA) * proj + accum;
            zPrev = zA;
            first = false;
            if (zPrev < 37) {
              break;
            }
          }

          int playerX = 64;
          int steer = carState[4];
          // Seven frames chosen by heading, 3 being straight; heading 20 gives frame 5 and -20
          // gives frame 1.
          int frame = 3;
          if (steer > 24) {
            frame = 6;
          } else if (steer > 16) {
            frame = 5;
          } else if (steer > 8) {
            frame = 4;
          } else if (steer < -24) {
            frame = 0;
          } else if (steer < -16) {
            frame = 1;
          } else if (steer < -8) {
            frame = 2;
          }

          int info = frame << 2;
          int playerY = 128;
          int halfWidth = (carInfo[info + 0] & 255) >> 1;
          graphics.setClip(playerX - halfWidth, playerY - (carInfo[info + 1] & 255), carInfo[info + 0] & 255, carInfo[info + 1] & 255);
          graphics.drawImage(carImage, playerX - halfWidth - (carInfo[info + 2] & 255), playerY - (carInfo[info + 1] & 255) - (carInfo[info + 3] & 255), Graphics.TOP | Graphics.LEFT);
          graphics.setClip(0, 0, 128, 128);
          // Labels and all three readouts are drawn on the first race frame. Afterwards each
          // readout repaints over the sky colour only when it changes.
          if (fullRedraw) {
            graphics.drawImage(mphImage, 2, 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(timeImage, 126 - timeImage.getWidth(), 2, Graphics.TOP | Graphics.LEFT);
            // Displayed speed is speed / 1644, so 164400 shows 100.
            drawNumber(graphics, 32, 2, carState[2] / 1644, 3);
            int digits;
            // Damage uses three digits only at 100.
            if (carState[11] == 100) {
              digits = 3;
            } else {
              digits = 2;
            }

            drawNumber(graphics, 32, 12, carState[11], digits);
            drawDigits(graphics, 83, 12, timeDigits);
            fullRedraw = false;
          }

          int speed = carState[2] / 1644;
          if (speed != carState[13]) {
            carState[13] = speed;
            graphics.setColor(skyColor);
            graphics.fillRect(32, 2, 27, 9);
            drawNumber(graphics, 32, 2, speed, 3);
          }

          int nd;
          if (damageDirty) {
            graphics.setColor(skyColor);
            graphics.fillRect(32, 12, 27, 9);
            if (carState[11] == 100) {
              nd = 3;
            } else {
              nd = 2;
            }

            drawNumber(graphics, 32, 12, carState[11], nd);
            damageDirty = false;
          }

          if (timeDirty) {
            graphics.setColor(skyColor);
            graphics.fillRect(83, 12, 45, 9);
            drawDigits(graphics, 83, 12, timeDigits);
            timeDirty = false;
          }

          // Finish banner with the race's stars, shown in phases 1 and 2.
          if (carState[8] == 1 || carState[8] == 2) {
            int height = font.getHeight();
            int arc = 10;
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRoundRect(24, 64 - (height + 2), 80, height + 2, arc, arc);
            graphics.setColor(16777215);
            graphics.drawString("Finish", 64, 64 - height, Graphics.TOP | Graphics.HCENTER);
            int starW = awardsImage.getWidth() >> 1;
            int starX = 128 - (starW + 2) * 5 >> 1;
            int starY = 65;

            for(int idx = 0; idx < 5; ++idx) {
              int dx;
              if (idx < stars) {
                dx = 0;
              } else {
                dx = starW;
              }

              graphics.setClip(starX, starY, starW, starW);
              graphics.drawImage(awardsImage, starX - dx, starY, Graphics.TOP | Graphics.LEFT);
              starX += starW + 2;
            }
          }

          int gx;
          int gy;
          // The countdown shows 24-pixel frame timer - 1 of goImage. After it, the 44-pixel go
          // frame at offset 72 shows while goCountdown lasts.
          if (state == 1 && timer > 0) {
            gx = 52;
            gy = 52;
            graphics.setClip(gx, gy, 24, 24);
            graphics.drawImage(goImage, gx - (timer - 1) * 24, gy, Graphics.TOP | Graphics.LEFT);
          } else if (goCountdown > 0) {
            --goCountdown;
            gx = 42;
            gy = 52;
            graphics.setClip(gx, gy, 44, 24);
            graphics.drawImage(goImage, gx - 72, gy, Graphics.TOP | Graphics.LEFT);
          }

          // While paused the scene still redraws with the car held. Entry 0 resumes and entry 1
          // ends the race through state 4.
          if (pauseFlag == 1) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            int rowH = smallFont.getHeight() + 1;
            int boxH = rowH * 9 >> 1;
            int arc = 10;
            int boxY = (128 - boxH) / 2 - 2;
            graphics.fillRoundRect(16, boxY, 96, boxH, arc, arc);
            graphics.setColor(16711422);
            graphics.drawRoundRect(16, boxY, 96, boxH, arc, arc);
            graphics.setFont(smallFont);
            int row0 = boxY + (rowH >> 1);
            graphics.drawChars(textLines[0], 1, textLines[0][0], 64, row0, Graphics.TOP | Graphics.HCENTER);
            int row1 = row0 + ((rowH >> 1) + rowH);
            if (menuSel == 0) {
              graphics.setColor(16776960);
            } else {
              graphics.setColor(16711422);
            }

            graphics.drawChars(textLines[1], 1, textLines[1][0], 64, row1, Graphics.TOP | Graphics.HCENTER);
            int row2 = row1 + rowH;
            if (menuSel == 1) {
              graphics.setColor(16776960);
            } else {
              graphics.setColor(16711422);
            }

            graphics.drawChars(textLines[2], 1, textLines[2][0], 64, row2, Graphics.TOP | Graphics.HCENTER);
            if ((keyState & 4) != 0 && menuSel == 1) {
              menuSel = 0;
            }

            if ((keyState & 8) != 0 && menuSel == 0) {
              menuSel = 1;
            }

            if ((keyState & 16) != 0 && menuSel == 0) {
              pauseFlag = 0;
            }

            if ((keyState & 16) != 0 && menuSel == 1) {
              state = 4;
            }

            keyState = 0;
          }

          return;
        }

      }
    }

    /**
     * Bubble sort of racer indices by ascending time. Swapping only on strictly greater keeps ties
     * in index order, so the player wins a tie.
     */
    private void sortRacers(int[] order) {
      for(int idx = 0; idx < 6; idx++) {
        order[idx] = idx;
      }

      boolean swapped = true;

      while(swapped) {
        swapped = false;

        for(int j = 0; j < 5; j++) {
          if (racerTimes[order[j]] > racerTimes[order[j + 1]]) {
            int tmp = order[j];
            order[j] = order[j + 1];
            order[j + 1] = tmp;
            swapped = true;
          }
        }
      }

    }

    /**
     * After a career race, every racer but the player and the opponent (whose time came from the
     * race) gets target time + 2 * index + 0 to 3 random seconds; racer 3 gets 6 to 9 over target.
     */
    private void addRacerTimes() {
      for(int racer = 1; racer < 6; racer++) {
        if (racer != opponentIdx) {
          racerTimes[racer] += targetTime + (racer * 2) + (random.nextInt() >> racer & 3);
        }
      }

    }

    /**
     * After a race with stars, each theme row of four levels unlocks one level more than it has
     * starred levels. With all four starred, the fifth unlock lands on the next theme's first
     * level, so row 0 unlocks level 4; the 16 check stops this for row 12.
     */
    private void markStars() {
      if (stars > 0) {
        for(int row = 0; row < 16; row += 4) {
          int count = 0;

          for(int col = 0; col < 4; col++) {
            if ((unlockFlags[row + col] & 7) != 0) {
              ++count;
            }
          }

          if (count > 0) {
            for(int col2 = 0; col2 < count + 1; ++col2) {
              if (row + col2 < 16) {
                unlockFlags[row + col2] = (byte)(unlockFlags[row + col2] | 8);
              }
            }
          }
        }
      }

    }

    public void run() {
      long frameStart = System.currentTimeMillis();
      while(true) {
        try {
          // A frame lasts 1000 / (frameDelay + 1) ms, so a tick of the race clock takes a second.
          Thread.sleep(Math.max(1, frameStart + 1000 / (frameDelay + 1) - System.currentTimeMillis()));
        } catch (Exception ex) {
        }

        frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        // A race whose canvas is hidden is paused.
        if (state == 2 && !isShown()) {
          pauseFlag = 1;
        }
      }
    }

    public void paint(Graphics graphics) {
      if (ready) {
        drawFrame(graphics);
      }

    }

    public void keyRepeated(int keyCode) {
    }

    /**
     * Any release clears all bits, so releasing one key also drops one still held.
     */
    public void keyReleased(int keyCode) {
      keyState = 0;
    }

    /**
     * Each press replaces the whole state, so only one key counts at a time.
     */
    public void keyPressed(int keyCode) {
      keyState = keyMap[keyCode & 255] & 255;
    }
  }
}
