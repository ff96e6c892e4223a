package com.zaltatro.framework.netmusic.bean.radio;

/**
 * A radio category: its id and name.
 */
public class ChannelClass {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
