/*
 * Tests delivery of published data between two clients joined to one server by Platform.connect.
 * The receiver's data consumer gets only data its SimpleMessageFilter accepts, while its threat
 * handler gets every Threat. The filter itself must accept both the class and the source, unless
 * it was built to take any source.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.arena_fp7._1.Threat;

import org.junit.Test;

/**
 * Publishing data from one client to the consumers and threat handlers of another.
 */
public class DataTest {

	/**
	 * Sets only the data source id, since both the filters and the recorded texts look at that
	 * field alone.
	 */
	private static Threat threat(String source) {
		Threat threat = new Threat();
		threat.setDataSourceId(source);
		return threat;
	}

	@Test
	public void publishedThreatReachesAcceptingConsumersAndEveryThreatHandler() {
		Client publisher = Platform.connect("publisher");
		Client receiver = Platform.connect("receiver");
		RecordingModule consumer = new RecordingModule("threat consumer");
		receiver.registerModule(consumer);
		// false means sources are checked, so of the two published threats only the "camera 1" one
		// passes.
		SimpleMessageFilter filter = new SimpleMessageFilter(false);
		filter.addSource("camera 1");
		filter.addClass(Threat.class);
		receiver.registerModuleAsDataConsumer(consumer, filter);
		RecordingModule handler = new RecordingModule("threat handler");
		receiver.registerModule(handler);
		receiver.registerModuleAsThreatHandler(handler);

		// The rejected threat is published first, so by the time the accepted one has been awaited
		// the earlier one has had its chance to arrive.
		publisher.publish("publisher module", threat("camera 2"));
		publisher.publish("publisher module", threat("camera 1"));

		Platform.await("accepted threat", () -> consumer.got("changed Threat camera 1"));
		Platform.await("both threats handled", () -> handler.got("threat camera 2") && handler.got("threat camera 1"));
		assertFalse(consumer.got("changed Threat camera 2"));
		// The handler holds only the threat-handler role, so it records "threat ..." texts and
		// never the "changed ..." texts of a data consumer.
		assertFalse(handler.got("changed Threat camera 1"));
	}

	@Test
	public void simpleMessageFilterNeedsAnAcceptedSourceAndClass() {
		// true lets any source through, yet a filter with no class added still rejects everything.
		SimpleMessageFilter anySource = new SimpleMessageFilter(true);
		assertFalse(anySource.accept(threat("camera 1")));
		anySource.addClass(Threat.class);
		assertTrue(anySource.accept(threat("camera 1")));

		SimpleMessageFilter bySource = new SimpleMessageFilter(false);
		bySource.addClass(Threat.class);
		bySource.addSource("camera 1");
		assertTrue(bySource.accept(threat("camera 1")));
		assertFalse(bySource.accept(threat("camera 2")));
	}
}
