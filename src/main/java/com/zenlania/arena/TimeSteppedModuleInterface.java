/*
 * Module advanced by timeStep, or restarted via start, on PROCESS_UP_TO requests.
 */
package com.zenlania.arena;

public interface TimeSteppedModuleInterface extends ModuleInterface {
	void timeStep(long targetTimeStamp);
	void start(long startDate);
}
