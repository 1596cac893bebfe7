/*
 * Holds a float array of any rank as one flat values array next to the dimension list kept by
 * MultiDimArray, and moves it to and from a stream or random-access file. Readers and writers
 * share one layout: dimension count, each dimension, element count, then the elements, all
 * big-endian through the Java data methods. Element access turns up to four indexes, or an index
 * array, into one offset with getLocation and checks that offset against the values length. Debug
 * helpers print every element or list differences from another float array.
 */
package com.lanlaza.xdr;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class MdFltArray extends MultiDimArray {
	private float[] values;

	public MdFltArray(RandomAccessFile raf) throws Exception {
		read(raf);
	}

	public MdFltArray(DataInputStream dis) throws Exception {
		read(dis);
	}

	/**
	 * Copies both arguments, so later changes to the caller's arrays do not reach this object;
	 * vals keeps its own length whatever the dimensions multiply to.
	 */
	public MdFltArray(int[] dim, float[] vals) {
		int[] newDim = new int[dim.length];

		for (int ii = 0; ii < dim.length; ii++)
			newDim[ii] = dim[ii];
		setDim(newDim);
		values = new float[vals.length];
		for (int ii = 0; ii < vals.length; ii++)
			values[ii] = vals[ii];
	}

	public MdFltArray(int[] dim) {
		this(dim, 0.0f);
	}

	/**
	 * Sizes values to the product of the dimensions and fills each slot with init, e.g. {2,3}
	 * gives 6 elements; with no dimensions the array is empty.
	 */
	public MdFltArray(int[] dim, float init) {
		int[] newDim = new int[dim.length];
		for (int ii = 0; ii < dim.length; ii++)
			newDim[ii] = dim[ii];
		setDim(newDim);
		int numElements = 0;
		if (getDim() != null && getNumDim() > 0) {
			numElements = getDim(0);
			for (int ii = 1; ii < getNumDim(); ii++)
				numElements = numElements * getDim(ii);
		}
		values = new float[numElements];

		for (int ii = 0; ii < numElements; ii++)
			values[ii] = init;

	}

	@Override
	public String toString() {
		return "float" + getDimString();
	}

	/**
	 * The values array is copied after the superclass clone so element writes on the clone do not
	 * show here.
	 */
	@Override
	public Object clone() {
		MdFltArray retVal = (MdFltArray) super.clone();
		retVal.values = values.clone();
		return retVal;
	}

	@Override
	public void read(RandomAccessFile raf) throws Exception {
		try {
			int cc;
			int numDim;
			int[] dim;
			int numElements = 1;
			int numValues;

			numDim = raf.readInt();
			if (numDim < 0)
				throw new Exception("MdFltArray.read: invalid number of dimensions " + numDim);
			dim = readInts(raf, numDim);
			for (cc = 0; cc < numDim; cc++) {
				if (dim[cc] < 0)
					throw new Exception("MdFltArray.read: invalid dimension " + dim[cc]);
				// multiplyExact throws rather than wrapping, so dimensions {65536, 65536} fail
				// here instead of giving a count of 0.
				numElements = Math.multiplyExact(numElements, dim[cc]);
			}
			setDim(dim);
			// The stored count must equal the product exactly, e.g. {2,3,4} needs 24; with zero
			// dimensions the product stays 1, so one value is expected.
			numValues = raf.readInt();
			if (numValues != numElements)
				throw new Exception("MdFltArray.read: error reading array->> " + numValues + "!=" + numElements);
			values = readFloats(raf, numValues);

		} catch (Exception exp) {
			// Only the text of the original exception is kept; its type and stack trace are not
			// chained.
			throw new Exception("MdFltArray.read: " + exp);
		}
	}

	/**
	 * The count written is values.length rather than the dimension product, and read accepts the
	 * data only when the two agree.
	 */
	@Override
	public void write(RandomAccessFile raf) throws Exception {
		try {
			int cc;
			int numDim;

			numDim = getNumDim();
			raf.writeInt(numDim);
			for (cc = 0; cc < numDim; cc++) {
				raf.writeInt(getDim(cc));
			}
			int numValues = values.length;
			raf.writeInt(numValues);
			for (cc = 0; cc < values.length; cc++) {
				raf.writeFloat(values[cc]);
			}
		} catch (Exception exp) {
			throw new Exception("MdFltArray.write: " + exp);
		}
	}

	/**
	 * Same steps and checks as the file reader, applied to a stream; the stream writer below emits
	 * the same bytes as the file writer.
	 */
	@Override
	public void read(DataInputStream dis) throws Exception {
		try {
			int cc;
			int numDim;
			int[] dim;
			int numElements = 1;
			int numValues;

			numDim = dis.readInt();
			if (numDim < 0)
				throw new Exception("MdFltArray.read: invalid number of dimensions " + numDim);
			dim = readInts(dis, numDim);
			for (cc = 0; cc < numDim; cc++) {
				if (dim[cc] < 0)
					throw new Exception("MdFltArray.read: invalid dimension " + dim[cc]);
				numElements = Math.multiplyExact(numElements, dim[cc]);
			}
			setDim(dim);
			numValues = dis.readInt();
			if (numValues != numElements)
				throw new Exception("MdFltArray.read: error reading array->> " + numValues + "!=" + numElements);
			values = readFloats(dis, numValues);

		} catch (Exception exp) {
			throw new Exception("MdFltArray.read: " + exp);
		}

	}

	@Override
	public void write(DataOutputStream dos) throws Exception {
		try {
			int cc;
			int numDim;

			numDim = getNumDim();
			dos.writeInt(numDim);
			for (cc = 0; cc < numDim; cc++) {
				dos.writeInt(getDim(cc));
			}
			int numValues = values.length;
			dos.writeInt(numValues);
			for (cc = 0; cc < values.length; cc++) {
				dos.writeFloat(values[cc]);
			}
		} catch (Exception exp) {
			throw new Exception("MdFltArray.write: " + exp);
		}

	}

	/**
	 * The two- and three-index forms pass -1 for the unused trailing positions and leave the
	 * mapping to getLocation; any offset outside values throws.
	 */
	public float getElementAt(int ii, int jj) throws Exception {
		return getElementAt(ii, jj, -1, -1);
	}

	public float getElementAt(int ii, int jj, int kk) throws Exception {
		return getElementAt(ii, jj, kk, -1);
	}

	public float getElementAt(int ii, int jj, int kk, int ll) throws Exception {
		int loc = getLocation(ii, jj, kk, ll);
		if (loc >= 0 && loc < values.length) {
			return values[loc];
		}
		throw new Exception("getElementAt(): Array indexes out of bounds.");
	}

	public float getElementAt(int[] index) throws Exception {
		int loc = getLocation(index);
		if (loc >= 0 && loc < values.length) {
			return values[loc];
		}
		throw new Exception("getElementAt(): Array indexes out of bounds.");
	}

	/**
	 * Setters mirror the getters: -1 fills unused positions, and an out-of-range offset throws
	 * without changing any element.
	 */
	public void setElementAt(int ii, int jj, float obj) throws Exception {
		setElementAt(ii, jj, -1, -1, obj);
	}

	public void setElementAt(int ii, int jj, int kk, float obj) throws Exception {
		setElementAt(ii, jj, kk, -1, obj);
	}

	public void setElementAt(int ii, int jj, int kk, int ll, float obj) throws Exception {
		int loc = getLocation(ii, jj, kk, ll);
		if (loc >= 0 && loc < values.length) {
			values[loc] = obj;
			return;
		}
		throw new Exception("setElementAt(): Array indexes out of bounds.");
	}

	public void setElementAt(int[] index, float obj) throws Exception {
		int loc = getLocation(index);
		if (loc >= 0 && loc < values.length) {
			 values[loc] = obj;
			return;
		}
		throw new Exception("setElementAt(): Array indexes out of bounds.");
	}

	/**
	 * Any failure, including a bad index, yields NaN instead of an exception.
	 */
	@Override
	public Object getElement(int[] index) {
		float retVal = Float.NaN;
		try {
			retVal = getElementAt(index);
		} catch (Exception exp) {
		}
		return retVal;
	}

	/**
	 * A null or non-Float argument fails here; that and index errors go to standard error and the
	 * array is left unchanged.
	 */
	@Override
	public void setElement(int[] index, Object ob) {
		try {
			setElementAt(index, ((Float) ob).floatValue());
		} catch (Exception exp) {
			System.err.println("MdFltArray.setElement: " + exp);
		}
	}

	/**
	 * Prints a shape header, then one line per element with the last index varying fastest, e.g.
	 * {2,2} gives [0,0], [0,1], [1,0], [1,1]; only ranks 2 to 4 are printed. Exceptions go to the
	 * writer with their stack trace, not to the caller.
	 */
	@Override
	public void dumpArray(PrintWriter pw, String groupName) {
		try {
			switch (getNumDim()) {
			case 2:
				pw.println("   " + groupName + "[" + getDim(0) + "," + getDim(1) + "]=");
				for (int ii = 0; ii < getDim(0); ii++) {
					for (int jj = 0; jj < getDim(1); jj++)
						pw.println("     " + groupName + "[" + ii + "," + jj + "]=" + getElementAt(ii, jj));
				}
				break;
			case 3:
				pw.println(
						"   " + groupName + "[" + getDim(0) + "," + getDim(1) + "," + getDim(2) + "]=");
				for (int ii = 0; ii < getDim(0); ii++) {
					for (int jj = 0; jj < getDim(1); jj++) {
						for (int kk = 0; kk < getDim(2); kk++)
							pw.println("     " + groupName + "[" + ii + "," + jj + "," + kk + "]="
									+ getElementAt(ii, jj, kk));
					}
				}
				break;
			case 4:
				pw.println("   " + groupName + "[" + getDim(0) + "," + getDim(1) + ","
						+ getDim(2) + "," + getDim(3) + "]=");
				for (int ii = 0; ii < getDim(0); ii++) {
					for (int jj = 0; jj < getDim(1); jj++) {
						for (int kk = 0; kk < getDim(2); kk++) {
							for (int ll = 0; ll < getDim(3); ll++)
								pw.println("     " + groupName + "[" + ii + "," + jj + ","
										+ kk + "," + ll + "]=" + getElementAt(ii, jj, kk, ll));
						}
					}
				}
				break;

			default:
				pw.println("     Error: bad dimension array " + getNumDim());
				break;
			}
		} catch (Exception exp) {
			pw.println("   Exception:" + exp);
			exp.printStackTrace(pw);
		}
	}

	/**
	 * Lengths must match first; each pair is then checked with compareFP, and the first pair it
	 * rejects ends the loop.
	 */
	@Override
	public boolean elementsEqual(MultiDimArray cmpObj) {
		if (cmpObj instanceof MdFltArray) {
			// Only values are compared, never the dimensions.
			if (values.length != ((MdFltArray) cmpObj).values.length)
				return false;
			for (int ii = 0; ii < values.length; ii++) {
				if (compareFP(values[ii],
						((MdFltArray) cmpObj).values[ii]) == false) {
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Reports mismatches over the shorter length, printing the header once before the first, then
	 * any length difference; another array type prints nothing.
	 */
	@Override
	public void compareElements(PrintWriter pw, String groupName, MultiDimArray cmpObj) {
		boolean anyMisMatch = false;
		if (cmpObj instanceof MdFltArray) {
			int count = Math.min(values.length, ((MdFltArray) cmpObj).values.length);
			for (int ii = 0; ii < count; ii++) {
				if (compareFP(values[ii],
						((MdFltArray) cmpObj).values[ii]) == false) {
					if (anyMisMatch == false) {
						pw.println("  MultiDimArray, " + groupName + " values do not match.");
						anyMisMatch = true;
					}
					pw.println("     [" + ii + "] < " + values[ii] + " > "
							+ ((MdFltArray) cmpObj).values[ii]);
				}
			}
			if (values.length != ((MdFltArray) cmpObj).values.length)
				pw.println("  MultiDimArray, " + groupName + " value counts do not match < " + values.length
						+ " > " + ((MdFltArray) cmpObj).values.length);
		}
	}

	/**
	 * Starts at no more than 4096 slots and doubles up to count, so memory grows only as values
	 * arrive and a large count in a short input ends in EOFException early; e.g. count 10000 grows
	 * 4096, 8192, 10000. The result holds exactly count entries.
	 */
	private static int[] readInts(DataInput in, int count) throws IOException {
		int[] buf = new int[Math.min(count, 4096)];
		int cc = 0;
		while (cc < count) {
			if (cc == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min(count, 2L * buf.length));
			buf[cc++] = in.readInt();
		}
		return buf;
	}

	private static float[] readFloats(DataInput in, int count) throws IOException {
		float[] buf = new float[Math.min(count, 4096)];
		int cc = 0;
		while (cc < count) {
			if (cc == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min(count, 2L * buf.length));
			buf[cc++] = in.readFloat();
		}
		return buf;
	}

	/**
	 * Returns the live array, so writes through it change this object's elements.
	 */
	public float[] getValues() {
		return values;
	}

	/**
	 * Offsets are afterwards checked only against the new array's length.
	 */
	public void setValues(float[] values) {
		this.values = values;
	}
}
