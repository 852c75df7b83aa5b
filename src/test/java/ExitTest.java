import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 9: exit saves and closes the MIDlet; a restart restores what was saved. */
public class ExitTest {
  @Test
  public void exitSavesAndClosesAndARestartRestoresEverything() throws Exception {
    byte[] record = Game.record();
    record[0] = 2;
    record[1] = 5;
    record[2] = 7;
    record[3] = 6;
    // Byte 9 is level 5: bit 3 opens it, the low bits give 3 stars.
    record[9] = 8 | 3;

    for (int racer = 0; racer < 6; racer++) {
      Game.setTime(record, racer, 300 + racer);
    }

    Game game = new Game(record).started();
    // Sound off, then exit.
    game.menu(Game.RIGHT, Game.RIGHT, Game.SELECT, Game.SELECT, Game.RIGHT, Game.SELECT, Game.LEFT, Game.SELECT, Game.LEFT, Game.SELECT);
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    assertTrue(destroyed.getBoolean(game.midlet));
    // Sound off sets bit 0 of the option flags, turning 2 into 3.
    record[0] = 3;
    assertArrayEquals(record, Game.saved());
    // A restart reads every field back, so its own exit saves the same record.
    Game restarted = Game.restarted().started();
    // Left from the first main entry wraps to Exit.
    restarted.menu(Game.LEFT, Game.SELECT);
    assertArrayEquals(record, Game.saved());
  }
}
