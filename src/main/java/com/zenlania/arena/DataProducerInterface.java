package com.zenlania.arena;

import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;

/**
 * This interface must be implemented when writing a module that functions as a data producer module.
 * The definition of DataProvider modules is open, we call DataProvider any module that 
 * registers itself as DataProducer on the server
 */
public interface DataProducerInterface extends ModuleInterface {
	/**
	 * This function configures a data stream. To associate the signal stream with output data IDs it sets a dataEntryId. 
	 * The configuration identifier uniquely identifies the stream as the dataEntryId may be redundant (if two sensors produce 
	 * CPTs of the same id)
	 */
	public ConfigurationResult configureData(DataConfiguration config);

}
