/*
 * Plain holder of a user's profile: identity, names, location, avatar URL, VIP and level numbers,
 * points and kpoints; every field is public and unchecked.
 */
package com.vallevex.wifione.model;

public final class UserProfile {
	public String openId;
	public String nickname;
	public String country;
	public String province;
	public String city;
	public String headImgUrl;
	public int gender;
	public int isYellowVip;
	public int isYellowYearVip;
	public int level;
	public int vipLevel;
	public int yellowVipLevel;
	public int loginType;
	public String uuid;
	public String levelName;
	public int points;
	public float kpoints;
}
