/*
 * Encodes and decodes values in a big-endian, XDR-style layout: ints as 4 bytes, longs and doubles
 * as 8 bytes, booleans as an int 0 or 1, strings and byte arrays as a length int followed by data
 * padded to a multiple of four, and flat arrays as a count followed by the elements. Every value
 * kind has a read/write pair for RandomAccessFile and a matching pair for
 * DataInputStream/DataOutputStream. Readers wrap failures in an Exception whose message starts
 * with a method label, while writers catch failures and return false. Multi-dimensional arrays are
 * delegated to the Md*Array classes, and a separate pair of methods deflates and inflates byte
 * arrays.
 */
package com.lanlaza.xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Xdr {
	/**
	 * Upper bound that both readString overloads enforce on the length prefix before allocating. A
	 * negative or larger prefix is rejected with an exception.
	 */
	public static final int MAX_STRING_LENGTH = 1024000;

	/**
	 * First allocation size for the stream readers, which cannot know how much data remains. Their
	 * arrays start at min(length, 65536) and grow only as elements actually arrive, so a large
	 * length prefix alone does not allocate its full size.
	 */
	private static final int INITIAL_CAPACITY = 65536;

	/**
	 * Throws EOFException when a declared byte count exceeds the bytes between the file pointer
	 * and the end of the file, before the caller allocates. Callers pass the count as a long (4L *
	 * length) so that multiplying by the element width cannot overflow int.
	 */
	private static void checkRemaining(RandomAccessFile r, long needed) throws IOException {
		if ( needed > r.length() - r.getFilePointer() )
			throw new EOFException("length " + needed + " exceeds remaining data");
	}

	/**
	 * Doubles the capacity but never past the target length, and long arithmetic keeps 2 * current
	 * from overflowing. Example: current 65536, length 100000 gives min(100000, 131072) = 100000.
	 */
	private static int grow(int current, int length) {
		return (int) Math.min(length, 2L * current);
	}

	/**
	 * Reads exactly length bytes in steps: each pass fills the current buffer, then grows it. For
	 * length 200000, the buffer goes 65536, then 131072, then 200000 over three readFully calls.
	 * Because grow stops at length, the returned array is exactly length long, and readFully
	 * throws EOFException if the stream ends early.
	 */
	private static byte[] readByteArray(DataInputStream r, int length) throws IOException {
		byte[] arr = new byte[Math.min(length, INITIAL_CAPACITY)];
		int off = 0;
		while ( off < length ) {
			if ( off == arr.length )
				arr = Arrays.copyOf(arr, grow(arr.length, length));
			r.readFully(arr, off, arr.length - off);
			off = arr.length;
		}
		return arr;
	}

	/**
	 * Reads the length int, checks its range, reads that many bytes, then skips 1 to 3 pad bytes
	 * so the pointer lands on the next 4-byte boundary. A zero length returns "" without consuming
	 * padding, which matches writeString writing only the prefix for an empty string. Example:
	 * length 5 reads 5 bytes, then 4 - 5 % 4 = 3 pad bytes.
	 */
	public static String readString(RandomAccessFile r) throws Exception {
		int length = -1;
		try {
			length = r.readInt();
			if( length < 0 || length > MAX_STRING_LENGTH ) {
				throw new Exception("Xdr.readString: invalid string length " +length);
			}
			if( length == 0 ) {
				return "";
			}
			byte[] arr = new byte[length];
			r.readFully(arr, 0, arr.length);
			if( arr.length % 4 > 0 ) {
				byte[] arr2 = new byte[3];
				r.readFully(arr2, 0, 4 - arr.length % 4);
			}
			// trim cuts at the first NUL, so fixed-width fields that were zero-filled read back as
			// just their text.
			return trim(new String(arr, 0, arr.length, "us-ascii"));
		} catch(Exception e) {
			throw new Exception("Xdr.readString: " + e, e);
		}
	}

	/**
	 * Writes a length prefix, then the bytes rounded up to a multiple of four. In fixed mode the
	 * prefix is always maxLength, which must be a multiple of 4 or nothing is written and false is
	 * returned; the text is cut or zero-filled to that width. Otherwise the prefix is
	 * min(maxLength, byte count), which cuts longer strings. Example: "hello" with max 16 writes
	 * 5, then 8 bytes; "hi" fixed at 8 writes 8, then "hi" and 6 zeros.
	 */
	public static boolean writeString(RandomAccessFile r, String data, int maxLength, boolean fixedLength) {
		try {
			String str = (data!=null?data:"");
			byte str_padding = 0;
			// US-ASCII encoding replaces characters it cannot map with '?', so each character
			// yields one byte.
			byte[] arr = str.getBytes( "us-ascii" );
			int strlen = 0;
			if( fixedLength ) {
				strlen = maxLength;
				if( strlen % 4 != 0 )
					return false;
			} else {
				strlen = Math.min(maxLength, arr.length);
				// An empty string gets padding 4, but the write below is guarded by strlen > 0, so
				// the record is only the zero prefix.
				if( strlen == 0 )
					str_padding = 4;
				else if( strlen%4 != 0 )
					str_padding = (byte)(4 - strlen % 4);
			}

			byte[] arr2 = new byte[ strlen + str_padding ];

			// Copies source bytes up to strlen + padding and stores zero wherever the source has
			// already ended.
			for(int i=0; i < strlen + str_padding; i++ ) {
				if (i < arr.length) {
					arr2[i] = arr[i];
				}
				else {
					arr2[i] = 0;
				}
			}
			// The prefix is the unpadded length; readers work out the pad to skip as 4 - strlen %
			// 4.
			r.writeInt( strlen );
			if ( strlen > 0 ) {
				r.write( arr2, 0, strlen + str_padding );
			}
			return true;
		}
		catch (Exception e) {
			// I/O and encoding failures go to stderr and come back as false, so callers must check
			// the result.
			System.err.println("writeString exception e:" + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Variable-length mode: the prefix is the actual byte count, capped at maxLength.
	 */
	public static boolean writeString(RandomAccessFile r, String data, int maxLength) {
		return writeString(r, data, maxLength, false);
	}

	/**
	 * A zero length returns null rather than an empty array, the counterpart of writeBytes writing
	 * null as length 0. checkRemaining runs before allocation, so a prefix larger than the rest of
	 * the file fails without allocating it.
	 */
	public static byte[] readBytes(RandomAccessFile r) throws Exception {
		int length = -1;
		try {
			length = r.readInt();
			if( length < 0) {
				throw new Exception("Xdr.readBytes: invalid array length " +length);
			}
			if( length == 0 ) {
				return null;
			}
			checkRemaining(r, length);
			byte[] arr = new byte[length];
			r.read(arr, 0, arr.length);
			if( arr.length % 4 > 0 ) {
				byte[] arr2 = new byte[3];
				r.read(arr2, 0, 4 - arr.length % 4);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readBytes: " + e, e);
		}
	}

	/**
	 * Treats null as empty and writes the length, then the data padded with zeros to a multiple of
	 * four. An empty array writes only the prefix. Example: 6 bytes give prefix 6, then 6 data
	 * bytes and 2 zeros.
	 */
	public static boolean writeBytes(RandomAccessFile r, byte[] data) {
		try {
			if ( data == null )
				data = new byte[0];
			byte str_padding = 0;
			int strlen = data.length;
			if( strlen == 0 )
				str_padding = 4;
			else if( strlen%4 != 0 )
				str_padding = (byte)(4 - strlen % 4);

			byte[] arr2 = new byte[ strlen + str_padding ];
			for(int i=0; i < strlen + str_padding; i++ ) {
				if (i < data.length) {
					arr2[i] = data[i];
				}
				else {
					arr2[i] = 0;
				}
			}

			r.writeInt( strlen );
			if ( strlen > 0 ) {
				r.write( arr2, 0, strlen + str_padding );
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("writeString exception e:" + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Any nonzero int counts as true, not only 1.
	 */
	public static boolean readBool(RandomAccessFile r) throws Exception {
		try {
			return (r.readInt() != 0);
		}
		catch(Exception e) {
			throw new Exception("Xdr.readBool: " + e, e);
		}
	}

	/**
	 * The flag takes a full 4-byte int so that later fields stay 4-byte aligned.
	 */
	public static boolean writeBool(RandomAccessFile r, boolean v) {
		try {
			if(v)
				r.writeInt(1);
			else
				r.writeInt(0);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads 8 big-endian bytes, the same as readLong on a file.
	 */
	public static long readInt64(RandomAccessFile r) throws Exception {
		try {
			return r.readLong();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readInt64: " + e, e);
		}
	}

	/**
	 * Delegates to readLong, so a failure carries the Xdr.readLong label.
	 */
	public static long readInt64(DataInputStream r) throws Exception {
		return readLong(r);
	}

	public static boolean writeInt64(RandomAccessFile r, long v) {
		try {
			r.writeLong(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Delegates to writeLong(DataOutputStream), which writes the same 8 bytes.
	 */
	public static boolean writeInt64(DataOutputStream r, long v) {
		return writeLong(r, v );
	}


	public static int readInt(RandomAccessFile r) throws Exception {
		try {
			return r.readInt();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readInt: " + e, e);
		}
	}

	public static boolean writeInt(RandomAccessFile r, int v) {
		try {
			r.writeInt(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static long readLong(RandomAccessFile r) throws Exception {
		try {
			return r.readLong();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readLong: " + e, e);
		}
	}

	public static long readLong(DataInputStream r) throws Exception {
		try {
			return r.readLong();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readLong: " + e, e);
		}
	}

	public static boolean writeLong(RandomAccessFile r, long v) {
		try {
			r.writeLong(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean writeLong(DataOutputStream r, long v) {
		try {
			r.writeLong(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static float readFloat(RandomAccessFile r) throws Exception {
		try {
			return r.readFloat();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readFloat: " + e, e);
		}
	}

	public static boolean writeFloat(RandomAccessFile r, float v) {
		try {
			r.writeFloat(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static double readDouble(RandomAccessFile r) throws Exception {
		try {
			return r.readDouble();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readDouble: " + e, e);
		}
	}

	public static boolean writeDouble(RandomAccessFile r, double v) {
		try {
			r.writeDouble(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads a count, then one 4-byte int per element. checkRemaining uses 4 bytes per element, so
	 * a count larger than the file can hold fails before the array is allocated.
	 */
	public static boolean[] readBoolArr(RandomAccessFile r) throws Exception {
		try {
			int length = r.readInt();
			checkRemaining(r, 4L * length);
			boolean[] arr = new boolean[length];
			for(int i = 0; i < length; i++) {
				arr[i] = (r.readInt() != 0);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readBoolArr: " + e, e);
		}
	}

	/**
	 * A null array throws inside the try before anything is written, and the method returns false.
	 */
	public static boolean writeBoolArr(RandomAccessFile r, boolean[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				if(data[i])
					r.writeInt(1);
				else
					r.writeInt(0);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each string record takes at least its 4-byte length prefix, so 4L * length is the smallest
	 * size the array can have and rejects counts the file cannot hold. Each element is then
	 * decoded by readString.
	 */
	public static String[] readStringArr(RandomAccessFile r) throws Exception {
		try {
			int length = r.readInt();
			checkRemaining(r, 4L * length);
			String[] arr = new String[length];
			for(int i = 0; i < length; i++) {
				arr[i] = readString(r);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readStringArr: " + e, e);
		}
	}

	/**
	 * Writes the count, then each string in variable-length mode. The method stops at the first
	 * string that fails and returns false, with the count and earlier strings already in the file.
	 */
	public static boolean writeStringArr(RandomAccessFile r, String[] data, int maxLength) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				if ( !writeString(r, data[i], maxLength, false) )
					return false;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads a count, then one 4-byte int per element, after checking the file holds 4 bytes per
	 * element.
	 */
	public static int[] readIntArr(RandomAccessFile r) throws Exception {
		try {
			int length = r.readInt();
			checkRemaining(r, 4L * length);
			int[] arr = new int[length];
			for(int i = 0; i < length; i++) {
				arr[i] = r.readInt();
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readIntArr: " + e, e);
		}
	}

	public static boolean writeIntArr(RandomAccessFile r, int[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeInt(data[i]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same layout and size check as readIntArr, with each element decoded as a 4-byte float.
	 */
	public static float[] readFltArr(RandomAccessFile r) throws Exception {
		try {
			int length = r.readInt();
			checkRemaining(r, 4L * length);
			float[] arr = new float[length];
			for(int i = 0; i < length; i++) {
				arr[i] = r.readFloat();
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readFltArr: " + e, e);
		}
	}

	public static boolean writeFltArr(RandomAccessFile r, float[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeFloat(data[i]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads all 8 * length bytes with a single read, then decodes each 8-byte group with
	 * extractDoubleFromBytes instead of calling readDouble once per element.
	 */
	public static double[] readDblArr(RandomAccessFile r) throws Exception {
		try {
			int length = r.readInt();
			checkRemaining(r, 8L * length);
			double[] arr = new double[length];
			byte[] b = new byte[length*8];
			r.read( b );
			for( int i=0; i<arr.length; i++ )
				arr[i] = extractDoubleFromBytes( b, i );
			return arr;
		} catch(Exception e) {
			// Only the message of the cause is kept here; the cause itself is not attached.
			throw new Exception("Xdr.readDblArr: " + e);
		}
	}

	/**
	 * Builds a big-endian long from the 8 bytes at index * 8, then turns the bits into a double;
	 * this is the inverse of encodeLong applied to doubleToLongBits. Each signed byte is lifted
	 * into 0..255 by adding 256 when negative (-1 becomes 255), so that sign bits do not spill
	 * into the higher slots after shifting.
	 */
	private static double extractDoubleFromBytes( byte[] b, int index ) {
		long b0, b1, b2, b3, b4, b5, b6, b7;
		int i = index*8;
		b0 = b[i];
		if ( b0 < 0 )
			b0 += 256;
		b1 = b[i+1];
		if ( b1 < 0 )
			b1 += 256;
		b2 = b[i+2];
		if ( b2 < 0 )
			b2 += 256;
		b3 = b[i+3];
		if ( b3 < 0 )
			b3 += 256;
		b4 = b[i+4];
		if ( b4 < 0 )
			b4 += 256;
		b5 = b[i+5];
		if ( b5 < 0 )
			b5 += 256;
		b6 = b[i+6];
		if ( b6 < 0 )
			b6 += 256;
		b7 = b[i+7];
		if ( b7 < 0 )
			b7 += 256;
		// Each term fills its own 8-bit slot, so adding them gives the same result as OR-ing them.
		long bits = (b0 << 56) +
					(b1 << 48) +
					(b2 << 40) +
					(b3 << 32) +
					(b4 << 24) +
					(b5 << 16) +
					(b6 << 8) +
					b7;
		return Double.longBitsToDouble( bits );
	}

	/**
	 * Encodes the whole array into the shared static buffer, then writes it in one call. The lock
	 * is held across both steps because every caller uses that buffer; without it, another thread
	 * could overwrite the bytes before they are written. Only the first 8 * length bytes are
	 * written, since the buffer may be longer.
	 */
	public static boolean writeDblArr(RandomAccessFile r, double[] data) {
		try {
			synchronized(encodeDblArrLock) {
				int strlen = data.length;
				r.writeInt(strlen);
				byte[] b = encodeDblArr( data, strlen);
				r.write(b,0,8*strlen);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes len as the count, then data[offset] through data[offset + len - 1] through
	 * writeDouble. This gives the same layout as the whole-array version, so readDblArr can read
	 * it back. It uses no shared buffer and so takes no lock.
	 */
	public static boolean writeDblArr(RandomAccessFile r, double[] data, int offset, int len) {
		try {
			int strlen = len;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeDouble(data[i+offset]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Guards encodeDblArrBuffer in writeDblArr across encoding and writing.
	 */
	private final static Object encodeDblArrLock = new Object();
	/**
	 * Reused across calls and replaced only when a larger array arrives, so it keeps the largest
	 * size seen. Bytes past the current 8 * len are left over from earlier calls.
	 */
	private static byte[] encodeDblArrBuffer = null;

	/**
	 * Must run under encodeDblArrLock. It returns the shared buffer itself, which may be longer
	 * than 8 * len.
	 */
	private static byte[] encodeDblArr( double[] data, int len ) {
		if ( encodeDblArrBuffer == null || encodeDblArrBuffer.length < len*8)
		{
			encodeDblArrBuffer =  new byte[len*8];
		}
		byte b[] = encodeDblArrBuffer;
		for( int i=0; i<len; i++ ) {
			encodeLong( b, i*8, Double.doubleToLongBits( data[i] ) );
		}
		return b;
	}

	/**
	 * Stores the most significant byte first; an unsigned shift followed by & 0xFF isolates each
	 * byte.
	 */
	private final static void encodeLong(byte b[], int offset, long l) {
		b[offset + 0] = (byte) (l >>> 56 & 0xFF);
		b[offset + 1] = (byte) (l >>> 48 & 0xFF);
		b[offset + 2] = (byte) (l >>> 40 & 0xFF);
		b[offset + 3] = (byte) (l >>> 32 & 0xFF);
		b[offset + 4] = (byte) (l >>> 24 & 0xFF);
		b[offset + 5] = (byte) (l >>> 16 & 0xFF);
		b[offset + 6] = (byte) (l >>>  8 & 0xFF);
		b[offset + 7] = (byte) (l >>>  0 & 0xFF);
	}


	/**
	 * Decoding is done by the MdIntArray constructor that takes the file.
	 */
	public static MdIntArray readMdIntArray(RandomAccessFile r) throws Exception {
		try {
			return new MdIntArray( r );
		} catch(Exception e) {
			throw new Exception("Xdr.readIntArr: " + e, e);
		}
	}

	public static MdBoolArray readMdBoolArray(RandomAccessFile r) throws Exception {
		try {
			return new MdBoolArray( r );
		} catch(Exception e) {
			throw new Exception("Xdr.readIntArr: " + e);
		}
	}

	/**
	 * Encoding is done by the object's own write method, and a null argument gives false.
	 */
	public static boolean writeMdIntArray(RandomAccessFile r, MdIntArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean writeMdBoolArray(RandomAccessFile r, MdBoolArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decoding is done by the MdFltArray constructor that takes the file.
	 */
	public static MdFltArray readMdFltArray(RandomAccessFile r) throws Exception {
			try {
				return new MdFltArray( r );
		} catch(Exception e) {
			throw new Exception("Xdr.readMdFltArr: " + e, e);
		}
	}

	public static boolean writeMdFltArray(RandomAccessFile r, MdFltArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decoding is done by the MdDblArray constructor that takes the file.
	 */
	public static MdDblArray readMdDblArray(RandomAccessFile r) throws Exception {
			try {
				return new MdDblArray( r );
		} catch(Exception e) {
			throw new Exception("Xdr.readMdDblArr: " + e, e);
		}
	}

	public static boolean writeMdDblArray(RandomAccessFile r, MdDblArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * From here to the end of the file, the functions are repeated, but
	 * take a DataInputStream or DataOutputStream instead of a RandomAccessFile.
	 */

	/** readString returns a string from the given reader. */
	public static String readString(DataInputStream r) throws Exception {
		// Same layout and checks as the file version; only MAX_STRING_LENGTH bounds the
		// allocation, because a stream has no remaining size to compare against.
		int length = -1;
		try {
			length = r.readInt();
			if( length < 0 || length > MAX_STRING_LENGTH ) {
				throw new Exception("Xdr.readString: invalid string length " +length);
			}
			if( length == 0 ) {
				return "";
			}
			if ( length <= 0 )
				return "";
			byte[] arr = new byte[length];
			r.readFully(arr, 0, arr.length);
			if( arr.length % 4 > 0 ) {
				byte[] arr2 = new byte[3];
				r.readFully(arr2, 0, 4 - arr.length % 4);
			}
			return trim(new String(arr, 0, arr.length, "us-ascii"));
		} catch(Exception e) {
			throw new Exception("Xdr.readString: " + e, e);
		}
	}

	/** writeString writes a string to the given writer. */
	public static boolean writeString(DataOutputStream w, String data, int maxLength, boolean fixedLength) {
		// Produces exactly the same bytes as the file version, but on failure it returns false
		// without logging anything.
		try {
			String str = (data!=null?data:"");
			byte str_padding = 0;
			byte[] arr = str.getBytes( "us-ascii" );
			int strlen = 0;
			if( fixedLength ) {
				strlen = maxLength;
				if( strlen % 4 != 0 )
					return false;
			} else {
				strlen = Math.min(maxLength, arr.length);
				if( strlen == 0 )
					str_padding = 4;
				else if( strlen%4 != 0 )
					str_padding = (byte)(4 - strlen % 4);
			}

			byte[] arr2 = new byte[ strlen + str_padding ];

			for(int i=0; i < strlen + str_padding; i++ ) {
				if (i < arr.length) {
					arr2[i] = arr[i];
				}
				else {
					arr2[i] = 0;
				}
			}
			w.writeInt( strlen );
			if ( strlen > 0 ) {
				w.write( arr2, 0, strlen + str_padding );
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Variable-length mode, capped at maxLength.
	 */
	public static boolean writeString(DataOutputStream w, String data, int maxLength) {
		return writeString(w, data, maxLength, false);
	}

	/**
	 * Any length of zero or below returns null, whereas the file version throws for a negative
	 * one. readByteArray grows the buffer in steps because the size of the stream is unknown, and
	 * the trailing pad bytes are skipped afterwards.
	 */
	public static byte[] readBytes(DataInputStream r) throws Exception {
		int length = -1;
		try {
			length = r.readInt();
			if( length <= 0) {
				return null;
			}
			byte[] arr = readByteArray(r, length);
			if( arr.length % 4 > 0 ) {
				byte[] arr2 = new byte[3];
				r.readFully(arr2, 0, 4 - arr.length % 4);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readBytes: " + e, e);
		}
	}

	/**
	 * Null writes only a zero prefix and returns early; an empty array also writes only the
	 * prefix, because the data write is guarded by length > 0.
	 */
	public static boolean writeBytes(DataOutputStream r, byte[] data) {
		try {
			if ( data == null )
			{
				r.writeInt(0);
				return true;
			}
			byte str_padding = 0;
			int strlen = data.length;
			if( strlen == 0 )
				str_padding = 4;
			else if( strlen%4 != 0 )
				str_padding = (byte)(4 - strlen % 4);

			byte[] arr2 = new byte[ strlen + str_padding ];
			for(int i=0; i < strlen + str_padding; i++ ) {
				if (i < data.length) {
					arr2[i] = data[i];
				}
				else {
					arr2[i] = 0;
				}
			}

			r.writeInt( data.length );
			if ( data.length > 0 ) {
				r.write( arr2, 0, strlen + str_padding );
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * Return a boolean from the given reader by reading an integer and
	 * checking for non-zero.
	 */
	public static boolean readBool(DataInputStream r) throws Exception {
		try {
			return (r.readInt() != 0);
		}
		catch(Exception e) {
			throw new Exception("Xdr.readBool: " + e, e);
		}
	}

	public static boolean writeBool(DataOutputStream r, boolean v) {
		try {
			if(v)
				r.writeInt(1);
			else
				r.writeInt(0);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one 4-byte big-endian int.
	 */
	public static int readInt(DataInputStream r) throws Exception {
		try {
			return r.readInt();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readInt: " + e, e);
		}
	}

	public static boolean writeInt(DataOutputStream r, int v) {
		try {
			r.writeInt(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static float readFloat(DataInputStream r) throws Exception {
		try {
			return r.readFloat();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readFloat: " + e, e);
		}
	}

	public static boolean writeFloat(DataOutputStream r, float v) {
		try {
			r.writeFloat(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static double readDouble(DataInputStream r) throws Exception {
		try {
			return r.readDouble();
		}
		catch(Exception e) {
			throw new Exception("Xdr.readDouble: " + e, e);
		}
	}

	public static boolean writeDouble(DataOutputStream r, double v) {
		try {
			r.writeDouble(v);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts at min(length, INITIAL_CAPACITY) and calls grow when the index reaches the capacity,
	 * so memory follows the elements actually read. Since grow stops at length, the result is
	 * exactly length long. Example: length 70000 starts at 65536 and grows to 70000 at i = 65536.
	 */
	public static boolean[] readBoolArr(DataInputStream r) throws Exception {
		try {
			int length = r.readInt();
			boolean[] arr = new boolean[Math.min(length, INITIAL_CAPACITY)];
			for(int i = 0; i < length; i++) {
				if ( i == arr.length )
					arr = Arrays.copyOf(arr, grow(arr.length, length));
				arr[i] = (r.readInt() != 0);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readBoolArr: " + e, e);
		}
	}

	public static boolean writeBoolArr(DataOutputStream r, boolean[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				if(data[i])
					r.writeInt(1);
				else
					r.writeInt(0);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same step growth as readBoolArr, with each element decoded by readString on the
	 * stream.
	 */
	public static String[] readStringArr(DataInputStream r) throws Exception {
		try {
			int length = r.readInt();
			String[] arr = new String[Math.min(length, INITIAL_CAPACITY)];
			for(int i = 0; i < length; i++) {
				if ( i == arr.length )
					arr = Arrays.copyOf(arr, grow(arr.length, length));
				arr[i] = readString(r);
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readStringArr: " + e, e);
		}
	}

	public static boolean writeStringArr(DataOutputStream r, String[] data, int maxLength) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				if ( !writeString(r, data[i], maxLength, false) )
					return false;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same step growth as readBoolArr, reading one int per element.
	 */
	public static int[] readIntArr(DataInputStream r) throws Exception {
		try {
			int length = r.readInt();
			int[] arr = new int[Math.min(length, INITIAL_CAPACITY)];
			for(int i = 0; i < length; i++) {
				if ( i == arr.length )
					arr = Arrays.copyOf(arr, grow(arr.length, length));
				arr[i] = r.readInt();
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readIntArr: " + e, e);
		}
	}

	public static boolean writeIntArr(DataOutputStream r, int[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeInt(data[i]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same step growth, reading one 4-byte float per element.
	 */
	public static float[] readFltArr(DataInputStream r) throws Exception {
		try {
			int length = r.readInt();
			float[] arr = new float[Math.min(length, INITIAL_CAPACITY)];
			for(int i = 0; i < length; i++) {
				if ( i == arr.length )
					arr = Arrays.copyOf(arr, grow(arr.length, length));
				arr[i] = r.readFloat();
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readFltArr: " + e, e);
		}
	}

	public static boolean writeFltArr(DataOutputStream r, float[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeFloat(data[i]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same step growth, reading one 8-byte double per element, which matches the layout
	 * of the file-based writeDblArr.
	 */
	public static double[] readDblArr(DataInputStream r) throws Exception {
		try {
			int length = r.readInt();
			double[] arr = new double[Math.min(length, INITIAL_CAPACITY)];
			for(int i = 0; i < length; i++) {
				if ( i == arr.length )
					arr = Arrays.copyOf(arr, grow(arr.length, length));
				arr[i] = r.readDouble();
			}
			return arr;
		} catch(Exception e) {
			throw new Exception("Xdr.readDblArr: " + e, e);
		}
	}

	/**
	 * Writes the count, then each value with writeDouble, which gives the same bytes as the
	 * buffered file version without needing its lock.
	 */
	public static boolean writeDblArr(DataOutputStream r, double[] data) {
		try {
			int strlen = data.length;
			r.writeInt(strlen);
			for( int i=0; i < strlen; i++ ) {
				r.writeDouble(data[i]);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decoding is done by the MdIntArray constructor that takes the stream.
	 */
	public static MdIntArray readMdIntArray(DataInputStream r) throws Exception {
		try {
			return new MdIntArray(r);
		} catch(Exception e) {
			throw new Exception("Xdr.readIntArr: " + e, e);
		}
	}

	public static boolean writeMdIntArray(DataOutputStream r, MdIntArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only the message of the cause is kept in the wrapped exception.
	 */
	public static MdBoolArray readMdBoolArray(DataInputStream r) throws Exception {
		try {
			return new MdBoolArray(r);
		} catch(Exception e) {
			throw new Exception("Xdr.readBoolArr: " + e);
		}
	}

	public static boolean writeMdBoolArray(DataOutputStream r, MdBoolArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decoding is done by the MdFltArray constructor that takes the stream.
	 */
	public static MdFltArray readMdFltArray(DataInputStream r) throws Exception {
		try {
			return new MdFltArray(r);
		} catch(Exception e) {
			throw new Exception("Xdr.readMdFltArr: " + e);
		}
	}

	public static boolean writeMdFltArray(DataOutputStream r, MdFltArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decoding is done by the MdDblArray constructor that takes the stream.
	 */
	public static MdDblArray readMdDblArray(DataInputStream r) throws Exception {
		try {
			return new MdDblArray(r);
		} catch(Exception e) {
			throw new Exception("Xdr.readMdDblArr: " + e, e);
		}
	}

	public static boolean writeMdDblArray(DataOutputStream r, MdDblArray data) {
		try {
			data.write( r );
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}


	//compress and expand

	public static byte[] compress(byte b[]) {
		// Deflates the whole input in one deflate call into a buffer of the input length plus 8000
		// bytes, then copies out only the bytes produced. The original size is not stored in the
		// output, so the caller must keep it to pass to expand.
		Deflater compresser = new Deflater();
		byte[] output = new byte[b.length + 8000];
		compresser.setInput(b);
		compresser.finish();
		int compressedDataLength = compresser.deflate(output);
		// end frees the native zlib state held by the Deflater.
		compresser.end();

		byte[] outb = new byte[compressedDataLength];
		System.arraycopy(output, 0, outb, 0, compressedDataLength );
		output = b = null;
		return outb;
	}

	public static byte[] expand(byte b[], int decompressedLength) {
		// Inflates into an array of the given size with one inflate call. A size mismatch is only
		// logged, and the array is still returned with any unfilled tail left as zeros. Corrupt
		// input makes inflate throw, and the method then returns null.
		Inflater decompresser = new Inflater();
		byte[] unpackedData = new byte[decompressedLength];
		try {
			decompresser.setInput(b);
			int resultLength = decompresser.inflate(unpackedData);
			if( resultLength != decompressedLength ) {
				System.err.println( "Xdr.expand error. "+resultLength+"!="+decompressedLength );
			}
			return unpackedData;
		} catch (Exception e) {
			System.err.println( "Xdr.expand exception. "+e );
			e.printStackTrace();
			return null;
		} finally {
			// Frees the native zlib state on both the success path and the failure path.
			decompresser.end();
		}
	}


	private final static boolean DEBUG = false;


	/**
	 * Cuts the string at its first NUL character, then drops trailing characters at or below ' '
	 * (space and control characters). Example: "ab \0\0\0" becomes "ab " after the first step and
	 * "ab" after the second. An empty string is returned as it is.
	 */
	private static String trim( String str ) {
		if ( str.length() == 0 )
			return str;
		String s = str;
		for( int i=0; i<s.length(); i++ ) {
			if ( s.charAt(i) == 0 ) {
				s = s.substring( 0, i );
				break;
			}

		}
		int len = s.length();
		while( len > 0 ) {
			if ( s.charAt( len-1 ) <= ' ' ) {
				len--;
			}
			else
				break;
		}

		if ( s.length() != len ) {
			s = s.substring( 0, len );

		}
		return s;
	}

}
