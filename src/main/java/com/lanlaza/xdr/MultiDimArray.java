package com.lanlaza.xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** 
 * Base class of multi dimensional arrays.
 *
 */
public abstract class MultiDimArray implements Cloneable {

   /** number of dimensions and number of elements in each */
   private int[] dim = null;
   /** Value used to restrict dim 2 of 1st dim in the getLocation() method. See setDim() method. */
   private int dim21 = -1;
   /** Value used to restrict dim 3 of 2nd dim in the getLocation() method. See setDim() method. */
   private int dim32 = -1;
   /** Value used to restrict dim 3 of dim 2 of 1st dim in the getLocation() method. See setDim() method. */
   private int dim321 = -1;
   /** Check bounds when getting / setting elements. This can slow things down */
   private boolean checkBounds = false;
   /** FP Compare criteria. Differences less than this % are equal. */
   private static double diffCriteria = 0.00000001;

   /** 
    * Set the number and size of dimensions. Dimensions are from
    * MSD (most significant) to LSD (least significant), ie: The LSD 
    * is the right most array element. 
    * @param dim Array containing the number of elements in each dimension.
    */ 
   public void setDim(int[] dim) {
      // The strides are computed once from the array stored here. Changing the array's contents
      // afterwards leaves them stale, so pass a fresh array instead. Lengths other than 2 to 4
      // keep the earlier strides.
      this.dim = dim;
      if (this.dim != null) {
         switch(this.dim.length) {
            case 2 :
                    dim21 = 0;
                    dim32 = 0;
                    dim321 = 0;
                    break;
            case 3 :
                    // Row-major strides: the last index varies fastest. dim21 is the size of one x
                    // slice in 3D. Example: dim {2,3,4} gives dim21 = 12.
                    dim21 = this.dim[2] * this.dim[1]; 
                    dim32 = 0;
                    dim321 = 0;
                    break;
            case 4 :
                    // For 4D, dim32 is the y stride and dim321 the x stride. Example: dim
                    // {2,3,4,5} gives dim32 = 20 and dim321 = 60, so 120 elements in all.
                    dim21 = this.dim[2] * this.dim[1];
                    dim32 = this.dim[3] * this.dim[2]; 
                    dim321 = this.dim[3] * this.dim[2] * this.dim[1]; 
                    break;
         }
      }
        
   } 
   
   /**
    * Clone the object.
    */ 
   public Object clone() {
      MultiDimArray mda = null;
      try {
         mda = (MultiDimArray) super.clone();
         // dim is copied so a clone's dimensions can change without affecting the source. The
         // stride fields are ints and are copied by super.clone().
         mda.dim = dim.clone();
      } catch (CloneNotSupportedException e) {
         return null;
      }
      return mda;
   }

   /**
    * Return the dimension array.
    * {@link #setDim}.
    * @return Array containing the number of elements in each dimension.
    */ 
   public int[] getDim() {
      return dim;
   } 

   /**
    * Return number of dimensions.
    */ 
   public int getNumDim() {
      if (dim != null)
         return dim.length;
      else 
         return 0;
   }  

   /**
    * Return an array's dimension (number of elements in each
    * dimension.  
    */
   public int getDim(int n) {
      return dim[n];
   }

   /**
    * Get the dimensions as a string.
    * @return String containing the array dimensions.
    */ 
   public String getDimString() {
      switch(getNumDim()) {
         case 2 : return "[" + dim[0] + "," + dim[1] + "]";
         case 3 : return "[" + dim[0] + "," + dim[1] + "," + dim[2] + "]";
         case 4 : return "[" + dim[0] + "," + dim[1] + "," + dim[2] + "," + dim[3] + "]";
         default: return "[?]";
      }
   } 

   /**
    * Dump the array as a string.
    * @return Array description as a string.
    */ 
   public String toString() {
      return getDimString();
   } 
    
   /**
    * Get the location within a 1 dimensional data array corresponding to the
    * 2, 3 or 4 dimensional array indexes.
    * @param x Index along dim[0].
    * @param y Index along dim[1].
    * @param z Index along dim[2] or -1 if not 3 dimensional.
    * @param t Index along dim[3] or -1 if not 4 dimensional.
    * @return 1D array location.
    * @throws Exception If the dimensions or array indexes are invalid. 
    */ 
   int getLocation(int x, int y, int z, int t) throws Exception {
      int location = 0;

      // determine the number of dimensions
      int ndim;      
      // The rank is inferred from which trailing indexes are negative. A negative z means 2D even
      // if t is set. The rank must equal dim.length.
      if (z < 0)
         ndim = 2;
      else {
         if (t < 0)
            ndim = 3;
         else
            ndim = 4;
      }

      // verify dimensions and indexes
      if (dim == null || dim.length < 1 || dim.length != ndim)
         throw new Exception("MultiDimArray.getLocation(" + x + "," + y + "," + z + "," + t + "): Invalid array indexes.");

      // check bounds if requested
      if (checkBounds) {
         switch(ndim) {
            case 2 :
                    if (y < 0 || y >= dim[1] || x < 0 || x >= dim[0])
                       throw new Exception("MultiDimArray.getLocation(" + x + "," + y + "): Out of bounds [" + dim[0] + "," + dim[1] + "].");
                    break;
            case 3 :
                    if (z < 0 || z >= dim[2] || y < 0 || y >= dim[1] || x < 0 || x >= dim[0])
                       throw new Exception("MultiDimArray.getLocation(" + x + "," + y + "," + z + "): Out of bounds [" + dim[0] + "," + dim[1] + "," + dim[2] + "].");
                    break;
            case 4 :
                    if (t < 0 || t >= dim[3] || z < 0 || z >= dim[2] || y < 0 || y >= dim[1] || x < 0 || x >= dim[0])
                       throw new Exception("MultiDimArray.getLocation(" + x + "," + y + "," + z + "," + t + "): Out of bounds [" + dim[0] + "," + dim[1] + "," + dim[2] + "," + dim[3] + "].");
                    break;
         }
      }

      // get the location
      switch(ndim) {
         case 2 :
                 location = y + x * dim[1];
                 break;
         case 3 :
                 // Example: dim {2,3,4}, index (1,2,3) gives 3 + 2*4 + 1*12 = 23.
                 location = (z + y * dim[2] + x * dim21);
                 break;
         case 4 :
                 // Example: dim {2,3,4,5}, index (1,2,3,4) gives 4 + 15 + 40 + 60 = 119, the last
                 // element.
                 location = t + z * dim[3] + y * dim32 + x * dim321;
                 break;
      }

      return location;
   } 

   /**
    * Get the location within a 1D data array corresponding to the
    * 2D, 3D or 4D array indexes.
    * @param x Index array containing 2 to 4 indexes.
    * @return Location within 1D array. 
    * @throws Exception If the dimensions or array indexes are invalid. 
    */ 
   int getLocation(int[] x) throws Exception {
      if (dim == null || x == null || dim.length < 1)
         throw new Exception("getLocation(): Invalid array indexes.");

      // Missing trailing indexes become -1, which getLocation reads as "dimension not used". Fewer
      // than 2 indexes throws ArrayIndexOutOfBoundsException.
      int dim3 = -1, dim4 = -1;
      if (x.length > 2)
         dim3 = x[2];
      if (x.length > 3)
         dim4 = x[3];
      return getLocation(x[0], x[1], dim3, dim4);
   }

   /**
    * Get the number of array elements required to store all data
    * in the array. 
    * @return Number of elements.
    */ 
   public int getNumElements() {
      // Relies on the strides cached by setDim. Shapes with 1 or more than 4 dimensions report 0
      // elements. Products can overflow int for large shapes.
      if (dim == null || dim.length < 1)
         return 0;
      switch(dim.length) {
         case 2 : return dim[1] * dim[0];
         case 3 : return dim21 * dim[0];
         case 4 : return dim321 * dim[0];
      }
      return 0;
   }

   /**
    * Get local element indexes from location in a 1D data array that corresponds
    * to the 2D, 3D or 4D array.
    * @param location Element location within the 1D array.
    * @return Local index array with unused dims set to -1.
    */
   int[] getLocationArray(int location) {
      // Inverse of getLocation. Unused indexes stay -1, and with no dimensions all four are -1.
      int x = -1, y = -1, z = -1, t = -1;

      if (dim == null)
         return new int[] {x,y,z,t};

      switch(dim.length) {
         case 2 :
                 x = location/dim[1];
                 y = location - x * dim[1];         
                 break;
         case 3 :
                 // Example: dim {2,3,4}, location 23 gives x = 23/12 = 1, y = 11/4 = 2, z = 3. A
                 // zero-sized dimension throws ArithmeticException.
                 x = location/dim21; 
                 y = (location - x * dim21)/dim[2];  
                 z = location - x * dim21 - y * dim[2];  
                 break;
         case 4 :
                 x = location/dim321; 
                 y = (location - x * dim321)/dim32;  
                 z = (location - x * dim321 - y * dim32)/dim[3];  
                 t = location - x * dim321 - y * dim32 - z * dim[3];  
                 break;
      }

      return new int[] {x,y,z,t};  
   }

   /** 
    * Compare two arrays, return true if the dimensions and values are equal.
    * @param arrayToCompareTo MultiDimArray to compare to.
    */ 
   public boolean isEqual(MultiDimArray arrayToCompareTo) {
      if (arrayToCompareTo == null)
         return false;
      // Shapes are checked first so elementsEqual can assume both arrays have the same dimensions.
      // Two null dims count as matching.
      if (!Arrays.equals(dim, arrayToCompareTo.getDim()))
         return false;
      if (!elementsEqual(arrayToCompareTo))
         return false;

      return true;
   }

   /** 
    * Show differences between two arrays.
    * @param ps Print stream to use.
    * @param tag Message tag.
    * @param arrayToCompareTo MultiDimArray to compare to.
    */ 
   public void compare(PrintWriter ps, String tag, MultiDimArray arrayToCompareTo) {
      if (arrayToCompareTo == null) {
         ps.println("  MultiDimArray, " + tag + " comparing to null array.");
         return;
      }
      // On a shape mismatch, element comparison is skipped because indexes would not line up.
      if (!Arrays.equals(dim, arrayToCompareTo.getDim())) {
         ps.println("  MultiDimArray, " + tag + " dimensions do not match.");
         ps.println("   <" + Arrays.toString(dim));
         ps.println("   >" + Arrays.toString(arrayToCompareTo.getDim()));
         return;
      }

      compareElements(ps, tag, arrayToCompareTo);
   }

   /** 
    * Return true if the elements in this array are equal to the elements
    * in the passed array.
    * @param arrayToCompareTo MultiDimArray to compare to.
    * @return true is the arrays and elements match.
    */ 
   public abstract boolean elementsEqual(MultiDimArray arrayToCompareTo);

   /** 
    * Compare elements between two arrays. Fill in "*" if the values are equal.
    * @param ps Print stream to use.
    * @param tag Print tag.
    * @param arrayToCompareTo MultiDimArray to compare to.
    */ 
   public abstract void compareElements(PrintWriter ps, String tag, MultiDimArray arrayToCompareTo);

   /** 
    * Specify whether to check array index bounds. This can slow things down
    * so should be turned off normally. The default is off.
    * @param t Check if array indexes are in bounds.
    */ 
   public void setCheckBounds(boolean t) {
      checkBounds = t;
   }

   /** 
    * Get specification whether to check array index bounds.
    */ 
   public boolean isCheckBounds() {
      return checkBounds;
   }

   /**
    * Reads an array from a file at the current location of the file pointer.
    * @param rndFile Input file.
    * @throws Exception Thrown if an error occurs.
    */
   public abstract void read(RandomAccessFile rndFile) throws Exception;

   /**
    * Writes the array to a file at the current location of the file pointer.
    * @param rndFile Output file.
    * @throws Exception Thrown if an error occurs.
    */
   public abstract void write (RandomAccessFile rndFile) throws Exception;

   /**
    * Read the array from a data input stream.
    * @param dis Data Input Stream to read from.
    * @throws Exception Thrown if an error occurs.
    */
   public abstract void read(DataInputStream dis) throws Exception;

   /**
    * Write the array to a data output stream.
    * @param dos Data Output Stream to write to.
    * @throws Exception Thrown if an error occurs.
    */
   public abstract void write(DataOutputStream dos) throws Exception;

   /**
    * Dump the array to the passed stream.
    * @param ps Print Stream used to dump elements.
    * @param tag Description tag or header.
    */ 
   public abstract void dumpArray(PrintWriter ps, String tag);

   /**
    * Get an element within the array.
    * @param x Element indexes with with unused indexes set to -1.
    * @return Object containing the element. 
    */ 
   public abstract Object getElement(int[] x);

   /**
    * Set an element within the array.
    * @param x Element indexes.
    * @param obj Object to set the element to. 
    */ 
   public abstract void setElement(int[] x, Object obj);

   /** 
    * Specify the criteria used to determine if two floating point numbers
    * are equal. For a criteria of 0.00000001, if the difference of the two
    * numbers is less than 0.00000001 of the average of the numbers, they
    * will be considered equal. 
    * @param d Criteria used to compare floating point numbers.
    */
   public static void setDiffCriteria(double d) {
      // Static, so this changes the tolerance for every array and every thread at once.
      MultiDimArray.diffCriteria = d;
   }
   
   /** 
    * Get the FP criteria used to determine if two floating point numbers are equal. 
    * @return Criteria used to compare floating point numbers.
    */
   public static double getDiffCriteria() {
      return MultiDimArray.diffCriteria;
   }
   
   /** 
    * Return true if two floating point numbers are equal.
    * @param x1 First floating point number to compare.
    * @param x2 Second floating point number to compare.
    * @return True if they are equal.
    */
   public static boolean compareFP(double x1, double x2) {
      // Exact match catches equal zeros and equal infinities, which the relative test below cannot
      // handle.
      if (x1 == x2)
         return true;
      
      double diff = x1 - x2;

      // Tolerance is relative to the mean of the two values. Example: 100 and 100.0000005 differ
      // by 5e-7, under 0.5 * 200 * 1e-8 = 1e-6, so they are equal. Values of opposite sign whose
      // mean is 0 are never equal unless identical.
      double criteria = 0.5 * (x1 + x2) * MultiDimArray.diffCriteria;
      // abs() on both sides keeps the test valid for negative values. NaN fails every comparison,
      // so NaN never equals anything, itself included.
      if (Math.abs(diff) < Math.abs(criteria))
         return true;
      else    
         return false;        
   }
}
