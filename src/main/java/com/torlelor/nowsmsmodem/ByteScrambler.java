package com.torlelor.nowsmsmodem;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ByteScrambler {
	
	protected static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
	    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	/**
	 * Swaps pairs from both ends toward the middle; empty and one-byte arrays are left unchanged.
	 */
	public static void reverse(byte[] input){
		if (input == null)
			return;			//	handle null
		if (input.length == 0) 
			return;			//	handle zero-length array
		for(int i = 0, j = (input.length - 1); i < j; i++, j--) {
			byte temp = input[j];
			input[j] = input[i];
			input[i] = temp;
		}
	}
	
	/**
	 * A null input or any null key array makes this a silent no-op, leaving the bytes unscrambled.
	 */
	public static void scramble(byte[] input, byte[] keys1, byte[] keys2, byte[] keys3){
		if (input == null)
			return;			//	handle null
		if (keys1 == null)	//	handle null
			return;			
		if (keys2 == null)	//	handle null
			return;			
		if (keys3 == null)	//	handle null
			return;						
		reverse(input);
		for (int i = 0; i < input.length; i++) {
			// Effective masks: s 0-2 use keys1[s]; s 3-5 use keys2[s] with the complemented low
			// index byte; s 6-8 use keys3[s]^keys1[s]; s 9-49 use only the low index byte. So only
			// key indexes 0 to 8 are read; for i=53, s=3, mask is ~53 ^ keys2[3].
			int s = i % 50; 
			int k = s % 16; 
			int v = s / 3; 
			byte kk;
			switch (v){
			case 0:
				kk = ((v % 2) == 0) ? keys1[k] : (byte)~keys1[k];
				input[i] = (byte) ((input[i] ^ kk));
				break;
			case 1:
				kk = keys2[k];
				kk = (byte) (((v % 2) == 0) ? (byte)(i & 0xff) ^ kk : (byte)(~(i & 0xff)) ^ kk);
				input[i] = (byte) ((input[i] ^ kk));
				break;
			case 2:
				kk = ((v % 3) == 0) ? keys3[k] : (byte)(keys3[k]^keys1[k]);
				input[i] = (byte) ((input[i] ^ kk));
				break;
			default:
				input[i] = (byte) (input[i] ^ (i & 0xff));
			}
			
		}
	}

	/**
	 * Masks depend only on position, so XORing first undoes scramble's XOR; the final reverse then
	 * restores the byte order.
	 */
	public static void unscramble(byte[] input, byte[] keys1, byte[] keys2, byte[] keys3){
		if (input == null)
			return;			//	handle null
		if (keys1 == null)	
			return;			//	handle null
		if (keys2 == null)	
			return;			//	handle null
		if (keys3 == null)	
			return;			//	handle null
		for (int i = 0; i < input.length; i++) {
			int s = i % 50; 
			int k = s % 16; 
			int v = s / 3; 
			byte kk;
			switch (v){
			case 0:
				kk = (byte)(((v % 2) == 0) ? keys1[k] : ~keys1[k]);
				input[i] = (byte) ((input[i] ^ kk));
				break;
			case 1:
				kk = keys2[k];
				kk = (byte) (((v % 2) == 0) ? ((i & 0xff) ^ kk) : (~(i & 0xff)) ^ kk);
				input[i] = (byte) ((input[i] ^ kk));
				break;
			case 2:
				kk = (byte) (((v % 3) == 0) ? keys3[k] : keys3[k]^keys1[k]);
				input[i] = (byte) ((input[i] ^ kk));
				break;
			default:
				input[i] = (byte) (input[i] ^ (i & 0xff));
			}
			
		}
		reverse(input);
	}
	
	/**
	 * Both strings become bytes in the platform default charset; the result is the 16-byte
	 * HMAC-MD5 of data under key.
	 */
	public static byte[] hmacMd5(String data, String key)
		    throws InvalidKeyException, NoSuchAlgorithmException {

		    final String HMAC_MD5_ALGORITHM_NAME = "HmacMD5";
		    
		    SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_MD5_ALGORITHM_NAME);
		    Mac mac = Mac.getInstance(HMAC_MD5_ALGORITHM_NAME);
		    mac.init(signingKey);

		    return mac.doFinal(data.getBytes());
	}	

}
