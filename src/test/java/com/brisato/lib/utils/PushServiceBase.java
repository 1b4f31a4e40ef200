/*
 * Shared fixture for the push tests: each test starts a BrisatoServer on the stubs data and points
 * the BrisatoConfig singleton at its URL. createService builds the controller service and
 * registers its binder with the shadow application. bindClient then connects a PushServiceClient.
 * tearDown destroys the service if one was built, stops the server and restores the time zone.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brisato.stub.BrisatoServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The stand-in server, the service as the host starts it, and the device clock, for the push tests. */
abstract class PushServiceBase {
	/**
	 * Read once at class load so tearDown can undo whatever setLocalHour set.
	 */
	static final TimeZone ZONE = TimeZone.getDefault();
	BrisatoServer server;
	ServiceController<BrisatoControllerService> controller;
	BrisatoControllerService service;
	Application app = RuntimeEnvironment.getApplication();
	String pkg = app.getPackageName();

	@Before
	public void setUp() throws Exception {
		server = new BrisatoServer(new File("stubs/server/data"));
		server.start(0);
		BrisatoConfig.getInstance().serverHost = server.url();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		server.stop();
		TimeZone.setDefault(ZONE);
	}

	/** Sets the device's local time to the given hour (through its time zone). */
	static void setLocalHour(int hour) {
		// This is the whole-hour offset in -12..+11 that turns the current UTC hour into the
		// wanted one: hour 3 at 20:00 UTC gives floorMod(3 - 20 + 12, 24) - 12 = 19 - 12 = 7, so
		// GMT+07:00, and 20 + 7 wraps to 3.
		int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so callbacks
		// posted to it can make the condition true.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** The host's part: the service is created and bindService reaches its binder. */
	void createService() {
		controller = Robolectric.buildService(BrisatoControllerService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrisatoControllerService.class),
				service.onBind(new Intent("com.brisato.controller.service")));
	}

	PushServiceClient bindClient() throws InterruptedException {
		PushServiceClient client = new PushServiceClient(app, new Handler(Looper.getMainLooper()));
		client.bindService();
		await("client bound", client::isServiceEnable);
		return client;
	}
}
