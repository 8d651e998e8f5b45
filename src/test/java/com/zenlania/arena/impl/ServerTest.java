/*
 * Tests the server's request port directly with SynchronousRequest messages and no Client. It
 * covers registering, listing with and without module-type filters, acknowledging requests that
 * are unknown or unreadable, and unregistering twice.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.GetModuleMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ModuleMessage;
import eu.arena_fp7._1.ModuleType;
import eu.arena_fp7._1.RegisterResultMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The server's answers on its request port.
 */
public class ServerTest {
	/**
	 * Built before any test runs, so each test must call Platform.startServer before sending.
	 */
	private final SynchronousRequest _server = new SynchronousRequest("127.0.0.1", "127.0.0.1", Server.REQUEST_PORT);

	/**
	 * Wraps one module in a ModuleMessage and casts the reply, so a reply of any other type fails
	 * with ClassCastException.
	 */
	private RegisterResultMessage send(Command command, Module module) {
		ModuleMessage message = new ModuleMessage();
		message.setMessageType(command);
		message.getDataSet().add(module);
		return (RegisterResultMessage) _server.send(message);
	}

	/**
	 * With no types every module is listed; given types keep only modules of those types.
	 */
	private List<String> listed(ModuleType... types) {
		GetModuleMessage request = new GetModuleMessage();
		request.setMessageNumber(7L);
		request.setMessageType(Command.GET_REGISTERED_MODULES);
		request.getFilteredModuleTypes().addAll(List.of(types));
		ModuleMessage answer = (ModuleMessage) _server.send(request);
		return answer.getDataSet().stream().map(Module::getId).collect(Collectors.toList());
	}

	@Test
	public void serverRegistersListsAndAcknowledges() {
		Platform.startServer();
		DataProducer producer = new DataProducer();
		producer.setId("server test producer");

		// Unreadable text still gets an ACKNOWLEDGE here, whereas a module's port replies by
		// naming the Message format.
		assertTrue(Platform.sendText(Server.REQUEST_PORT, "not xml <").contains("ACKNOWLEDGE"));
		assertTrue(send(Command.REGISTER, producer).isResult());
		assertTrue(listed().contains("server test producer"));
		assertTrue(listed(ModuleType.DATA_PRODUCER).contains("server test producer"));
		assertFalse(listed(ModuleType.DATA_CONSUMER).contains("server test producer"));

		// A plain Message with a command the server does not handle here is answered with
		// ACKNOWLEDGE.
		Message other = new Message();
		other.setMessageType(Command.GET_CONFIGURATION);
		assertEquals(Command.ACKNOWLEDGE, _server.send(other).getMessageType());

		assertTrue(send(Command.UNREGISTER, producer).isResult());
		assertFalse(listed().contains("server test producer"));
		// A second unregistration fails with an "already unregistered" message instead of
		// succeeding again.
		RegisterResultMessage again = send(Command.UNREGISTER, producer);
		assertFalse(again.isResult());
		assertTrue(again.getErrorMessage().contains("already unregistered"));
	}
}
