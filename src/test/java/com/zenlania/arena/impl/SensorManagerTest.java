/*
 * Tests SensorManagerStub as served to other clients through the platform, and the local folder
 * replay from Client.getTestSensorManagerProxy. Platform.images writes files named by timestamp
 * that hold "image <timestamp>", so each answer's timestamp and bytes show which file it came
 * from. Answers past the available images come back with initialized false rather than null.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlania.arena.SensorManagerInterface.SMImage;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.SensorMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The sensor manager stub served to other clients, and the local replay of a folder.
 */
public class SensorManagerTest {

	/**
	 * Stubs register asynchronously, so the proxy is polled for by name before it is used.
	 */
	private static SensorManagerProxy awaitProxy(Client client, String name) {
		Platform.await(name, () -> client.getSensorManagerProxy(name) != null);
		return client.getSensorManagerProxy(name);
	}

	@Test
	public void stubServesTheImagesOfItsFolder() throws IOException {
		Client viewer = Platform.connect("viewer");
		File folder = Platform.images(100, 200);
		// main with a folder path serves that folder under "DataProvider Stub " followed by the
		// path, which is the name awaited next.
		SensorManagerStub.main(new String[] { folder.getPath() });
		SensorManagerProxy proxy = awaitProxy(viewer, "DataProvider Stub " + folder.getPath());

		// The last image is the file with the newest timestamp, 200.
		SMImage last = proxy.getLastImage("viewer");
		assertEquals(200, last.timeStamp);
		assertArrayEquals("image 200".getBytes(), last.buffer);
		// getLastImage does not move this caller's cursor, so its first next image is still the
		// oldest, 100.
		assertEquals(100, proxy.getNextImage("viewer").timeStamp);
		// 150 falls between two files and is answered with the following one, 200.
		assertArrayEquals("image 200".getBytes(), proxy.getImage("viewer", 150).buffer);

		SensorManagerStub.main(new String[0]);
		// With no folder the name is the bare prefix, and the answer carries initialized false.
		assertFalse(awaitProxy(viewer, "DataProvider Stub ").getLastImage("viewer").initialized);
	}

	@Test
	public void sensorCommandReachesOnlyALoadedSensorManager() throws IOException {
		Client commander = Platform.connect("commander");
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		// The anonymous subclass records each command with its two times, then returns the stub's
		// own answer, which is what the proxy reports.
		SensorManagerStub stub = new SensorManagerStub("commanded sensor") {
			@Override
			public boolean onSetSensor(Command command, long replayStartTime, long synchronizedStartTime) {
				received.add(command + " " + replayStartTime + " " + synchronizedStartTime);
				return super.onSetSensor(command, replayStartTime, synchronizedStartTime);
			}
		};
		// Registered by hand through init and registerService, without any folder, unlike main.
		stub.init();
		stub.registerService();
		SensorManagerProxy proxy = awaitProxy(commander, "commanded sensor");
		// With no folder loaded the stub refuses the command, though the call is still recorded.
		assertFalse(proxy.onSetSensor(Command.STOP_SENSOR_RECORD, 1, 2));

		// After one image is loaded, the same command succeeds.
		stub.loadDirectory(Platform.images(100));
		assertTrue(proxy.onSetSensor(Command.STOP_SENSOR_RECORD, 10, 20));
		SensorMessage message = new SensorMessage();
		message.setMessageType(Command.STOP_SENSOR_RECORD);
		message.setStartFrom(30);
		message.setSynchronisedStartTime(40);
		String port = Platform.listed(commander, "commanded sensor", new SensorManager()).getNetworkPort();
		// The same command is sent as a raw SensorMessage to the module's listed port, bypassing
		// the proxy; its times arrive as 30 and 40.
		new SynchronousRequest("127.0.0.1", "127.0.0.1", port).send(message);
		assertEquals(List.of("STOP_SENSOR_RECORD 1 2", "STOP_SENSOR_RECORD 10 20", "STOP_SENSOR_RECORD 30 40"), received);

		SensorManager notSensor = Platform.listed(commander, "commander after", new SensorManager());
		// "commander after" is a plain threat handler, so a sensor proxy aimed at it gets false.
		assertFalse(new SensorManagerProxy(commander, notSensor).onSetSensor(Command.STOP_SENSOR_RECORD, 10, 20));
	}

	@Test
	public void requestsReleaseTheirThreads() throws IOException {
		Client viewer = Platform.connect("counting viewer");
		File folder = Platform.images(100);
		SensorManagerStub.main(new String[] { folder.getPath() });
		SensorManagerProxy proxy = awaitProxy(viewer, "DataProvider Stub " + folder.getPath());
		// Counts the JVM's threads through /proc/self/task, which exists on Linux.
		int before = new File("/proc/self/task").list().length;
		for (int i = 0; i < 20; i++) {
			assertTrue(proxy.getLastImage("counting viewer").initialized);
			assertTrue(proxy.onSetSensor(Command.STOP_SENSOR_RECORD, 10, 20));
		}
		// Forty remote requests must leave fewer than ten extra threads, so each request has to
		// release its thread.
		assertTrue(new File("/proc/self/task").list().length < before + 10);
	}

	@Test
	public void localReplayOfAReadableFolder() throws IOException {
		// This client is never connected; the local replay reads the folder without the server.
		Client client = new Client();
		File folder = Platform.images(10, 20);
		// A folder that does not exist gives null rather than an empty replay.
		assertNull(client.getTestSensorManagerProxy(new File(folder, "missing").getPath()));
		SensorManagerProxy replay = client.getTestSensorManagerProxy(folder.getPath());
		SMImage last = replay.getLastImage("reader");
		assertEquals(20, last.timeStamp);
		assertArrayEquals("image 20".getBytes(), last.buffer);
		assertEquals("TestSensorManagerProxy", replay.getConfiguration().getId());
	}

	@Test
	public void replayTakesTheNextImageAndKeepsACursorPerCaller() throws IOException {
		SensorManagerProxy replay = new Client().getTestSensorManagerProxy(Platform.images(10, 20, 30).getPath());
		// 15 falls between 10 and 20 and gives 20; it also moves caller "a"'s cursor, so its next
		// image is 30.
		SMImage between = replay.getImage("a", 15);
		assertArrayEquals("image 20".getBytes(), between.buffer);
		assertEquals(30, replay.getNextImage("a").timeStamp);
		// Caller "b" has its own cursor, which starts at the oldest image.
		assertEquals(10, replay.getNextImage("b").timeStamp);
		// "a" has passed the last file, so its next answer has initialized false.
		assertFalse(replay.getNextImage("a").initialized);
	}
}
