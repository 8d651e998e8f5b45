/*
 * Tests the proxies one client gets for modules that another client registered. Each proxy call
 * travels to the owner's module, and the answer comes back to the caller, so the owner's
 * RecordingModule texts show what arrived. The tests cover producer configuration, refused and
 * unreadable requests, repository queries, remote time stepping, and the notifications a manager
 * gets of registrations and unregistrations.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.DataProducer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Reaching the modules of another client through their proxies.
 */
public class RemoteModulesTest {

	@Test
	public void producerIsConfiguredRemotely() {
		Client owner = Platform.connect("configured owner");
		Client remote = Platform.connect("configuring");
		// The producer fails every configureData with "camera offline", a message the remote
		// caller must receive unchanged.
		RecordingModule producer = RecordingModule.producer(owner, "configured producer").answering(false, "camera offline");
		Platform.await("producer proxy", () -> remote.getProducerProxy("configured producer") != null);
		DataProducerProxy proxy = remote.getProducerProxy("configured producer");

		Configuration configuration = new Configuration();
		configuration.setId("settings 2");
		// RecordingModule does not override setConfiguration, so this success comes from
		// ModuleImpl's handling, not from _answer; the stored configuration can then be read back
		// through the module proxy.
		ConfigurationResult set = proxy.setConfiguration(configuration);
		assertTrue(set.isSuccess());
		assertEquals("settings 2", set.getId());
		assertEquals("settings 2", remote.getModuleProxy("configured producer").getConfiguration().getId());

		DataConfiguration stream = new DataConfiguration();
		stream.setId("stream 1");
		ConfigurationResult configured = proxy.configureData(stream);
		assertFalse(configured.isSuccess());
		assertEquals("camera offline", configured.getMessage());
		// The owner's recorder saw the request, which shows the call ran on the owner's module
		// object.
		assertTrue(producer.got("configure stream 1"));
	}

	@Test
	public void refusedAndUnreadableRequestsAreAnswered() {
		Client remote = Platform.connect("refusing");
		// Aims a producer proxy at "refusing after", a module registered only as a threat handler,
		// using the address and port the server lists for it.
		DataProducerProxy proxy = new DataProducerProxy(remote, Platform.listed(remote, "refusing after", new DataProducer()));
		// Requests the module does not serve in its producer role come back as null.
		assertNull(proxy.setConfiguration(new Configuration()));
		assertNull(proxy.configureData(new DataConfiguration()));
		String port = proxy.getProducerIdentification().getNetworkPort();
		// Raw text that is not XML gets a reply naming the expected Message format instead of no
		// reply.
		assertTrue(Platform.sendText(port, "not xml <").contains("Request shall be sent as Message."));
		// The configuration is still answered after the unreadable request, so the module's port
		// keeps serving.
		assertNotNull(proxy.getConfiguration());
	}

	@Test
	public void repositoryAnswersQueries() {
		Client owner = Platform.connect("repository owner");
		Client remote = Platform.connect("querying");
		RecordingModule repository = new RecordingModule("repository A");
		owner.registerModule(repository);
		owner.registerModuleAsRepository(repository);
		Platform.await("repository proxy", () -> remote.getRepositoriesNames().contains("repository A"));
		// With a null name a repository proxy is still returned once any repository is registered.
		assertNotNull(remote.getDataRepositoryProxy(null));
		DataRepositoryProxy proxy = remote.getDataRepositoryProxy("repository A");

		// The type name and the two longs arrive on the owner side as a single DataFilter,
		// recorded as "get camera 1 Threat 10 20".
		List<AbstractDataFusionType> data = proxy.getData("Threat", "camera 1", 10L, 20L);
		assertEquals(1, data.size());
		assertEquals("camera 1", data.get(0).getDataSourceId());
		assertTrue(repository.got("get camera 1 Threat 10 20"));
		assertEquals("repository A producer", proxy.getDataProducers().get(0).getId());

		// A null type with no filters yields null rather than data.
		assertNull(proxy.getData(null, "camera 1", new ArrayList<DataFilter>()));
	}

	@Test
	public void timeSteppedModuleIsDrivenRemotely() {
		Client owner = Platform.connect("simulation owner");
		Client remote = Platform.connect("stepping");
		RecordingModule simulation = new RecordingModule("simulation");
		owner.registerModule(simulation);
		owner.registerModuleAsTimeStepped(simulation);
		Platform.await("time stepped proxy", () -> remote.getTimeSteppedModuleProxy("simulation") != null);

		TimeSteppedModuleProxy proxy = remote.getTimeSteppedModuleProxy("simulation");
		proxy.start(100);
		proxy.timeStep(160);
		// An exact list: both calls arrived, in order, and nothing else reached the recorder.
		assertEquals(List.of("start 100", "step 160"), simulation._calls);
	}

	@Test
	public void managerHearsOfRegistrationsAndUnregistrations() {
		Client managing = Platform.connect("managing");
		Client managed = Platform.connect("managed");
		RecordingModule.producer(managed, "early producer");
		Platform.await("early producer", () -> managing.getProducerProxy("early producer") != null);

		// The manager is registered after "early producer" already exists; the assert straight
		// after it, with no wait, shows that becoming a manager reports known modules at once.
		RecordingModule manager = new RecordingModule("manager");
		managing.registerModule(manager);
		managing.registerModuleAsManager(manager);
		assertTrue(manager.got("producer early producer"));

		RecordingModule consumer = new RecordingModule("managed consumer");
		managed.registerModule(consumer);
		managed.registerModuleAsDataConsumer(consumer, null);
		SensorManagerStub sensor = new SensorManagerStub("managed sensor");
		managed.registerModule(sensor);
		managed.registerModuleAsSensorManager(sensor, 1);
		RecordingModule simulation = new RecordingModule("managed simulation");
		managed.registerModule(simulation);
		managed.registerModuleAsTimeStepped(simulation);
		// Unregistering the consumer must reach the manager as "unregistered managed consumer".
		managed.unregisterModule(consumer);

		// The later registrations and the unregistration reach the manager asynchronously, hence
		// the wait on all four texts.
		Platform.await("manager events", () -> manager.got("consumer managed consumer")
				&& manager.got("sensor manager managed sensor") && manager.got("time stepped managed simulation")
				&& manager.got("unregistered managed consumer"));
	}
}
