/*
 * Holds the fields parsed from the server's info object in visitAndSaveDiggInfo.
 */
package com.brirarix.gamecenter.digg;

public class DiggInfo {
	public String up_url;
	public String up_package;
	public String up_time;
	public String up_version;
	public String up_publish;
}
