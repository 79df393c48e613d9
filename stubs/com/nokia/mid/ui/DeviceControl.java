// Stand-in for Nokia's UI API DeviceControl, which no registry serves. The phone's vibrator is not
// rebuilt: a call only prints one line.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq,long duration) {
		System.out.println("DeviceControl.startVibra "+freq+" "+duration+" ms");
	}
}
