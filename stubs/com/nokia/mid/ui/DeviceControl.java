// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's vibrator
// is a device: it is not rebuilt, and startVibra makes nothing vibrate.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void startVibra(int frequency, long duration) {
  }
}
