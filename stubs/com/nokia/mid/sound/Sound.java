// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
// device: it is not rebuilt, and play makes no sound.
package com.nokia.mid.sound;

public class Sound {
  public Sound(byte[] data, int type) {
  }

  public void play(int loops) {
  }
}
