/*
 * Robolectric tests of the promotion. They cover what a server answer saves, when a game load
 * opens the popup, and how the more-games board differs from the popup. They also cover what the
 * promotion screen shows and does on each button, and that CookieCrypt decrypts only with its own
 * password. Settings are written through DiggUtils setters before each check.
 */
package com.brirarix.gamecenter.digg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solberen.tribedefense.MainActivity;
import com.solberen.tribedefense.R;

import digg.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class DiggTest {
	/**
	 * Used both as the saved promoted package and, in one test, as an installed package.
	 */
	private static final String PROMOTED = "com.example.promoted";

	private final Context app = RuntimeEnvironment.getApplication();

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Fires the game-load hook, then runs the main looper 500 ms ahead so delayed work can start
	 * the popup; returns null when nothing was started.
	 */
	private static Intent nextPopupAtGameLoad(Activity activity) {
		MainActivity.onGameLoaded();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void answerZeroSavesNothing() throws Exception {
		PromotionServer server = new PromotionServer(PROMOTED, "3600000", "5", "1");
		try {
			// The stored version equals the third server argument, and the visit then returns
			// null, leaves package and URL empty and keeps publish at "0".
			DiggUtils.setDigVersion(app, "5");
			assertNull(DiggUtils.visitAndSaveDiggInfo(app));
			assertEquals("", DiggUtils.getDigPkgName(app));
			assertEquals("", DiggUtils.getDigUrl(app));
			assertEquals("0", DiggUtils.getDigPublish(app));
		} finally {
			server.stop();
		}
	}

	@Test
	public void gameLoadOpensThePopupOncePerInterval() {
		MainActivity activity = start();
		DiggUtils.setDigPublish(activity, "1");
		DiggUtils.setDigPkgName(activity, PROMOTED);
		// With publish "1" and a package that is not installed, the first load opens DiggActivity
		// as an auto-closing popup, and the next load within the same interval opens nothing.
		Intent popup = nextPopupAtGameLoad(activity);
		assertEquals(DiggActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getBooleanExtra("isAutoClose", false));
		assertNull(nextPopupAtGameLoad(activity));
	}

	@Test
	public void noPopupWhenUnpublishedOrInstalled() {
		MainActivity activity = start();
		DiggUtils.setDigPkgName(activity, PROMOTED);
		// Publish was never set here, so it stays at its default and no popup opens.
		assertNull(nextPopupAtGameLoad(activity));

		DiggUtils.setDigPublish(activity, "1");
		PackageInfo installed = new PackageInfo();
		installed.packageName = PROMOTED;
		// Installing the promoted package on the shadow package manager also suppresses the popup,
		// even with publish set.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		assertNull(nextPopupAtGameLoad(activity));
	}

	@Test
	public void moreGamesOpensTheBoardToStay() {
		MainActivity activity = start();
		MainActivity.doMoreGames();
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(DiggActivity.class.getName(), board.getComponent().getClassName());
		// The default of true makes this check fail unless the extra was put as false.
		assertFalse(board.getBooleanExtra("isAutoClose", true));
	}

	@Test
	public void boardShowsThePictureAndDownloadClosesOnlyThePopup() throws Exception {
		DiggUtils.setDigPkgName(app, PROMOTED);
		DiggUtils.setDigUrl(app, "picture");
		Utils.getDiggDir().mkdirs();
		// The picture must sit in the digg folder under the name saved as the URL setting, here
		// "picture".
		Files.copy(new File("stubs/digg/promo.png").toPath(), new File(Utils.getDiggDir(), "picture").toPath());

		DiggActivity popup = Robolectric.buildActivity(DiggActivity.class,
				new Intent(app, DiggActivity.class).putExtra("isAutoClose", true)).setup().get();
		ImageView pic = popup.findViewById(R.id.diggpic);
		assertEquals(120, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		popup.findViewById(R.id.download).performClick();
		assertEquals("market://details?id=" + PROMOTED, shadowOf(popup).getNextStartedActivity().getDataString());
		// Only the popup finishes on download; the board below stays open until close is clicked.
		assertTrue(popup.isFinishing());

		DiggActivity board = Robolectric.buildActivity(DiggActivity.class,
				new Intent(app, DiggActivity.class).putExtra("isAutoClose", false)).setup().get();
		board.findViewById(R.id.download).performClick();
		assertEquals("market://details?id=" + PROMOTED, shadowOf(board).getNextStartedActivity().getDataString());
		assertFalse(board.isFinishing());
		board.findViewById(R.id.close).performClick();
		assertTrue(board.isFinishing());
	}

	@Test
	public void cookieCryptRoundTripsOnlyWithItsKey() throws Exception {
		String text = "0#o#com.solberen.tribedefense";
		String cipher = new CookieCrypt("CHANGEME").encrypt(text);
		assertEquals(text, new CookieCrypt("CHANGEME").decrypt(cipher));
		try {
			// A wrong key may throw during padding removal or yield other text; the test accepts
			// both.
			assertNotEquals(text, new CookieCrypt("OTHERKEY").decrypt(cipher));
		} catch (GeneralSecurityException expected) {
		}
	}
}
