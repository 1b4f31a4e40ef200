/*
 * Runs the statistics path against a server with no messages. The service first reports the device
 * id. After a client binds, count id 5001 becomes the gid. Records added through the client are
 * saved in the package's stat_records and posted to addOperationRecord. After exit nothing further
 * is saved or sent.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brisato.stub.BrisatoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Push statistics, saved by the service and sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends PushServiceBase {

	@Test
	public void operationsAreSentUnderTheCountId() throws Exception {
		// a server holding no messages, so only statistics come and go
		File data = Files.createTempDirectory("server").toFile();
		// The fresh data directory gets only the count id file.
		Files.copy(new File("stubs/server/data/countid.txt").toPath(), new File(data, "countid.txt").toPath());
		server.stop();
		server = new BrisatoServer(data);
		server.start(0);
		BrisatoConfig.getInstance().serverHost = server.url();
		setLocalHour(3); // only the connecting client gets the package checked
		createService();
		String deviceId = DeviceIdUtil.getDeviceId(app);
		MsgStatistics stats = service.statManager;
		assertEquals(deviceId, stats.getDeviceId()); // no count id yet
		PushServiceClient client = bindClient();
		await("count id reported as the gid", () -> "5001".equals(client.getGid()));
		assertEquals(deviceId, server.requests("getCountId").get(0).get("uuid"));

		client.addStatItem(101, 1);
		client.addStatItem(102, 3);
		// A successful send leaves stat_records as "[]".
		stats.sendSavedStats();
		await("records sent", () -> service.getPkgUnit(pkg).prefs.getString("stat_records").equals("[]"));
		Map<String, String> sent = server.requests("addOperationRecord").get(0);
		assertEquals("5001", sent.get("gid"));
		assertEquals(deviceId, sent.get("uuid"));
		// Both records go in one JSON array, in the order they were added, each with a numeric
		// time.
		assertTrue(sent.get("jsonStr").matches("\\[\\{\"pid\":101,\"op\":1,\"time\":\\d+},\\{\"pid\":102,\"op\":3,\"time\":\\d+}]"));

		// exit stops it: nothing more is saved or sent
		stats.exit();
		stats.saveOperation(103, 2);
		stats.sendSavedStats();
		// Gives any background send time to run before checking that the server still saw one
		// batch.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.requests("addOperationRecord").size());
		assertEquals("[]", service.getPkgUnit(pkg).prefs.getString("stat_records"));
		// After exit, getInstance hands out a new object.
		assertNotSame(stats, MsgStatistics.getInstance(app, new Handler(Looper.getMainLooper()), service.pkgUnitManager));
	}
}
