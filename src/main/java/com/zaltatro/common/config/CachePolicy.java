package com.zaltatro.common.config;

/**
 * A key of the settings table CachePolicies: the path of one kind of request under the music
 * service's base address.
 */
public class CachePolicy {

	private final String path;

	public CachePolicy(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
