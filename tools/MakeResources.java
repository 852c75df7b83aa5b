import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource files that Rally7210 reads into src/main/resources. The tables, menu.bin,
 * the tracks, the sprite info and the palettes are real data; every image is a blank placeholder,
 * a flat colour a frame or cell. Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {
  static final String DIR = "src/main/resources/";
  // The race clock ticks once every frameDelay + 1 = 18 frames.
  static final int FRAMES_PER_TICK = 18;
  /**
   * Theme letters begin the file names, as in d1.bin, obsd.png and bgd.map.
   */
  static final String[] THEMES = { "d", "f", "m", "s" };
  static final String[] THEME_NAMES = { "Desert", "Forest", "Mountain", "Snow" };
  // Sky and HUD colour by theme, 0xRRGGBB.
  static final int[] SKY = { 0x78b4f0, 0x5a9ad8, 0x96aacc, 0xc8dcf0 };
  // Road colours by theme in ARGB4444: ground banks A and B, then road banks A and B.
  static final int[] ROAD = { 0x0db7, 0x0ca6, 0x0997, 0x0886, 0x0494, 0x0383, 0x0777, 0x0666, 0x0776, 0x0665, 0x0888, 0x0777, 0x0eef, 0x0dde, 0x0aab, 0x099a };
  // The hills of the background band: the top tile row of each of the 16 columns.
  static final String[] HILLS = { "5544455554445555", "4334433443344334", "3212345432123454", "2123432212345321" };
  static final int[] HILL_COLOURS = { 0xc89858, 0x2e6e2e, 0x6a6470, 0xe8eef8 };
  // The level raced at each career stage: every level once, the four themes in turn.
  static final int[] CAREER = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };

  /**
   * The tracks' courses, in the order d1 d2 d4 f1 f2 f4 m1 m2 m4 s1 s2 s4. S and P are level
   * straights with the theme's objects and with posts; C is a crest with posts and D a dip with
   * objects; L and R are left and right curves, angle in 1/256 turns and radius, with posts, each
   * led in by its warning sign.
   */
  static final String[] COURSES = {
    "S400 L32,300 S300 C150 D150 R40,250 S350 P200 L24,400 S300 R32,300 D200 S400",
    "S300 R48,200 S250 L48,200 S300 C200 S200 L32,250 P150 R24,350 D150 S300 R40,220 S250 L40,260 S300",
    "S500 D200 C200 L40,180 R40,180 S300 P300 R56,250 S200 L24,300 C150 D150 S400 L32,200 S300",
    "S250 L40,220 S200 R40,220 S200 L40,220 S200 R40,220 C250 D250 S300 P200 L56,300 S400",
    "S350 C120 D120 C120 D120 R32,260 S300 L48,240 P250 R24,200 S350 L32,320 S200 R40,280 S300",
    "S300 P300 L24,180 R24,180 L24,180 R24,180 S400 C200 D200 L48,260 S300 R32,300 S300",
    "S300 C200 L56,200 S150 R56,200 C200 D200 S250 L32,160 P200 R40,240 D150 S300 L24,260 S300",
    "S400 R32,180 L32,180 R32,180 S250 C150 D150 C150 D150 S200 L48,300 P300 R48,300 S300",
    "S250 D250 L40,160 S200 R56,220 C300 S200 L40,200 R40,200 P250 D200 S300 R24,300 S300",
    "S450 L24,350 S350 R24,350 S300 C200 D200 L40,300 S300 P250 R40,300 S300 L32,250 S300",
    "S300 R40,240 S200 R24,300 S250 L56,260 C200 D200 S250 L32,220 P200 R32,220 S300 L40,240 S300",
    "S350 C180 D180 R48,200 S200 L48,200 S300 P300 R32,260 L32,260 S250 D200 C200 S300 R40,300 S300"
  };
  /**
   * In targetTime (step << 2) - 65536 is 0 on level road; a crest adds 512 to a frame's speed gain
   * and a dip takes 512.
   */
  static final int LEVEL_ROAD = 16384;
  static final int CREST = 20480;
  static final int DIP = 12288;

  public static void main(String[] args) throws IOException {
    Files.createDirectories(Paths.get(DIR));
    writeTables();
    int[][] courses = new int[12][];
    int[][] levels = new int[16][];
    int[] targets = new int[16];

    for (int track = 0; track < 12; track++) {
      courses[track] = writeTrack(track);
    }

    // Level L races track (L >> 2) * 3 + "0102"[L & 3]: its third level mirrors the first track.
    for (int level = 0; level < 16; level++) {
      // Level 6, forest's third, races track 3 (f1); level 7 races track 5 (f4).
      levels[level] = courses[(level >> 2) * 3 + "0102".charAt(level & 3) - '0'];
      targets[level] = targetTime(levels[level]);
    }

    writeMenu(targets, levels);
    writeMenuArt();
    writeRaceArt();
  }

  // Tables

  static void writeTables() throws IOException {
    Bytes sin = new Bytes();

    for (int idx = 0; idx < 256; idx++) {
      // sin of idx / 256 turns in 16.16: entry 64 is 65536, entry 192 -65536.
      sin.int32((int)Math.round(65536 * Math.sin(2 * Math.PI * idx / 256)));
    }

    write("sintab.bin", sin);
    // Depth by screen row r = (196 - i) / 4, fitted to the sprite projection: the row at the
    // bottom of the screen lies at the camera plane (depth 37) and the 49th row at depth 204.
    Bytes zvals = new Bytes();

    for (int idx = 0; idx < 200; idx++) {
      double row = (196 - idx) / 4.0;
      // Row stays at most 49, below 58.742, so the divisor never reaches 0; the values are
      // negative, idx 196 giving about -37.3 in 16.16.
      zvals.int32((int)Math.round(-2191.4 / (58.742 - row) * 65536));
    }

    write("zvals2.bin", zvals);
    // The half-chord of the unit circle by height, stored as successive differences.
    Bytes shift = new Bytes();
    int last = 0;

    // Heights run -1 to 1 in steps of 1/1024; the largest step, at the ends, is about 2896, within
    // 16 bits.
    for (int idx = 0; idx < 2049; idx++) {
      double t = (idx - 1024) / 1024.0;
      int value = (int)Math.round(65536 * Math.sqrt(Math.max(0, 1 - t * t)));
      // Summing the first n + 1 differences gives entry n.
      shift.int16(value - last);
      last = value;
    }

    write("shift.bin", shift);
  }

  // Tracks

  /**
   * Writes one track and returns its segments as (type, length, radius, end, row step) rows,
   * followed by the finish distance, for the target times and the level texts.
   */
  static int[] writeTrack(int track) throws IOException {
    // Segments: flags, length, radius, end (filled in below), row step and pattern id: 0 the left
    // curve's sign, 1 the right curve's sign, 2 posts, 3 theme objects. First the start line (road
    // palette B), then a bare straight.
    List<int[]> segments = new ArrayList<>();
    segments.add(new int[] { 4, 10, 0, 0, LEVEL_ROAD, -1 });
    segments.add(new int[] { 0, 80, 0, 0, LEVEL_ROAD, -1 });

    for (String token : COURSES[track].split(" ")) {
      char kind = token.charAt(0);
      String[] values = token.substring(1).split(",");
      int length = Integer.parseInt(values[0]);
      if (kind == 'L' || kind == 'R') {
        // A curve adds two segments: a 60-unit straight with its sign, then the curve with posts.
        segments.add(new int[] { 0, 60, 0, 0, LEVEL_ROAD, kind == 'L' ? 0 : 1 });
        // Turn flag 1 is left, 2 right; for a curve, length holds the angle and radius the radius.
        segments.add(new int[] { kind == 'L' ? 1 : 2, length, Integer.parseInt(values[1]), 0, LEVEL_ROAD, 2 });
      } else {
        // Any other letter passes as a level straight with theme objects; only C and D change the
        // row step.
        int step = kind == 'C' ? CREST : kind == 'D' ? DIP : LEVEL_ROAD;
        segments.add(new int[] { 0, length, 0, 0, step, kind == 'P' || kind == 'C' ? 2 : 3 });
      }
    }

    // The finish line, then a straight that reaches well past where a braking car and its view go.
    segments.add(new int[] { 4, 10, 0, 0, LEVEL_ROAD, -1 });
    segments.add(new int[] { 0, 900, 0, 0, LEVEL_ROAD, 3 });
    int end = 0;

    for (int[] segment : segments) {
      // A curve's length is its arc, with 411774 about 2π in 16.16: L32,300 runs 235. Radii above
      // 5215 overflow the first product.
      end += segment[0] == 0 ? segment[1] : (segment[2] * 411774 >> 8) * segment[1] >> 16;
      segment[3] = end;
    }

    int count = segments.size();
    // The finish is where the finish line starts: the end of the segment before it.
    int finish = segments.get(count - 3)[3];
    int[] patternAt = new int[4];
    List<Integer> patterns = new ArrayList<>();
    // Offsets count 16-bit values from the file's start: 2 header values, then 6 a segment, then
    // the patterns.
    int base = 2 + count * 6;
    // Each track spaces and places its objects its own way.
    int postGap = 30 + 4 * (track % 3);
    int objectGap = 70 + 10 * (track % 4);
    int[][] patternData = {
      { 1, 1000, 2900, 20, 2 },
      { 1, 1000, -2900, 20, 3 },
      { 2, postGap, -2700, 0, 1, 2700, postGap / 2, 1 },
      track % 2 == 0
          ? new int[] { 2, objectGap, -3300 - 200 * (track % 3), 0, 4, 3600 + 150 * (track % 4), objectGap / 2, 4 }
          : new int[] { 3, objectGap, -3400, 0, 4, 4200 - 100 * (track % 5), objectGap / 3, 4, -4600, objectGap * 2 / 3, 1 }
    };

    for (int idx = 0; idx < 4; idx++) {
      patternAt[idx] = base + patterns.size();

      for (int value : patternData[idx]) {
        patterns.add(value);
      }
    }

    Bytes out = new Bytes();
    out.int16(count);
    // The file holds finish + 400; the caller gets the finish itself.
    out.int16(finish + 400);
    int[] result = new int[count * 5 + 1];

    for (int idx = 0; idx < count; idx++) {
      int[] segment = segments.get(idx);

      for (int field = 0; field < 5; field++) {
        out.int16(segment[field]);
        result[idx * 5 + field] = segment[field];
      }

      // -1 for no pattern: the start and finish lines and the bare straight after the start.
      out.int16(segment[5] < 0 ? -1 : patternAt[segment[5]]);
    }

    for (int value : patterns) {
      out.int16(value);
    }

    result[count * 5] = finish;
    // A track file may take at most 1024 bytes: 4, then 12 a segment, then 2 a pattern value.
    if (out.size() > 1024) {
      throw new IllegalStateException("track " + track + " is too long");
    }

    write(THEMES[track / 3] + "124".charAt(track % 3) + ".bin", out);
    return result;
  }

  /**
   * The race-clock ticks that a clean run takes to the finish, holding up from GO and steering
   * just enough through the curves.
   */
  static int targetTime(int[] course) {
    int finish = course[course.length - 1];
    long speed = 0;
    long pos = 0;
    int frames = 0;
    int seg = 0;

    // pos is 16.16 like the car's position; the run ends on the first frame past the finish.
    while ((pos >> 16) <= finish) {
      while ((pos >> 16) > course[seg * 5 + 3]) {
        seg++;
      }

      long drag = speed / 6144;
      // Thrust of 4096 a frame less drag², drag by integer division, plus the slope term: on level
      // road speed settles at 64 * 6144 = 393216, 6 units a frame.
      speed += 4096 - (drag * drag - ((course[seg * 5 + 4] << 2) - 65536 >> 5));
      double forward = 1;
      if (course[seg * 5] != 0) {
        // Steering against the curve's outward push costs forward speed.
        double sine = Math.min(0.75, 81.5 / course[seg * 5 + 2]);
        forward = Math.sqrt(1 - sine * sine);
      }

      pos += (long)(speed * forward);
      ++frames;
    }

    // Frames rounded up to ticks: 1000 frames make 56.
    return (frames + FRAMES_PER_TICK - 1) / FRAMES_PER_TICK;
  }

  // menu.bin

  static void writeMenu(int[] targets, int[][] levels) throws IOException {
    // Texts 0 to 24 name the menus' rows, 20 to 22 serve the pause box, 25 to 30 are blank (the
    // header rows that draw their code's item) and 31 to 33 are the help texts.
    String[] texts = new String[34];
    // A name's index is its text number, Single race 0 to Yes 24; layouts refer to texts by it.
    String[] names = { "Single race", "Career", "Options", "Help", "Exit", "Select", "Start", "Race", "Standings", "Back", "Cup lost", "Champion!", "OK", "Sound", "Vibration", "Reset career", "How to race", "Keys", "About", "Reset career?", "Paused", "Continue", "Quit", "No", "Yes" };
    // Unset texts become empty, not null, so all 34 get records; a null would fail in text.
    Arrays.fill(texts, "");
    System.arraycopy(names, 0, texts, 0, names.length);
    texts[31] = "Hold up to speed up and down to brake; left and right steer. Curves push the car outward and off the road it slows. Roadside objects cost speed and damage: at 100 the car is wrecked. Finish near the target time for up to five stars; stars unlock levels.";
    texts[32] = "Up or 2 speeds up and down or 8 brakes; 4 and 6 or left and right steer the car.\nF2 or 5 selects.\nF1 pauses: then up or down and select to continue or quit.\nIn the menus left and right change the choice.";
    texts[33] = "A rally racer for a 128x128 screen: 16 levels on four themes, single races and a career of 16 stages against five racers. The art is a placeholder.";
    // A layout's index is its screen: layout 0, the main menu, leads to 1, 3, 7, 10 and 14; 13 to
    // 16 have no rows.
    final int blank = 25;
    // Layouts: header rows (text, code), then selectable entries (text, target, code).
    int[][][] layouts = {
      { {}, { 0, 1, 0, 1, 3, 0, 2, 7, 0, 3, 10, 0, 4, 14, 0 } },
      { { blank, 1, blank, 2, blank, 3, blank, 4 }, { 5, 2, 0 } },
      { { blank, 5 }, { 6, 15, 0 } },
      { { blank, 6, blank, 1, blank, 2 }, { 7, 16, 0, 8, 6, 0, 9, 0, 0 } },
      { { 10, 0 }, { 12, 0, 0 } },
      { { 11, 0 }, { 12, 0, 0 } },
      { { blank, 7, blank, 8, blank, 9, blank, 10, blank, 11, blank, 12 }, { 9, 3, 0 } },
      { {}, { 13, 8, 0, 14, 9, 0, 15, 12, 0, 9, 0, 0 } },
      { { 13, 0, blank, 13 }, { 12, 7, 0 } },
      { { 14, 0, blank, 14 }, { 12, 7, 0 } },
      { {}, { 16, 11, 15, 17, 11, 16, 18, 11, 17, 9, 0, 0 } },
      { { blank, 18 }, { 9, 10, 0 } },
      { { 19, 0 }, { 23, 7, 0, 24, 7, 19 } },
      { {}, {} },
      { {}, {} },
      { {}, {} },
      { {}, {} }
    };
    String[][] lists = new String[6][];
    lists[0] = new String[16];
    lists[1] = new String[16];
    lists[2] = new String[16];
    lists[3] = new String[16];

    for (int idx = 0; idx < 16; idx++) {
      int[] course = levels[idx];
      lists[0][idx] = "Stage " + (idx + 1);
      lists[1][idx] = THEME_NAMES[idx >> 2] + " " + ((idx & 3) + 1);
      // Ticks print as minutes and seconds: 75 reads Target 1'15.
      lists[2][idx] = String.format("Target %d'%02d", targets[idx] / 60, targets[idx] % 60);
      // Distances as metres, 1609 to the mile: 4827 reads 3.0 miles; Locale.ROOT keeps the decimal
      // point a dot.
      lists[3][idx] = String.format(Locale.ROOT, "%.1f miles", course[course.length - 1] / 1609.0);
    }

    lists[4] = new String[] { "On", "Off" };
    lists[5] = new String[] { "You", "Anna", "Boris", "Carla", "Dmitri", "Elena" };
    int[][] lookups = { targets, CAREER, SKY, ROAD };
    Bytes out = new Bytes();
    out.int32(4);
    // Each kind's offset sits at kindTables + 4 + kind * 8, so 4, 12, 20 and 28 below, patched
    // once its data starts.
    int kindTables = out.size();

    for (int kind = 0; kind < 4; kind++) {
      out.int32(kind);
      out.int32(0);
    }

    Map<String, Integer> textAt = new HashMap<>();
    // Kind 0: the texts.
    out.set32(kindTables + 4, out.size());
    int table = out.reserve(texts.length);

    for (int idx = 0; idx < texts.length; idx++) {
      out.set32(table + 4 + idx * 4, text(out, textAt, texts[idx]));
    }

    // Kind 1: the value lists, each a count and the offsets of its texts.
    int[][] listTexts = new int[lists.length][];

    for (int idx = 0; idx < lists.length; idx++) {
      listTexts[idx] = new int[lists[idx].length];

      for (int item = 0; item < lists[idx].length; item++) {
        listTexts[idx][item] = text(out, textAt, lists[idx][item]);
      }
    }

    tables(out, kindTables + 12, listTexts);

    // Kind 2: the layouts.
    out.set32(kindTables + 20, out.size());
    table = out.reserve(layouts.length);

    for (int idx = 0; idx < layouts.length; idx++) {
      int[] headers = layouts[idx][0];
      int[] entries = layouts[idx][1];
      out.set32(table + 4 + idx * 4, out.size());
      // Row count, 4 zero bytes, then 4 bytes a row: text, 1 if selectable, target screen, code.
      // Each is one byte, so all must be below 256.
      out.write(headers.length / 2 + entries.length / 3);
      out.int32(0);

      for (int row = 0; row < headers.length; row += 2) {
        out.write(headers[row]);
        out.write(0);
        out.write(0);
        out.write(headers[row + 1]);
      }

      for (int row = 0; row < entries.length; row += 3) {
        out.write(entries[row]);
        out.write(1);
        out.write(entries[row + 1]);
        out.write(entries[row + 2]);
      }
    }

    // Kind 3: the lookups.
    tables(out, kindTables + 28, lookups);

    if (out.size() > 2776) {
      throw new IllegalStateException("menu.bin is " + out.size() + " bytes, over 2776");
    }

    write("menu.bin", out);
  }

  /**
   * Writes a kind's table of tables, each a count and its ints, and points the header's entry at
   * headerAt to it.
   */
  static void tables(Bytes out, int headerAt, int[][] tables) {
    out.set32(headerAt, out.size());
    int table = out.reserve(tables.length);

    for (int idx = 0; idx < tables.length; idx++) {
      int at = out.reserve(tables[idx].length);
      out.set32(table + 4 + idx * 4, at);

      for (int item = 0; item < tables[idx].length; item++) {
        out.set32(at + 4 + item * 4, tables[idx][item]);
      }
    }
  }

  /** Writes a text record once (2-byte length, then Latin-1 bytes) and returns its offset. */
  static int text(Bytes out, Map<String, Integer> textAt, String text) {
    Integer offset = textAt.get(text);
    if (offset == null) {
      offset = out.size();
      byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
      out.int16(chars.length);
      out.write(chars, 0, chars.length);
      textAt.put(text, offset);
    }

    return offset;
  }

  // Images and sprite info

  static void writeMenuArt() throws IOException {
    writePng("ddl.png", new Sheet(128, 128, 0x1e3c78));
    writePng("winner.png", new Sheet(96, 96, 0xe8c040));
    writePng("chevl.png", new Sheet(8, 8, 0x404040));
    writePng("chevr.png", new Sheet(8, 8, 0x404040));
    Sheet awards = new Sheet(20, 10, 0xf0c000, 0xa0a0a0);
    awards.fill(10, 0, 10, 10, 1);
    writePng("awards.png", awards);
    // The logo's palette 0 serves screens with no header rows, 1 the others.
    writePalettes("logo", new Sheet(112, 72, 0xc8d8e8), new int[][] { { 0xc8d8e8 }, { 0xe8dcc0 } });
    // The player's car: 7 frames from hard left to hard right, in 8 colours.
    Sheet car = new Sheet(224, 20, 0);
    Bytes carInfo = new Bytes();

    for (int frame = 0; frame < 7; frame++) {
      carInfo.frame(32, 20, frame * 32, 0);
    }

    write("car.bin", carInfo);
    writePalettes("car", car, new int[][] { { 0xd02020 }, { 0x2040d0 }, { 0x20a040 }, { 0xe0c020 }, { 0xf0f0f0 }, { 0x202020 }, { 0xf08020 }, { 0x8030b0 } });
  }

  static void writeRaceArt() throws IOException {
    // numbers.png: the digits 0 to 9, each its own grey, then the clock's separator.
    Sheet numbers = new Sheet(99, 9, 0);
    numbers.palette = new int[11];

    for (int digit = 0; digit < 11; digit++) {
      // Digit 7, for one, is 175 a channel, 0xafafaf; digit 10, the separator, is white.
      numbers.palette[digit] = digit < 10 ? digit * 25 * 0x010101 : 0xffffff;
      numbers.fill(digit * 9, 0, 9, 9, digit);
    }

    writePng("numbers.png", numbers);
    writePng("mph.png", new Sheet(26, 9, 0x802020));
    writePng("time.png", new Sheet(24, 9, 0x204080));
    Sheet go = new Sheet(116, 24, 0xe03030, 0xe09030, 0xe0e030, 0x30c040);

    for (int cell = 1; cell < 4; cell++) {
      // Cells 3, 2, 1 and GO, palette 0 to 3: 24 px each but GO's 44, 3 * 24 + 44 = 116.
      go.fill(cell * 24, 0, cell < 3 ? 24 : 44, 24, cell);
    }

    writePng("321go.png", go);
    // The opponents: size s (largest first) and direction d at entry s * 5 + d.
    Sheet car2 = new Sheet(160, 84, 0);
    Bytes car2Info = new Bytes();
    int y = 0;

    for (int size = 0; size < 8; size++) {
      // Heights 20, 16, 12, 10, 8, 6, 5, 4 sum to 81, inside the 84-px sheet; size 0's five 32-px
      // frames fill its 160 px.
      int height = (int)Math.round(20 / Math.pow(204 / 37.0, size / 7.0));
      int width = height * 8 / 5;

      for (int dir = 0; dir < 5; dir++) {
        car2Info.frame(width, height, dir * width, y);
      }

      y += height;
    }

    write("car2.bin", car2Info);
    writePalettes("car2", car2, new int[][] { { 0x909090 }, { 0x30a0a0 }, { 0xc04080 }, { 0x808020 }, { 0x6060e0 }, { 0xa05020 } });
    // Roadside objects in 16 sizes, largest first: posts (type 1), the left and right curve signs
    // (2 and 3) and each theme's own object (4). Their heights fall with depth from 37 to 204.
    int[] heights = new int[16];

    for (int size = 0; size < 16; size++) {
      heights[size] = (int)Math.round(40 / Math.pow(204 / 37.0, size / 15.0));
    }

    Sheet obsg = new Sheet(256, 120, 0xe0e0e0, 0xf0d000, 0xf08000);
    Bytes obsgInfo = new Bytes();
    int[] obsgWidths = { 3, 8, 8 };

    for (int type = 0; type < 3; type++) {
      // Each type takes a 40-px band, size 0's height, with its palette index; signs, the widest,
      // need 242 px, so no row wraps into the next band.
      packObjects(obsg, obsgInfo, heights, obsgWidths[type], type * 40, type);
    }

    writePng("obsg.png", obsg);
    write("obsg.bin", obsgInfo);
    int[] themeColours = { 0x3c8c3c, 0x1e5a1e, 0x787068, 0x2a5a3a };
    // Mountain's objects, 12 tenths wide, pass 256 px at size 7 and wrap to y 40, which the 80-px
    // sheets leave room for.
    int[] themeWidths = { 5, 7, 12, 6 };

    for (int theme = 0; theme < 4; theme++) {
      Sheet sheet = new Sheet(256, 80, themeColours[theme]);
      Bytes info = new Bytes();
      packObjects(sheet, info, heights, themeWidths[theme], 0, 0);
      writePng("obs" + THEMES[theme] + ".png", sheet);
      write("obs" + THEMES[theme] + ".bin", info);
      // The background band: 8x8 tiles of sky, hills and ground, 16 x 8 tiles.
      int ground = ROAD[theme * 4];
      // ARGB4444 to 0xRRGGBB, each nibble times 0x11: desert's 0x0db7 gives 0xddbb77.
      int groundRgb = ((ground >> 8 & 15) * 0x110000) | ((ground >> 4 & 15) * 0x1100) | ((ground & 15) * 0x11);
      Sheet tiles = new Sheet(24, 8, SKY[theme], HILL_COLOURS[theme], groundRgb);
      tiles.fill(8, 0, 8, 8, 1);
      tiles.fill(16, 0, 8, 8, 2);
      writePng("bg" + THEMES[theme] + ".png", tiles);
      Bytes map = new Bytes();
      map.int32(16);
      map.int32(8);

      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 16; col++) {
          // Rows above the column's digit are sky, then hills to row 5, then ground: desert's
          // first column, 5, has sky in rows 0 to 4.
          map.write(row < HILLS[theme].charAt(col) - '0' ? 0 : row < 6 ? 1 : 2);
        }
      }

      write("bg" + THEMES[theme] + ".map", map);
    }
  }

  /**
   * Lays out 16 sizes of one object, width = height * widthTenths / 10, from (0, top), wrapping
   * to a new row where the sheet ends, and writes their sprite info.
   */
  static void packObjects(Sheet sheet, Bytes info, int[] heights, int widthTenths, int top, int colour) {
    int x = 0;
    int y = top;

    for (int size = 0; size < 16; size++) {
      int width = Math.max(2, heights[size] * widthTenths / 10);
      if (x + width > 256) {
        x = 0;
        y += heights[0];
      }

      sheet.fill(x, y, width, heights[size], colour);
      info.frame(width, heights[size], x, y);
      x += width;
    }
  }

  /**
   * Writes name.png and namepal.bin (logo) or namepals.bin: the offset of the PNG's PLTE data,
   * the size of a palette (PLTE data and CRC), then each palette.
   */
  static void writePalettes(String name, Sheet sheet, int[][] palettes) throws IOException {
    sheet.palette = palettes[0];
    writePng(name + ".png", sheet);
    Bytes table = new Bytes();
    // 41 = 8 signature bytes + 25 for IHDR (length, type, 13 data, CRC) + 8 for PLTE's length and
    // type.
    table.int32(41);
    // One palette's size, 3 bytes a colour plus its 4-byte CRC; every palette needs as many
    // colours as the first.
    table.int32(palettes[0].length * 3 + 4);

    for (int[] palette : palettes) {
      byte[] data = Sheet.rgb(palette);
      table.write(data, 0, data.length);
      CRC32 crc = new CRC32();
      crc.update("PLTE".getBytes(StandardCharsets.ISO_8859_1));
      crc.update(data);
      table.int32BE((int)crc.getValue());
    }

    write(name + (name.equals("logo") ? "pal.bin" : "pals.bin"), table);
  }

  static void writePng(String name, Sheet sheet) throws IOException {
    write(name, sheet.png());
  }

  static void write(String name, Bytes bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(DIR + name)) {
      bytes.writeTo(out);
    }
  }

  /** An indexed image: one palette index a pixel. */
  static class Sheet {
    final int width;
    final int height;
    final byte[] pixels;
    int[] palette;

    Sheet(int width, int height, int... palette) {
      this.width = width;
      this.height = height;
      this.palette = palette;
      pixels = new byte[width * height];
    }

    void fill(int x, int y, int w, int h, int index) {
      for (int row = y; row < y + h; row++) {
        for (int col = x; col < x + w; col++) {
          pixels[row * width + col] = (byte)index;
        }
      }
    }

    static byte[] rgb(int[] palette) {
      byte[] data = new byte[palette.length * 3];

      for (int idx = 0; idx < palette.length; idx++) {
        data[idx * 3] = (byte)(palette[idx] >> 16);
        data[idx * 3 + 1] = (byte)(palette[idx] >> 8);
        data[idx * 3 + 2] = (byte)palette[idx];
      }

      return data;
    }

    /** An 8-bit indexed PNG: IHDR, then PLTE, whose data starts at byte 41, IDAT and IEND. */
    Bytes png() throws IOException {
      Bytes out = new Bytes();
      out.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
      Bytes header = new Bytes();
      header.int32BE(width);
      header.int32BE(height);
      header.write(new byte[] { 8, 3, 0, 0, 0 }, 0, 5);
      chunk(out, "IHDR", header.toByteArray());
      chunk(out, "PLTE", rgb(palette));
      ByteArrayOutputStream packed = new ByteArrayOutputStream();

      try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
        for (int row = 0; row < height; row++) {
          deflate.write(0);
          deflate.write(pixels, row * width, width);
        }
      }

      chunk(out, "IDAT", packed.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out;
    }

    static void chunk(Bytes out, String type, byte[] data) {
      byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
      CRC32 crc = new CRC32();
      crc.update(name);
      crc.update(data);
      out.int32BE(data.length);
      out.write(name, 0, 4);
      out.write(data, 0, data.length);
      out.int32BE((int)crc.getValue());
    }
  }

  /** A growing byte buffer with the little-endian writes the game reads. */
  static class Bytes extends ByteArrayOutputStream {
    void int16(int value) {
      // write keeps the low 8 bits, so -1 goes out as 0xff, 0xff.
      write(value);
      write(value >> 8);
    }

    void int32(int value) {
      int16(value);
      int16(value >> 16);
    }

    void int32BE(int value) {
      write(value >> 24);
      write(value >> 16);
      write(value >> 8);
      write(value);
    }

    void set32(int pos, int value) {
      for (int idx = 0; idx < 4; idx++) {
        // pos must lie in bytes already written, as reserve's slots do; beyond size() the value is
        // not written out.
        buf[pos + idx] = (byte)(value >> (idx * 8));
      }
    }

    /** Sprite info: width, height, x and y of a frame in its sheet. */
    void frame(int width, int height, int x, int y) {
      // One byte each, so no value can pass 255.
      write(width);
      write(height);
      write(x);
      write(y);
    }

    /** Writes a table's count and leaves room for its entries; returns the table's offset. */
    int reserve(int count) {
      int at = size();
      int32(count);

      for (int idx = 0; idx < count; idx++) {
        int32(0);
      }

      return at;
    }
  }
}
