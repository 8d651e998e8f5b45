/*
 * Checks ArgParser on one argument array: "--" keys take the following plain word as their string
 * value, "++" keys read as true flags, and a word with no key goes to the unnamed list.
 */
package com.zenlania.arena.impl;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ArgParserTest {

	@Test
	public void parsesOptionsFlagsAndUnnamedValues() {
		ArgParser parser = new ArgParser(new String[] { "--name", "camera", "++fast", "input", "--quiet", "--mode", "replay", "--last" });
		assertEquals("camera", parser.getSValue("name"));
		assertEquals("replay", parser.getSValue("mode"));
		assertEquals(Boolean.TRUE, parser.getBValue("fast"));
		// A "--" key followed by another key, or by nothing as "--last" is, reads as false.
		assertEquals(Boolean.FALSE, parser.getBValue("quiet"));
		assertEquals(Boolean.FALSE, parser.getBValue("last"));
		assertEquals(List.of("input"), parser.getUnNamed());
	}
}
