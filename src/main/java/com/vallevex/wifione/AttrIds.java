/*
 * Holds constant int arrays of attribute ids, one per named group, nested in the static Styleable
 * class. Nothing here is computed. Because the arrays are public static final, only their
 * references are fixed, so any caller can still change an element.
 */
package com.vallevex.wifione;

/**
 * 本类为自定义控件的属性
 */
public final class AttrIds {
	public static final class Styleable {
		public static final int[] bannerLayout = { 0x7f010000 };
		public static final int[] attrsTwoAlt = { 0x7f01002c, 0x7f01002d };
		public static final int[] attrsEight = { 0x7f010024, 0x7f010025,
				0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a,
				0x7f01002b };
		public static final int[] floatLabeledEditText = { 0x7f010001, 0x7f010002,
				0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007 };
		public static final int[] attrsFive = { 0x7f01001f, 0x7f010020,
				0x7f010021, 0x7f010022, 0x7f010023 };
		/**
		 * Nineteen consecutive ids, each one above the previous, making this the longest of the
		 * groups.
		 */
		public static final int[] pullToRefresh = { 0x7f01000c, 0x7f01000d,
				0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
				0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
				0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
				0x7f01001d, 0x7f01001e };
		public static final int[] roundAngleImageView = { 0x7f010008, 0x7f010009 };
		public static final int[] circleImageView = { 0x7f01000a, 0x7f01000b };
		public static final int[] androidAttrs = { 16842901, 16842902,
				16842903, 16842904, 16842905, 16842906, 16842907 };
	}
}
