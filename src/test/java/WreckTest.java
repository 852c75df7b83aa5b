import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: damage 100 wrecks the car; in the career it costs the target time and 20 more. */
public class WreckTest {
  @Test
  public void roadsideObjectsWreckTheCarAtDamageHundred() throws Exception {
    Game game = new Game().started();
    game.menu(Game.RIGHT, Game.SELECT, Game.SELECT);
    int target = game.get("targetTime");
    game.drive(0, 150);
    int[] car = game.car();
    short[] track = (short[])game.array("trackSegments");
    // Damage 90, so a few hits reach 100 within the drive.
    car[11] = 90;
    // Off the road's right edge, in the line of the roadside objects.
    game.drive(28, 1200);
    assertEquals(100, car[11]);
    // track[1] - 400 is the finish: the wrecked car stops short of it.
    assertTrue(car[1] >> 16 < track[1] - 400);
    game.race();
    assertEquals(3, game.screen());
    byte[] saved = Game.saved();
    assertEquals(target + 20, Game.time(saved, 0));
    assertEquals(0, saved[2]);
  }
}
