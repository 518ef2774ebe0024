/*
 * Encrypts a string with a key of up to 16 characters into a hex string, and decrypts such hex
 * back to text, mixing 32-bit words. Text and key become bytes through stringToBytes and
 * little-endian words through toIntArray. The words are mixed in place and turned back into bytes
 * with toByteArray. Encrypt then hex encodes the bytes, while decrypt decodes them as text and
 * trims it.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.Arrays;

// Block TEA (XXTEA) over 32-bit little-endian words; ciphertext is hex encoded
public class TEA
{

	/**
	 * A key longer than 16 characters is cut; a shorter key fills fewer words. Empty plaintext
	 * returns an empty string.
	 */
	public static String encrypt(String plainstring, String keystr)
	{
		int[] plaintext = toIntArray(stringToBytes(plainstring));
		if (keystr.length() > 16)
			keystr = keystr.substring(0, 16);
		int[] key = toIntArray(stringToBytes(keystr));
		
		
		int e,p, sum=0,y,z,n;
		int mx,q;
		int[] v = plaintext;
		// key padded with zeros to four words
		int[] k = new int[4];
		for(int i =0; i < k.length; i++)
		{
			if (i < key.length)
			{
				k[i] = key[i];
			}
			else
			{
				k[i] = 0;
			}
		}
		
        n=v.length;
        if (n == 0)
        	return "";
        if (n == 1)
        {
        	// the algorithm needs at least two words
        	v = Arrays.copyOf(v, 2);
        	n = 2;
        }
        // The round count falls as the block grows: 2 words give 6 + 26 = 32 rounds, and 4 words
        // give 19.
        q=6 + 52/n;
        z=v[n-1]; y=v[0];
        sum=0;
        while (q-- > 0) {
        	
        	// sum moves by the same constant each round; decrypt starts from that constant times q
        	// and steps back to zero.
        	sum -= 0x61C88647; 
        	
        	// e, together with the word index, picks the key word used at each step (k[p & 3 ^
        	// e]).
        	e=(sum>>>2) & 3;
            for (p=0; p<n-1; p++) {
                // Each word is updated from z, the previous word already updated this round, and
                // y, the next word.
                y=v[p+1];
                mx=((z>>>5^y<<2) + (y>>>3^z<<4)) ^ 
                ((sum^y) + 
                (k[p & 3 ^ e] ^ z));

                v[p]=z=v[p] + mx;
                
            }
            // After the loop p is n-1, so the last word wraps around and uses v[0] as its next
            // neighbour.
            y=v[0];
            mx=((z>>>5^y<<2) + (y>>>3^z<<4)) ^ 
            ((sum^y) + 
            (k[p & 3 ^ e] ^ z));
            
            
            v[n-1]=z=v[n-1] + mx;

        }
        
        
        // Output is 8 hex characters per word; a one-word input is padded to two words, so it
        // gives 16.
        return toHexString(toByteArray(v));
	}

	public static String decrypt(String ciphertext, String keystr)
	{
		// Hex is parsed two characters per byte; an odd trailing character is ignored.
		int[] plaintext = toIntArray(fromHexString(ciphertext));
		if (keystr.length() > 16)
			keystr = keystr.substring(0, 16);
		int[] key = toIntArray(stringToBytes(keystr));
		
		
		int e,p, sum=0,y,z,n;
		int q;
		int[] v = plaintext;
		// key padded with zeros to four words
		int[] k = new int[4];
		for(int i =0; i < k.length; i++)
		{
			if (i < key.length)
			{
				k[i] = key[i];
			}
			else
			{
				k[i] = 0;
			}
		}
		
        n=v.length;
        if (n == 0)
        	return "";
        q=6 + 52/n;
        z=v[n-1]; y=v[0];
        // Starts at the final sum that encrypt reached; after q rounds of adding the constant
        // back, sum returns to 0 (mod 2^32) and the loop ends.
        sum= -0x61C88647 * q;

        while (sum != 0) {
        	
        	e=(sum>>>2) & 3;
            // Undoes a round in reverse order: words from last to second, then the first word
            // using the new last word, each subtracting the same mix that encrypt added.
            for (p=n-1; p>0; p--) {
                z=v[p-1];
                y=(v[p]-=(((z>>>5^y<<2)+(y>>>3^z<<4))^((sum^y)+(k[p&3^e]^z))));

            }
            z=v[n-1];
            y=(v[0]-=(((z>>>5^y<<2)+(y>>>3^z<<4))^((sum^y)+(k[p&3^e]^z))));
            sum += 0x61C88647; 

        }
        
        // trim strips the zero padding bytes from the word packing, along with whitespace at
        // either end.
        String plainstring = decodeText(toByteArray(v));
        
        return plainstring;
	}
	
	
    // packs bytes into little-endian 32-bit words, zero padding the last word
    private static int[] toIntArray(byte[] a)
    {
        // Example: 5 bytes give 2 words, and the second word holds byte 4 in its low eight bits
        // with zeros above.
        int[] b = new int[(int)Math.ceil((double)a.length / 4)];
        for(int i = 0; i < b.length; i++)
        {
        	b[i] = 0;
        	if ((i<<2) + 3 < a.length)
        		b[i] |=  (a[(i<<2) + 3] & 0xFF);
        	
        	b[i] <<= 8;
        	
        	if ((i<<2) + 2 < a.length)
        		b[i]  |=  (a[(i<<2) + 2] & 0xFF);

        	b[i] <<= 8;
        	
        	if ((i<<2) + 1 < a.length)
        		b[i]  |=  (a[(i<<2) + 1] & 0xFF);

        	b[i] <<= 8;
        	
        	b[i]  |=  (a[(i<<2)] & 0xFF);
        }
        	
        return b;
    }
    
    private static byte[] toByteArray(int[] a)
    {
        // Each word becomes four bytes, low byte first, the inverse of toIntArray.
        byte[] b = new byte[(a.length << 2)];
        for(int i = 0; i < a.length; i++)
        {
        	b[(i<<2) + 0] = (byte) (a[i] & 0xFF);
        	b[(i<<2) + 1] = (byte) ((a[i]>>8) & 0xFF);
        	b[(i<<2) + 2] = (byte) ((a[i]>>16) & 0xFF);
        	b[(i<<2) + 3] = (byte) ((a[i]>>24) & 0xFF);
        }
        return b;
    }
    
    private static String toHexString(byte[] a)
    {
    	String hex = "";
    	for(int i = 0; i < a.length; i++)
    	{
    		String h = Integer.toHexString(a[i] & 0xFF);
    		// Pads single hex digits so every byte is exactly two characters, which fromHexString
    		// depends on.
    		if (h.length() < 2) h = "0" + h;
    		hex += h;
    	}
    	return hex;
    }

    private static byte[] fromHexString(String a)
    {
    	byte[] b = new byte[a.length()/2];
    	for(int i = 0; i < a.length()/2; i++)
    	{
    		b[i] = (byte) (Integer.parseInt(a.substring(i<<1, (i << 1)+2), 16) & 0xFF);
    	}
    	return b;
    }
    
    private static String decodeText(byte[] a)
    {
		String text = null;
		try 
		{
			// Any decoding failure is swallowed and null is returned.
			text = new String(a, Base64.split("", 123));
			text = text.trim();
		}
		catch (Exception e)
		{
		
		}

		return text;
    }

    private static byte[] stringToBytes(String a)
    {
		byte[] bytes = null;
		try 
		{
			// Any failure leaves bytes null.
			bytes = a.getBytes(FLVUtils.replace(63, ""));
		}
		catch (Exception e)
		{
		
		}
		return bytes;
    }
}
