package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a received message: WOWZUtils.PROTOCOL_MSGRESPONSE_OK, _ERROR or
 * _KILLCONNECTION, with a description of the fault.
 */
public class WOWZProtocolMsgResponse
{
	public int action = WOWZUtils.PROTOCOL_MSGRESPONSE_OK;
	public String description = null;

	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
