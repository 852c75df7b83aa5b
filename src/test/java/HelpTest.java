/*
 * Opens each of the three help entries and checks that each lays out one of texts 31 to 33 into
 * lines. Then it checks the first text's wrapping against the small font, and that up and down
 * keep the scroll within the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 8: three help texts, wrapped to the screen and scrolled with up and down. */
public class HelpTest {
  @Test
  public void eachHelpEntryShowsItsText() throws Exception {
    Game game = new Game().started();
    game.menu(Game.LEFT, Game.LEFT, Game.SELECT);

    // Each return to the help menu is expected to put its choice back on the first entry, so entry
    // n takes n right presses.
    for (int entry = 0; entry < 3; entry++) {
      for (int idx = 0; idx < entry; idx++) {
        game.menu(Game.RIGHT);
      }

      game.menu(Game.SELECT);
      assertEquals(11, game.screen());
      assertEquals(31 + entry, game.get("pendingText"));
      assertTrue(game.get("lineCount") > 0);
      game.menu(Game.SELECT);
      assertEquals(10, game.screen());
    }
  }

  @Test
  public void theTextWrapsWithinTheScreenAndScrollsNoFurtherThanItsLastPage() throws Exception {
    Game game = new Game().started();
    game.menu(Game.LEFT, Game.LEFT, Game.SELECT, Game.SELECT);
    byte[] menu = (byte[])game.array("menuData");
    int[] lengths = (int[])game.array("lineLengths");
    int lines = game.get("lineCount");
    Font small = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    String text = new String(menu, 0, menu.length, "ISO-8859-1");
    int start = text.indexOf("Hold up");
    // Latin-1 keeps one char a byte, so string indices match byte offsets and the two bytes before
    // the text are its little-endian length.
    text = text.substring(start, start + (menu[start - 2] & 255 | (menu[start - 1] & 255) << 8));
    int pos = 0;

    // The lines take up the text in order, a newline as an empty line, each fitting 126 px.
    for (int line = 0; line < lines; line++) {
      // A line length of -1 is a newline, which takes up one character.
      int length = lengths[line] == -1 ? 1 : lengths[line];
      String part = text.substring(pos, pos + length);
      assertTrue(part, small.stringWidth(part.trim()) <= 126);
      pos += length;
    }

    assertEquals(text.length(), pos);
    int visible = (128 - (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4)) / (small.getHeight() + 2);
    assertTrue(lines > visible);

    // Five presses past the line count show that the scroll stops at the last page rather than
    // running on.
    for (int idx = 0; idx < lines + 5; idx++) {
      game.press(Game.DOWN);
    }

    assertEquals(lines - visible, game.get("scrollPos"));

    for (int idx = 0; idx < lines + 5; idx++) {
      game.press(Game.UP);
    }

    assertEquals(0, game.get("scrollPos"));
  }
}
