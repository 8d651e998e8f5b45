package com.zenlania.arena.impl;

import static org.junit.Assert.fail;

import eu.arena_fp7._1.Module;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.zeromq.ZMQ;

/**
 * Starts one real Server for the test JVM and joins clients to it on 127.0.0.1, as arena.properties
 * sets them.
 */
final class Platform {
	private static boolean _started = false;

	private Platform() {
	}

	static synchronized void startServer() {
		if (!_started) {
			Server.main(new String[0]);
			_started = true;
			await("server answering", () -> new Client().getModuleList(null) != null);
		}
	}

	/**
	 * A connected client whose subscription has joined: a threat handler registered before it
	 * connects comes through the module list, one registered after through the publications.
	 */
	static Client connect(String name) {
		startServer();
		Client client = new Client();
		registerThreatHandler(client, name + " before");
		client.connectToServer();
		await(name + " listed", () -> client.getModuleProxy(name + " before") != null);
		registerThreatHandler(client, name + " after");
		await(name + " subscribed", () -> client.getModuleProxy(name + " after") != null);
		return client;
	}

	private static void registerThreatHandler(Client client, String name) {
		ModuleImpl module = new ModuleImpl(name);
		client.registerModule(module);
		client.registerModuleAsThreatHandler(module);
	}

	/** Fills the given module record with the id and address under which the server lists that module. */
	static <T extends Module> T listed(Client client, String id, T record) {
		Module module = client.getModuleList(null).stream().filter(m -> m.getId().equals(id)).findFirst().get();
		record.setId(id);
		record.setNetworkAdress(module.getNetworkAdress());
		record.setNetworkPort(module.getNetworkPort());
		return record;
	}

	/** Sends a text on a new REQ socket and returns the reply, or null after two seconds. */
	static String sendText(String port, String text) {
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket socket = context.socket(ZMQ.REQ);
		socket.setLinger(0);
		socket.setReceiveTimeOut(2000);
		socket.connect("tcp://127.0.0.1:" + port);
		socket.send(text);
		String reply = socket.recvStr();
		socket.close();
		context.term();
		return reply;
	}

	/** Polls the condition every 20 ms for at most 10 s. */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A new folder of .jpg files named by the given timestamps, each holding "image <timestamp>". */
	static File images(long... timeStamps) throws IOException {
		File folder = Files.createTempDirectory("images").toFile();
		for (long timeStamp : timeStamps) {
			Files.write(new File(folder, timeStamp + "_camera.jpg").toPath(), ("image " + timeStamp).getBytes());
		}
		return folder;
	}
}
