/*
 * Round-trips AMF lists through serialize() and the parsing constructor, then reads them back
 * through ModuleBase's typed parameter getters. It also covers AMFUtils' Java-to-AMF conversion
 * and parsing of truncated input, and a last test checks the Base64 encoder.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.ModuleBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class AMFTest
{
	static AMFDataList roundTrip(AMFDataList list)
	{
		byte[] bytes = list.serialize();
		return new AMFDataList(bytes, 0, bytes.length);
	}

	@Test
	public void readsTypedCommandArguments()
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		info.put("clientid", new AMFDataItem(12));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("publish"));
		list.add(new AMFDataItem(3));
		list.add(new AMFDataItem());
		list.add(new AMFDataItem("live"));
		list.add(new AMFDataItem(2.9));
		list.add(new AMFDataItem(true));
		list.add(info);
		list.add(new AMFDataItem(new Date(1500000000000L)));
		list.add(new AMFDataItem("no"));

		AMFDataList got = roundTrip(list);
		// There are nine items but the count is 6: the method name, the number and the null at
		// indexes 0 to 2 are not counted as parameters.
		assertEquals(6, ModuleBase.getParamCount(got));
		assertEquals("publish", ModuleBase.getParamString(got, ModuleBase.PARAMMETHODNAME));
		// Index 2 holds an AMF null, and the result is null, not the given default.
		assertNull(ModuleBase.getParamString(got, 2, "default"));
		assertEquals("live", ModuleBase.getParamString(got, ModuleBase.PARAM1));
		// The double 2.9 read as an int gives 2.
		assertEquals(2, ModuleBase.getParamInt(got, ModuleBase.PARAM2));
		assertEquals(2.9, ModuleBase.getParamDouble(got, ModuleBase.PARAM2), 0);
		// PARAM1 holds the string "live", so the long getter falls back to its default, 7.
		assertEquals(7L, ModuleBase.getParamLong(got, ModuleBase.PARAM1, 7L));
		assertTrue(ModuleBase.getParamBoolean(got, ModuleBase.PARAM3));
		// PARAM6 holds the string "no", which reads as false even though the default is true.
		assertFalse(ModuleBase.getParamBoolean(got, ModuleBase.PARAM6, true));
		assertEquals("status", ModuleBase.getParamObj(got, ModuleBase.PARAM4).getString("level"));
		assertEquals(12, ModuleBase.getParamObj(got, ModuleBase.PARAM4).getInt("clientid"));
		assertEquals(new Date(1500000000000L), ModuleBase.getParamDate(got, ModuleBase.PARAM5));
		// An index past the end reports type 5, the same code that a null value gets in
		// convertsJavaValuesToAmf.
		assertEquals(5, ModuleBase.getParamType(got, 20));
	}

	@Test
	public void convertsJavaValuesToAmf()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("duration", new AMFDataItem(10.5));
		Object[] values = {null, 3, 4L, 1.5f, (short)2, "s", true, new Date(0), new byte[] {1, 2}, mixed, new StringBuffer("sb")};
		AMFData[] params = AMFUtils.convertParams(values);
		int[] types = new int[params.length];
		AMFDataList list = new AMFDataList();
		for (int i = 0; i < params.length; i++)
		{
			types[i] = params[i].getType();
			list.add(params[i]);
		}
		// Each Java number type maps to type 0, and a StringBuffer maps to the same type as a
		// String.
		assertArrayEquals(new int[] {5, 0, 0, 0, 0, 2, 1, 11, 17, 8, 2}, types);
		// Integer 3 and Long 4 come back as Double values even before serialization.
		assertEquals(Double.valueOf(3), params[1].getValue());
		assertEquals(Double.valueOf(4), params[2].getValue());

		AMFDataList got = roundTrip(list);
		assertEquals(Double.valueOf(1.5), got.get(3).getValue());
		assertEquals("s", got.getString(5));
		assertArrayEquals(new byte[] {1, 2}, (byte[])got.get(8).getValue());
		assertEquals(10.5, ((Double)((AMFDataMixedArray)ModuleBase.getParamMixedArray(got, 9)).get("duration").getValue()), 0);
		assertEquals("sb", got.getString(10));
	}

	@Test
	public void parsingStopsAtATruncatedValue()
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("name"));
		list.add(new AMFDataItem(1.0));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("a"));
		list.add(array);
		byte[] bytes = list.serialize();
		AMFDataList whole = new AMFDataList(bytes, 0, bytes.length);
		assertEquals("a", ((AMFDataItem)((AMFDataArray)whole.get(2)).get(0)).getValue());
		// With one byte short, the trailing array cannot be read, so parsing keeps only the first
		// two values.
		AMFDataList cut = new AMFDataList(bytes, 0, bytes.length - 1);
		assertEquals(2, cut.size());
		// Index 1 holds a number and index 5 is out of range; both give null.
		assertNull(cut.getObject(1));
		assertNull(cut.getObject(5));
	}

	@Test
	public void encodesBase64ButLeavesHiddenStrings()
	{
		assertEquals("", Base64.encodeBytes(new byte[0], 8));
		// One input byte yields two characters plus two padding signs; three bytes yield four
		// characters and no padding.
		assertEquals("AQ==", Base64.encodeBytes(new byte[] {1}, 8));
		assertEquals("AQL/", Base64.encodeBytes(new byte[] {1, 2, (byte)0xFF}, 8));
		// A 16-byte digest is five full groups of three plus one byte, so the output ends in two
		// padding signs.
		assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", Base64.encodeBytes(md5(new byte[0]), 8));
		assertEquals("x\"q", Base64.split("x\"q", 77));
	}

	static byte[] md5(byte[] b)
	{
		try
		{
			return java.security.MessageDigest.getInstance("MD5").digest(b);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
