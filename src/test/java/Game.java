import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs Rally7210 the way MicroEmulator hosts it, in the test's own JVM: the host starts a MIDlet
 * of the test's that runs no game thread, and the test paints the game's frames itself, on an
 * off-screen image, and hands it the keys.
 */
class Game {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int PAUSE = -6;
  static final int SELECT = -7;
  /**
   * The host starts once a JVM; every test then shares its memory record store.
   */
  private static boolean hosted;

  /**
   * The host's own MIDlet does nothing; each Game builds a Rally7210 itself.
   */
  public static class Idle extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
  }

  final Rally7210 midlet;
  final Rally7210.RaceCanvas canvas;
  final Image screen;
  private final Graphics graphics;
  private int held;

  /** A game on an empty record store. */
  Game() throws Exception {
    this(null, true);
  }

  /** A game on a store that holds this record, laid out as the game saves it. */
  Game(byte[] record) throws Exception {
    this(record, true);
  }

  private Game(byte[] record, boolean fresh) throws Exception {
    synchronized (Game.class) {
      if (!hosted) {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", Idle.class.getName() });
        hosted = true;
      }
    }

    if (fresh) {
      try {
        // A missing store throws; that is ignored, as there is nothing to delete.
        RecordStore.deleteRecordStore("rhrally");
      } catch (Exception ex) {
      }
    }

    if (record != null) {
      RecordStore store = RecordStore.openRecordStore("rhrally", true);
      // After the delete above this is the store's only record, the one saved reads.
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
    }

    screen = Image.createImage(128, 128);
    graphics = screen.getGraphics();
    midlet = new Rally7210();
    canvas = (Rally7210.RaceCanvas)field(midlet, "canvas").get(midlet);
  }

  /** A second game built on the store as the last one left it. */
  static Game restarted() throws Exception {
    return new Game(null, false);
  }

  /** A record as a first start leaves it: levels 0, 1, 4 and 5 open. */
  static byte[] record() {
    // Byte 0 holds the option flags, 2 the career stage, 3 the car colour, 4 to 19 one level each
    // (bit 3 open, low bits stars) and 20 to 43 six big-endian times.
    byte[] record = new byte[256];
    record[4] = 8;
    record[5] = 8;
    record[8] = 8;
    record[9] = 8;
    return record;
  }

  static void setTime(byte[] record, int racer, int time) {
    for (int idx = 0; idx < 4; idx++) {
      // Big-endian: 900 goes in as 0, 0, 3 and 132.
      record[20 + racer * 4 + idx] = (byte)(time >> (24 - idx * 8));
    }
  }

  static int time(byte[] record, int racer) {
    int time = 0;

    for (int idx = 0; idx < 4; idx++) {
      // & 255 keeps a byte's sign from spreading into the bytes above.
      time = time << 8 | record[20 + racer * 4 + idx] & 255;
    }

    return time;
  }

  static byte[] saved() throws Exception {
    RecordStore store = RecordStore.openRecordStore("rhrally", false);
    byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    store.closeRecordStore();
    return record;
  }

  /** Paints the splash until the game leaves it after its 2 s, then the frame of the main menu. */
  Game started() throws Exception {
    // Up to 500 frames 20 ms apart, 10 s in all, for the 2 s splash.
    until(0, 500, 20);
    frame();
    return this;
  }

  /** Paints frames, pause ms apart, until the game's state is this one; fails after count frames. */
  void until(int state, int count, int pause) throws Exception {
    for (int idx = 0; get("state") != state; idx++) {
      if (idx == count) {
        throw new AssertionError("state " + get("state") + " after " + count + " frames, not " + state);
      }

      // Sleeping gives time-driven states, such as the splash, real time to pass.
      Thread.sleep(pause);
      frame();
    }
  }

  void frame() {
    canvas.paint(graphics);
  }

  void frames(int count) {
    for (int idx = 0; idx < count; idx++) {
      frame();
    }
  }

  void press(int key) {
    canvas.keyPressed(key);
    // Held for exactly one frame, then released.
    frame();
    canvas.keyReleased(key);
  }

  /** Presses menu keys, each followed by the frames of its slide (left, right) or fade (select). */
  void menu(int... keys) {
    for (int key : keys) {
      press(key);
      frames(key == SELECT ? 11 : key == LEFT || key == RIGHT ? 22 : 0);
    }
  }

  int screen() throws Exception {
    return get("screen");
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  int get(String name) throws Exception {
    return field(canvas, name).getInt(canvas);
  }

  void set(String name, int value) throws Exception {
    field(canvas, name).setInt(canvas, value);
  }

  Object array(String name) throws Exception {
    return field(canvas, name).get(canvas);
  }

  int[] car() throws Exception {
    return (int[])array("carState");
  }

  /**
   * Drives up to count frames of a race, or until the menus are back: up from GO and whenever a
   * hit leaves the car coasting, and left or right to hold it in the lane, in units from the
   * road's centre, as a player who watches the road would.
   */
  void drive(int lane, int count) throws Exception {
    double last = 0;

    for (int idx = 0; idx < count && get("state") != 0; idx++) {
      int[] car = car();
      int key = 0;
      if (get("state") == 2 && car != null) {
        // car[0] is 16.16 fixed point; off is the car's distance from the wanted lane.
        double off = car[0] / 65536.0 - lane;
        // Steer against the offset and its change, within 30 either way: off 4, unchanged, asks
        // for -6.
        double want = Math.max(-30, Math.min(30, -(off * 1.5 + (off - last) * 10)));
        last = off;
        if (car[8] == 0 && car[3] <= 0) {
          key = UP;
        } else if (car[4] < want - 3) {
          key = RIGHT;
        } else if (car[4] > want + 3) {
          key = LEFT;
        }
      }

      // Only changes reach the canvas, so a key stays held across frames as a player's would.
      if (key != held) {
        canvas.keyReleased(held);
        if (key != 0) {
          canvas.keyPressed(key);
        }

        held = key;
      }

      frame();
    }

    canvas.keyReleased(held);
    held = 0;
  }

  /** Races on from the countdown to the finish and back to the menus. */
  void race() throws Exception {
    drive(0, 20000);
    frames(6);
  }

  private static Field field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
