/*
 * Holds an int array of any rank as one flat values array next to the dimension list kept by
 * MultiDimArray, using the same binary layout as the float form: dimension count, dimensions,
 * element count, elements. Readers check that the element count equals the dimension product
 * before filling values; writers emit values.length. Indexed access maps indexes to one offset
 * through getLocation and rejects offsets outside values. Comparisons use exact integer equality.
 */
package com.lanlaza.xdr;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class MdIntArray extends MultiDimArray {
	private int[] values;

	public MdIntArray(RandomAccessFile raf) throws Exception {
		read(raf);
	}

	public MdIntArray(DataInputStream dis) throws Exception {
		read(dis);
	}

	/**
	 * Copies both arrays; the length of vals is kept as given.
	 */
	public MdIntArray(int[] dim, int[] vals) {
		int[] newDim = new int[dim.length];
		for (int ii = 0; ii < dim.length; ii++)
			newDim[ii] = dim[ii];
		setDim(newDim);
		values = new int[vals.length];
		for (int ii = 0; ii < vals.length; ii++)
			values[ii] = vals[ii];
	}

	public MdIntArray(int[] dim) {
		this(dim, 0);
	}

	/**
	 * The product uses plain int multiplication, e.g. {2,3,4} gives 24 elements each set to init;
	 * an empty dimension list gives an empty array.
	 */
	public MdIntArray(int[] dim, int init) {
		int[] newDim = new int[dim.length];

		for (int ii = 0; ii < dim.length; ii++)
			newDim[ii] = dim[ii];
		setDim(newDim);

		int numElements = 0;
		if (getDim() != null && getNumDim() > 0) {
			numElements = getDim(0);
			for (int ii = 1; ii < newDim.length; ii++) {
				numElements = numElements * getDim(ii);
			}
		}
		values = new int[numElements];

		for (int ii = 0; ii < numElements; ii++)
			values[ii] = init;

	}

	@Override
	public String toString() {
		return "int" + getDimString();
	}

	/**
	 * Copies values after the superclass clone so the two objects' elements stay independent.
	 */
	@Override
	public Object clone() {
		MdIntArray retVal = (MdIntArray) super.clone();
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
				throw new Exception("MdIntArray.read: invalid number of dimensions " + numDim);
			dim = readInts(raf, numDim);
			for (cc = 0; cc < numDim; cc++) {
				if (dim[cc] < 0)
					throw new Exception("MdIntArray.read: invalid dimension " + dim[cc]);
				// Throws ArithmeticException on overflow, e.g. {65536, 65536}, which the catch
				// below rewraps with the class prefix.
				numElements = Math.multiplyExact(numElements, dim[cc]);
			}
			setDim(dim);
			// Must equal the product, e.g. 24 for {2,3,4}, or 1 when no dimensions were read.
			numValues = raf.readInt();
			if (numValues != numElements)
				throw new Exception("MdIntArray.read: error reading array->> " + numValues + "!=" + numElements);
			values = readInts(raf, numValues);

		} catch (Exception exp) {
			throw new Exception("MdIntArray.read: " + exp);
		}
	}

	/**
	 * Writes the count as values.length, so the output reads back only when that length equals the
	 * dimension product.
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
				raf.writeInt(values[cc]);
			}
		} catch (Exception exp) {
			throw new Exception("MdIntArray.write: " + exp);
		}
	}

	/**
	 * Same validation order as the file reader: dimension count, each dimension, product, then
	 * element count.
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
				throw new Exception("MdIntArray.read: invalid number of dimensions " + numDim);
			dim = readInts(dis, numDim);
			for (cc = 0; cc < numDim; cc++) {
				if (dim[cc] < 0)
					throw new Exception("MdIntArray.read: invalid dimension " + dim[cc]);
				numElements = Math.multiplyExact(numElements, dim[cc]);
			}
			setDim(dim);
			numValues = dis.readInt();
			if (numValues != numElements)
				throw new Exception("MdIntArray.read: error reading array->> " + numValues + "!=" + numElements);
			values = readInts(dis, numValues);

		} catch (Exception exp) {
			throw new Exception("MdIntArray.read: " + exp);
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
				dos.writeInt(values[cc]);
			}
		} catch (Exception exp) {
			throw new Exception("MdIntArray.write: " + exp);
		}
	}

	public int getElementAt(int[] index) throws Exception {
		int loc = getLocation(index);
		if (loc >= 0 && loc < values.length) {
			return values[loc];
		}
		throw new Exception("getElementAt(): Array indexes out of bounds.");
	}

	/**
	 * Shorter forms pad the unused positions with -1 before calling the four-index form.
	 */
	public int getElementAt(int ii, int jj) throws Exception {
		return getElementAt(ii, jj, -1, -1);
	}

	public int getElementAt(int ii, int jj, int kk) throws Exception {
		return getElementAt(ii, jj, kk, -1);
	}

	public int getElementAt(int ii, int jj, int kk, int ll) throws Exception {
		int loc = getLocation(ii, jj, kk, ll);
		if (loc >= 0 && loc < values.length) {
			return values[loc];
		}
		throw new Exception("getElementAt(): Array indexes out of bounds.");
	}

	public void setElementAt(int ii, int jj, int obj) throws Exception {
		setElementAt(ii, jj, -1, -1, obj);
	}

	public void setElementAt(int ii, int jj, int kk, int obj) throws Exception {
		setElementAt(ii, jj, kk, -1, obj);
	}

	/**
	 * Leaves values untouched when the computed offset is out of range.
	 */
	public void setElementAt(int ii, int jj, int kk, int ll, int obj) throws Exception {
		int loc = getLocation(ii, jj, kk, ll);
		if (loc >= 0 && loc < values.length) {
			values[loc] = obj;
			return;
		}
		throw new Exception("setElementAt(): Array indexes out of bounds.");
	}

	public void setElementAt(int[] index, int obj) throws Exception {
		int loc = getLocation(index);
		if (loc >= 0 && loc < values.length) {
			 values[loc] = obj;
			return;
		}
		throw new Exception("setElementAt(): Array indexes out of bounds.");
	}

	/**
	 * Index failures are swallowed and Integer.MIN_VALUE is returned, boxed as an Integer.
	 */
	@Override
	public Object getElement(int[] index) {
		int retVal = Integer.MIN_VALUE;
		try {
			retVal = getElementAt(index);
		} catch (Exception exp) {
		}
		return retVal;
	}

	/**
	 * A null or non-Integer argument or a bad index is reported on standard error rather than
	 * thrown.
	 */
	@Override
	public void setElement(int[] index, Object ob) {
		try {
			setElementAt(index, ((Integer) ob).intValue());
		} catch (Exception exp) {
			System.err.println("MdIntArray.setElement: " + exp);
		}
	}

	/**
	 * One line per element with the last index fastest, e.g. {2,2} prints [0,0], [0,1], [1,0],
	 * [1,1]; only ranks 2 to 4 are handled, and exceptions are printed to the writer.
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
	 * Arrays.equals requires equal lengths and identical elements; dimensions are not compared.
	 */
	@Override
	public boolean elementsEqual(MultiDimArray cmpObj) {
		if (cmpObj instanceof MdIntArray) {
			return Arrays.equals(values,((MdIntArray) cmpObj).values);
		} else
			return false;
	}

	/**
	 * Lists exact mismatches over the shorter length with a one-time header, then any length
	 * difference; another array type prints nothing.
	 */
	@Override
	public void compareElements(PrintWriter pw, String groupName, MultiDimArray cmpObj) {
		boolean anyMisMatch = false;
		if (cmpObj instanceof MdIntArray) {
			int count = Math.min(values.length, ((MdIntArray) cmpObj).values.length);
			for (int ii = 0; ii < count; ii++) {
				if (values[ii] != (((MdIntArray) cmpObj).values[ii])) {
					if (anyMisMatch == false) {
						pw.println("  MultiDimArray, " + groupName + " values do not match.");
						anyMisMatch = true;
					}
					pw.println("      [" + ii + "] < " + values[ii] + " > "
							+ ((MdIntArray) cmpObj).values[ii]);
				}
			}
			if (values.length != ((MdIntArray) cmpObj).values.length)
				pw.println("  MultiDimArray, " + groupName + " value counts do not match < " + values.length
						+ " > " + ((MdIntArray) cmpObj).values.length);
		}
	}

	/**
	 * Grows from at most 4096 slots by doubling, clamped to count, so a large count in a short
	 * input fails with EOFException before a full-size allocation; e.g. 5000 grows 4096 then 5000.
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

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public int[] getValues() {
		return values;
	}

	public void setValues(int[] values) {
		this.values = values;
	}
}
