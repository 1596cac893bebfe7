/*
 * Holds a multi-dimensional grid of booleans as one flat array. The dimension sizes live in the
 * MultiDimArray base class, and its getLocation turns an index list into a flat position.
 * Constructors either copy given dimensions and values, fill a grid of the product size with one
 * value, or load from a file or stream. Both binary forms use the layout the write methods
 * produce: dimension count, each dimension, element count, then each element as a 4-byte int, 1
 * for true and 0 for false. Element access, dumping and comparison all work on the flat values
 * array.
 */
package com.lanlaza.xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Multi-dimensional array of booleans.
 */
public class MdBoolArray extends MultiDimArray
{
  /**
   * Flat element storage; after the fill constructor or a read its length is the product of the
   * dimensions, and every accessor checks positions against it.
   */
  boolean[] values;

  /** Read the array from a file */
  public MdBoolArray(RandomAccessFile raf) throws Exception
  {
    read(raf);
  }

  public MdBoolArray(DataInputStream dis) throws Exception
  {
    read(dis);
  }

  /**
   * Copies both arrays, so later changes to the caller's arrays do not reach this object; the
   * values length is taken as given.
   */
  public MdBoolArray(int[] dim, boolean[] values)
  {
    int[] tmpDim;

    tmpDim = new int[dim.length];
    for(int i=0; i<dim.length; i++)
    {
      tmpDim[i] = dim[i];
    }
    setDim(tmpDim);

    this.values = new boolean[values.length];
    for(int i=0; i<values.length; i++)
    {
      this.values[i] = values[i];
    }
  }

  public MdBoolArray(int[] dim)
  {
    this(dim, false);
  }

  public MdBoolArray(int[] dim, boolean defaultValue)
  {
    int[] tmpDim;
    int tot;

    tmpDim = new int[dim.length];
    for(int i=0; i<dim.length; i++)
    {
      tmpDim[i] = dim[i];
    }
    setDim(tmpDim);

    // tot stays 0 for a null or empty dimension list, giving no elements; otherwise it is the
    // product, e.g. dims {2,3,4} give 24 elements, and any zero dimension gives 0.
    tot = 0;
    if(getDim()!=null&&getNumDim()>0)
    {
      tot = getDim(0);

      for (int i = 1; i < tmpDim.length; i++)
        tot *= getDim(i);
    }
    this.values = new boolean[tot];
    for(int i=0; i<tot; i++) this.values[i] = defaultValue;
  }

  @Override
  public String toString()
  {
    return "int"+getDimString();
  }

  public void read(RandomAccessFile raf) throws Exception
  {
    try
    {
      /* Get the array dimensions */
      int[] tmpDim;
      int num, tot;
      num = raf.readInt();
      // Each dimension takes 4 bytes, so a count above the remaining bytes divided by 4 cannot
      // fit; with 40 bytes left at most 10 dimensions pass, which bounds the tmpDim allocation
      // before any dimension is read.
      if(num<0 || num>(raf.length()-raf.getFilePointer())/4) throw new Exception("MdBoolArray.read: bad dimension count "+num);
      tmpDim = new int[num];
      tot = 1;
      for (int i = 0; i < num; i++)
      {
        tmpDim[i] = raf.readInt();
        if(tmpDim[i]<0) throw new Exception("MdBoolArray.read: bad dimension "+tmpDim[i]);
        // multiplyExact throws ArithmeticException once the product passes Integer.MAX_VALUE, and
        // the catch below rewraps it; tot starts at 1, so zero dimensions expect exactly one
        // element.
        tot = Math.multiplyExact(tot, tmpDim[i]);
      }
      setDim(tmpDim);
      /* Get the array of elements */
      num = raf.readInt();
      // The stored element count must equal the dimension product, e.g. dims {2,3} need exactly 6.
      if(num!=tot) throw new Exception("MdBoolArray.read: error reading array->> "+num+"!="+tot);
      // Each element takes 4 bytes, so this bounds the allocation by the bytes actually left in
      // the file.
      if(num>(raf.length()-raf.getFilePointer())/4) throw new Exception("MdBoolArray.read: array size "+num+" exceeds file length");
      values = new boolean[num];
      for(int i=0; i<num; i++)
      {
        // Any nonzero int reads as true, not only the 1 that write produces.
        if(raf.readInt()==0) values[i] = false;
        else values[i] = true;
      }
    }
    catch(Exception e)
    {
      // Any exception above, including EOF and overflow, leaves as a plain Exception carrying the
      // original's text; setDim may already have replaced the dimensions by then.
      throw new Exception("MdIntArray.read: "+e);
    }
  }

  public void write(RandomAccessFile raf) throws Exception
  {
    try
    {
      int i, nElements;
      /* Write the array dimensions */
      nElements = getNumDim();
      // The element count written is values.length, not the dimension product, so the two must
      // agree for read to accept the data later.
      raf.writeInt(nElements);
      for (i = 0; i < nElements; i++)
        raf.writeInt(getDim(i));
      /* Write the array of elements */
      nElements = values.length;
      raf.writeInt(nElements);
      for (i = 0; i < nElements; i++)
      {
        if(values[i]) raf.writeInt(1);
        else raf.writeInt(0);
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdIntArray.write: "+e);
    }
  }

  public void read(DataInputStream dis) throws Exception
  {
    try
    {
      /* Get the array dimensions */
      int[] tmpDim;
      int num, tot;
      num = dis.readInt();
      // A stream has no known remaining length, so only negative counts are rejected here; a count
      // the stream cannot supply ends in EOFException.
      if(num<0) throw new Exception("MdIntArray.read: bad dimension count "+num);
      /* The arrays grow as the data arrives, so a count the stream does not hold ends in EOF */
      tmpDim = new int[Math.min(num, 4096)];
      tot = 1;
      for (int i = 0; i < num; i++)
      {
        // Capacity doubles when full but never past num: for num 10000 it goes 4096, 8192, 10000,
        // so tmpDim ends exactly num long.
        if(i==tmpDim.length) tmpDim = Arrays.copyOf(tmpDim, (int)Math.min(num, 2L*i));
        tmpDim[i] = dis.readInt();
        if(tmpDim[i]<0) throw new Exception("MdIntArray.read: bad dimension "+tmpDim[i]);
        tot = Math.multiplyExact(tot, tmpDim[i]);
      }
      setDim(tmpDim);
      /* Get the array of elements */
      num = dis.readInt();
      if(num!=tot) throw new Exception("MdIntArray.read: error reading array->> "+num+"!="+tot);
      // values uses the same capped doubling, so it also ends with exactly num entries.
      values = new boolean[Math.min(num, 4096)];
      for(int i=0; i<num; i++)
      {
        if(i==values.length) values = Arrays.copyOf(values, (int)Math.min(num, 2L*i));
        if(dis.readInt()==0) values[i] = false;
        else values[i] = true;
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdIntArray.read: "+e);
    }
  }

  public void write(DataOutputStream dos) throws Exception
  {
    try
    {
      int i, nElements;
      /* Write the array dimensions */
      nElements = getNumDim();
      dos.writeInt(nElements);
      for (i = 0; i < nElements; i++)
        dos.writeInt(getDim(i));
      /* Write the array of elements */
      nElements = values.length;
      dos.writeInt(nElements);
      for (i = 0; i < nElements; i++)
      {
        if(values[i]) dos.writeInt(1);
        else dos.writeInt(0);
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdBoolArray.write: "+e);
    }
  }

  /**
   * The flat position from getLocation is checked against 0 to values.length-1, so bad indexes
   * throw this message instead of an array index exception.
   */
  public boolean getElementAt(int[] elem) throws Exception
  {
    int i;
    i = getLocation(elem);
    if (i < 0 || i >= values.length) throw new Exception("getElementAt(): Array indexes out of bounds.");
    return values[i];
  }

  public boolean getElementAt(int dim1, int dim2) throws Exception
  {
    // The 2- and 3-index forms pass -1 for the unused trailing indexes into the 4-index form,
    // leaving getLocation to handle them.
    return getElementAt(dim1,dim2,-1,-1);
  }

  public boolean getElementAt(int dim1, int dim2, int dim3) throws Exception
  {
    return getElementAt(dim1,dim2,dim3,-1);
  }

  public boolean getElementAt(int dim1, int dim2, int dim3, int dim4) throws Exception
  {
    int i;
    i = getLocation(dim1,dim2,dim3,dim4);
    if (i < 0 || i >= values.length) throw new Exception("getElementAt(): Array indexes out of bounds.");
    return values[i];
  }

  public void setElementAt(int dim1, int dim2, boolean value) throws Exception
  {
    setElementAt(dim1,dim2,-1,-1,value);
  }

  public void setElementAt(int dim1, int dim2, int dim3, boolean value) throws Exception
  {
    setElementAt(dim1,dim2,dim3,-1,value);
  }

  public void setElementAt(int dim1, int dim2, int dim3, int dim4, boolean value) throws Exception
  {
    int i;
    i = getLocation(dim1,dim2,dim3,dim4);
    if (i < 0 || i >= values.length) throw new Exception("setElementAt(): Array indexes out of bounds.");
    values[i] = value;
  }

  public void setElementAt(int[] elem, boolean value) throws Exception
  {
    int i;
    i = getLocation(elem);
    if (i < 0 || i >= values.length) throw new Exception("setElementAt(): Array indexes out of bounds.");
    values[i] = value;
    return;
  }

  /**
   * Returns the boxed value, or null when getLocation or the bounds check throws.
   */
  public Object getElement(int[] elem)
  {
    try
    {
      return getElementAt(elem);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public void setElement(int[] elem, Object value)
  {
    try
    {
      // A null or non-Boolean value throws inside the try; the error is printed to standard error
      // and nothing is stored.
      setElementAt(elem,((Boolean)value).booleanValue());
    }
    catch(Exception e)
    {
      System.err.println("MdBoolArray.setElement: "+e);
    }
  }

  public void dumpArray(PrintWriter pw, String name)
  {
    try
    {
      // Only 2, 3 and 4 dimensions are listed element by element; any other count prints a single
      // error line.
      switch(getNumDim())
      {
        case 2:
          pw.println("   "+name+"["+getDim(0)+","+getDim(1)+"]=");
          for(int i=0; i<getDim(0); i++)
            for(int j=0; j<getDim(1); j++)
              pw.println("     "+name+"["+i+","+j+"]="+getElementAt(i,j));
          break;
        case 3:
          pw.println("   "+name+"["+getDim(0)+","+getDim(1)+","+getDim(2)+"]=");
          for(int i=0; i<getDim(0); i++)
            for(int j=0; j<getDim(1); j++)
              for(int k=0; k<getDim(2); k++)
                pw.println("     "+name+"["+i+","+j+","+k+"]="+getElementAt(i,j,k));
          break;
        case 4:
          pw.println("   "+name+"["+getDim(0)+","+getDim(1)+","+getDim(2)+","+getDim(3)+"]=");
          for(int i=0; i<getDim(0); i++)
            for(int j=0; j<getDim(1); j++)
              for(int k=0; k<getDim(2); k++)
                for(int l=0; l<getDim(3); l++)
                  pw.println("     "+name+"["+i+","+j+","+k+","+l+"]="+getElementAt(i,j,k,l));
          break;
        default:
          pw.println("     Error: bad dimension array "+getNumDim());
      }
    }
    catch(Exception e)
    {
      // Lines already printed stay; the exception text and its stack trace are appended to the
      // same writer.
      pw.println("   Exception:"+e);
      e.printStackTrace(pw);
    }
  }

  public boolean elementsEqual(MultiDimArray mda)
  {
    if(mda instanceof MdBoolArray)
    {
      // Only the flat values are compared, so arrays with different dimensions but the same
      // elements in order count as equal; any other array type gives false.
      return Arrays.equals(values,((MdBoolArray)mda).values);
    }
    return false;
  }

  public void compareElements(PrintWriter pw, String name, MultiDimArray mda)
  {
    boolean first = true;
    if(mda instanceof MdBoolArray)
    {
      // Mismatches are listed only up to the shorter length, with the header printed once before
      // the first; a length difference gets its own line after the loop, and a non-boolean array
      // prints nothing.
      int count = Math.min(values.length, ((MdBoolArray)mda).values.length);
      for(int i=0; i<count; i++)
      {
        if(values[i]!=((MdBoolArray)mda).values[i])
        {
          if(first)
          {
            pw.println("  MultiDimArray, "+name+" values do not match.");
            first = false;
          }
          pw.println("    < ["+i+"] "+values[i]+" > "+((MdBoolArray)mda).values[i]);
        }
      }
      if(values.length!=((MdBoolArray)mda).values.length)
        pw.println("  MultiDimArray, "+name+" value counts do not match < "+values.length+" > "+((MdBoolArray)mda).values.length);
    }
  }

}
