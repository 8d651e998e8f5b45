package com.zenlania.arena.impl;

import com.zenlania.arena.DataRepositoryInterface;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.DataFilters;
import eu.arena_fp7._1.DataMessage;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.GetDataMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ModuleMessage;
import eu.arena_fp7._1.ResultMessage;

import java.util.ArrayList;
import java.util.List;

public class DataRepositoryProxy extends ModuleProxy implements DataRepositoryInterface {

	DataRepositoryProxy(Client client, DataRepository moduleIdentification) {
		super(client, moduleIdentification);
	}

	@Override
	public List<AbstractDataFusionType> getData(Class<?> dataFilterType, String dataSourceID, List<DataFilter> filters) {
		GetDataMessage message = this._factory.createGetDataMessage();
		message.setMessageNumber(this._client.getUniqueMessageId());
		message.setMessageType(Command.GET_DATA);
		message.setSourceid(dataSourceID);
		DataFilters filts = this._factory.createDataFilters();
		filts.getFilterList().addAll(filters);
		message.setFilters(filts);
		Message answer = this._request.send(message);
		// A null answer is read as the repository being unreachable.
		if (answer == null) {
			System.err.println("Get Data error : could not reach proxy "+this.getModuleName());
			return null;
		} else {
			// First Object is a Result ?
			if (answer instanceof ResultMessage) {
				System.err.println("Get Data error : "+((ResultMessage) answer).getErrorMessage());
				return null;
			} else if (answer instanceof DataMessage) {
				return ((DataMessage)answer).getDataSet();
			} else {
				System.err.println("Get Data protocol error, got wrong answer "+answer);
				return null;
			}
		}
	}
	
	/**
	 * Builds one filter from the date range, class name and producer. dataSourceID serves both as
	 * the filter's producer id and as the request's source id.
	 */
	public List<AbstractDataFusionType> getData(String className, String dataSourceID, Long startDate, Long endDate) {
		DataFilter filter = this._factory.createDataFilter();
		filter.setStartDate(startDate);
		filter.setEndDate(endDate);
		filter.setDataFusionType(className);
		filter.setProducerId(dataSourceID);
		ArrayList<DataFilter> filters = new ArrayList<>();
		filters.add(filter);
		return getData(null, dataSourceID, filters );
	}

	@Override
	public List<DataProducer> getDataProducers() {
		List<DataProducer> producers = new ArrayList<DataProducer>();
		Message getProducersMsg = this._factory.createMessage();
		getProducersMsg.setMessageNumber(this._client.getUniqueMessageId());
		getProducersMsg.setMessageType(Command.GET_DATA_PRODUCERS);
		Message answer = this._request.send(getProducersMsg);
		if (answer instanceof ModuleMessage) {
			List<Module> modules = ((ModuleMessage) answer).getDataSet();
			for (Module module : modules) {
				if (module instanceof DataProducer) {
					producers.add((DataProducer)module);
				} else {
					System.err.println("DataRepositoryProxy.getProducers got a module which is not a dataProducer : "+module.getId());
				}
			}
			return producers;
		} else if (answer instanceof ResultMessage) {
			System.err.println("DataRepositoryProxy.getProducers got error : "+((ResultMessage)answer).getErrorMessage());
		} else {
			System.err.println("DataRepositoryProxy.getProducers error : invalid answer");
		}
		return producers;
	}
	
}
