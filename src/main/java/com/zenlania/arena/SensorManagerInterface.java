/*
 * Contract for a sensor-manager module: reporting and applying sensor configuration, accepting
 * sensor commands, and serving images by composite identifier.
 */
package com.zenlania.arena;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;

public interface SensorManagerInterface extends ModuleInterface {
	
	public class SMImage {
		public boolean initialized = false;
		public byte[] buffer;
		public long timeStamp;
	}

	/**
	 * Returns the configuration of this sensor manager.<p>
	 * @return the configuration describing the sensor settings
	 */
	public DataConfiguration getSensorConfiguration();
	
	public ConfigurationResult configureSensor(DataConfiguration dataConfiguration);

	/**
	 * ClientInternalServer passes a SensorMessage's type, start-from and synchronised start time
	 * here, and answers with a failed acknowledgement when this returns false.
	 */
	public boolean onSetSensor(Command request,
			long targetTimeStamp, long longValue);
	public SMImage getImage(String compositeID, long timeStamp);
	public SMImage getNextImage(String compositeID);
	public SMImage getLastImage(String compositeID);
}
