/*
 * Serializable holder of public fields for one record, each null or 0 until someone sets it.
 */
package com.vallevex.wifione.model;

import java.io.Serializable;

public final class ChargeRecord implements Serializable {
	public int id;
	public String goodsName;
	public int needPoint;
	public String needTicket;
	public int status;
	public String statusDescription;
	public String imageName;
	public String url;
	public String operator;
}
