/*
 * Converts an array of plain Java values into AMF values for use as call parameters, with one
 * output slot per input element in the same order. Each element goes through a chain of type
 * checks, and values that are already AMF types pass through unchanged.
 */
package com.lanteza.util;

import android.util.Log;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static final String TAG = "AMFUtils";

	/**
	 * Returns null, not an empty array, when params is null or has no elements, so callers must
	 * check for null.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] retParams = null;
		
		if(params!=null && params.length>0)
		{
			retParams = new AMFData[params.length];
			
			for(int i=0;i<params.length;i++)
			{
				Object obj = params[i];
				
				try
				{
					if(obj==null)
						retParams[i] = new AMFDataItem();
					else if(obj instanceof Double)
						retParams[i] = new AMFDataItem(((Double)obj).doubleValue());
					else if(obj instanceof Float)
						retParams[i] = new AMFDataItem(((Float)obj).doubleValue());
					else if(obj instanceof Long)
						retParams[i] = new AMFDataItem(((Long)obj).longValue());
					else if(obj instanceof Integer)
						retParams[i] = new AMFDataItem(((Integer)obj).intValue());
					else if(obj instanceof Short)
						retParams[i] = new AMFDataItem(((Short)obj).intValue());
					else if(obj instanceof Byte)
						retParams[i] = new AMFDataItem(((Byte)obj).intValue());
					else if(obj instanceof Number)
						retParams[i] = new AMFDataItem(((Number)obj).doubleValue());
					else if(obj instanceof Date)
						retParams[i] = new AMFDataItem((Date)obj);
					else if(obj instanceof Boolean)
						retParams[i] = new AMFDataItem(((Boolean)obj).booleanValue());
					else if(obj instanceof String)
						retParams[i] = new AMFDataItem((String)obj);
					else if(obj instanceof StringBuffer)
						retParams[i] = new AMFDataItem(((StringBuffer)obj).toString());
					else if(obj instanceof byte[])
						retParams[i] = new AMFDataItem((byte[])obj);
					else if(obj instanceof ByteBuffer)
						retParams[i] = new AMFDataItem(((ByteBuffer)obj).array());
					else if(obj instanceof AMFData)
						retParams[i] = (AMFData)obj;
					else if(obj instanceof AMFDataMixedArray)
						retParams[i] = (AMFDataMixedArray)obj;
					else if(obj instanceof AMFDataArray)
						retParams[i] = (AMFDataArray)obj;
					else if(obj instanceof AMFDataItem)
						retParams[i] = (AMFDataItem)obj;
					else if(obj instanceof AMFDataList)
						retParams[i] = (AMFDataList)obj;
					else if(obj instanceof AMFDataObj)
						retParams[i] = (AMFDataObj)obj;
					else
					{
						retParams[i] = new AMFDataItem(obj.toString());
					}
				}
				catch (Exception e)
				{
					// A failing element does not stop the loop: its slot gets a placeholder item
					// and the error is logged with the element's class name, so the result keeps
					// the same length as params.
					retParams[i] = new AMFDataItem(FLVUtils.replace(4, ""));
					Log.e(Base64.split("BICSsaey", 1443), Base64.split("", -10)+ obj.getClass().getName() + FLVUtils.replace(6, "&=")+ e.toString());
				}
			}
		}
		
		return retParams;
	}

}
