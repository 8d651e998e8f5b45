/*
 * Stands in for a remote data producer on the client side: configureData wraps the given stream
 * configuration in a SET_CONFIGURATION message addressed to the producer's id, numbered by the
 * client, and passes it to the inherited sendConfigurationRequest, returning that call's result.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.DataProducerInterface;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.DataConfigurationMessage;
import eu.arena_fp7._1.DataProducer;

public class DataProducerProxy extends ModuleProxy implements DataProducerInterface
{
	/**
	 * Its id stamps each outgoing configuration message.
	 */
	private final DataProducer _producerIdentification;
	


	DataProducerProxy(Client client, DataProducer producerIdentification)
	{
		super(client, producerIdentification);
		_producerIdentification = producerIdentification;
	}

	@Override
	public ConfigurationResult configureData(DataConfiguration data) {
		
		DataConfigurationMessage dataMessage = _factory.createDataConfigurationMessage();
		
		dataMessage.setConfiguration(data);
		// A fresh number is taken from the client for every request.
		dataMessage.setMessageNumber(_client.getUniqueMessageId());
		dataMessage.setMessageType(Command.SET_CONFIGURATION);
		dataMessage.setModuleId(_producerIdentification.getId());
		
		return sendConfigurationRequest(dataMessage);
	}

	public DataProducer getProducerIdentification() {
		return _producerIdentification;
	}
	
	
}
