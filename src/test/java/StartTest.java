import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the splash for 2 s, then the main menu. */
public class StartTest {
  @Test
  public void theSplashShowsForTwoSecondsThenTheMainMenu() throws Exception {
    Game game = new Game();
    game.frame();
    assertEquals(0x1e3c78, game.pixel(64, 64));
    game.started();
    assertEquals(0, game.screen());
    // The logo in palette 0, which screens without header rows take.
    assertEquals(0xc8d8e8, game.pixel(64, 64));
  }
}
