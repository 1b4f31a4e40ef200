/*
 * Drives the push service end to end. The client-side BrisatoRecomdService is initialized from an
 * activity, the start intent it issues is handed to the controller built by createService, and the
 * test waits for the ready callback. The tests then check what the server was asked, which files
 * and notifications appeared, and what PushPkgUnit persists. They also cover the 7-to-23
 * local-hour window of the check loop and how client commands change the service's package units.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The push service, from BrisatoRecomd's initialize, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends PushServiceBase {
	/**
	 * createService comes first so the binding done during initialize reaches a binder.
	 * Robolectric only records the start intent, so it is replayed by hand through the controller.
	 */
	BrisatoRecomdService initialize() throws InterruptedException {
		createService();
		BrisatoRecomdService push = BrisatoRecomd.getBrisatoRecomdService(Robolectric.buildActivity(Activity.class).setup().get());
		// A single-element array lets the lambda set a flag the method can read afterwards.
		boolean[] ready = new boolean[1];
		push.setServiceReadyListener((client, succ) -> ready[0] = succ);
		push.setIconResource(android.R.drawable.btn_plus);
		push.initialize();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(BrisatoControllerService.class.getName(), start.getComponent().getClassName());
		controller.withIntent(start).startCommand(0, 1);
		await("service ready", () -> ready[0]);
		return push;
	}

	/**
	 * Returns the first posted notification whose content title equals the given one, or null when
	 * none matches.
	 */
	Notification notification(String title) {
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (title.equals(shadowOf(n).getContentTitle().toString()))
				return n;
		return null;
	}

	@Test
	public void messagesAreFetchedStoredAndNotified() throws Exception {
		// Noon local time puts the first check inside the allowed hours.
		setLocalHour(12);
		BrisatoRecomdService push = initialize();
		push.startCheckPushData(pkg, null);

		PushPkgUnit unit = service.getPkgUnit(pkg);
		await("type 1 message notified, images downloaded", () -> notification("Weekend tournament") != null
				&& new File(unit.imgDir + "202.png").exists() && new File(unit.bigImgDir + "203.png").exists());
		assertEquals(pkg, server.requests("checkpushmessage").get(0).get("packagename"));
		// The first message request carries -1 as its timestamp.
		assertEquals("-1", server.requests("getpushmessage").get(0).get("msgtimestamp"));
		assertTrue(new File(unit.imgDir + "201.png").exists());

		// tapping the notification opens the message's link
		notification("Weekend tournament").contentIntent.send();
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.url() + "events/101.html", link.getDataString());

		// stored per package: the notified and the expired message are gone, the others survive a reload
		PushPkgUnit reloaded = new PushPkgUnit(app, pkg);
		// reloaded is a new unit for the same package, so these checks see what was stored, not
		// the service's own unit object.
		assertNull(reloaded.findPushData(101));
		assertNull(reloaded.findPushData(104));
		assertEquals("New racing game", reloaded.findPushData(102).title);
		assertEquals(4, reloaded.findPushData(103).type);

		// the client's queries answer from the service
		assertEquals(102, push.getAvailablePushData(pkg).id);
		assertEquals("Push Game 2", push.getPushData(103, pkg).title);
		// With null, getUpdateInfo picks message 103, the type 4 entry checked above.
		assertEquals(103, push.getUpdateInfo(null).id);
		assertEquals(android.R.drawable.btn_plus, service.pkgUnitManager.getAppIconId(null)); // set before initialize
		assertTrue(push.isExistUpdate());
		assertEquals(pkg, ((UpdateController) push).getPkgUnit(pkg).packageName);
		// The gid comes from the server later, so it is polled instead of asserted at once.
		await("count id is the gid", () -> "5001".equals(push.getGid()));
	}

	@Test
	public void checksOnlyBetween7And23() throws Exception {
		setLocalHour(3);
		createService(); // its check loop starts at once
		// Gives the loop's first pass time to run before asserting that no check request reached
		// the server.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.requests("checkpushmessage").isEmpty());

		setLocalHour(7); // the loop goes on
		// Advancing the main looper by one configured interval lets the loop make its next pass,
		// now at 07:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BrisatoConfig.getInstance().intervalTime));
		await("checked at 7:00", () -> !server.requests("checkpushmessage").isEmpty());
		assertEquals(pkg, server.requests("checkpushmessage").get(0).get("packagename"));
	}

	@Test
	public void commandsChangeWhatTheServiceHolds() throws Exception {
		setLocalHour(3); // outside 7-23 only the connecting client gets a check made
		BrisatoRecomdService push = initialize();
		PushServiceClient client = bindClient();
		PushPkgUnit unit = service.getPkgUnit(pkg);

		// 9: the client stores a push; 13 and 7: a push the game reports gone is counted and deleted
		PushData a = new PushData(1, 1, -1, -1, "A", "a", "", pkg, 0, "", "", "", "", 0, pkg);
		client.setPushData(a, null);
		client.setPushData(new PushData(2, 2, -1, -1, "B", "b", "", pkg, 0, "", "", "", "", 0, pkg), null);
		assertEquals("A", push.getPushData(1, pkg).title);
		push.handlePushData(1, false, pkg);
		assertNull(push.getPushData(1, pkg));
		// The deletion reported through handlePushData leaves a record with op 2 for pid 1 in the
		// unit's saved stat JSON.
		assertTrue(unit.prefs.getString("stat_records").contains("\"pid\":1,\"op\":2"));
		((PushManager) push).stopDownload(a); // 4: stopping a push that is gone
		assertNull(service.onBind(new Intent(app, BrisatoControllerService.class))); // no action: no binder

		// 15: the pushes for the package are dismissed
		push.refreshCheckUnit(pkg);
		assertNull(push.getPushData(2, pkg));

		// 5: channel, class version and icon
		push.setChannelCode("C0007");
		push.setVersionId(9);
		push.setIconResource(android.R.drawable.btn_star);
		assertEquals("C0007", unit.getChannelCode());
		assertEquals(9, unit.getVersionId());
		assertEquals(android.R.drawable.btn_star, service.pkgUnitManager.getAppIconId(null));

		// 10: installed packages join with their settings, others are dropped; 11: a package is cleared
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(app.getPackageManager()).installPackage(game);
		// Only com.example.game is installed, so it gets a unit with channel C3 while
		// com.example.gone gets none; the test's own package keeps its unit.
		client.syncPackages(Arrays.asList(config("com.example.game"), config("com.example.gone")));
		assertEquals("C3", service.getPkgUnit("com.example.game").getChannelCode());
		assertFalse(service.pkgUnitManager.unitMap.containsKey("com.example.gone"));
		assertTrue(service.pkgUnitManager.unitMap.containsKey(pkg));
		push.removeCheckUnit("com.example.game");
		assertFalse(service.pkgUnitManager.unitMap.containsKey("com.example.game"));
		// exit and resume come last and are only required not to throw.
		push.exit();
		push.resume();
	}

	/**
	 * Fills the Bundle keys PackageConfig reads: the package name, channel C3, vid 3 and apkcode
	 * 5.
	 */
	static PackageConfig config(String pkg) {
		Bundle b = new Bundle();
		b.putString("pkg", pkg);
		b.putString("channel", "C3");
		b.putInt("vid", 3);
		b.putInt("apkcode", 5);
		return new PackageConfig(b);
	}
}
