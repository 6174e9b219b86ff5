/*
 * Checks three things about the in-place body scrambling: unscrambling with the same three keys
 * restores the data, keys built from a different Host header do not, and a call that lacks a key
 * leaves the data as it went in.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The scrambling of request and answer bodies, and its keys. */
public class ByteScramblerTest {
	/**
	 * Holds every byte value from 0 to 255 once, so a change to any value shows. Each test
	 * scrambles a clone, because both calls rewrite the array they are given.
	 */
	private static final byte[] DATA = new byte[256];

	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte) i;
	}

	/** The three keys that the handler derives from the Host and User-Agent headers. */
	private static byte[][] keys(String host, String agent) throws Exception {
		// Builds the three keys from the two header values taken in three orders, so a change to
		// either header changes every key.
		return new byte[][] { ByteScrambler.hmacMd5(host, agent), ByteScrambler.hmacMd5(agent, host), ByteScrambler.hmacMd5(host, host) };
	}

	@Test
	public void unscrambleRestoresWhatScrambleChanged() throws Exception {
		byte[][] keys = keys("127.0.0.1:8990", "TorleLor Gateway");
		byte[] data = DATA.clone();
		ByteScrambler.scramble(data, keys[0], keys[1], keys[2]);
		assertFalse(Arrays.equals(DATA, data));

		ByteScrambler.unscramble(data, keys[0], keys[1], keys[2]);
		assertArrayEquals(DATA, data);
	}

	@Test
	public void keysOfOtherHeadersDoNotUnscramble() throws Exception {
		byte[][] sent = keys("127.0.0.1:8990", "TorleLor Gateway");
		// These keys differ from the sending ones only in the port of the Host value, 8991 against
		// 8990.
		byte[][] other = keys("127.0.0.1:8991", "TorleLor Gateway");
		byte[] data = DATA.clone();
		ByteScrambler.scramble(data, sent[0], sent[1], sent[2]);
		ByteScrambler.unscramble(data, other[0], other[1], other[2]);

		assertFalse(Arrays.equals(DATA, data));
	}

	@Test
	public void aMissingKeyLeavesTheDataAsItIs() throws Exception {
		byte[][] keys = keys("127.0.0.1:8990", "TorleLor Gateway");
		byte[] data = DATA.clone();
		// One call lacks its last key and the other its first, yet the data must come out
		// unchanged.
		ByteScrambler.scramble(data, keys[0], keys[1], null);
		ByteScrambler.unscramble(data, null, keys[1], keys[2]);

		assertArrayEquals(DATA, data);
	}
}
