/*
 * Tests registration through real clients on the one server the test JVM shares. Modules
 * registered before or after a client joins become visible to it, and one module can hold every
 * role. Names and roles register only once, and modules disappear after unregistration, forced
 * unregistration or their client stopping. Every test uses its own module names because all tests
 * share the same server and its module list.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.arena_fp7._1.ConfigurationManager;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.RegisterResultMessage;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.ThreatHandler;
import eu.arena_fp7._1.TimeSteppedModule;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Joining, registering modules in their roles, and leaving.
 */
public class RegistrationTest {

	/**
	 * Keeps list order and duplicates; the module list holds one entry per role, so a module with
	 * several roles shows up several times.
	 */
	private static List<String> ids(List<Module> modules) {
		return modules.stream().map(Module::getId).collect(Collectors.toList());
	}

	@Test
	public void clientKnowsModulesRegisteredBeforeAndAfterItJoined() {
		Client early = Platform.connect("early");
		Client late = Platform.connect("late");
		// The early client registered its "after" handler before late joined, so late learns of it
		// from the module list it reads on connecting.
		assertNotNull(late.getModuleProxy("early after"));

		// This producer is registered after late joined, so it reaches late only through
		// publications, which arrive asynchronously and must be awaited.
		RecordingModule.producer(early, "later producer");
		Platform.await("later producer", () -> late.getProducerProxy("later producer") != null);
		List<String> listed = ids(late.getModuleList(null));
		assertTrue(listed.contains("early after"));
		assertTrue(listed.contains("later producer"));
	}

	@Test
	public void moduleRegistersInEveryRole() {
		Client client = Platform.connect("roles");
		// A SensorManagerStub is used so that one object can take the sensor-manager role along
		// with all the others.
		SensorManagerStub module = new SensorManagerStub("all roles");
		assertTrue(client.registerModule(module).isResult());
		assertTrue(client.registerModuleAsDataConsumer(module, null).isResult());
		assertTrue(client.registerModuleAsDataProvider(module).isResult());
		assertTrue(client.registerModuleAsRepository(module).isResult());
		assertTrue(client.registerModuleAsThreatHandler(module).isResult());
		assertTrue(client.registerModuleAsSensorManager(module, 1).isResult());
		assertTrue(client.registerModuleAsTimeStepped(module).isResult());
		assertTrue(client.registerModuleAsManager(module).isResult());

		// Each role adds a list entry of its own record class, so the set of classes for this id
		// must equal exactly these seven.
		Set<Class<?>> roles = client.getModuleList(null).stream().filter(m -> m.getId().equals("all roles"))
				.map(Object::getClass).collect(Collectors.toSet());
		assertEquals(Set.of(DataConsumer.class, DataProducer.class, DataRepository.class, ThreatHandler.class,
				SensorManager.class, TimeSteppedModule.class, ConfigurationManager.class), roles);
	}

	@Test
	public void namesAndRolesAreRegisteredOnce() {
		Client client = Platform.connect("once");
		ModuleImpl module = new ModuleImpl("registered once");
		assertTrue(client.registerModule(module).isResult());
		// A second module under a taken name gets null rather than a failed result, unlike a
		// repeated role below.
		assertNull(client.registerModule(new ModuleImpl("registered once")));

		assertTrue(client.registerModuleAsDataProvider(module).isResult());
		// Repeating a role returns a result whose isResult is false and whose message says
		// "already registered".
		RegisterResultMessage again = client.registerModuleAsDataProvider(module);
		assertFalse(again.isResult());
		assertTrue(again.getErrorMessage().contains("already registered"));

		try {
			// A role for a module never passed to registerModule throws IllegalStateException
			// instead of returning a result.
			client.registerModuleAsDataConsumer(new ModuleImpl("never registered"), null);
			fail("a role needs the module registered first");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void leavingModulesAreForgotten() {
		Client stayer = Platform.connect("stayer");
		Client leaver = Platform.connect("leaver");
		// One producer for each way of leaving. All three are awaited on the stayer first, so
		// their later absence shows removal rather than a late arrival.
		RecordingModule unregistered = RecordingModule.producer(leaver, "unregistered producer");
		RecordingModule.producer(leaver, "killed producer");
		RecordingModule.producer(leaver, "stopped producer");
		Platform.await("producers", () -> stayer.getProducerProxy("stopped producer") != null
				&& stayer.getProducerProxy("killed producer") != null && stayer.getProducerProxy("unregistered producer") != null);

		// The owning client unregisters one producer, the other client forces removal of one by
		// name, and stopping the leaving client drops the last.
		leaver.unregisterModule(unregistered);
		stayer.forceUnregister("killed producer");
		leaver.stop();

		// Removals reach the stayer asynchronously, so its proxies are awaited to vanish before
		// the server's list is checked.
		Platform.await("proxies dropped", () -> stayer.getProducerProxy("unregistered producer") == null
				&& stayer.getModuleProxy("killed producer") == null && stayer.getModuleProxy("stopped producer") == null);
		List<String> listed = ids(stayer.getModuleList(null));
		assertFalse(listed.contains("unregistered producer"));
		assertFalse(listed.contains("killed producer"));
		assertFalse(listed.contains("stopped producer"));
	}
}
