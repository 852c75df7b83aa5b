/*
 * Walks the options screens by key and checks the optionFlags and careerStage fields. It then
 * reads the saved record, which is written on leaving through exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: sound and vibration on and off, and the career's reset; all saved. */
public class OptionsTest {
  @Test
  public void soundAndVibrationToggleAndAreSaved() throws Exception {
    Game game = new Game().started();
    game.menu(Game.RIGHT, Game.RIGHT, Game.SELECT, Game.SELECT, Game.RIGHT);
    // Right on the sound screen sets bit 0; left on the vibration screen then sets bit 1, giving
    // 3.
    assertEquals(1, game.get("optionFlags"));
    game.menu(Game.SELECT, Game.RIGHT, Game.SELECT, Game.LEFT);
    assertEquals(9, game.screen());
    assertEquals(3, game.get("optionFlags"));
    // Options reopen on their first entry, so left lands on back; on the main menu, left lands on
    // exit, whose save puts the flags in byte 0.
    game.menu(Game.SELECT, Game.LEFT, Game.SELECT, Game.LEFT, Game.SELECT);
    assertEquals(14, game.screen());
    assertEquals(3, Game.saved()[0]);
  }

  @Test
  public void resetCareerAsksThenZeroesTheTimesAndTheStage() throws Exception {
    byte[] record = Game.record();
    record[2] = 5;
    Game.setTime(record, 0, 200);
    Game.setTime(record, 3, 190);
    Game game = new Game(record).started();
    game.menu(Game.RIGHT, Game.RIGHT, Game.SELECT, Game.LEFT, Game.LEFT, Game.SELECT);
    assertEquals(12, game.screen());
    // The confirm screen's first entry, no, returns to options with the stage kept.
    game.menu(Game.SELECT);
    assertEquals(7, game.screen());
    assertEquals(5, game.get("careerStage"));
    game.menu(Game.LEFT, Game.LEFT, Game.SELECT, Game.RIGHT, Game.SELECT);
    assertEquals(7, game.screen());
    game.menu(Game.LEFT, Game.SELECT, Game.LEFT, Game.SELECT);
    byte[] saved = Game.saved();
    assertEquals(0, saved[2]);
    assertEquals(0, Game.time(saved, 0));
    assertEquals(0, Game.time(saved, 3));
  }
}
