/*
 * Drives a remote module step by step by sending it PROCESS_UP_TO messages through the inherited
 * request channel. start and timeStep build the same message and differ only in the restart flag,
 * which is true for start. Failures are only printed to standard error, and nothing is returned to
 * the caller.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.TimeSteppedModuleInterface;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ProcessUpToMessage;
import eu.arena_fp7._1.ResultMessage;

public class TimeSteppedModuleProxy extends ModuleProxy implements TimeSteppedModuleInterface {

	public TimeSteppedModuleProxy(Client client, Module moduleIdentification) {
		super(client, moduleIdentification);
	}

	private void sendMsg(long timeStamp, boolean start) {
		ProcessUpToMessage message = this._factory.createProcessUpToMessage();
		// Each message takes a fresh id from the client.
		message.setMessageNumber(this._client.getUniqueMessageId());
		message.setMessageType(Command.PROCESS_UP_TO);

		message.setTargetTimeStamp(timeStamp);
		message.setRestart(start);
		Message answer = this._request.send(message);

		// A null answer is treated as an unreachable module.
		if (answer == null) {
			System.err.println("ModuleProxy.sendMsg error : could not contact module " + this.getModuleName());
			return;
		}
		// A reply that is not a ResultMessage is ignored.
		if (answer instanceof ResultMessage) {

			ResultMessage rm = (ResultMessage) answer;
			if (!rm.isResult())
				System.err.println("TimeSteppedModuleProxy.timeStep error : " + rm.getErrorMessage());

		} else {
			return;
		}
	}

	@Override
	public void timeStep(long timeStamp) {
		this.sendMsg(timeStamp, false);
	}

	@Override
	public void start(long timeStamp) {
		this.sendMsg(timeStamp, true);
	}

}
