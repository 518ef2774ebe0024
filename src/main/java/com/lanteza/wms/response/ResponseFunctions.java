/*
 * Queued messages are swapped out under the lock, then each is written and flushed; the sum of
 * their reported bytes is returned.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages queued while received data is processed, sent when the packet is complete.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public int write(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> queued;
		synchronized (this)
		{
			// Swapping the list lets add run while the queue is written.
			queued = functions;
			functions = new ArrayList<ResponseFunction>();
		}
		int bytes = 0;
		for (ResponseFunction function : queued)
			bytes += function.write(out, true, chunkSize);
		return bytes;
	}
}
