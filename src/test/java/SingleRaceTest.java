import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 3: a single race from level select to the finish, its stars, unlocks and mirrored levels. */
public class SingleRaceTest {
  @Test
  public void aRaceRunsFromLevelSelectToTheFinishAndKeepsItsStars() throws Exception {
    Game game = new Game().started();
    game.menu(Game.SELECT, Game.RIGHT, Game.RIGHT);
    assertEquals(2, game.get("levelChoice"));
    // Level 2 is locked: select stays on level select.
    game.menu(Game.SELECT);
    assertEquals(1, game.screen());
    game.menu(Game.LEFT, Game.LEFT, Game.SELECT);
    assertEquals(2, game.screen());
    // Screen 2 shows the car in its palette: red first, blue after one right; byte 3 saves the
    // choice.
    assertEquals(0xd02020, game.pixel(64, 64));
    game.menu(Game.RIGHT);
    assertEquals(0x2040d0, game.pixel(64, 64));
    game.menu(Game.SELECT);
    assertEquals(1, Game.saved()[3]);

    game.until(1, 100, 0);

    // The countdown shows 3, 2, 1 and then GO, a tick of 18 frames each.
    int[] cells = { 0xe03030, 0xe09030, 0xe0e030, 0x30c040 };

    for (int cell : cells) {
      game.frames(18);
      assertEquals(cell, game.pixel(64, 64));
    }

    assertEquals(2, game.get("state"));
    game.drive(0, 300);
    // The HUD's clock shows the seconds digit as its grey.
    assertEquals(game.get("raceTime") % 10 * 25 * 0x010101, game.pixel(123, 16));
    game.race();
    assertEquals(0, game.screen());
    assertEquals(5, game.get("stars"));
    // Level 0's byte: bit 3 keeps it open, the low bits hold 5 stars.
    assertEquals(8 | 5, Game.saved()[4]);
  }

  @Test
  public void starsFallWithTheSecondsOverTheTargetAndOnlyTheBestIsKept() throws Exception {
    Game game = new Game().started();
    // Each row: seconds over the target at the finish, the stars they give.
    int[][] cases = { { 3, 3 }, { 9, 0 }, { 0, 5 }, { 8, 1 }, { 2, 4 }, { 5, 2 } };
    int best = 0;

    for (int[] row : cases) {
      game.menu(Game.SELECT, Game.SELECT, Game.SELECT);

      game.until(2, 200, 0);

      short[] track = (short[])game.array("trackSegments");
      game.set("raceTime", game.get("targetTime") + row[0]);
      game.set("frameCounter", 0);
      // track[1] is the finish plus 400, so this puts the car one unit short of the finish, in
      // 16.16.
      game.car()[1] = track[1] - 401 << 16;
      game.car()[2] = 300000;
      game.frame();
      assertEquals(row[1], game.get("stars"));
      game.race();
      best = Math.max(best, row[1]);
      // Stars only rise: a worse run keeps the best so far.
      assertEquals(8 | best, Game.saved()[4]);
    }
  }

  @Test
  public void starsUnlockOneLevelMoreThanAThemeHasLevelsWithStars() throws Exception {
    byte[] record = Game.record();
    record[4] = 8 | 1;
    record[5] = 8 | 1;
    // Career stage 2 races level 8, in the mountain theme, which starts locked.
    record[2] = 2;
    Game game = new Game(record).started();
    game.menu(Game.RIGHT, Game.SELECT, Game.SELECT);
    game.race();
    byte[] saved = Game.saved();
    // Desert's two starred levels open three; mountain's one opens 8 and 9; forest keeps its first
    // two; snow stays shut.
    int[] open = { 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0 };

    for (int level = 0; level < 16; level++) {
      assertEquals("level " + level, open[level], saved[4 + level] >> 3 & 1);
    }
  }

  @Test
  public void theThirdLevelOfEachThemeIsItsFirstTrackMirrored() throws Exception {
    byte[] record = Game.record();
    record[6] = 8;
    Game game = new Game(record).started();
    game.menu(Game.SELECT, Game.SELECT, Game.SELECT);
    game.frames(4);
    short[] first = (short[])game.array("trackSegments");
    int[] firstSprites = (int[])game.array("spriteData");
    game.race();
    game.menu(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.SELECT, Game.SELECT);
    game.frames(4);
    assertEquals(2, game.get("selectedLevel"));
    short[] mirrored = (short[])game.array("trackSegments");
    int[] sprites = (int[])game.array("spriteData");
    int signs = 0;
    assertEquals(firstSprites.length, sprites.length);

    for (int seg = 0; seg < first[0]; seg++) {
      int flags = first[2 + seg * 6];
      int turn = flags & 3;
      // Turn 1 (left) and 2 (right) swap; 0 and the other bits stay.
      assertEquals(flags & ~3 | (turn == 0 ? 0 : 3 - turn), mirrored[2 + seg * 6]);
    }

    // The left and right signs change sides and places; the other objects stay.
    for (int idx = 0; idx < sprites.length; idx += 3) {
      int type = firstSprites[idx + 2];
      boolean sign = type == 2 || type == 3;
      signs += sign ? 1 : 0;
      assertEquals(sign ? 5 - type : type, sprites[idx + 2]);
      // Only signs flip their sideways place.
      assertEquals(sign ? -firstSprites[idx + 1] : firstSprites[idx + 1], sprites[idx + 1]);
    }

    // At least one sign, so the swap above was actually checked.
    assertNotEquals(0, signs);
  }
}
