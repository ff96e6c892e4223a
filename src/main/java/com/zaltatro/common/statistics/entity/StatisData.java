/*
 * Builds a statistics record as text: each setter appends a space, a label, "=" and its value to
 * one shared builder in call order, and toString trims the outer spaces; a setter called twice
 * leaves both entries.
 */
package com.zaltatro.common.statistics.entity;

/**
 * Stand-in: the fields of a realtime statistics record (only logged).
 */
public class StatisData {

	private final StringBuilder fields = new StringBuilder();

	/**
	 * Joins the four times with commas, e.g. 10, 20, 30, 40 appends " timings=10,20,30,40".
	 */
	public void setTimings(long start, long connect, long response, long end) {
		fields.append(" timings=").append(start).append(',').append(connect).append(',').append(response)
				.append(',').append(end);
	}

	public void setType(int type) {
		fields.append(" type=").append(type);
	}

	public void setResult(int result) {
		fields.append(" result=").append(result);
	}

	public void setCategory(int category) {
		fields.append(" category=").append(category);
	}

	public void setEventId(int eventId) {
		fields.append(" event=").append(eventId);
	}

	public void setState(int state) {
		fields.append(" state=").append(state);
	}

	public void setMenuId(int menuId) {
		fields.append(" menu=").append(menuId);
	}

	/**
	 * A null url appends the text "null".
	 */
	public void setUrl(String url) {
		fields.append(" url=").append(url);
	}

	public void setErrorCode(int errorCode) {
		fields.append(" error=").append(errorCode);
	}

	public void setStartTime(long startTime) {
		fields.append(" start=").append(startTime);
	}

	public void setEndTime(long endTime) {
		fields.append(" end=").append(endTime);
	}

	public void setCondition(int condition) {
		fields.append(" condition=").append(condition);
	}

	/**
	 * With no setter called, this returns "".
	 */
	@Override
	public String toString() {
		return fields.toString().trim();
	}
}
