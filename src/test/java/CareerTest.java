import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the career's races, its standings and its end. */
public class CareerTest {
  @Test
  public void aCareerRaceCountsTheStageAndGivesEveryRacerATime() throws Exception {
    Game game = new Game().started();
    game.menu(Game.RIGHT, Game.SELECT);
    // Screen 3 is the career hub, whose first entry starts a race.
    assertEquals(3, game.screen());
    game.menu(Game.SELECT);
    int target = game.get("targetTime");
    // All level at the start: the player leads, so the opponent is the racer in second place.
    assertEquals(1, game.get("opponentIdx"));
    assertEquals(0, game.get("selectedLevel"));
    game.race();
    assertEquals(3, game.screen());
    // The hub has header rows, so its logo takes palette 1.
    assertEquals(0xe8dcc0, game.pixel(64, 64));
    byte[] saved = Game.saved();
    // Byte 2 holds the career stage, now 1 after one counted race.
    assertEquals(1, saved[2]);
    assertTrue(Game.time(saved, 0) > 0 && Game.time(saved, 0) <= target);
    // The opponent's own time at its finish, after the player's.
    assertTrue(Game.time(saved, 1) > Game.time(saved, 0));

    for (int racer = 2; racer < 6; racer++) {
      // Racer r, from 2 on, finishes 2r to 2r + 3 ticks over the target: racer 5 takes the target
      // plus 10 to 13.
      int time = Game.time(saved, racer) - target - racer * 2;
      assertTrue("racer " + racer, time >= 0 && time <= 3);
    }
  }

  @Test
  public void everyLevelIsRacedToItsFinishAndTheLeaderWinsTheCup() throws Exception {
    Game game = new Game().started();
    game.menu(Game.RIGHT, Game.SELECT);
    boolean[] raced = new boolean[16];

    for (int stage = 0; stage < 16; stage++) {
      game.menu(Game.SELECT);
      raced[game.get("selectedLevel")] = true;
      game.race();
      assertEquals(stage + 1, Game.saved()[2]);
    }

    for (boolean level : raced) {
      assertTrue(level);
    }

    // Screen 5 is Champion!: the player leads after stage 16.
    assertEquals(5, game.screen());
  }

  @Test
  public void theCupIsLostWhenAnotherRacerLeads() throws Exception {
    byte[] record = Game.record();
    record[2] = 15;
    // The last stage, with the player 900 ticks behind racers still at 0, so screen 4, Cup lost,
    // follows.
    Game.setTime(record, 0, 900);
    Game game = new Game(record).started();
    game.menu(Game.RIGHT, Game.SELECT, Game.SELECT);
    game.race();
    assertEquals(16, Game.saved()[2]);
    assertEquals(4, game.screen());
  }

  @Test
  public void standingsOrderTheRacersByTimeAndTheOpponentIsTheRacerJustAhead() throws Exception {
    byte[] record = Game.record();
    int[] times = { 30, 10, 30, 5, 20, 10 };

    for (int racer = 0; racer < 6; racer++) {
      Game.setTime(record, racer, times[racer]);
    }

    Game game = new Game(record).started();
    game.menu(Game.RIGHT, Game.SELECT, Game.RIGHT, Game.SELECT);
    assertEquals(6, game.screen());
    // Equal times keep the racers' own order.
    assertArrayEquals(new int[] { 3, 1, 5, 4, 0, 2 }, (int[])game.array("raceOrder"));
    // Back to the hub, then Race, which picks the opponent from these times.
    game.menu(Game.SELECT, Game.SELECT);
    // Racer 4, at 20, stands just ahead of the player at 30.
    assertEquals(4, game.get("opponentIdx"));
  }
}
