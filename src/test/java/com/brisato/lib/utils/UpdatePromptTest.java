/*
 * Covers the update prompt for message 103. fetch copies four server files into a fresh data
 * directory and rewrites the message JSON with a full content plus the caller's edits. It then
 * installs version 1 of the target game and lets the service fetch the message. Connecting from
 * the launch activity shows a confirm dialog. The tests walk its buttons, the Back-key retry
 * dialog during the download, a mismatched download and a declined forced update, watching for the
 * installer intent, toasts, the activity finishing and the process kill.
 */
package com.brisato.lib.utils;

import static com.brisato.lib.utils.RecommendImageTest.connect;
import static com.brisato.lib.utils.RecommendImageTest.launch;
import static com.brisato.lib.utils.RecommendImageTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.brisato.stub.BrisatoServer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The update prompt of a type 4 or 5 message, from the service's connection to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest extends PushServiceBase {
	PushPkgUnit unit;

	/**
	 * The server holds the game's update, message 103 (version 2, with a full content), edited by the
	 * from/to pairs; version 1 of the game is installed and the service has fetched the message.
	 */
	void fetch(String... edits) throws Exception {
		Path data = Files.createTempDirectory("server");
		// Only these four files are copied, so the server holds message 103 with its image, APK
		// and the count id, and nothing else.
		for (String f : new String[] { "countid.txt", "messages/103.json", "img/204.png", "apk/103.apk" }) {
			Files.createDirectories(data.resolve(f).getParent());
			Files.copy(Path.of("stubs/server/data", f), data.resolve(f));
		}
		// This replace only matches an empty fullcontent field, which gives the confirm dialog its
		// message text.
		String json = Files.readString(data.resolve("messages/103.json"))
				.replace("\"fullcontent\":\"\"", "\"fullcontent\":\"Version 2: new levels; gamepad support\"");
		// edits are from/to pairs applied in order with plain text replace, so their count must be
		// even.
		for (int i = 0; i < edits.length; i += 2)
			json = json.replace(edits[i], edits[i + 1]);
		Files.writeString(data.resolve("messages/103.json"), json);
		server.stop();
		server = new BrisatoServer(data.toFile());
		server.start(0);
		BrisatoConfig.getInstance().serverHost = server.url();
		// Version 1 is below the message's version 2, which makes the message an update.
		install(1);

		setLocalHour(12);
		createService(); // its first check fetches the message
		unit = service.getPkgUnit(pkg);
		// a message of type 1 is dismissed once its image is there, maybe within one idle of the looper
		await("update fetched", () -> unit.findPushData(103) != null || new File(unit.imgDir + "204.png").exists());
	}

	/** The game that message 103 updates, installed in this version. */
	static void install(int version) {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.pushgame";
		game.versionCode = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
	}

	static AlertDialog confirm() {
		// Fails unless the latest alert dialog is still showing.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		return confirm;
	}

	/**
	 * Idles the main looper so work posted by the click runs before the caller asserts.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back() {
		// Only a key-down is sent, to whichever dialog was shown last.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void confirmDownloadsInRangesAndOpensTheInstaller() throws Exception {
		fetch();
		BrisatoRecomdService push = connect(launch()); // the next start of the game
		AlertDialog confirm = confirm();
		assertEquals("Push Game 2", shadowOf(confirm).getTitle());
		// Each colon and semicolon of the full content becomes a line break: "Version 2: new
		// levels; gamepad support" turns into three lines.
		assertEquals("Version 2\n new levels\n gamepad support", shadowOf(confirm).getMessage());
		assertTrue(push.isExistUpdate());
		assertFalse(push.isExistUpdateForce());

		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		back(); // asks to retry or quit; retry carries on
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download not finished. Retry? Cancel quits the game.", shadowOf(retry).getMessage());
		click(retry, DialogInterface.BUTTON_POSITIVE);
		// Retry brings the progress dialog back.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(new File(unit.filesDir + "103.apk").getAbsolutePath(), installer.getData().getPath());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(11, server.requests("apk/103.apk").size()); // its length, then 10 ranges

		push.installUpdate(); // the APK is there
		assertEquals(installer.getData(), started().getData());

		// Built from 103 with the id changed to 105, so the same APK is saved as 105.apk.
		PushData next = new PushData(push.getPushData(103, pkg)); // then another push's download
		next.id = 105;
		bindClient().setPushData(next, null);
		((PushManager) push).updateManager.showProgressDialog(next, true);
		assertEquals(new File(unit.filesDir + "105.apk").getAbsolutePath(), started().getData().getPath());

		install(2); // installed: no longer an update
		assertFalse(push.isExistUpdate());
	}

	@Test
	public void mismatchedDownloadShowsTheFailureToast() throws Exception {
		// Replacing this value in the message makes the download mismatch: no APK is kept and no
		// installer starts.
		fetch("e31dc1fa81f4ea25ab6cc5e007baaedc", "00000000000000000000000000000000");
		connect(launch());
		click(confirm(), DialogInterface.BUTTON_POSITIVE);
		await("failure toast", () -> "Download failed, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(unit.filesDir + "103.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void quitDuringTheDownloadEndsTheApp() throws Exception {
		fetch();
		AppActivity game = launch();
		connect(game);
		click(confirm(), DialogInterface.BUTTON_POSITIVE);
		back();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Waits past delayed work, then checks that no APK was left behind.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(unit.filesDir + "103.apk").exists());
	}

	@Test
	public void cancelOfAnOptionalDownloadKeepsTheApp() throws Exception {
		fetch();
		AppActivity game = launch();
		BrisatoRecomdService push = connect(game);
		click(confirm(), DialogInterface.BUTTON_NEGATIVE);
		UpdateManager prompt = ((PushManager) push).updateManager;
		// After declining, the download is opened by hand to test Back followed by cancel on an
		// optional update.
		prompt.showProgressDialog(push.getPushData(103, pkg), true);
		back();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prompt.progressDialog.isShowing());
		assertFalse(game.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void messageForAGameWithoutLauncherIsDropped() throws Exception {
		// Turns the update into a type 1 message and blanks its APK URL, so the message has
		// nothing to open.
		fetch("\"type\":4", "\"type\":1", "{server}/PushPortal/apk/103.apk", "");
		connect(launch()).startCheckPushData("com.example.pushgame", null);
		PushPkgUnit game = service.getPkgUnit("com.example.pushgame");
		await("its image fetched", () -> new File(game.imgDir + "204.png").exists());
		await("nothing to open: dropped", () -> game.findPushData(103) == null);
	}

	@Test
	public void declinedForcedUpdateEndsTheApp() throws Exception {
		fetch("\"type\":4", "\"type\":5");
		Activity game = Robolectric.buildActivity(Activity.class).setup().get(); // not the launch activity: shown all the same
		// Type 5 makes the update forced, so declining it finishes the activity and kills the
		// process.
		assertTrue(connect(game).isExistUpdateForce());
		click(confirm(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
