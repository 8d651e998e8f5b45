package com.zenlania.arena;

import eu.arena_fp7._1.Threat;

/**
 * This interface must be implemented when writing a module that has the role of handling a particular class of threats. 
 * A threat handler module is a module that receives a threat object and must perform a response (e.g. notified supervisor, 
 * trigger destruction alarm...). 
 */
public interface ThreatHandlerInterface extends ModuleInterface {
	/**
	 * This method is called when a threat is received but has not been yet processed by another threat module.  
	 * @param threat : the threat to be processed.
	 */
	public void onThreatDetected(Threat threat);
	
	/**
	 * This method is called when a threat, already received (and detected with the call {@link #onThreatDetected(Threat)}),  
	 * has been discarded by another threat module.  
	 * @param threat : the threat to be processed.
	 */
	public void onThreatDiscarded(Threat threat);
	
	
	
}
