/*
 * Callbacks a configuration-manager module receives as the module set changes: consumers
 * subscribing or unsubscribing with data filters, and consumers, data producers, data
 * repositories, sensor managers and time-stepped modules registering or unregistering, plus any
 * module unregistering. Implementers also carry the ModuleInterface operations it extends.
 */
package com.zenlania.arena;

import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataFilters;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.TimeSteppedModule;

public interface ConfigurationManagerInterface extends ModuleInterface {
	void onConsumerSubscribed(DataConsumer dc, DataFilters fi);
	void onConsumerUnsubscribed(DataConsumer dc, DataFilters fi);
	void onConsumerRegistered(DataConsumer dc);
	void onConsumerUnregistered(DataConsumer dc);
	void onDataProducerRegistered(DataProducer dp);
	void onDataProducerUnregistered(DataProducer dp);
	void onDataRepositoryRegistered(DataRepository dc);
	void onDataRepositoryUnregistered(DataRepository dc);
	void onSensorManagerRegistered(SensorManager sm);
	void onSensorManagerUnregistered(SensorManager sm);
	void onTimeSteppedModuleRegistered(TimeSteppedModule tsm);
	void onTimeSteppedModuleUnregistered(TimeSteppedModule tsm);
	void onModuleUnregistered(Module module);
}
