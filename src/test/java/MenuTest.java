import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: left and right cycle a screen's entries, select opens the entry's target. */
public class MenuTest {
  @Test
  public void everyScreenOpensAndGoesBack() throws Exception {
    Game game = new Game().started();
    // Each row: the keys pressed, then the screen they lead to.
    int[][] walk = {
      { Game.RIGHT, Game.SELECT, 3 },
      { Game.RIGHT, Game.SELECT, 6 },
      { Game.SELECT, 3 },
      { Game.LEFT, Game.SELECT, 0 },
      { Game.RIGHT, Game.RIGHT, Game.SELECT, 7 },
      { Game.SELECT, 8 },
      { Game.SELECT, 7 },
      { Game.RIGHT, Game.SELECT, 9 },
      { Game.SELECT, 7 },
      { Game.LEFT, Game.LEFT, Game.SELECT, 12 },
      { Game.SELECT, 7 },
      { Game.LEFT, Game.SELECT, 0 },
      { Game.LEFT, Game.LEFT, Game.SELECT, 10 },
      { Game.SELECT, 11 },
      { Game.SELECT, 10 },
      { Game.LEFT, Game.SELECT, 0 },
      { Game.SELECT, 1 },
      { Game.SELECT, 2 }
    };

    // Each row starts where the one before left off, so reordering rows changes the screens
    // reached.
    for (int[] row : walk) {
      for (int idx = 0; idx < row.length - 1; idx++) {
        game.menu(row[idx]);
      }

      assertEquals(row[row.length - 1], game.screen());
    }
  }
}
