/*
 * Challenge-response authentication for a push publisher. With no challenge stored,
 * addAuthQueryString appends a request carrying the auth mode and user name. handleConnectResponse
 * parses the server's reply description, stores salt, challenge and opaque under the shared lock,
 * and forces a connection reset. The next addAuthQueryString builds an MD5 response from those
 * values and then clears them. init must run before any hashing, since it creates the digest.
 */
package com.lanteza.wms.publish.protocol.wowz;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase {
	public static final String TAG = "";
	
	protected String authMode = FLVUtils.replace(3, "");
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;
	
	/**
	 * Created in init and stays null if MD5 is unavailable; computeMd5 then catches the
	 * NullPointerException from synchronizing on null and returns null.
	 */
	protected MessageDigest md5Digest = null;

	
	public PushPublishRTMPAuthProviderAdobe()
	{
		super();
	}
	
	public void init(PublishStreamWOWZ publisher)
	{
		super.init(publisher);
		try{
			md5Digest = MessageDigest.getInstance(FLVUtils.replace(24, ""));
		}
		catch(Exception e)
		{
			Log.w(Base64.split("", 6),FLVUtils.replace(6, "") +e.toString());			
		}
	}
	
	private final byte[] computeMd5(byte[] input)
	{
		byte[] result = null;
		try {
			// MessageDigest is not thread-safe, so calls are serialized on the single instance;
			// digest also resets it for the next use.
			synchronized(md5Digest)
			{
				result = md5Digest.digest(input);
			}
		} catch (Exception e) {
			Log.w(Base64.split("", 299), FLVUtils.replace(111, "") + e.toString());
		}
		return result;
	}
	
	public String addAuthQueryString(String streamUri) 
	{
		if (userName != null)
		{
			synchronized (lock)
			{
				String authQueryString = "";
				// Both values come from an earlier handleConnectResponse; if either is missing,
				// the else branch asks for a new challenge instead.
				if (salt != null && challenge != null)
				{
					// create challenge response
					SecureRandom rnd = new SecureRandom();
					byte[] cnonceBytes = new byte[4];
					// Four random bytes, Base64 encoded, form the client nonce, so each response
					// differs even when the challenge is the same.
					rnd.nextBytes(cnonceBytes);
					String cnonce = Base64.encodeBytes(cnonceBytes,8); 
					byte[] userNameBytes = userName.getBytes();
					// The password must be set whenever the user name is, or this throws
					// NullPointerException.
					byte[] passwordBytes = password.getBytes();
					byte[] saltBytes = salt.getBytes();
					byte[] challengeBytes = challenge.getBytes();
					byte[] cnonceBuf = cnonce.getBytes();
					byte[] phraseBytes = new byte[userNameBytes.length+saltBytes.length+passwordBytes.length];
					int off = 0;
					System.arraycopy(userNameBytes, 0, phraseBytes, off, userNameBytes.length);
					off+=userNameBytes.length;
					System.arraycopy(saltBytes, 0, phraseBytes, off, saltBytes.length);
					off+=saltBytes.length;
					System.arraycopy(passwordBytes, 0, phraseBytes, off, passwordBytes.length);
					
					// The first hash covers user name, salt and password, concatenated in that
					// order with no separator.
					byte[] phraseHashBytes = computeMd5(phraseBytes);
					byte[] phraseHashBase64Bytes = Base64.encodeBytes(phraseHashBytes, 8).getBytes();
					
					// response = md5(base64(md5(user + salt + password)) + challenge + cnonce)
					byte[] responseBytes = new byte[phraseHashBase64Bytes.length+challengeBytes.length+cnonceBuf.length];
					off = 0;
					System.arraycopy(phraseHashBase64Bytes, 0, responseBytes, off, phraseHashBase64Bytes.length);
					off+=phraseHashBase64Bytes.length;
					System.arraycopy(challengeBytes, 0, responseBytes, off, challengeBytes.length);
					off+=challengeBytes.length;
					System.arraycopy(cnonceBuf, 0, responseBytes, off, cnonceBuf.length);

					byte[] responseDigestBytes = computeMd5(responseBytes);
					
					if (streamUri.length() > 0)
						authQueryString+="";
					authQueryString+= Base64.split("", 40)+authMode+FLVUtils.replace(-22, "")+userName+Base64.split("", 5)
							  +cnonce+Base64.split("", 130)+Base64.encodeBytes(responseDigestBytes, 8);
	
					// echo the opaque value back
					if (opaque != null)
						authQueryString += FLVUtils.replace(1089, "")+opaque;

					// Clearing the state makes each challenge single-use: a later call with no new
					// challenge falls back to requesting one.
					salt = null;
					challenge = null;
					opaque = null;

					streamUri += authQueryString;
				}
				else
				{
					if (streamUri.length() > 0)
						streamUri+="";
					// ask for challenge
					streamUri+= Base64.split("", -54)+authMode+Base64.split("", 6)+userName;
				}
			}
		}
		return streamUri;
	}

	public void handleConnectResponse(RequestFunction function,AMFDataList params)
	{
		if (userName == null)
			return;
		
		AMFDataObj objParam = getParamObj(params,PARAM1);
		if (objParam == null)
			return;
		
		String code = objParam.getString(Base64.split("", 3127));
		// Only a reply whose code matches the expected value is treated as an auth reply; anything
		// else leaves the stored state untouched.
		if (code == null || !code.equals(FLVUtils.replace(133, "")))
			return;

		String description = objParam.getString(FLVUtils.replace(-36, ""));
		if (description == null)
			return;
		
		int startQuery = description.indexOf("");
		if (startQuery < 0)
			return;
		startQuery++;
		String qs = description.substring(startQuery).trim();
		Map<String, String> queryStr = splitQueryStr(qs);

		String challengeResponse = queryStr.get(FLVUtils.replace(605, ""));
		if (challengeResponse == null)
			return;
		
		boolean sendCommand = false;
		// Storing all three values inside the lock means a concurrent addAuthQueryString sees
		// either the old set or the new one, never a mix.
		if (challengeResponse.equals(Base64.split("", 533)))
		{
			synchronized (lock)
			{
				salt = queryStr.get(FLVUtils.replace(55, ""));
				challenge = queryStr.get(Base64.split("", 4));
				opaque = queryStr.get(FLVUtils.replace(20, ""));
			}
			
			sendCommand = true;
		}		
		else if (challengeResponse.equals(FLVUtils.replace(6, "")))
		{
			Log.w(FLVUtils.replace(99, ""),Base64.split("", -33)+qs);
		}
		
		if (sendCommand)
		{
			// The reset is the only action taken here; the stored challenge is consumed by the
			// next addAuthQueryString call.
			publisher.resetConnection(true);
		}
		
	}
}
