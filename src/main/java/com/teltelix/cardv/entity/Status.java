/*
 * Plain public int fields with no parsing here; each stays 0 until it is assigned.
 */
package com.teltelix.cardv.entity;

/** The camera settings one status query (3014) reported, as the settings screen shows them. */
public class Status {
	public int capture_size;
	public int movie_size;
	public int cyclic_time;
	public int movie_audio;
	public int movie_gsensor;
}
