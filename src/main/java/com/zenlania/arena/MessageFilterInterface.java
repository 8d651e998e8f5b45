/*
 * Single test deciding whether one data-fusion message passes the filter.
 */
package com.zenlania.arena;

import eu.arena_fp7._1.AbstractDataFusionType;

public interface MessageFilterInterface {
	boolean accept(AbstractDataFusionType nextMessage);
}
