package com.pelrozo.android.backend;

/**
 * Process-wide holder of one value: the number of the table the order screen has open, which the
 * split screen reads.
 */
public class Globals {

	private static Globals instance;

	private String value;

	private Globals() {
	}

	public static synchronized Globals getInstance() {
		if (instance == null)
			instance = new Globals();
		return instance;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
