package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.brisato.lib.controller.InfoActivity;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The recommendation image, from the app's launch activity through InfoActivity to UpdateManager. */
@RunWith(RobolectricTestRunner.class)
public class RecommendImageTest extends PushServiceBase {
	BrisatoRecomdService push;
	PushPkgUnit unit;

	static AppActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		AppActivity game = Robolectric.buildActivity(AppActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup().get();
		shadowOf(app).clearNextStartedActivities(); // the game's own permission request
		return game;
	}

	/** The activity's push service, initialized until the service is connected. */
	static BrisatoRecomdService connect(Activity activity) throws InterruptedException {
		BrisatoRecomdService push = BrisatoRecomd.getBrisatoRecomdService(activity);
		boolean[] ready = new boolean[1];
		push.setServiceReadyListener((client, succ) -> ready[0] = succ);
		push.initialize();
		await("service ready", () -> ready[0]);
		return push;
	}

	static Intent started() throws InterruptedException {
		await("activity started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** InfoActivity as Android starts it from the intent: its image (child 0) and close button (child 1). */
	static ViewGroup open(Intent intent) {
		Activity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // input is taken after 2 s
		return (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The service's first check fetches the messages; the update among them (103) is installed already. */
	@Before
	public void fetchMessages() throws Exception {
		UpdatePromptTest.install(2);
		setLocalHour(12);
		createService();
		unit = service.getPkgUnit(pkg);
		await("big image downloaded", () -> new File(unit.bigImgDir + "203.png").exists());
	}

	@Test
	public void imageShowsOnceAndAcceptOpensTheLink() throws Exception {
		connect(Robolectric.buildActivity(Activity.class).setup().get()); // not the launch activity
		assertNull(shadowOf(app).getNextStartedActivity());
		push = connect(launch()); // shows it on connecting
		Intent shown = started();
		assertEquals(InfoActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(3, shown.getIntExtra("view", -1));
		assertEquals(1, shown.getIntExtra("source", 0));
		assertEquals(102, shown.getIntExtra("push_id", -1));
		assertEquals(new File(unit.bigImgDir + "203.png").getAbsolutePath(), shown.getStringExtra("push_path"));
		push.showRecomdImg(); // hasDisplay was saved
		connect(launch());
		assertNull(shadowOf(app).getNextStartedActivity());

		open(shown).getChildAt(0).performClick();
		Intent link = started();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.url() + "events/102.html", link.getDataString());
		assertNull(push.getPushData(102, pkg));
	}

	@Test
	public void declineRemovesAndAcceptedApkIsDownloadedOrInstalled() throws Exception {
		push = connect(launch());
		open(started()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(push.getPushData(102, pkg));
		assertNull(shadowOf(app).getNextStartedActivity());

		// a download message (type 2) with a big image: accepted, its APK is downloaded, then installed
		PushData download = new PushData(105, 2, -1, 203, "Push Game 2", "Get it", server.url() + "PushPortal/apk/103.apk",
				"com.example.pushgame", 2, "", "", "", "e31dc1fa81f4ea25ab6cc5e007baaedc", 0, pkg);
		PushServiceClient client = bindClient();
		client.setPushData(download, null);
		push.showRecomdImg();
		open(started()).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(new File(unit.filesDir + "105.apk").getAbsolutePath(), installer.getData().getPath());
		assertNull(push.getPushData(105, pkg));

		// the same message again: its APK is there, so it is installed at once
		int requests = server.requests("103.apk").size();
		client.setPushData(download, null);
		push.showRecomdImg();
		open(started()).getChildAt(0).performClick();
		assertEquals(installer.getData(), started().getData());
		assertEquals(requests, server.requests("103.apk").size());
	}
}
