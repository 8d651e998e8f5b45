package com.zenlania.arena;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.DataProducer;

import java.util.List;

/**
 * This interface must be implemented when writing a module implementing the function of a data repository.
 */
public interface DataRepositoryInterface extends ModuleInterface {
	/**
	 * Request the list of data.
	 * @param type : if given, filter results to a specific arena data fusion model class.
	 * @param producerID : if given, filter to a specific producer
	 * @param filters : request filters
	 * @return the matching data
	 */
	public List<AbstractDataFusionType> getData(Class<?> type, String producerID, List<DataFilter> filters);

	/**
	 * Lists the producers whose data this repository holds. ClientInternalServer answers a
	 * GET_DATA_PRODUCERS request with this list.
	 */
	public List<DataProducer> getDataProducers();
}
