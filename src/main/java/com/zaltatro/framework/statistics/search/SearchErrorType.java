package com.zaltatro.framework.statistics.search;

/**
 * Kinds of failed searches reported to statistics.
 */
public enum SearchErrorType {
	NETWORK_ERROR, PARSE_ERROR
}
