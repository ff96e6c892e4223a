package com.zaltatro.framework.statistics.kpi;

import android.content.Context;

/**
 * Stand-in statistics task: a search KPI event (1 body received, 2 content error), logged by
 * StatisSender.
 */
public class SearchKpiTask {

	private final int value;

	public SearchKpiTask(Context context, int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "SearchKpi " + value;
	}
}
