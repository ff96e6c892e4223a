package com.zaltatro.framework.statistics.easytrace;

/**
 * Names of the statistics records that carry a value, such as the path a play started from
 * (statistics stand-in: they are only logged).
 */
public class StatisticsKeys {

	public static final StatisticsKeys playPath = new StatisticsKeys("play_path");

	private final String name;

	private StatisticsKeys(String name) {
		this.name = name;
	}

	/** The record's event: its name and value. */
	public String build(String value) {
		return name + ":" + value;
	}
}
