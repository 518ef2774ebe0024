/*
 * Static helpers that read typed arguments out of an AMFDataList by index. Each returns a built-in
 * or caller-supplied default when the index is past the end or the entry's type code doesn't
 * match. Call lists keep the method name at index 0 and their first argument at index 3. Callback
 * lists start their arguments at index 1. The PARAM and CALLBACK_PARAM constants and the two count
 * methods encode these offsets, and the PLAYTRANSITION constants pair numeric codes with string
 * names.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;

public class ModuleBase
{
	public static final String TAG = "ModuleBase";

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	public static final String PLAYTRANSITIONSTR_APPEND = "append";
	public static final String PLAYTRANSITIONSTR_RESET = "reset";
	public static final String PLAYTRANSITIONSTR_STOP = "stop";
	public static final String PLAYTRANSITIONSTR_SWAP = "swap";
	public static final String PLAYTRANSITIONSTR_SWITCH = "switch";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "unknown";

	/**
	 * Request argument indices: because PARAM1 is 3, entries 1 and 2 are never reached through
	 * these constants.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback argument indices start right after entry 0.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	/**
	 * Counts the entries from index 3 onward, so a list of size 5 gives 2; a list shorter than 3
	 * gives a negative count.
	 */
	public static int getParamCount(AMFDataList list)
	{
		return list.size() - 3;
	}

	/**
	 * Counts the entries after index 0: size 4 gives 3, and an empty list gives -1.
	 */
	public static int getCallbackParamCount(AMFDataList list)
	{
		return list.size() - 1;
	}

	/**
	 * Returns 5, the same code getParamString treats as null, when the index is out of range or
	 * the entry is null, so callers can't tell a missing argument from an explicit null.
	 */
	public static int getParamType(AMFDataList list, int num)
	{
		int type = 5;
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData != null)
				type = amfData.getType();
		}
		return type;
	}

	public static AMFData getParam(AMFDataList list, int num)
	{
		AMFData amfData = null;
		if (list.size() > num)
			amfData = list.get(num);
		return amfData;
	}

	/**
	 * Casts without checking the type code, so the caller must already know the entry's type or a
	 * ClassCastException follows; an index out of range gives null.
	 */
	public static AMFDataMixedArray getParamMixedArray(AMFDataList list, int num)
	{
		AMFDataMixedArray amfData = null;
		if (list.size() > num)
			amfData = (AMFDataMixedArray) list.get(num);
		return amfData;
	}

	public static AMFDataObj getParamObj(AMFDataList list, int num)
	{
		AMFDataObj amfData = null;
		if (list.size() > num)
			amfData = (AMFDataObj) list.get(num);
		return amfData;
	}

	public static String getParamString(AMFDataList list, int num)
	{
		return getParamString(list, num, null);
	}

	/**
	 * A type 2 entry replaces the default with its string, and a type 5 entry forces null even
	 * when a default was given; any other type keeps the default.
	 */
	public static String getParamString(AMFDataList list, int num, String defaultValue)
	{
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 2)
				defaultValue = (String) (amfData.getValue());
			else if (amfData.getType() == 5)
				defaultValue = null;
		}
		return defaultValue;
	}

	/**
	 * Only a type 11 entry is read, cast to Date; any other type or an index out of range gives
	 * null.
	 */
	public static Date getParamDate(AMFDataList list, int num)
	{
		Date value = null;
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 11)
				value = (Date) (amfData.getValue());
		}
		return value;
	}

	public static int getParamInt(AMFDataList list, int num)
	{
		return getParamInt(list, num, 0);
	}

	/**
	 * Only type 0 entries, stored as Double, are read, and intValue truncates toward zero, so 3.9
	 * gives 3 and -3.9 gives -3. Other types, including numeric strings, return the default.
	 */
	public static int getParamInt(AMFDataList list, int num, int defaultValue)
	{
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 0)
				defaultValue = ((Double) amfData.getValue()).intValue();
		}
		return defaultValue;
	}

	public static double getParamDouble(AMFDataList list, int num)
	{
		return getParamDouble(list, num, 0.0);
	}

	public static double getParamDouble(AMFDataList list, int num, double defaultValue)
	{
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 0)
				defaultValue = ((Double)amfData.getValue()).doubleValue();
		}
		return defaultValue;
	}

	public static long getParamLong(AMFDataList list, int num)
	{
		return getParamLong(list, num, 0L);
	}

	/**
	 * Follows the same rule as getParamInt but truncates to long, so a value beyond int range,
	 * such as 5000000000.0, keeps its size.
	 */
	public static long getParamLong(AMFDataList list, int num, long defaultValue)
	{
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 0)
				defaultValue = ((Double) amfData.getValue()).longValue();
		}
		return defaultValue;
	}

	public static boolean getParamBoolean(AMFDataList list, int num)
	{
		return getParamBoolean(list, num, false);
	}

	/**
	 * Type 1 entries are read directly. A type 2 string gives true only when it matches one of two
	 * helper-built words, ignoring case, and any other string gives false, overriding the default.
	 * Other types keep the default.
	 */
	public static boolean getParamBoolean(AMFDataList list, int num, boolean defaultValue)
	{
		if (list.size() > num)
		{
			AMFData amfData = list.get(num);
			if (amfData.getType() == 1)
				defaultValue = (Boolean) amfData.getValue();
			else if (amfData.getType() == 2)
			{
				String value = (String) (amfData.getValue());
				defaultValue = (value.compareToIgnoreCase(Base64.split("073\"", -28)) == 0 || value.compareToIgnoreCase(FLVUtils.replace(105, "0/8")) == 0) ? true : false;
			}
		}
		return defaultValue;
	}
}
