package com.solberen.tribedefense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.brirarix.gamecenter.digg.DiggUtils;

import digg.PromotionServer;

/**
 * Starts the game on the Android host (Robolectric) as Android's launcher does, with the promotion
 * server stand-in as the network, and prints the promotion settings that the game fetched:
 * mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		// The interval is 43200000 ms, which is 12 hours. Version and publish are both "1".
		PromotionServer server = new PromotionServer("com.example.promoted", "43200000", "1", "1");
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// MainActivity.onCreate fetched the promotion on a thread of its own; publish is saved last.
			for (int i = 0; i < 500 && DiggUtils.getDigPublish(activity).equals("0"); i++) {
				// Waits at most 500 × 20 ms, which is 10 s, then prints whatever was saved.
				Thread.sleep(20);
			}
			System.out.println("promoted package: " + DiggUtils.getDigPkgName(activity));
			System.out.println("promotion version: " + DiggUtils.getDigVersion(activity));
			System.out.println("display interval (ms): " + DiggUtils.getDigTime(activity));
			System.out.println("publish: " + DiggUtils.getDigPublish(activity));
			System.out.println("picture file: " + DiggUtils.getDigUrl(activity));
		} finally {
			// Stopped in finally, so a failed launch does not leave the server running.
			server.stop();
		}
	}
}
