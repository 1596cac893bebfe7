/*
 * Holds a multi-dimensional grid of doubles as one flat array. The dimension sizes live in the
 * MultiDimArray base class, and its getLocation maps an index list to a flat position. It is built
 * by copying given dimensions and values, by filling a grid of the product size with one value, or
 * by reading from a file or stream. Both binary forms use the layout the write methods produce:
 * dimension count, each dimension as an int, element count, then each element as an 8-byte double.
 * Equality and difference reports compare elements through the base class's compareFP rather than
 * ==.
 */
package com.lanlaza.xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Multi-dimensional array of doubles.
 */
public class MdDblArray extends MultiDimArray
{
  /**
   * Flat element storage, exposed directly through getValues and setValues; after the fill
   * constructor or a read its length is the dimension product.
   */
  protected double[] values;

  /** Read the array from a file */
  public MdDblArray(RandomAccessFile raf) throws Exception
  {
    read(raf);
  }

  public MdDblArray(DataInputStream dis) throws Exception
  {
    read(dis);
  }

  /**
   * Copies both arrays, so the caller's arrays stay independent; the values length is not checked
   * against the dimensions.
   */
  public MdDblArray(int[] dim, double[] values)
  {
    int[] tmpDim;

    tmpDim = new int[dim.length];
    for(int i=0; i<dim.length; i++)
    {
      tmpDim[i] = dim[i];
    }
    setDim(tmpDim);

    this.values = new double[values.length];
    for(int i=0; i<values.length; i++)
    {
      this.values[i] = values[i];
    }
  }

  public MdDblArray(int[] dim)
  {
    // The int 0 widens to 0.0, so every element starts at zero.
    this(dim, 0);
  }

  public MdDblArray(int[] dim, double defaultValue)
  {
    int[] tmpDim;
    int tot;

    tmpDim = new int[dim.length];
    for(int i=0; i<dim.length; i++)
    {
      tmpDim[i] = dim[i];
    }
    setDim(tmpDim);

    // tot is 0 for a null or empty dimension list; otherwise it is the product, e.g. {3,5} gives
    // 15 elements and any zero dimension gives none.
    tot = 0;
    if(getDim()!=null&&getNumDim()>0)
    {
      tot = getDim(0);

      for (int i = 1; i < getNumDim(); i++)
        tot *= getDim(i);
    }
    this.values = new double[tot];
    for(int i=0; i<tot; i++) this.values[i] = defaultValue;
  }

  @Override
  public String toString()
  {
    return "double"+getDimString();
  }

  public Object clone()
  {
    // The base fields come from super.clone; values is then cloned so the copy's elements can
    // change without touching this array's.
    MdDblArray ret = (MdDblArray)super.clone();

    ret.values = values.clone();

    return(ret);
  }

  public void read(RandomAccessFile raf) throws Exception
  {
    try
    {
      /* Get the array dimensions */
      int[] tmpDim;
      int num, tot;
      num = raf.readInt();
      // A count larger than the remaining bytes over 4 cannot fit one int per dimension, e.g. 20
      // bytes left allow at most 5 dimensions; this bounds the tmpDim allocation.
      if(num<0 || num>(raf.length()-raf.getFilePointer())/4) throw new Exception("MdDblArray.read: bad dimension count "+num);
      tmpDim = new int[num];
      tot = 1;
      for (int i = 0; i < num; i++)
      {
        tmpDim[i] = raf.readInt();
        if(tmpDim[i]<0) throw new Exception("MdDblArray.read: bad dimension "+tmpDim[i]);
        // Overflow past Integer.MAX_VALUE throws ArithmeticException, caught and rewrapped below;
        // with zero dimensions tot stays 1 and one element is expected.
        tot = Math.multiplyExact(tot, tmpDim[i]);
      }
      setDim(tmpDim);
      /* Get the array of elements */
      num = raf.readInt();
      if(num!=tot) throw new Exception("MdDblArray.read: error reading array->> "+num+"!="+tot);
      // Each double takes 8 bytes, so with 80 bytes left at most 10 elements pass before anything
      // is allocated.
      if(num>(raf.length()-raf.getFilePointer())/8) throw new Exception("MdDblArray.read: array size "+num+" exceeds file length");
      values = new double[num];
      for(int i=0; i<num; i++) values[i] = raf.readDouble();
    }
    catch(Exception e)
    {
      // setDim has already run by the time element reading can fail, so a failed read can leave
      // new dimensions alongside the old values.
      throw new Exception("MdDblArray.read: "+e);
    }
  }

  public void write(RandomAccessFile raf) throws Exception
  {
    try
    {
      int i, nElements;
      /* Write the array dimensions */
      nElements = getNumDim();
      // values.length is written as the element count, so it must equal the dimension product for
      // read to accept the data later.
      raf.writeInt(nElements);
      for (i = 0; i < nElements; i++)
        raf.writeInt(getDim(i));
      /* Write the array of elements */
      nElements = values.length;
      raf.writeInt(nElements);
      for (i = 0; i < nElements; i++)
      {
        raf.writeDouble(values[i]);
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdDblArray.write: "+e);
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
      // A stream's remaining length is unknown, so beyond rejecting negatives the count is checked
      // only by reading: a count too large ends in EOFException.
      if(num<0) throw new Exception("MdDblArray.read: bad dimension count "+num);
      /* The arrays grow as the data arrives, so a count the stream does not hold ends in EOF */
      tmpDim = new int[Math.min(num, 4096)];
      tot = 1;
      for (int i = 0; i < num; i++)
      {
        // Capacity doubles when full, never past num: num 9000 goes 4096, 8192, 9000, so tmpDim
        // ends exactly num long and memory grows only with data really present.
        if(i==tmpDim.length) tmpDim = Arrays.copyOf(tmpDim, (int)Math.min(num, 2L*i));
        tmpDim[i] = dis.readInt();
        if(tmpDim[i]<0) throw new Exception("MdDblArray.read: bad dimension "+tmpDim[i]);
        tot = Math.multiplyExact(tot, tmpDim[i]);
      }
      setDim(tmpDim);
      /* Get the array of elements */
      num = dis.readInt();
      if(num!=tot) throw new Exception("MdDblArray.read: error reading array->> "+num+"!="+tot);
      // Same capped doubling as for tmpDim, so values ends with exactly num elements.
      values = new double[Math.min(num, 4096)];
      for(int i=0; i<num; i++)
      {
        if(i==values.length) values = Arrays.copyOf(values, (int)Math.min(num, 2L*i));
        values[i] = dis.readDouble();
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdDblArray.read: "+e);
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
        dos.writeDouble(values[i]);
      }
    }
    catch(Exception e)
    {
      throw new Exception("MdDblArray.write: "+e);
    }
  }

  public double getElementAt(int dim1, int dim2) throws Exception
  {
    return getElementAt(dim1,dim2,-1,-1);
  }

  public double getElementAt(int dim1, int dim2, int dim3) throws Exception
  {
    return getElementAt(dim1,dim2,dim3,-1);
  }

  public double getElementAt(int dim1, int dim2, int dim3, int dim4) throws Exception
  {
    int i;
    // The 2- and 3-index overloads arrive here with -1 for unused trailing indexes; the flat
    // position from getLocation is bounds-checked so bad indexes throw this message instead of an
    // array exception.
    i = getLocation(dim1,dim2,dim3,dim4);
    if (i < 0 || i >= values.length) throw new Exception("getElementAt(): Array indexes out of bounds.");
    return values[i];
  }

  public double getElementAt(int[] elem) throws Exception
  {
    int i;
    i = getLocation(elem);
    if (i < 0 || i >= values.length) throw new Exception("getElementAt(): Array indexes out of bounds.");
    return values[i];
  }

  public void setElementAt(int dim1, int dim2, double value) throws Exception
  {
    setElementAt(dim1,dim2,-1,-1,value);
  }

  public void setElementAt(int dim1, int dim2, int dim3, double value) throws Exception
  {
    setElementAt(dim1,dim2,dim3,-1,value);
  }

  public void setElementAt(int dim1, int dim2, int dim3, int dim4, double value) throws Exception
  {
    int i;
    i = getLocation(dim1,dim2,dim3,dim4);
    if (i < 0 || i >= values.length) throw new Exception("setElementAt(): Array indexes out of bounds.");
    values[i] = value;
  }

  public void setElementAt(int[] elem, double value) throws Exception
  {
    int i;
    i = getLocation(elem);
    if (i < 0 || i >= values.length) throw new Exception("setElementAt(): Array indexes out of bounds.");
    values[i] = value;
    return;
  }

  public void dumpArray(PrintWriter pw, String name)
  {
    try
    {
      // Only 2-, 3- and 4-dimension arrays are listed element by element; other counts print one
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
      // Lines already printed stay; the exception and its stack trace follow on the same writer.
      pw.println("   Exception:"+e);
      e.printStackTrace(pw);
    }
  }

  public Object getElement(int[] elem)
  {
    try
    {
      return getElementAt(elem);
    }
    catch(Exception e)
    {
      // A failed lookup returns NaN boxed as a Double rather than null.
      return Double.NaN;
    }
  }

  public void setElement(int[] elem, Object value)
  {
    try
    {
      // A null or non-Double value throws here; the message goes to standard error and the element
      // is left unchanged.
      setElementAt(elem,((Double)value).doubleValue());
    }
    catch(Exception e)
    {
      System.err.println("MdDblArray.setElement: "+e);
    }
  }

  public boolean elementsEqual(MultiDimArray mda)
  {
    if(mda instanceof MdDblArray)
    {
      // Dimensions are not compared, only the element count and each element through compareFP; a
      // non-double array is never equal.
      if(values.length!=((MdDblArray)mda).values.length) return false;
      for(int i=0; i<values.length; i++)
      {
        if(!compareFP(values[i],((MdDblArray)mda).values[i])) return false;
      }
      return true;
    }
    return false;
  }

  public void compareElements(PrintWriter pw, String name, MultiDimArray mda)
  {
    boolean first = true;
    if(mda instanceof MdDblArray)
    {
      // Mismatches are printed only for the shared prefix, with the header once before the first;
      // a count difference gets its own line after the loop, and other array types print nothing.
      int count = Math.min(values.length, ((MdDblArray)mda).values.length);
      for(int i=0; i<count; i++)
      {
        if(!compareFP(values[i],((MdDblArray)mda).values[i]))
        {
          if(first)
          {
            pw.println("  MultiDimArray, "+name+" values do not match.");
            first = false;
          }
          pw.println("    ["+i+"] < "+values[i]+" > "+((MdDblArray)mda).values[i]);
        }
      }
      if(values.length!=((MdDblArray)mda).values.length)
        pw.println("  MultiDimArray, "+name+" value counts do not match < "+values.length+" > "+((MdDblArray)mda).values.length);
    }
  }
  /**
   * Returns the live array, not a copy, so writes through it change this object.
   */
  public double[] getValues()
  {
    return values;
  }
  public void setValues(double[] values)
  {
    // Stores the caller's reference without copying or checking its length against the dimensions.
    this.values = values;
  }
}
