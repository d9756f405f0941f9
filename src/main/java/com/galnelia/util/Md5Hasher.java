/*
 * A pure-Java MD5 that keeps its 32-bit words in longs. hashString resets the state, feeds the
 * input bytes through update, which buffers data and runs processBlock once per full 64-byte
 * block, then finish pads the message, appends its bit length and writes the digest as uppercase
 * hex. All working fields belong to one instance, so getInstance shares a single hasher and
 * hashString is synchronized.
 */
package com.galnelia.util;

public class Md5Hasher {

    /**
     * The four chaining words; only their low 32 bits count, because each step casts to int and
     * encodeWords masks bytes.
     */
    private long[] state = new long[4];  
    /**
     * Message length in bits, low and high word; its low byte offset also tells how many bytes are
     * buffered.
     */
    private long[] bitCount = new long[2];  
    private byte[] buffer = new byte[64];   
    private byte[] digestBytes = new byte[16];
	public String hexDigest;
	private static Md5Hasher instance;
	static final byte[] PADDING = new byte[] {
			(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
  
    /**
     * Turns a signed byte into 0–255, for example -1 into 255.
     */
    public static long toUnsignedLong(byte x) {
		return x >= 0 ? x : (256 + x);
	}
  
    public Md5Hasher() {
        reset();
    }
  
    /**
     * Little-endian packing: bytes 01 02 03 04 become 0x04030201.
     */
    private void decode(long[] output, byte[] input, int len) {
        int i, j;
		for (i = 0, j = 0; j < len; i++, j += 4) {
			output[i] = toUnsignedLong(input[j])
					| (toUnsignedLong(input[j+1]) << 8)
					| (toUnsignedLong(input[j+2]) << 16)
					| (toUnsignedLong(input[j+3]) << 24);
		}
    }
  
	private long choose(long b, long c, long d) {
		return ((b) & (c)) | ((~b) & (d));
	}
    /**
     * functions and transformations for step calculations
     */
    private long parity(long b, long c, long d) {
		return ((b) ^ (c) ^ (d));
	}
  
	private long chooseAlt(long b, long c, long d) {
		return (((b) & (d)) | ((c) & (~d)));
	}
    
	private long mixI(long b, long c, long d){
		return ((c) ^ ((b) | (~(d))));
	}

	private long iiRound(long a, long b, long c, long d, long k, long s,
			long t){
		// The (int) cast keeps the low 32 bits of the sum before the left rotate by s; the rotated
		// value is then sign-extended and added to b, and any high bits are cut off later.
		return (b) + (((int) ((a) + mixI(b, c, d) + (k) + (t)) << (s))|
				           ((int) ((a) + mixI(b, c, d) + (k) + (t)) >>> (32-(s))));
	}

	private long hhRound(long a, long b, long c, long d, long k, long s,
			long t) {
		return (b) + (((int) ((a) + parity(b, c, d) + (k) + (t)) << (s))|
				           ((int) ((a) + parity(b, c, d) + (k) + (t)) >>> (32-(s))));
	}
    
	private long ggRound(long a, long b, long c, long d, long k, long s,
			long t) {
		return (b) + (((int) ((a) + chooseAlt(b, c, d) + (k) + (t)) << (s)) |
				           ((int) ((a)+ chooseAlt(b, c, d) + (k)+(t)) >>> (32 - (s))));
	}
    
	private long ffRound(long a, long b, long c, long d, long k, long s,
			long t) {
		return (b) +
				(((int) ((a) + choose(b, c, d) + (k) + (t)) << (s)) |
				 		((int) ((a) + choose(b, c, d) + (k) + (t)) >>> (32 - (s))));
	}
    
	private void reset() {
        bitCount[0] = bitCount[1] = 0;
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }
  
    /**
     * Runs the 64 MD5 steps over one 64-byte block and adds the results into state.
     */
    private void processBlock(byte[] buf) {
        long a, b, c, d;
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        long[] x = new long[16];
		decode(x, buf, 64);
		a = ffRound(a, b, c, d, x[ 0], 7, 0xd76aa478); /* 1 */
		d = ffRound(d, a, b, c, x[ 1], 12, 0xe8c7b756);/* 2 */
		c = ffRound(c, d, a, b, x[ 2], 17, 0x242070db);
		b = ffRound(b, c, d, a, x[ 3], 22, 0xc1bdceee);
		a = ffRound(a, b, c, d, x[ 4], 7, 0xf57c0faf);
		d = ffRound(d, a, b, c, x[ 5], 12, 0x4787c62a);
		c = ffRound(c, d, a, b, x[ 6], 17, 0xa8304613);
		b = ffRound(b, c, d, a, x[ 7], 22, 0xfd469501);
		a = ffRound(a, b, c, d, x[ 8], 7, 0x698098d8);
		d = ffRound(d, a, b, c, x[ 9], 12, 0x8b44f7af);
		c = ffRound(c, d, a, b, x[10], 17, 0xffff5bb1);
		b = ffRound(b, c, d, a, x[11], 22, 0x895cd7be);
		a = ffRound(a, b, c, d, x[12], 7, 0x6b901122);
		d = ffRound(d, a, b, c, x[13], 12, 0xfd987193);
		c = ffRound(c, d, a, b, x[14], 17, 0xa679438e);
		b = ffRound(b, c, d, a, x[ 15], 22, 0x49b40821); /* 16 */
		/* Round 2 */
		a = ggRound(a, b, c, d, x[ 1], 5, 0xf61e2562);/* 17 */
		d = ggRound(d, a, b, c, x[ 6], 9, 0xc040b340);	
		c = ggRound(c, d, a, b, x[11], 14, 0x265e5a51);
		b = ggRound(b, c, d, a, x[ 0], 20, 0xe9b6c7aa);
		a = ggRound(a, b, c, d, x[ 5], 5, 0xd62f105d);
		d = ggRound(d, a, b, c, x[10], 9, 0x02441453);
		c = ggRound(c, d, a, b, x[15], 14, 0xd8a1e681);
		b = ggRound(b, c, d, a, x[ 4], 20, 0xe7d3fbc8);
		a = ggRound(a, b, c, d, x[ 9], 5, 0x21e1cde6);
		d = ggRound(d, a, b, c, x[14], 9, 0xc33707d6);
		c = ggRound(c, d, a, b, x[ 3], 14, 0xf4d50d87);
		b = ggRound(b, c, d, a, x[ 8], 20, 0x455a14ed);
		a = ggRound(a, b, c, d, x[13], 5, 0xa9e3e905);
		d = ggRound(d, a, b, c, x[ 2], 9, 0xfcefa3f8);
		c = ggRound(c, d, a, b, x[ 7], 14, 0x676f02d9);
		b = ggRound(b, c, d, a, x[12], 20, 0x8d2a4c8a);/* 32 */
		/* Round 3 */
		a = hhRound(a, b, c, d, x[ 5], 4, 0xfffa3942); /* 33 */
		d = hhRound(d, a, b, c, x[ 8], 11, 0x8771f681);
		c = hhRound(c, d, a, b, x[11], 16, 0x6d9d6122);
		b = hhRound(b, c, d, a, x[14], 23, 0xfde5380c);
		a = hhRound(a, b, c, d, x[ 1], 4, 0xa4beea44);
		d = hhRound(d, a, b, c, x[ 4], 11, 0x4bdecfa9);
		c = hhRound(c, d, a, b, x[ 7], 16, 0xf6bb4b60);
		b = hhRound(b, c, d, a, x[10], 23, 0xbebfbc70);
		a = hhRound(a, b, c, d, x[13], 4, 0x289b7ec6);
		d = hhRound(d, a, b, c, x[ 0], 11, 0xeaa127fa);
		c = hhRound(c, d, a, b, x[ 3], 16, 0xd4ef3085);
		b = hhRound(b, c, d, a, x[ 6], 23, 0x04881d05);
		a = hhRound(a, b, c, d, x[ 9], 4, 0xd9d4d039);
		d = hhRound(d, a, b, c, x[12], 11, 0xe6db99e5);
		c = hhRound(c, d, a, b, x[15], 16, 0x1fa27cf8);
		b = hhRound(b, c, d, a, x[ 2], 23, 0xc4ac5665);/* 48 */
		/* Round 4 */
		a = iiRound(a, b, c, d, x[ 0], 6, 0xf4292244); /* 49 */
		d = iiRound(d, a, b, c, x[ 7], 10, 0x432aff97);
		c = iiRound(c, d, a, b, x[14], 15, 0xab9423a7);
		b = iiRound(b, c, d, a, x[ 5], 21, 0xfc93a039);
		a = iiRound(a, b, c, d, x[12], 6, 0x655b59c3);
		d = iiRound(d, a, b, c, x[ 3], 10, 0x8f0ccc92);
		c = iiRound(c, d, a, b, x[10], 15, 0xffeff47d);
		b = iiRound(b, c, d, a, x[ 1], 21, 0x85845dd1);
		a = iiRound(a, b, c, d, x[ 8], 6, 0x6fa87e4f);
		d = iiRound(d, a, b, c, x[15], 10, 0xfe2ce6e0);
		c = iiRound(c, d, a, b, x[ 6], 15, 0xa3014314);
		b = iiRound(b, c, d, a, x[13], 21, 0x4e0811a1);
		a = iiRound(a, b, c, d, x[4], 6, 0xf7537e82);
		d = iiRound(d, a, b, c, x[11], 10, 0xbd3af235);
		c = iiRound(c, d, a, b, x[ 2], 15, 0x2ad7d2bb);
		b = iiRound(b, c, d, a, x[ 9], 21, 0xeb86d391);/* 64 */
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
    }
  
	private void update(byte[] input, int inputLen) {
		int inputIndex = 0;
		byte[] bufferTemp = new byte[64];
		int bufferIndex, bufferSpace;
		// Bytes already waiting in buffer; for example, after 10 bytes this is 10.
		bufferIndex = (int) ((bitCount[0] >>> 3) & 0x3F);
		bitCount[0] += inputLen << 3;
		if (bitCount[0] < (inputLen << 3))
			bitCount[1]++;
		bitCount[1] += inputLen >>> 29;
		bufferSpace = 64 - bufferIndex;
		// With 10 bytes buffered and 100 new ones, the first 54 complete the buffer and are
		// processed, no further full block fits (54+63 is not below 100), and the last 46 are
		// kept.
		if (inputLen >= bufferSpace) {
			copyBytes(buffer, input, bufferIndex, 0, bufferSpace);
			processBlock(buffer);
			int i = bufferSpace;
			while (i + 63 < inputLen) {
				copyBytes(bufferTemp, input, 0, i, 64);
				processBlock(bufferTemp);
				i += 64;
			}
			bufferIndex = 0;
			inputIndex = i;
		}
		// keep the unprocessed remainder for the next call
		copyBytes(buffer, input, bufferIndex, inputIndex, inputLen - inputIndex);
	}
  
    private void copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int length) {
        for (int j=0; j<length; j++)
			dest[j + destPos] = src[j + srcPos];
    }
  
	private void encodeWords(byte[] output, long[] input, int len) {
		int i, j;
		i = 0;
		j = 0;
		while (j < len) {
			output[j] = (byte) (input[i] & 0xff);
			output[j + 1] = (byte) ((input[i] >>> 8) & 0xff);
			output[j + 2] = (byte) ((input[i] >>> 16) & 0xff);
			output[j + 3] = (byte) ((input[i] >>> 24) & 0xff);
			j += 4;
			i++;
		}
	}
  
    /**
     * The length bytes are encoded before padding, so they count only message bits. Padding brings
     * the data to 56 bytes past a block boundary. A 3-byte message gets 53 padding bytes and 8
     * length bytes, which make one full block; at offset 60 it gets 60 padding bytes and needs two
     * more blocks.
     */
    private void finish() {
        byte[] bits = new byte[8];
        encodeWords(bits, bitCount, 8);
		int index = (int) ((bitCount[0] >>> 3) & 0x3f);
		int paddingLength = (index < 56) ? (56 - index) : (120 - index);
		update(PADDING, paddingLength);
        update(bits, 8);
        encodeWords(digestBytes, state, 16);
    }
      
    public static String toHex(byte bt) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6',
				'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// The >>> on the sign-extended byte is masked to four bits, so -1 still gives "FF".
		char array[] = { hexDigit[(bt >>> 4) & 0x0f], hexDigit[bt & 0x0f] };
		return new String(array);  
    }
      
	public static Md5Hasher getInstance() {
		synchronized ("") {
			if (instance == null) {
				instance = new Md5Hasher();
			}
			return instance;
		}
	}

    public synchronized String hashString(String input) {
        String output;
        reset();
        // Uses the platform default charset, unlike Md5Utils, which uses UTF-8; the two give the
        // same result for ASCII input.
        byte[] bytes = input.getBytes();
		update(bytes, bytes.length);
        finish();
        output = "";
        // Sixteen digest bytes give 32 hex characters.
        for (int i =0; i < 16; i++) {
            output = output + toHex(digestBytes[i]);
		}
        this.hexDigest = output;
        return this.hexDigest;
    }
  
}
