/*
 * Maps MPEG-4 audio object type numbers to display names; any type not listed comes back as its
 * number in text.
 */
package com.lanteza.wms.media.aac;

public class AACUtils
{
	/**
	 * The name of an MPEG-4 audio object type.
	 */
	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
			case 1:
				return "AAC Main";
			case 2:
				return "AAC LC";
			case 3:
				return "AAC SSR";
			case 4:
				return "AAC LTP";
			case 5:
				return "HE-AAC";
			case 29:
				return "HE-AACv2";
			default:
				return Integer.toString(objectType);
		}
	}
}
