import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the splash for 2 s, then the main menu. */
public class StartTest {
  @Test
  public void theSplashShowsForTwoSecondsThenTheMainMenu() throws Exception {
    Game game = new Game();
    game.frame();
    // The splash's colour, before its 2 s pass.
    assertEquals(0x1e3c78, game.pixel(64, 64));
    game.started();
    assertEquals(0, game.screen());
    // The logo in palette 0, which screens without header rows take.
    assertEquals(0xc8d8e8, game.pixel(64, 64));
  }

  /** A resource stream, as a compressed one may, hands out fewer bytes a read than asked. */
  @Test
  public void theLogoShowsWhenTheResourcesComeInPieces() throws Exception {
    // The host, and a game of this class loader's that reads its resources in 3-byte pieces.
    new Game();
    final ClassLoader parent = Game.class.getClassLoader();
    ClassLoader pieces = new ClassLoader(parent) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Anything but the game comes from the parent, so both share the host's MIDP classes; a
        // class already defined here is reused, as defining it twice would throw.
        if (!name.startsWith("Rally7210") || findLoadedClass(name) != null) {
          return super.loadClass(name, resolve);
        }

        try {
          // Defined here, the game's classes ask this loader for their resources.
          byte[] code = parent.getResourceAsStream(name + ".class").readAllBytes();
          return defineClass(name, code, 0, code.length);
        } catch (IOException ex) {
          throw new ClassNotFoundException(name, ex);
        }
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(parent.getResourceAsStream(name)) {
          public int read(byte[] bytes, int offset, int length) throws IOException {
            // At most 3 bytes a read, so a reader must loop until its buffer is full.
            return super.read(bytes, offset, Math.min(length, 3));
          }
        };
      }
    };
    // These classes differ from those Game was built against, so a cast would fail; reflection
    // reaches them instead.
    Object midlet = pieces.loadClass("Rally7210").getConstructor().newInstance();
    Field field = midlet.getClass().getDeclaredField("canvas");
    field.setAccessible(true);
    Object canvas = field.get(midlet);
    Method paint = canvas.getClass().getMethod("paint", Graphics.class);
    paint.setAccessible(true);
    Field state = canvas.getClass().getDeclaredField("state");
    state.setAccessible(true);
    Image screen = Image.createImage(128, 128);

    for (int idx = 0; state.getInt(canvas) != 0; idx++) {
      assertTrue(idx < 500);
      Thread.sleep(20);
      paint.invoke(canvas, screen.getGraphics());
    }

    paint.invoke(canvas, screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, 64, 64, 1, 1);
    assertEquals(0xc8d8e8, rgb[0] & 0xffffff);
  }
}
