/*
 * Extends ModuleImpl and overrides its callbacks so that each one appends a text built from its
 * kind and ids, such as "threat camera 1" or "start 100", to a shared list. Tests match these
 * exact texts with got, or compare the whole list, so changing a format breaks them. The fixed
 * answers let a remote caller's assertions show which module answered and what arguments it saw.
 */
package com.zenlania.arena.impl;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.Threat;
import eu.arena_fp7._1.TimeSteppedModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A module that records the calls it gets as short texts, for the tests to wait on. As a
 * repository it answers one Threat from the asked producer; as a producer it answers _answer.
 */
class RecordingModule extends ModuleImpl {
	/**
	 * Synchronized because calls come in on client threads while the test thread polls or reads
	 * the list; entries stay in arrival order for tests that compare the list whole.
	 */
	final List<String> _calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Stays null until answering is called.
	 */
	ConfigurationResult _answer;

	RecordingModule(String moduleName) {
		super(moduleName);
	}

	/** A new recording module registered by the client as a data producer. */
	static RecordingModule producer(Client client, String name) {
		// The module is registered before its role because registering a role for an unregistered
		// module throws, as RegistrationTest checks.
		RecordingModule producer = new RecordingModule(name);
		client.registerModule(producer);
		client.registerModuleAsDataProvider(producer);
		return producer;
	}

	/**
	 * Exact text match against one recorded call; for example, got("step 160") is true after
	 * timeStep(160).
	 */
	boolean got(String call) {
		return _calls.contains(call);
	}

	/** Sets what configureData answers. */
	RecordingModule answering(boolean success, String message) {
		// Builds a new result on each call, so chaining answering again replaces the previous
		// answer rather than editing it.
		_answer = new ConfigurationResult();
		_answer.setSuccess(success);
		_answer.setMessage(message);
		return this;
	}

	@Override
	public void onDataChanged(Class<? extends AbstractDataFusionType> type, String producerId, AbstractDataFusionType data) {
		// Uses the simple class name and the data's own source id, not producerId; for example,
		// "changed Threat camera 1".
		_calls.add("changed " + type.getSimpleName() + " " + data.getDataSourceId());
	}

	@Override
	public void onThreatDetected(Threat threat) {
		_calls.add("threat " + threat.getDataSourceId());
	}

	@Override
	public ConfigurationResult configureData(DataConfiguration config) {
		_calls.add("configure " + config.getId());
		// Returns _answer as set, so a recorder never given answering returns null here.
		return _answer;
	}

	@Override
	public List<AbstractDataFusionType> getData(Class<?> type, String producerID, List<DataFilter> filters) {
		// Only the first filter is read, so an empty list makes get(0) throw.
		DataFilter filter = filters.get(0);
		// The dates are printed as they are, so a Threat query from 10 to 20 records "get camera 1
		// Threat 10 20".
		_calls.add("get " + producerID + " " + filter.getDataFusionType() + " " + filter.getStartDate() + " " + filter.getEndDate());
		Threat threat = new Threat();
		threat.setDataSourceId(producerID);
		// Echoing producerID as the source id lets a caller check that its producer argument
		// arrived.
		return Collections.<AbstractDataFusionType>singletonList(threat);
	}

	@Override
	public List<DataProducer> getDataProducers() {
		DataProducer producer = new DataProducer();
		// Named after the module, for example "second producer", so tests can tell which listener
		// answered.
		producer.setId(getModuleName() + " producer");
		return Collections.singletonList(producer);
	}

	@Override
	public void timeStep(long targetTimeStamp) {
		// The time step and start texts are what the remote time-stepping test compares as an
		// exact list.
		_calls.add("step " + targetTimeStamp);
	}

	@Override
	public void start(long startDate) {
		_calls.add("start " + startDate);
	}

	@Override
	public void onConsumerRegistered(DataConsumer module) {
		_calls.add("consumer " + module.getId());
	}

	@Override
	public void onDataProducerRegistered(DataProducer module) {
		_calls.add("producer " + module.getId());
	}

	@Override
	public void onSensorManagerRegistered(SensorManager module) {
		_calls.add("sensor manager " + module.getId());
	}

	@Override
	public void onTimeSteppedModuleRegistered(TimeSteppedModule module) {
		_calls.add("time stepped " + module.getId());
	}

	@Override
	public void onModuleUnregistered(Module module) {
		// Manager tests wait on this text to see that an unregistration was reported.
		_calls.add("unregistered " + module.getId());
	}
}
