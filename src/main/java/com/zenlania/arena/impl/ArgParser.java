/*
 * Splits command-line arguments with a two-state machine: "--key value" stores a string parameter,
 * "++flag" stores true, and a "--key" followed by another flag or by the end stores false for that
 * key. Everything else is kept in order as unnamed. For example {"--port","80","--v","++x","in"}
 * gives port="80", v=false, x=true and unnamed [in].
 */
package com.zenlania.arena.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArgParser {
	private Map<String, String> _parameters = new HashMap<String, String>();
	private ArrayList<String> _unNamed = new ArrayList<String>();
	private Map<String, Boolean> _bParameters = new HashMap<String, Boolean>();
	
	public Boolean getBValue(String key) {
		return _bParameters.get(key);
	}
	
	public String getSValue(String key) {
		return _parameters.get(key);
	}
	
	public List<String> getUnNamed() {
		return Collections.unmodifiableList(_unNamed);
	}

	public ArgParser(String[] args) {
		for (int i = 0; i < args.length; i++) {
			_status = _status.parse(this, args[i]);
		}
		// A final null input flushes a trailing "--key" that has no value, recording it as false.
		_status.parse(this, null);
	}
	
	
	/**
	 * The current state and the pending key are held per instance, so the shared static states
	 * keep no data of their own.
	 */
	State _status = ENTRY;
	String key = null;
	
	private interface State {
		State parse(ArgParser parser, String arg);
	}
	
	private static State ENTRY = new State() {
		@Override
		public State parse(ArgParser parser, String arg) {
			if (arg == null)
				return ENTRY;
			if (arg.startsWith("--")) {
				parser.key = arg.substring(2);
				return KEYED;
			} else if (arg.startsWith("++")) {
				parser._bParameters.put(arg.substring(2), true);
				return ENTRY;
			} else {
				parser._unNamed.add(arg);
				return ENTRY;
			}
		}
	};
	private static State KEYED = new State() {
		@Override
		public State parse(ArgParser parser, String arg) {
			if (arg == null) {
				parser._bParameters.put(parser.key, false);
				return ENTRY;
			} else if (arg.startsWith("--")) {
				parser._bParameters.put(parser.key, false);
				parser.key = arg.substring(2);
				return KEYED;
			} else if (arg.startsWith("++")) {
				parser._bParameters.put(parser.key, false);
				parser._bParameters.put(arg.substring(2), true);
				return ENTRY;
			} else {
				parser._parameters.put(parser.key, arg);
				return ENTRY;
			}
		}
	};
}
