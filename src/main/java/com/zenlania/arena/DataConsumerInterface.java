package com.zenlania.arena;

import eu.arena_fp7._1.AbstractDataFusionType;

/**
 * This interface must be implemented when writing a data consumer module. A data consumer module is a module 
 * that receives Data and does something with it, generally it performs data fusion or analysis. It cannot
 * produce threats, for this use ThreatHandlerInterface instead.
 */
public interface DataConsumerInterface extends ModuleInterface {

	/**
	 * Called when new data is received from arena components.
	 * @param data : a data entity
	 * @param type : the arena data fusion model type of the data
	 * @param producerId : the arena module identifier of the producer.
	 * Data ID is not enough as two producers may create the same CPT with the same ID.
	 */
	public void onDataAvailable(Class<? extends AbstractDataFusionType> type, String producerId, AbstractDataFusionType data);

	/**
	 * Called when data available in a data repository has been modified.
	 * @param data : a data entity
	 * @param type : the arena data fusion model type of the data
	 * @param producerId : the arena module identifier of the producer.
	 * Data ID is not enough as two producers may create the same CPT with the same ID.
	 */
	public void onDataChanged(Class<? extends AbstractDataFusionType> type, String producerId, AbstractDataFusionType data);

	/**
	 * Called when data available in a data repository has been deleted.
	 * @param data : a data entity
	 * @param type : the arena data fusion model type of the data
	 * @param producerId : the arena module identifier of the producer.
	 * Data ID is not enough as two producers may create the same CPT with the same ID.
	 */
	public void onDataDeleted(Class<? extends AbstractDataFusionType> type, String producerId, AbstractDataFusionType data);
}
