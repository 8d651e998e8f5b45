/*
 * Client-side proxy that forwards ModuleInterface calls to one remote module over a synchronous
 * request/reply channel. getConfiguration and setConfiguration each build a message with the
 * shared ObjectFactory and stamp it with an id from the shared Client. The message goes out
 * through a SynchronousRequest fixed at construction to the module's address and port, and the
 * reply becomes the return value. Failures are printed to standard error and returned as null
 * rather than thrown.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.ModuleInterface;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationMessage;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.ConfigurationResultMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ObjectFactory;
import eu.arena_fp7._1.ResultMessage;

/**
 * Proxy pour un module distant
 */

public class ModuleProxy implements ModuleInterface {
	protected final Client _client;
	private final Module _moduleIdentification;
	
	protected ObjectFactory _factory = new ObjectFactory();
	protected final SynchronousRequest _request;

	ModuleProxy(Client client, Module moduleIdentification) {
		_client = client;
		_moduleIdentification = moduleIdentification;
		
		if(client == null)
		{
			throw new IllegalArgumentException("Null client not allowed");
		}

		if(moduleIdentification == null)
		{
			throw new IllegalArgumentException("Null module objecty not allowed");
		}
		
		// One channel per proxy, built once and reused by every call; it is also given the
		// client's own IP.
		_request = new SynchronousRequest(_moduleIdentification.getNetworkAdress(), _client._clientIP, _moduleIdentification.getNetworkPort());
	}

	@Override
	public Configuration getConfiguration() 
	{
		Message message = _factory.createMessage();
		message.setMessageNumber(_client.getUniqueMessageId());
		message.setMessageType(Command.GET_CONFIGURATION);
		
		Message answer = _request.send(message);
		// A null reply from send is treated as the module being unreachable.
		if(answer == null)
		{
			System.err.println("ModuleProxy.getConfiguration error : could not contact module " + _moduleIdentification.getId());
			return null;
		}
		
		// A ResultMessage reply carries the module's error text instead of a configuration.
		if(answer instanceof ResultMessage)
		{
			System.err.println("ModuleProxy.getConfiguration error : " + ((ResultMessage)answer).getErrorMessage());
			return null;
		}
		
		return ((ConfigurationMessage)answer).getConfiguration();
	}

	@Override
	public ConfigurationResult setConfiguration(Configuration configuration) 
	{
		ConfigurationMessage dataMessage = _factory.createConfigurationMessage();
		dataMessage.setConfiguration(configuration);
		dataMessage.setMessageNumber(_client.getUniqueMessageId());
		dataMessage.setMessageType(Command.SET_CONFIGURATION);
		// Unlike getConfiguration, this message also carries the target module's id.
		dataMessage.setModuleId(getModuleName());
		
		return sendConfigurationRequest(dataMessage);
	}

	/**
	 * Sends a configuration request and returns the result it answers. A null reply, meaning
	 * unreachable, and an error ResultMessage both return null.
	 */
	protected ConfigurationResult sendConfigurationRequest(Message request)
	{
		Message answer = _request.send(request);
		// The instanceof test is false for null too, so an unreachable module and any unexpected
		// reply type both end here.
		if(!(answer instanceof ConfigurationResultMessage))
		{
			System.err.println("ModuleProxy configuration error : " + (answer instanceof ResultMessage ? ((ResultMessage)answer).getErrorMessage() : "no configuration result from module " + getModuleName()));
			return null;
		}
		return ((ConfigurationResultMessage)answer).getConfigurationResult();
	}
	
	@Override 
	public String getModuleName()
	{
		return _moduleIdentification.getId();
	}
}
