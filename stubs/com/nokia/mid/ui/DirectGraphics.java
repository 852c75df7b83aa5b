// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws 16-bit ARGB
// pixels, 4 bits a channel (format 4444), through MIDP 2.0's Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * Only format 4444 is drawn and manipulation is not applied. Without transparency every pixel
   * is opaque, whatever its alpha nibble.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
    int[] rgb = new int[width * height];

    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int pixel = pixels[offset + row * scanlength + col] & 65535;
        int argb = 0;

        // Each 4-bit channel widens to 8 bits by repeating it, so 15 becomes 255.
        for (int shift = 0; shift < 16; shift += 4) {
          // For example 0x0f80 becomes 0x00ff8800, before any opaque alpha.
          argb |= (pixel >> shift & 15) * 17 << (shift << 1);
        }

        if (!transparency) {
          argb |= 0xff000000;
        }

        rgb[row * width + col] = argb;
      }
    }

    graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
  }
}
