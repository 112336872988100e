/*
 * Public-field holder of content, target and type strings, all initially null.
 */
package com.vallevex.wifione.model;

public final class Author {
	public String content;
	public String target;
	public String type;
}
