/* Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no
   registry serves: this machine has no vibrator, so the call is printed. */
package com.nokia.mid.ui;

public class DeviceControl {

   /* Vibrate */
   public static void startVibra(int freq, long duration) {
      // Only prints the call, where the Nokia API vibrates the device.
      System.out.println("startVibra(" + freq + ", " + duration + ")");
   }
}
