/*
 * Pauses a career race after 200 driven frames and checks that the clock and distance hold. After
 * continue the clock runs on, and after quit the game returns to the career hub with no stage
 * counted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the left soft key pauses a race, which then continues or quits. */
public class PauseTest {
  @Test
  public void aPausedRaceStandsStillThenContinuesOrQuitsWithoutCountingTheStage() throws Exception {
    Game game = new Game().started();
    game.menu(Game.RIGHT, Game.SELECT, Game.SELECT);
    game.drive(0, 200);
    game.press(Game.PAUSE);
    assertEquals(1, game.get("pauseFlag"));
    int clock = game.get("raceTime");
    int distance = game.car()[1];
    game.frames(60);
    assertEquals(clock, game.get("raceTime"));
    assertEquals(distance, game.car()[1]);
    game.press(Game.SELECT);
    assertEquals(0, game.get("pauseFlag"));
    game.frames(60);
    // 60 frames at one tick every 18 frames give 3 ticks.
    assertEquals(clock + 3, game.get("raceTime"));
    game.press(Game.PAUSE);
    game.press(Game.DOWN);
    game.press(Game.SELECT);
    game.frames(8);
    assertEquals(3, game.screen());
    assertEquals(0, Game.saved()[2]);
  }
}
