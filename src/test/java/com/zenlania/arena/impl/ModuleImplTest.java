/*
 * Tests ModuleImpl as a hub. RecordingModule listeners are added to it in every listener role, and
 * each hub call is then checked to reach every listener in order. List answers are joined in
 * listener order, and configuration answers are merged into one result.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.Threat;

import java.util.List;

import org.junit.Test;

/**
 * One module object fanning its calls out to its listeners.
 */
public class ModuleImplTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets a fresh hub with no
	 * listeners left over from another test.
	 */
	private final ModuleImpl _hub = new ModuleImpl("hub");

	/**
	 * Adds one recorder under all six listener kinds, so each fanned-out call below has it as a
	 * target.
	 */
	private RecordingModule listener(String name) {
		RecordingModule listener = new RecordingModule(name);
		_hub.addDataConsumerListener(listener);
		_hub.addThreatHandlerListener(listener);
		_hub.addDataRepositoryListener(listener);
		_hub.addDataProducerListener(listener);
		_hub.addConfigurationManagerListener(listener);
		_hub.addTimeSteppedModuleListener(listener);
		return listener;
	}

	private static DataConfiguration stream() {
		DataConfiguration stream = new DataConfiguration();
		stream.setId("stream");
		return stream;
	}

	@Test
	public void moduleFansCallsOutToEveryListener() {
		// answering(true, null) gives configureData a success to return; without it the recorder
		// returns null.
		RecordingModule first = listener("first").answering(true, null);
		RecordingModule second = listener("second").answering(true, null);
		Threat threat = new Threat();
		threat.setDataSourceId("camera");
		DataConsumer consumer = new DataConsumer();
		consumer.setId("consumer");

		_hub.onDataChanged(Threat.class, "camera", threat);
		_hub.onThreatDetected(threat);
		_hub.onConsumerRegistered(consumer);
		_hub.start(1);
		_hub.timeStep(2);
		assertTrue(_hub.configureData(stream()).isSuccess());
		List<String> expected = List.of("changed Threat camera", "threat camera", "consumer consumer", "start 1", "step 2",
				"configure stream");
		assertEquals(expected, first._calls);
		assertEquals(expected, second._calls);

		DataFilter filter = new DataFilter();
		// Each recorder's getData answers one Threat, so two listeners give a joined list of two.
		assertEquals(2, _hub.getData(Threat.class, "camera", List.of(filter)).size());
		// Entry 1 is the second listener's producer, which shows the lists are joined in the order
		// the listeners were added.
		assertEquals("second producer", _hub.getDataProducers().get(1).getId());
	}

	@Test
	public void configureDataMergesTheFailuresOfAllProducers() {
		// A success sits between two failures: the merged result fails, and its message joins only
		// the failing messages "a" and "b" with " ; ", in listener order.
		listener("first").answering(false, "a");
		listener("working").answering(true, null);
		listener("second").answering(false, "b");
		ConfigurationResult result = _hub.configureData(stream());
		assertFalse(result.isSuccess());
		assertEquals("a ; b", result.getMessage());
		// The merged result takes its id from the configuration that was asked for, "stream".
		assertEquals("stream", result.getId());
	}
}
