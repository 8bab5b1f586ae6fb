/*
 * Robolectric tests of MainActivity's static entry points and its start-up. They cover the
 * promotion fetched and saved on start, the exit dialog, the store link, the channel platform
 * type, keep-screen-on and the volume keys. Native calls are observed through ShadowJniFactory's
 * static list.
 */
package com.solberen.tribedefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brirarix.gamecenter.digg.DiggUtils;
import com.brirarix.gamecenter.digg.Utils;

import digg.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void clearNativeCalls() {
		// The list is static and shared by all tests, so without this a call from an earlier test
		// would show up here.
		ShadowJniFactory.calls.clear();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startFetchesAndSavesThePromotion() throws Exception {
		PromotionServer server = new PromotionServer("com.example.promoted", "3600000", "5", "1");
		try {
			MainActivity activity = start();
			assertTrue(activity.getApplication() instanceof BaseApplication);
			// The fetch runs off the main thread; polling up to 500 times at 20 ms, about 10
			// seconds, waits until publish leaves "0".
			for (int i = 0; i < 500 && DiggUtils.getDigPublish(activity).equals("0"); i++) {
				Thread.sleep(20);
			}
			assertEquals("1", DiggUtils.getDigPublish(activity));
			assertEquals("com.example.promoted", DiggUtils.getDigPkgName(activity));
			assertEquals("3600000", DiggUtils.getDigTime(activity));
			assertEquals("5", DiggUtils.getDigVersion(activity));
			// The picture is saved under the MD5 of its URL, and its size matching the served file
			// shows the download completed.
			assertEquals(Utils.MD5(PromotionServer.PICTURE_URL), DiggUtils.getDigUrl(activity));
			assertEquals(new File("stubs/digg/promo.png").length(),
					new File(Utils.getDiggDir(), DiggUtils.getDigUrl(activity)).length());
		} finally {
			server.stop();
		}
	}

	@Test
	public void exitDialogYesExitsTheGameAndNoOnlyClosesIt() {
		MainActivity activity = start();
		MainActivity.onExitDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_info), shadowOf(dialog).getMessage().toString());
		// Negative only closes the dialog and makes no native call; idling the looper lets the
		// dismissal run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowJniFactory.calls.isEmpty());

		MainActivity.onExitDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Positive reaches the native side exactly once, as nativeExit with "1".
		assertEquals(Arrays.asList("nativeExit 1"), ShadowJniFactory.calls);
	}

	@Test
	public void rateMeOpensTheGamesStorePage() {
		MainActivity activity = start();
		MainActivity.doRateMe();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The store page is for the game's own package.
		assertEquals("market://details?id=com.solberen.tribedefense", started.getDataString());
	}

	@Test
	public void platformTypeIsTheChannelMetaDataOrTwo() {
		MainActivity activity = start();
		ApplicationInfo ai = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		// The manifest's channel is 2. Replacing metaData shows getPlatformType reads it at call
		// time, and with no metaData the result falls back to 2.
		assertEquals(2, ai.metaData.getInt("channel"));
		ai.metaData = new Bundle();
		ai.metaData.putInt("channel", 7);
		assertEquals(7, MainActivity.getPlatformType(0));
		ai.metaData = null;
		assertEquals(2, MainActivity.getPlatformType(0));
	}

	@Test
	public void disableLockScreenKeepsTheScreenOn() {
		MainActivity activity = start();
		MainActivity.disableLockScreen();
		// The flag is checked as a bit in the window's attribute flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void volumeKeysSetTheMusicVolumeAndOtherKeysGoToTheActivity() {
		MainActivity activity = start();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Starting at 7 leaves room both ways: up gives 8, down returns to 7, and an ordinary key
		// returns false and leaves 7.
		int volume = 7;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
