package com.zaltatro.framework.statistics.realtime;

import android.content.Context;

import com.zaltatro.common.statistics.entity.StatisData;

/**
 * Stand-in: a realtime statistics record for StatisSender (only logged).
 */
public class KGStatisticsRealtimeSend {

	private final StatisData data;

	public KGStatisticsRealtimeSend(Context context, StatisData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "realtime " + data;
	}
}
