package com.zenlania.arena;

import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationResult;

/**
 * This interface must be implemented by any module wishing to connect to the API Server.
 * It handles requests for setting and getting the configuration object, and the module name.
 */
public interface ModuleInterface {

	/**
	 * Return unique name of the module.
	 */
	public String getModuleName();

	/**
	 * Sets the configuration object. This method is called by the API Server on a specific module under the following conditions:
	 * - The module has just registered on the API Server (in that case the configuration object contains only default values)
	 * - A user/administrator has called the API Server to change the configuration of a specific module (using the Configurator module)
	 */
	public ConfigurationResult setConfiguration(Configuration config);

	/**
	 * Gets the configuration object. The API Server calls this function on each registered module when another module is registering
	 * so the client modules will be able to publish their configuration with add methods to the configuration object. This configuration
	 * will in turn be used in the service definition document.
	 */
	public Configuration getConfiguration();

	/**
	 * This is an Exception to catch when parsing the configuration object.
	 */
	public class BadCongigurationObject extends Exception {
		/**
		 * Exception is Serializable, so a fixed serialVersionUID keeps serialized instances
		 * compatible across recompiles; the class declares no fields of its own.
		 */
		private static final long serialVersionUID = 1L;
	}
}
