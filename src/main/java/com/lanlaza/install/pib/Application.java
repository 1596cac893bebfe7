/*
 * Holds one application's settings (string fields, a flag, an int, five FileDescription members
 * and five arrays of child blocks) and moves them between memory and a PibFile block stream.
 * writeBlock either writes the fields straight into an opened block or, when compressing,
 * serializes them through writeBlockToByteArray and stores the Xdr-compressed bytes. readBlock
 * picks the matching path from blockparm[1] and accepts only block version 9. Both writers and
 * both readers walk the fields in one fixed order, so a field added or moved must change in all
 * four together. isEqual and compare visit the same fields to test or report differences,
 * dumpBlock prints them, and storeState and restoreState copy them into and out of a Hashtable for
 * Swing undo edits.
 */
package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibBlock;
import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.undo.StateEditable;

/** ***********************************************************************
 * Application Head Block
 ******************************************************************** */
public class Application implements PibBlock, StateEditable
{
	/**
	 * String fields start non-null because isEqual and compare call equals on this object's value
	 * of each one, and writeBlock passes each one to Xdr.writeString. A read, a setter or
	 * restoreState can replace them later.
	 */
	public String     name                     = "My Application";
	public String     updateServer             = "www.update-server.example";
	public String     versionJar               = "";
	public String     version                  = "0.0.0";
	public String     image                    = "";
	public String     bgWinSize                = "";
	public String     bgWinText                = "";
	public String     bgWinTextFont            = "";
	public String     bgWinTextColor           = "";
	public String     bgWinColor               = "";
	public String     bgWinGraphic             = "";
	public String     bgWinTexture             = "";
	public String     preInstallClassName      = "";
	public String     postInstallClassName     = "";
	public String     locationFile             = "";
	/**
	 * Written with Xdr.writeBool and read with Xdr.readBool in the same slot, right after
	 * locationFile.
	 */
	public boolean    useFeatureSet            = false;
	/**
	 * Written as a plain Xdr int between useFeatureSet and entitlementID. 160 is only the value a
	 * freshly built block carries until it is set or read.
	 */
	public int        appJavaVersion           = 160;
	public String     entitlementID            = "";
	/**
	 * Nested blocks are written and read after entitlementID in the order imageFile,
	 * bgWinGraphicFile, bgWinTextureFile, preInstallClassFile, postInstallClassFile. Each starts
	 * as an empty FileDescription, so isEqual, compare and dumpBlock can call into it on a new
	 * object.
	 */
	public FileDescription imageFile               = new FileDescription();
	public FileDescription bgWinGraphicFile        = new FileDescription();
	public FileDescription bgWinTextureFile        = new FileDescription();
	public FileDescription preInstallClassFile     = new FileDescription();
	public FileDescription postInstallClassFile    = new FileDescription();
	/**
	 * Child arrays start with length zero rather than null, so dumpBlock and storeState, which
	 * read .length directly, work on a block built with the no-arg constructor; isEqual and
	 * compare also accept null arrays.
	 */
	public FeatureDefinition[]      features              = new FeatureDefinition[0];
	public TargetDirectory[]	      targetDirectories     = new TargetDirectory[0];
	public BundledJavaVM[]    bundledVMs            = new BundledJavaVM[0];
	public CleanupFiles[]     cleanupFiles          = new CleanupFiles[0];
	public CleanupFeature[]   cleanupFeatures       = new CleanupFeature[0];


	/**
	 * Both stay null; getFkNames and getChildFKs hand them out unchanged, so callers receive null
	 * rather than an empty array.
	 */
	private static final String[] fkNames = null;
	private static final String[] childFKs = null;

	/**
	 * Version stamped on every block this class writes through openblock. Both readBlock methods
	 * accept only version 9, so changing this value needs a matching case in each of them.
	 */
	public final static int BLOCKVER = 9;
	/**
	 * Version of the last block read into this object, set by readBlock before any field is read;
	 * it stays -1 on an object that has never been read.
	 */
	private int	_READVERSION_   = -1;

	/** ***********************************************************************
	 * Constructors
	 ******************************************************************** */
	public Application(PibFile pibFile, int[] blockparm)
	{
		// For an uncompressed block, a read failure escapes this constructor as
		// IllegalArgumentException. For a compressed block, readBlock reports the error and
		// returns false, which is thrown here the same way, so no half-read object reaches the
		// caller.
		super();
		// The message takes the version from blockparm[2] rather than _READVERSION_, which the
		// compressed path sets only once expansion has succeeded.
		if (!readBlock(pibFile, blockparm))
			throw new IllegalArgumentException("Error reading block: Application (Ver. " + blockparm[2] + ")");
	}

	/**
	 * Leaves every field at its declared default and _READVERSION_ at -1, ready to be filled
	 * through setters or restoreState and then written.
	 */
	public Application()
	{
		super();
	}



	/** **********************************************************************
	 * Block Type - if the class name is changed, this would have to be
	 * kept in sync.
	 ********************************************************************* */
	public String  getBlockType()
	{
		// The same string names the block in openblock and heads the output of compare and
		// dumpBlock.
		return "Application";
	}



	/** **********************************************************************
	 * Block Version
	 ********************************************************************* */
	public int     getReadVersion()
	{
		// Returns -1 until a readBlock call has set the version; after a compressed read it holds
		// blockparm[2], passed through to readBlock(DataInputStream, int).
		return _READVERSION_;
	}



	/** **********************************************************************
	 * Set methods
	 ********************************************************************* */
	public void    setName(String val_)
	{
		// Setters assign the argument as is, with no check or copy; the value stored is what
		// writeBlock, isEqual, compare and storeState later read.
		name = val_;
	}

    public void    setUpdateServer(String val_)
	{
		updateServer = val_;
	}

	public void    setVersionJar(String val_)
	{
		versionJar = val_;
	}

	public void    setVersion(String val_)
	{
		version = val_;
	}

	public void    setImage(String val_)
	{
		image = val_;
	}

	public void    setBgWinSize(String val_)
	{
		bgWinSize = val_;
	}

	public void    setBgWinText(String val_)
	{
		bgWinText = val_;
	}

	public void    setBgWinTextFont(String val_)
	{
		bgWinTextFont = val_;
	}

	public void    setBgWinTextColor(String val_)
	{
		bgWinTextColor = val_;
	}

	public void    setBgWinColor(String val_)
	{
		bgWinColor = val_;
	}

	public void    setBgWinGraphic(String val_)
	{
		bgWinGraphic = val_;
	}

	public void    setBgWinTexture(String val_)
	{
		bgWinTexture = val_;
	}

	public void    setPreInstallClassName(String val_)
	{
		preInstallClassName = val_;
	}

	public void    setPostInstallClassName(String val_)
	{
		postInstallClassName = val_;
	}

	public void    setLocationFile(String val_)
	{
		locationFile = val_;
	}

    public void    setUseFeatureSet(boolean val_)
	{
		useFeatureSet = val_;
	}

    public void    setAppJavaVersion(int val_)
	{
		appJavaVersion = val_;
	}

	public void    setEntitlementID(String val_)
	{
		entitlementID = val_;
	}

    public void    setImageFile(FileDescription val_)
	{
		imageFile = val_;
	}

    public void    setBgWinGraphicFile(FileDescription val_)
	{
		bgWinGraphicFile = val_;
	}

	public void    setBgWinTextureFile(FileDescription val_)
	{
		bgWinTextureFile = val_;
	}

    public void    setPreInstallClassFile(FileDescription val_)
	{
		preInstallClassFile = val_;
	}

	public void    setPostInstallClassFile(FileDescription val_)
	{
		postInstallClassFile = val_;
	}

	/**
	 * Stores the caller's array itself, so changes later made through either reference show up in
	 * both. Replacing the whole array is the only way to change its length; the indexed setter
	 * below cannot grow it.
	 */
	public void    setFeatures(FeatureDefinition[] val_)
	{
		features = val_;
	}

	/**
	 * Replaces one slot of the existing array. i must satisfy 0 <= i < features.length, so with
	 * three features, i = 3 throws ArrayIndexOutOfBoundsException with no message and leaves the
	 * array untouched.
	 */
	public void    setFeatures(int i, FeatureDefinition val_) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < features.length))
        {
			features[i] = val_;
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    /**
     * Same contract as setFeatures(FeatureDefinition[]): the array reference is kept, not copied.
     */
    public void    setTargetDirectories(TargetDirectory[] val_)
	{
		targetDirectories = val_;
	}

	/**
	 * Bounds-checked slot update, with the same range rule as setFeatures(int, FeatureDefinition).
	 */
	public void    setTargetDirectories(int i, TargetDirectory val_) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < targetDirectories.length))
        {
			targetDirectories[i] = val_;
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public void    setBundledVMs(BundledJavaVM[] val_)
	{
		bundledVMs = val_;
	}

	public void    setBundledVMs(int i, BundledJavaVM val_) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < bundledVMs.length))
        {
			bundledVMs[i] = val_;
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public void    setCleanupFiles(CleanupFiles[] val_)
	{
		cleanupFiles = val_;
	}

	public void    setCleanupFiles(int i, CleanupFiles val_) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < cleanupFiles.length))
        {
			cleanupFiles[i] = val_;
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public void    setCleanupFeatures(CleanupFeature[] val_)
	{
		cleanupFeatures = val_;
	}

	public void    setCleanupFeatures(int i, CleanupFeature val_) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < cleanupFeatures.length))
        {
			cleanupFeatures[i] = val_;
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		// Getters return the stored reference, so a returned FileDescription or array is the very
		// object this block writes and compares, not a snapshot.
		return name;
	}

    public String    getUpdateServer()
	{
		return updateServer;
	}

	public String  getVersionJar()
	{
		return versionJar;
	}

	public String  getVersion()
	{
		return version;
	}

	public String  getImage()
	{
		return image;
	}

	public String  getBgWinSize()
	{
		return bgWinSize;
	}

	public String  getBgWinText()
	{
		return bgWinText;
	}

	public String  getBgWinTextFont()
	{
		return bgWinTextFont;
	}

	public String  getBgWinTextColor()
	{
		return bgWinTextColor;
	}

	public String  getBgWinColor()
	{
		return bgWinColor;
	}

	public String  getBgWinGraphic()
	{
		return bgWinGraphic;
	}

	public String  getBgWinTexture()
	{
		return bgWinTexture;
	}

	public String  getPreInstallClassName()
	{
		return preInstallClassName;
	}

	public String  getPostInstallClassName()
	{
		return postInstallClassName;
	}

	public String  getLocationFile()
	{
		return locationFile;
	}

    public boolean    getUseFeatureSet()
	{
		return useFeatureSet;
	}

    public int    getAppJavaVersion()
	{
		return appJavaVersion;
	}

    public String    getEntitlementID()
	{
		return entitlementID;
	}

    public FileDescription    getImageFile()
	{
		return imageFile;
	}

    public FileDescription    getBgWinGraphicFile()
	{
		return bgWinGraphicFile;
	}

	public FileDescription getBgWinTextureFile()
	{
		return bgWinTextureFile;
	}

    public FileDescription    getPreInstallClassFile()
	{
		return preInstallClassFile;
	}

	public FileDescription    getPostInstallClassFile()
	{
		return postInstallClassFile;
	}

	/**
	 * Returns the live array; writing into its elements changes this block directly.
	 */
	public FeatureDefinition[]    getFeatures()
	{
		return features;
	}

	/**
	 * Range-checked read: any i outside 0 to length minus 1, for example -1, throws
	 * ArrayIndexOutOfBoundsException without a message.
	 */
	public FeatureDefinition       getFeatures(int i) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < features.length))
        {
			return features[i];
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public TargetDirectory[]    getTargetDirectories()
	{
		return targetDirectories;
	}

	public TargetDirectory    getTargetDirectories(int i) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < targetDirectories.length))
        {
			return targetDirectories[i];
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public BundledJavaVM[]    getBundledVMs()
	{
		return bundledVMs;
	}

	public BundledJavaVM    getBundledVMs(int i) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < bundledVMs.length))
        {
			return bundledVMs[i];
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public CleanupFiles[]    getCleanupFiles()
	{
		return cleanupFiles;
	}

	public CleanupFiles    getCleanupFiles(int i) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < cleanupFiles.length))
        {
			return cleanupFiles[i];
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

    public CleanupFeature[]    getCleanupFeatures()
	{
		return cleanupFeatures;
	}

	public CleanupFeature    getCleanupFeatures(int i) throws ArrayIndexOutOfBoundsException
	{
		if((i >= 0) && (i < cleanupFeatures.length))
        {
			return cleanupFeatures[i];
	    }
	    else
	    {
		    throw new ArrayIndexOutOfBoundsException();
		}
	}

	/** *****************************************************************
	 * Primary Key Accessor Methods
	 *
	 * NOTE: this block has no PK, so getPK returns -1.
	 ***************************************************************** */
	public boolean hasPK()
	{
		// false tells callers this block has no primary key; getPK's -1 is the matching sentinel.
		return false;
	}

	public int getPK()
	{
		return -1;
	}

	/** *****************************************************************
	 * Foreign Key Accessor Methods
 	 *
	 * getFkNames - returns a String array of the members of the block
	 *              that are foreign keys to other blocks. (which are defined
	 *		        as PK fields in those blocks)
	 * getFK - returns an int with the value of the specified FK field
	 *
	  * NOTE: if the function "hasPK()" returns false, getFK returns a
	 * non-negative (valid) value.
	 ***************************************************************** */
	public String[] getFkNames()
	{
		// Returns the null fkNames constant, so callers get no array to iterate.
		return fkNames;
	}

 	public int getFK(int i)
	{
	    // Ignores i and returns 0 for any index; since getFkNames returns null, there is no
	    // foreign-key name to pair it with.
	    return  0;
	}

	/** *****************************************************************
	 * Returns an array of fields that are FKs here and are PKs in
	 * child blocks.
	 *
	 * NOTE: the index into this array is the same as the index into
	 *       the getFkNames() array.
	 *
	 * This Block has NO FK fields that are PKs in children blocks - so
	 * null is returned.
	 * ***************************************************************** */
	public String[]  getChildFKs()
	{
		return childFKs;
	}

	/** ********************************************************************
	* Methods to compare two blocks
	*
	* isEqual - compare every field and return true if ALL are exactly equal
    * compare - look at every field and report any differences.
	 ********************************************************************* */
	public boolean  isEqual(Application compBlock_)
	{
        // Checks fields in write order and returns false at the first difference, so later fields
        // are not examined. Strings are compared through this object's equals, which needs this
        // side non-null, and compBlock_ itself must be non-null because its fields are read
        // directly.
        if ( !name.equals(compBlock_.name) )
		{
			return false;
	    }
		if ( !updateServer.equals(compBlock_.updateServer) )
		{
			return false;
	    }
		if ( !versionJar.equals(compBlock_.versionJar) )
		{
			return false;
	    }
		if ( !version.equals(compBlock_.version) )
		{
			return false;
	    }
		if ( !image.equals(compBlock_.image) )
		{
			return false;
	    }
		if ( !bgWinSize.equals(compBlock_.bgWinSize) )
		{
			return false;
	    }
		if ( !bgWinText.equals(compBlock_.bgWinText) )
		{
			return false;
	    }
		if ( !bgWinTextFont.equals(compBlock_.bgWinTextFont) )
		{
			return false;
	    }
		if ( !bgWinTextColor.equals(compBlock_.bgWinTextColor) )
		{
			return false;
	    }
		if ( !bgWinColor.equals(compBlock_.bgWinColor) )
		{
			return false;
	    }
		if ( !bgWinGraphic.equals(compBlock_.bgWinGraphic) )
		{
			return false;
	    }
		if ( !bgWinTexture.equals(compBlock_.bgWinTexture) )
		{
			return false;
	    }
		if ( !preInstallClassName.equals(compBlock_.preInstallClassName) )
		{
			return false;
	    }
		if ( !postInstallClassName.equals(compBlock_.postInstallClassName) )
		{
			return false;
	    }
		if ( !locationFile.equals(compBlock_.locationFile) )
		{
			return false;
	    }
        // Primitive fields compare by value.
        if ( useFeatureSet != compBlock_.useFeatureSet )
		{
            return false;
		}
		if ( appJavaVersion != compBlock_.appJavaVersion )
		{
            return false;
		}
		if ( !entitlementID.equals(compBlock_.entitlementID) )
		{
			return false;
	    }
        // Each nested FileDescription decides its own equality through its isEqual.
        if ( !imageFile.isEqual(compBlock_.imageFile) )
		{
			return false;
		}
		if ( !bgWinGraphicFile.isEqual(compBlock_.bgWinGraphicFile) )
		{
			return false;
		}
		if ( !bgWinTextureFile.isEqual(compBlock_.bgWinTextureFile) )
		{
			return false;
		}
        if ( !preInstallClassFile.isEqual(compBlock_.preInstallClassFile) )
		{
			return false;
		}
		if ( !postInstallClassFile.isEqual(compBlock_.postInstallClassFile) )
		{
			return false;
		}
		// All five arrays share this rule: two nulls count as equal, and one null against a
		// non-null array is a difference. Two non-null arrays must match in length and then
		// element by element in index order. Two empty arrays are equal because the loop never
		// runs.
		if((features == null) && ( compBlock_.features != null) )
		{
			return false;
	    }
	    else if ((features != null) && ( compBlock_.features == null) )
	    {
			return false;
		}
	    else if ( (features != null) && ( compBlock_.features != null ) )
	    {
		    if ( features.length != compBlock_.features.length )
		    {
			    return false;
		    }
		    else
		    {
				for(int i=0; i< features.length; i++)
			    {
					// Elements are compared by position, so the same elements in another order
					// make the blocks unequal.
					if ( features[i].isEqual(compBlock_.features[i]) == false )
			        {
				        return false;
					}
			    }
			}
		}
		if((targetDirectories == null) && ( compBlock_.targetDirectories != null) )
		{
			return false;
	    }
	    else if ((targetDirectories != null) && ( compBlock_.targetDirectories == null) )
	    {
			return false;
		}
	    else if ( (targetDirectories != null) && ( compBlock_.targetDirectories != null ) )
	    {
		    if ( targetDirectories.length != compBlock_.targetDirectories.length )
		    {
			    return false;
		    }
		    else
		    {
				for(int i=0; i< targetDirectories.length; i++)
			    {
					if ( targetDirectories[i].isEqual(compBlock_.targetDirectories[i]) == false )
			        {
				        return false;
					}
			    }
			}
		}
		if((bundledVMs == null) && ( compBlock_.bundledVMs != null) )
		{
			return false;
	    }
	    else if ((bundledVMs != null) && ( compBlock_.bundledVMs == null) )
	    {
			return false;
		}
	    else if ( (bundledVMs != null) && ( compBlock_.bundledVMs != null ) )
	    {
		    if ( bundledVMs.length != compBlock_.bundledVMs.length )
		    {
			    return false;
		    }
		    else
		    {
				for(int i=0; i< bundledVMs.length; i++)
			    {
					if ( bundledVMs[i].isEqual(compBlock_.bundledVMs[i]) == false )
			        {
				        return false;
					}
			    }
			}
		}
		if((cleanupFiles == null) && ( compBlock_.cleanupFiles != null) )
		{
			return false;
	    }
	    else if ((cleanupFiles != null) && ( compBlock_.cleanupFiles == null) )
	    {
			return false;
		}
	    else if ( (cleanupFiles != null) && ( compBlock_.cleanupFiles != null ) )
	    {
		    if ( cleanupFiles.length != compBlock_.cleanupFiles.length )
		    {
			    return false;
		    }
		    else
		    {
				for(int i=0; i< cleanupFiles.length; i++)
			    {
					if ( cleanupFiles[i].isEqual(compBlock_.cleanupFiles[i]) == false )
			        {
				        return false;
					}
			    }
			}
		}
		if((cleanupFeatures == null) && ( compBlock_.cleanupFeatures != null) )
		{
			return false;
	    }
	    else if ((cleanupFeatures != null) && ( compBlock_.cleanupFeatures == null) )
	    {
			return false;
		}
	    else if ( (cleanupFeatures != null) && ( compBlock_.cleanupFeatures != null ) )
	    {
		    if ( cleanupFeatures.length != compBlock_.cleanupFeatures.length )
		    {
			    return false;
		    }
		    else
		    {
				for(int i=0; i< cleanupFeatures.length; i++)
			    {
					if ( cleanupFeatures[i].isEqual(compBlock_.cleanupFeatures[i]) == false )
			        {
				        return false;
					}
			    }
			}
		}


		// Reached only when every scalar, every nested FileDescription and all five arrays
		// matched.
		return true;
	}

	public void    compare(PrintWriter pw, Application compBlock_)
	{
        // Unlike isEqual, compare keeps going after a difference, so one call reports every
        // mismatch it finds. A differing scalar prints its name, then '<' with this block's value
        // and '>' with compBlock_'s value.
        pw.println("Comparing block type: " + getBlockType() );

        if ( !name.equals(compBlock_.name) )
		{
		    pw.println("  name Differs:");
		    pw.println("   <" + name);
		    pw.println("   >" + compBlock_.name );
	    }
		if ( !updateServer.equals(compBlock_.updateServer) )
		{
		    pw.println("  updateServer Differs:");
		    pw.println("   <" + updateServer);
		    pw.println("   >" + compBlock_.updateServer );
	    }
		if ( !versionJar.equals(compBlock_.versionJar) )
		{
		    pw.println("  versionJar Differs:");
		    pw.println("   <" + versionJar);
		    pw.println("   >" + compBlock_.versionJar );
	    }
		if ( !version.equals(compBlock_.version) )
		{
		    pw.println("  version Differs:");
		    pw.println("   <" + version);
		    pw.println("   >" + compBlock_.version );
	    }
		if ( !image.equals(compBlock_.image) )
		{
		    pw.println("  image Differs:");
		    pw.println("   <" + image);
		    pw.println("   >" + compBlock_.image );
	    }
		if ( !bgWinSize.equals(compBlock_.bgWinSize) )
		{
		    pw.println("  bgWinSize Differs:");
		    pw.println("   <" + bgWinSize);
		    pw.println("   >" + compBlock_.bgWinSize );
	    }
		if ( !bgWinText.equals(compBlock_.bgWinText) )
		{
		    pw.println("  bgWinText Differs:");
		    pw.println("   <" + bgWinText);
		    pw.println("   >" + compBlock_.bgWinText );
	    }
		if ( !bgWinTextFont.equals(compBlock_.bgWinTextFont) )
		{
		    pw.println("  bgWinTextFont Differs:");
		    pw.println("   <" + bgWinTextFont);
		    pw.println("   >" + compBlock_.bgWinTextFont );
	    }
		if ( !bgWinTextColor.equals(compBlock_.bgWinTextColor) )
		{
		    pw.println("  bgWinTextColor Differs:");
		    pw.println("   <" + bgWinTextColor);
		    pw.println("   >" + compBlock_.bgWinTextColor );
	    }
		if ( !bgWinColor.equals(compBlock_.bgWinColor) )
		{
		    pw.println("  bgWinColor Differs:");
		    pw.println("   <" + bgWinColor);
		    pw.println("   >" + compBlock_.bgWinColor );
	    }
		if ( !bgWinGraphic.equals(compBlock_.bgWinGraphic) )
		{
		    pw.println("  bgWinGraphic Differs:");
		    pw.println("   <" + bgWinGraphic);
		    pw.println("   >" + compBlock_.bgWinGraphic );
	    }
		if ( !bgWinTexture.equals(compBlock_.bgWinTexture) )
		{
		    pw.println("  bgWinTexture Differs:");
		    pw.println("   <" + bgWinTexture);
		    pw.println("   >" + compBlock_.bgWinTexture );
	    }
		if ( !preInstallClassName.equals(compBlock_.preInstallClassName) )
		{
		    pw.println("  preInstallClassName Differs:");
		    pw.println("   <" + preInstallClassName);
		    pw.println("   >" + compBlock_.preInstallClassName );
	    }
		if ( !postInstallClassName.equals(compBlock_.postInstallClassName) )
		{
		    pw.println("  postInstallClassName Differs:");
		    pw.println("   <" + postInstallClassName);
		    pw.println("   >" + compBlock_.postInstallClassName );
	    }
		if ( !locationFile.equals(compBlock_.locationFile) )
		{
		    pw.println("  locationFile Differs:");
		    pw.println("   <" + locationFile);
		    pw.println("   >" + compBlock_.locationFile );
	    }
        // Primitives print through string concatenation, giving for example '   <true' and '
        // >false' for useFeatureSet.
        if ( useFeatureSet != compBlock_.useFeatureSet )
		{
		    pw.println("  useFeatureSet Differs:");
		    pw.println("   <" + useFeatureSet);
		    pw.println("   >" + compBlock_.useFeatureSet );
		}
		if ( appJavaVersion != compBlock_.appJavaVersion )
		{
		    pw.println("  appJavaVersion Differs:");
		    pw.println("   <" + appJavaVersion);
		    pw.println("   >" + compBlock_.appJavaVersion );
		}
		if ( !entitlementID.equals(compBlock_.entitlementID) )
		{
		    pw.println("  entitlementID Differs:");
		    pw.println("   <" + entitlementID);
		    pw.println("   >" + compBlock_.entitlementID );
	    }
	    // Nested members are compared unconditionally; what each one prints is decided by
	    // FileDescription.compare.
	    imageFile.compare(pw, compBlock_.imageFile);
		bgWinGraphicFile.compare(pw, compBlock_.bgWinGraphicFile);
		bgWinTextureFile.compare(pw, compBlock_.bgWinTextureFile);
		preInstallClassFile.compare(pw, compBlock_.preInstallClassFile);
		postInstallClassFile.compare(pw, compBlock_.postInstallClassFile);
		// When one side is null, the array references themselves are printed, so one line shows
		// 'null' and the other the array's default toString.
		if((features == null) && ( compBlock_.features != null) )
		{
            pw.println("  features Differs:");
		    pw.println("   <" + features);
		    pw.println("   >" + compBlock_.features );
	    }
	    else if ((features != null) && ( compBlock_.features == null) )
	    {
            pw.println("  features Differs:");
		    pw.println("   <" + features);
		    pw.println("   >" + compBlock_.features );
		}
	    else if ( (features != null) && ( compBlock_.features != null ) )
	    {
		    // Unequal lengths print only the counts, for example 'features Length mismatch:2 !=
		    // 3', and the elements of that array are not compared.
		    if ( features.length != compBlock_.features.length )
		    {
			    pw.println("  features Length mismatch:" + features.length +
				            " != " + compBlock_.features.length);
		    }
		    else
		    {
				// With equal lengths, each element pair is handed to the element's own compare.
				for(int i=0; i< features.length; i++)
			    {
					features[i].compare(pw, compBlock_.features[i]);
			    }
			}
		}
		// targetDirectories, bundledVMs, cleanupFiles and cleanupFeatures follow the same
		// three-way null and length logic as features.
		if((targetDirectories == null) && ( compBlock_.targetDirectories != null) )
		{
            pw.println("  targetDirectories Differs:");
		    pw.println("   <" + targetDirectories);
		    pw.println("   >" + compBlock_.targetDirectories );
	    }
	    else if ((targetDirectories != null) && ( compBlock_.targetDirectories == null) )
	    {
            pw.println("  targetDirectories Differs:");
		    pw.println("   <" + targetDirectories);
		    pw.println("   >" + compBlock_.targetDirectories );
		}
	    else if ( (targetDirectories != null) && ( compBlock_.targetDirectories != null ) )
	    {
		    if ( targetDirectories.length != compBlock_.targetDirectories.length )
		    {
			    pw.println("  targetDirectories Length mismatch:" + targetDirectories.length +
				            " != " + compBlock_.targetDirectories.length);
		    }
		    else
		    {
				for(int i=0; i< targetDirectories.length; i++)
			    {
					targetDirectories[i].compare(pw, compBlock_.targetDirectories[i]);
			    }
			}
		}
		if((bundledVMs == null) && ( compBlock_.bundledVMs != null) )
		{
            pw.println("  bundledVMs Differs:");
		    pw.println("   <" + bundledVMs);
		    pw.println("   >" + compBlock_.bundledVMs );
	    }
	    else if ((bundledVMs != null) && ( compBlock_.bundledVMs == null) )
	    {
            pw.println("  bundledVMs Differs:");
		    pw.println("   <" + bundledVMs);
		    pw.println("   >" + compBlock_.bundledVMs );
		}
	    else if ( (bundledVMs != null) && ( compBlock_.bundledVMs != null ) )
	    {
		    if ( bundledVMs.length != compBlock_.bundledVMs.length )
		    {
			    pw.println("  bundledVMs Length mismatch:" + bundledVMs.length +
				            " != " + compBlock_.bundledVMs.length);
		    }
		    else
		    {
				for(int i=0; i< bundledVMs.length; i++)
			    {
					bundledVMs[i].compare(pw, compBlock_.bundledVMs[i]);
			    }
			}
		}
		if((cleanupFiles == null) && ( compBlock_.cleanupFiles != null) )
		{
            pw.println("  cleanupFiles Differs:");
		    pw.println("   <" + cleanupFiles);
		    pw.println("   >" + compBlock_.cleanupFiles );
	    }
	    else if ((cleanupFiles != null) && ( compBlock_.cleanupFiles == null) )
	    {
            pw.println("  cleanupFiles Differs:");
		    pw.println("   <" + cleanupFiles);
		    pw.println("   >" + compBlock_.cleanupFiles );
		}
	    else if ( (cleanupFiles != null) && ( compBlock_.cleanupFiles != null ) )
	    {
		    if ( cleanupFiles.length != compBlock_.cleanupFiles.length )
		    {
			    pw.println("  cleanupFiles Length mismatch:" + cleanupFiles.length +
				            " != " + compBlock_.cleanupFiles.length);
		    }
		    else
		    {
				for(int i=0; i< cleanupFiles.length; i++)
			    {
					cleanupFiles[i].compare(pw, compBlock_.cleanupFiles[i]);
			    }
			}
		}
		if((cleanupFeatures == null) && ( compBlock_.cleanupFeatures != null) )
		{
            pw.println("  cleanupFeatures Differs:");
		    pw.println("   <" + cleanupFeatures);
		    pw.println("   >" + compBlock_.cleanupFeatures );
	    }
	    else if ((cleanupFeatures != null) && ( compBlock_.cleanupFeatures == null) )
	    {
            pw.println("  cleanupFeatures Differs:");
		    pw.println("   <" + cleanupFeatures);
		    pw.println("   >" + compBlock_.cleanupFeatures );
		}
	    else if ( (cleanupFeatures != null) && ( compBlock_.cleanupFeatures != null ) )
	    {
		    if ( cleanupFeatures.length != compBlock_.cleanupFeatures.length )
		    {
			    pw.println("  cleanupFeatures Length mismatch:" + cleanupFeatures.length +
				            " != " + compBlock_.cleanupFeatures.length);
		    }
		    else
		    {
				for(int i=0; i< cleanupFeatures.length; i++)
			    {
					cleanupFeatures[i].compare(pw, compBlock_.cleanupFeatures[i]);
			    }
			}
		}
	}




	/** **********************************************************************
	 * Methods to support IO of self
	 *
	 * writeBlock() with compression writes the content produced by
	 * writeBlockToByteArray(), so both must stay consistent with readBlock().
	 ********************************************************************* */
	public boolean writeBlock(PibFile pibFile, boolean compress)
	{
		boolean rc;

		// The compressed form is a length-prefixed, Xdr-compressed copy of writeBlockToByteArray's
		// output inside an opened block. The uncompressed form writes each field directly between
		// openblock and closeblock.
		if (compress == true)
		{
			// If openblock fails, the if below is skipped and the method falls through to return
			// false.
			rc = pibFile.openblock(getBlockType(), BLOCKVER);
			if(rc)
			{
				int sz = 0;
				try
				{
					// The whole body is serialized in memory first; the block header is already
					// open at this point.
					byte[] rawArray = writeBlockToByteArray();
					// A null array means one of the field writes returned false, so the method
					// reports false.
					if (rawArray == null)
						return false;
					// sz keeps the uncompressed length; closeblock receives this value, not the
					// compressed size.
					sz = rawArray.length;
					// Xdr.compress produces the bytes actually stored; readBlock reverses it with
					// Xdr.expand.
					byte[] cmpArray = Xdr.compress(rawArray);
					// The compressed length goes before the compressed bytes so that readBlock can
					// size its buffer with readInt before reading them.
					pibFile.getFile().writeInt(cmpArray.length);
					pibFile.getFile().write(cmpArray);
				}
				catch(Exception e)
				{
					// Any exception from serializing, compressing or writing becomes a false
					// result with nothing reported.
					return false;
				}

				// On the read side, a positive blockparm[1] selects the compressed path and is
				// handed to Xdr.expand with the compressed bytes.
				rc = pibFile.closeblock(sz);
				return rc;
			}
		}
		else
		{
			// The && chain runs left to right and stops at the first false, so a failed write
			// skips every later field and closeblock. The field order and the length argument of
			// each writeString match writeBlockToByteArray, and the order matches both readBlock
			// methods.
			rc = pibFile.openblock(getBlockType(), BLOCKVER) &&
         Xdr.writeString(pibFile.getFile(), name,240) &&
         Xdr.writeString(pibFile.getFile(), updateServer,120) &&
         Xdr.writeString(pibFile.getFile(), versionJar,1024) &&
         Xdr.writeString(pibFile.getFile(), version,120) &&
         Xdr.writeString(pibFile.getFile(), image,240) &&
         Xdr.writeString(pibFile.getFile(), bgWinSize,120) &&
         Xdr.writeString(pibFile.getFile(), bgWinText,1024) &&
         Xdr.writeString(pibFile.getFile(), bgWinTextFont,240) &&
         Xdr.writeString(pibFile.getFile(), bgWinTextColor,120) &&
         Xdr.writeString(pibFile.getFile(), bgWinColor,120) &&
         Xdr.writeString(pibFile.getFile(), bgWinGraphic,240) &&
         Xdr.writeString(pibFile.getFile(), bgWinTexture,240) &&
         Xdr.writeString(pibFile.getFile(), preInstallClassName,1024) &&
         Xdr.writeString(pibFile.getFile(), postInstallClassName,1024) &&
         Xdr.writeString(pibFile.getFile(), locationFile,1024) &&
         Xdr.writeBool(pibFile.getFile(), useFeatureSet) &&
         Xdr.writeInt(pibFile.getFile(), appJavaVersion) &&
         Xdr.writeString(pibFile.getFile(), entitlementID,1024) &&
         imageFile.writeBlock(pibFile) &&
         bgWinGraphicFile.writeBlock(pibFile) &&
         bgWinTextureFile.writeBlock(pibFile) &&
         preInstallClassFile.writeBlock(pibFile) &&
         postInstallClassFile.writeBlock(pibFile) &&
         FeatureDefinition.writeArray (pibFile, features) &&
         TargetDirectory.writeArray (pibFile, targetDirectories) &&
         BundledJavaVM.writeArray (pibFile, bundledVMs) &&
         CleanupFiles.writeArray (pibFile, cleanupFiles) &&
         CleanupFeature.writeArray (pibFile, cleanupFeatures) &&
         pibFile.closeblock();
		}
		// Also reached when compress is true but openblock returned false, so the result is false.
		return rc;
	}


	public byte[] writeBlockToByteArray()
	{
		// Serializes into memory so the compressed writer can measure and compress the whole body
		// before anything reaches the file.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(baos);

		// Same order and same Xdr arguments as the uncompressed writeBlock, but the nested blocks
		// and arrays use their DataOutputStream overloads instead of the PibFile ones.
		boolean rc = Xdr.writeString(s, name,240) &&
         Xdr.writeString(s, updateServer,120) &&
         Xdr.writeString(s, versionJar,1024) &&
         Xdr.writeString(s, version,120) &&
         Xdr.writeString(s, image,240) &&
         Xdr.writeString(s, bgWinSize,120) &&
         Xdr.writeString(s, bgWinText,1024) &&
         Xdr.writeString(s, bgWinTextFont,240) &&
         Xdr.writeString(s, bgWinTextColor,120) &&
         Xdr.writeString(s, bgWinColor,120) &&
         Xdr.writeString(s, bgWinGraphic,240) &&
         Xdr.writeString(s, bgWinTexture,240) &&
         Xdr.writeString(s, preInstallClassName,1024) &&
         Xdr.writeString(s, postInstallClassName,1024) &&
         Xdr.writeString(s, locationFile,1024) &&
         Xdr.writeBool(s, useFeatureSet) &&
         Xdr.writeInt(s, appJavaVersion) &&
         Xdr.writeString(s, entitlementID,1024) &&
         imageFile.writeBlock(s) &&
         bgWinGraphicFile.writeBlock(s) &&
         bgWinTextureFile.writeBlock(s) &&
         preInstallClassFile.writeBlock(s) &&
         postInstallClassFile.writeBlock(s) &&
         FeatureDefinition.writeArray (s, features) &&
         TargetDirectory.writeArray (s, targetDirectories) &&
         BundledJavaVM.writeArray (s, bundledVMs) &&
         CleanupFiles.writeArray (s, cleanupFiles) &&
         CleanupFeature.writeArray (s, cleanupFeatures);
		// Failure is signalled by returning null, not by an exception, and writeBlock checks for
		// that null.
		if (rc)
		{
        	try
        	{
            	// toByteArray returns a copy of everything written to baos so far.
            	return baos.toByteArray();
            }
            catch (Exception e)
            {
			}
		}
		return null;
	}


	public boolean writeBlock(PibFile pibFile)
	{
		// Writing without the flag gives the uncompressed form.
		return writeBlock(pibFile, false);
	}


	public boolean readBlock(PibFile pibFile, int[] blockparm)
	{
		// if the block is compressed (block size > 0)
		if (blockparm[1] > 0)
		{
			// For a compressed block the stream holds an int length followed by that many
			// compressed bytes, and blockparm[1] is passed to Xdr.expand along with them.
			try
			{
				// This int is the compressed length that writeBlock put before the compressed
				// bytes.
				int len = pibFile.getFile().readInt();
				// A negative len makes this allocation throw, and the catch below turns that into
				// a reported error and false.
				byte arr[] = new byte[len];
				pibFile.getFile().read(arr, 0, len);
				// rawData is the uncompressed body, laid out as writeBlockToByteArray produced it.
				byte[] rawData = Xdr.expand(arr, blockparm[1]);
				ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
				DataInputStream s = new DataInputStream(bais);
				// readBlock(DataInputStream, int) sets _READVERSION_ from blockparm[2] and reports
				// its own failures by returning false, so parse errors inside compressed data end
				// as false rather than as an exception.
				return readBlock(s, blockparm[2]);
			}
			catch (Exception ioe)
        	{
	        	// Reached for failures while reading the length or the bytes, or inside
	        	// Xdr.expand. showError receives the block name and the exception.
	        	InstallFile_file.showError("Application", "readBlock Error: ", ioe );
	        	return  false;
			}
		}

        // Set before the switch so that the error messages below can name the version that was
        // found.
        _READVERSION_ = blockparm[2];

		// Only version 9 has a layout here; any other version reaches the default case.
		switch (_READVERSION_)
		{
			case(9):
			{
				try
				{
						// Fields are read in write order and assigned as they go, so a failure
						// partway through leaves the earlier fields with new values and the later
						// ones with their previous values.
						name = Xdr.readString(pibFile.getFile());
						updateServer = Xdr.readString(pibFile.getFile());
						versionJar = Xdr.readString(pibFile.getFile());
						version = Xdr.readString(pibFile.getFile());
						image = Xdr.readString(pibFile.getFile());
						bgWinSize = Xdr.readString(pibFile.getFile());
						bgWinText = Xdr.readString(pibFile.getFile());
						bgWinTextFont = Xdr.readString(pibFile.getFile());
						bgWinTextColor = Xdr.readString(pibFile.getFile());
						bgWinColor = Xdr.readString(pibFile.getFile());
						bgWinGraphic = Xdr.readString(pibFile.getFile());
						bgWinTexture = Xdr.readString(pibFile.getFile());
						preInstallClassName = Xdr.readString(pibFile.getFile());
						postInstallClassName = Xdr.readString(pibFile.getFile());
						locationFile = Xdr.readString(pibFile.getFile());
						// The flag and the int sit between locationFile and entitlementID, as in
						// both writers.
						useFeatureSet = Xdr.readBool(pibFile.getFile());
						appJavaVersion = Xdr.readInt(pibFile.getFile());
						entitlementID = Xdr.readString(pibFile.getFile());
                        // Each FileDescription is built by its reading constructor, which consumes
                        // its own part of the stream in turn.
                        imageFile = new FileDescription( pibFile );
						bgWinGraphicFile = new FileDescription( pibFile );
						bgWinTextureFile = new FileDescription( pibFile );
                        preInstallClassFile = new FileDescription( pibFile );
						postInstallClassFile = new FileDescription( pibFile );
						// Each readArray result replaces the current array outright.
						features = FeatureDefinition.readArray(pibFile);
						targetDirectories = TargetDirectory.readArray(pibFile);
						bundledVMs = BundledJavaVM.readArray(pibFile);
						cleanupFiles = CleanupFiles.readArray(pibFile);
						cleanupFeatures = CleanupFeature.readArray(pibFile);

						// Success returns directly from inside the try.
						return true;
					}
					catch( IllegalArgumentException e)
					{
						// An IllegalArgumentException from a nested read is rethrown unchanged so
						// that its message is not wrapped a second time.
						throw e;
					}
					catch( Exception e)
					{
						// Any other exception becomes an IllegalArgumentException carrying the
						// version and the original message.
						throw new IllegalArgumentException("Error reading block: Application (Ver. " +
							_READVERSION_  + ") " + e.getMessage());
					}
				}

				default:
				{
					// Versions other than 9, such as a block stamped 8 or 10, stop here before any
					// field is read, though _READVERSION_ already holds the rejected value.
					throw new IllegalArgumentException("Unsupported Version (" + _READVERSION_ +
						") encountered in block: Application");
				}
			}// end switch
		}



		/**
		 * Reads the same field layout from an in-memory stream, the expanded body of a compressed
		 * block. Unlike the PibFile variant it does not throw for read or version errors: the
		 * outer catch reports them through showError and returns false.
		 */
		public boolean readBlock(DataInputStream in, int ver)
		{
			try
			{
				_READVERSION_ = ver;
				switch (_READVERSION_)
				{
					case(9):
					{
					try
					{
						// Same field order as the PibFile reader, read from the expanded buffer.
						name = Xdr.readString(in);
						updateServer = Xdr.readString(in);
						versionJar = Xdr.readString(in);
						version = Xdr.readString(in);
						image = Xdr.readString(in);
						bgWinSize = Xdr.readString(in);
						bgWinText = Xdr.readString(in);
						bgWinTextFont = Xdr.readString(in);
						bgWinTextColor = Xdr.readString(in);
						bgWinColor = Xdr.readString(in);
						bgWinGraphic = Xdr.readString(in);
						bgWinTexture = Xdr.readString(in);
						preInstallClassName = Xdr.readString(in);
						postInstallClassName = Xdr.readString(in);
						locationFile = Xdr.readString(in);
						useFeatureSet = Xdr.readBool(in);
						appJavaVersion = Xdr.readInt(in);
						entitlementID = Xdr.readString(in);
						// Each FileDescription is created empty and then filled from the stream by
						// its readBlock(in), which keeps the stream position in step with the
						// writer.
						imageFile = new FileDescription();
						imageFile.readBlock(in);
						bgWinGraphicFile = new FileDescription();
						bgWinGraphicFile.readBlock(in);
						bgWinTextureFile = new FileDescription();
						bgWinTextureFile.readBlock(in);
						preInstallClassFile = new FileDescription();
						preInstallClassFile.readBlock(in);
						postInstallClassFile = new FileDescription();
						postInstallClassFile.readBlock(in);
						// Arrays come last, in the order features, targetDirectories, bundledVMs,
						// cleanupFiles, cleanupFeatures.
						features = FeatureDefinition.readArray(in);
						targetDirectories = TargetDirectory.readArray(in);
						bundledVMs = BundledJavaVM.readArray(in);
						cleanupFiles = CleanupFiles.readArray(in);
						cleanupFeatures = CleanupFeature.readArray(in);

						// break leads to the return true after the switch.
						break;
					}
					catch( IllegalArgumentException e)
					{
						// Rethrown and wrapped exceptions both land in the outer catch below, so
						// any Exception raised while reading ends as false for the caller.
						throw e;
					}
					catch( Exception e)
					{
						throw new IllegalArgumentException("Error reading block: Application (Ver. " +
							_READVERSION_  + ") " + e.getMessage());
					}
				}

				default:
				{
					// An unsupported version also ends as false through the outer catch, after
					// showError reports it.
					throw new IllegalArgumentException("Unsupported Version (" + _READVERSION_ +
						") encountered in block: Application");
				}
			}// end switch
			// Reached only through the break in case 9.
			return true;
			}
			catch (Exception e)
			{
				InstallFile_file.showError("Application", "readBlock Error: ", e );
				return  false;
			}
		}



	/** *****************************************************************
       * Methods to support debugging
	 ***************************************************************** */
	public boolean  dumpBlock(PrintWriter dumpFile)
	{
        try
        {
    		// Prints every field and nested block in write order. Any exception, such as one from
    		// a null array or element, stops the dump and gives false.
    		dumpFile.println("Dumping Block: " + getBlockType() );

    		dumpFile.println("   name=" + name );
		dumpFile.println("   updateServer=" + updateServer );
    		dumpFile.println("   versionJar=" + versionJar );
    		dumpFile.println("   version=" + version );
    		dumpFile.println("   image=" + image );
    		dumpFile.println("   bgWinSize=" + bgWinSize );
    		dumpFile.println("   bgWinText=" + bgWinText );
    		dumpFile.println("   bgWinTextFont=" + bgWinTextFont );
    		dumpFile.println("   bgWinTextColor=" + bgWinTextColor );
    		dumpFile.println("   bgWinColor=" + bgWinColor );
    		dumpFile.println("   bgWinGraphic=" + bgWinGraphic );
    		dumpFile.println("   bgWinTexture=" + bgWinTexture );
    		dumpFile.println("   preInstallClassName=" + preInstallClassName );
    		dumpFile.println("   postInstallClassName=" + postInstallClassName );
    		dumpFile.println("   locationFile=" + locationFile );
    		dumpFile.println("   useFeatureSet=" + useFeatureSet );
    		dumpFile.println("   appJavaVersion=" + appJavaVersion );
    		dumpFile.println("   entitlementID=" + entitlementID );

    		// Each nested FileDescription prints itself; the boolean its dumpBlock returns is not
    		// used.
    		imageFile.dumpBlock(dumpFile);
    		bgWinGraphicFile.dumpBlock(dumpFile);
		bgWinTextureFile.dumpBlock(dumpFile);
    		preInstallClassFile.dumpBlock(dumpFile);
    		postInstallClassFile.dumpBlock(dumpFile);
    		dumpFile.println("   features[]=");
    		// Each element is preceded by an index header such as 'Element [0 ]:' and then dumps
    		// itself.
    		for(int i=0; i< features.length; i++ )
    		{
        		dumpFile.println("Element [" + i + " ]:");
        		features[i].dumpBlock(dumpFile);
    		}
    		dumpFile.println("   targetDirectories[]=");
    		for(int i=0; i< targetDirectories.length; i++ )
    		{
        		dumpFile.println("Element [" + i + " ]:");
        		targetDirectories[i].dumpBlock(dumpFile);
    		}
    		dumpFile.println("   bundledVMs[]=");
    		for(int i=0; i< bundledVMs.length; i++ )
    		{
        		dumpFile.println("Element [" + i + " ]:");
        		bundledVMs[i].dumpBlock(dumpFile);
    		}
    		dumpFile.println("   cleanupFiles[]=");
    		for(int i=0; i< cleanupFiles.length; i++ )
    		{
        		dumpFile.println("Element [" + i + " ]:");
        		cleanupFiles[i].dumpBlock(dumpFile);
    		}
    		dumpFile.println("   cleanupFeatures[]=");
    		for(int i=0; i< cleanupFeatures.length; i++ )
    		{
        		dumpFile.println("Element [" + i + " ]:");
        		cleanupFeatures[i].dumpBlock(dumpFile);
    		}



        }
        catch (Exception e)
        {
	        return false;
		}

		return true;
	}

	/** *******************************************************************
       * StateEditable Implementation
       ******************************************************************** */

	public void  storeState(Hashtable state)
	{
        // Keys are the field names. java.util.Hashtable rejects null values with
        // NullPointerException, so every field stored here and every array element must be
        // non-null.
        state.put("name",name);
        state.put("updateServer",updateServer);
        state.put("versionJar",versionJar);
        state.put("version",version);
        state.put("image",image);
        state.put("bgWinSize",bgWinSize);
        state.put("bgWinText",bgWinText);
        state.put("bgWinTextFont",bgWinTextFont);
        state.put("bgWinTextColor",bgWinTextColor);
        state.put("bgWinColor",bgWinColor);
        state.put("bgWinGraphic",bgWinGraphic);
        state.put("bgWinTexture",bgWinTexture);
        state.put("preInstallClassName",preInstallClassName);
        state.put("postInstallClassName",postInstallClassName);
        state.put("locationFile",locationFile);
        // Primitives are boxed so that restoreState can cast them back to Boolean and Integer.
        state.put("useFeatureSet",Boolean.valueOf(useFeatureSet));
        state.put("appJavaVersion",Integer.valueOf(appJavaVersion));
        state.put("entitlementID",entitlementID);
        // FileDescription objects and array elements are stored by reference, not copied. The
        // snapshot records which objects were held, not their inner contents.
        state.put("imageFile",imageFile);
        state.put("bgWinGraphicFile",bgWinGraphicFile);
		state.put("bgWinTextureFile",bgWinTextureFile);
        state.put("preInstallClassFile",preInstallClassFile);
		state.put("postInstallClassFile",postInstallClassFile);
        // Each array is flattened into a count key NUM__<field> and one key <field>_<index> per
        // element; two features give the keys NUM__features = 2, features_0 and features_1.
        state.put("NUM__features", Integer.valueOf(features.length));

        for(int i=0; i<features.length; i++)
        {
            // Elements go in by index so that restoreState can put each one back in the same slot.
            state.put("features_" + i, features[i]);
        }
        state.put("NUM__targetDirectories", Integer.valueOf(targetDirectories.length));

        for(int i=0; i<targetDirectories.length; i++)
        {
            state.put("targetDirectories_" + i, targetDirectories[i]);
        }
        state.put("NUM__bundledVMs", Integer.valueOf(bundledVMs.length));

        for(int i=0; i<bundledVMs.length; i++)
        {
            state.put("bundledVMs_" + i, bundledVMs[i]);
        }
        state.put("NUM__cleanupFiles", Integer.valueOf(cleanupFiles.length));

        for(int i=0; i<cleanupFiles.length; i++)
        {
            state.put("cleanupFiles_" + i, cleanupFiles[i]);
        }
        state.put("NUM__cleanupFeatures", Integer.valueOf(cleanupFeatures.length));

        for(int i=0; i<cleanupFeatures.length; i++)
        {
            state.put("cleanupFeatures_" + i, cleanupFeatures[i]);
        }

	}



	public void  restoreState(Hashtable state)
	{
        // Applies a Hashtable built by storeState. javax.swing.undo.StateEdit drops keys whose
        // values are equal in its before and after snapshots, so any key may be missing, and a
        // missing key leaves that field as it is.
        Object obj = null;

		obj = state.get("name");
        if ( obj != null )
		{
			// Casts assume the types storeState put in; a value of another type throws
			// ClassCastException.
			setName((String) obj);
		}

		obj = state.get("updateServer");
        if ( obj != null )
		{
			setUpdateServer((String) obj);
		}

		obj = state.get("versionJar");
        if ( obj != null )
		{
			setVersionJar((String) obj);
		}

		obj = state.get("version");
        if ( obj != null )
		{
			setVersion((String) obj);
		}

		obj = state.get("image");
        if ( obj != null )
		{
			setImage((String) obj);
		}

		obj = state.get("bgWinSize");
        if ( obj != null )
		{
			setBgWinSize((String) obj);
		}

		obj = state.get("bgWinText");
        if ( obj != null )
		{
			setBgWinText((String) obj);
		}

		obj = state.get("bgWinTextFont");
        if ( obj != null )
		{
			setBgWinTextFont((String) obj);
		}

		obj = state.get("bgWinTextColor");
        if ( obj != null )
		{
			setBgWinTextColor((String) obj);
		}

		obj = state.get("bgWinColor");
        if ( obj != null )
		{
			setBgWinColor((String) obj);
		}

		obj = state.get("bgWinGraphic");
        if ( obj != null )
		{
			setBgWinGraphic((String) obj);
		}

		obj = state.get("bgWinTexture");
        if ( obj != null )
		{
			setBgWinTexture((String) obj);
		}

		obj = state.get("preInstallClassName");
        if ( obj != null )
		{
			setPreInstallClassName((String) obj);
		}

		obj = state.get("postInstallClassName");
        if ( obj != null )
		{
			setPostInstallClassName((String) obj);
		}

		obj = state.get("locationFile");
        if ( obj != null )
		{
			setLocationFile((String) obj);
		}

		obj = state.get("useFeatureSet");
        if ( obj != null )
		{
			// Unboxes the value back to the primitive that storeState boxed.
			setUseFeatureSet(((Boolean) obj).booleanValue());
		}

		obj = state.get("appJavaVersion");
        if ( obj != null )
		{
			setAppJavaVersion(((Integer) obj).intValue());
		}

		obj = state.get("entitlementID");
        if ( obj != null )
		{
			setEntitlementID((String) obj);
		}

		// Restoring a FileDescription puts back the stored object itself.
		obj = state.get("imageFile");
        if ( obj != null )
		{
			setImageFile((FileDescription) obj);
		}

		obj = state.get("bgWinGraphicFile");
        if ( obj != null )
		{
			setBgWinGraphicFile((FileDescription) obj);
		}

		obj = state.get("bgWinTextureFile");
        if ( obj != null )
		{
			setBgWinTextureFile((FileDescription) obj);
		}

		obj = state.get("preInstallClassFile");
        if ( obj != null )
		{
			setPreInstallClassFile((FileDescription) obj);
		}

		obj = state.get("postInstallClassFile");
        if ( obj != null )
		{
			setPostInstallClassFile((FileDescription) obj);
		}

	obj = state.get("NUM__features");
	//adjust the size of the features array
        if (obj != null )
        {
            // The stored count sets the new array length. Existing elements are copied into
            // indexes below both lengths, and any extra slots start null.
            int oldSize = ((Integer)obj).intValue();
                FeatureDefinition[] temp_Arr = new FeatureDefinition[oldSize];
                // For example, features = [A, B] with NUM__features = 4 gives [A, B, null, null];
                // with NUM__features = 1 it gives [A].
                for (int i = 0; i<temp_Arr.length; i++)
                {
                    if (i < features.length)
                    {
                      temp_Arr[i] = features[i];
                    }
                }
              // Resizing must come before the element loop so that setFeatures(i, ...) accepts
              // every index up to the restored count.
              features = temp_Arr;
            }
        // Each features_i key overwrites its slot: [A, B, null, null] with keys features_2 = C and
        // features_3 = D becomes [A, B, C, D]. A slot without a key keeps its copied or null
        // value.
        for(int i=0; i<features.length; i++ )
        {
            obj = state.get("features_" + i);
            if ( obj != null )
			{
				setFeatures(i, (FeatureDefinition) obj);
			}
	    }
	// targetDirectories, bundledVMs, cleanupFiles and cleanupFeatures are resized and then filled
	// in the same way as features.
	obj = state.get("NUM__targetDirectories");
	//adjust the size of the targetDirectories array
        if (obj != null )
        {
            int oldSize = ((Integer)obj).intValue();
                TargetDirectory[] temp_Arr = new TargetDirectory[oldSize];
                for (int i = 0; i<temp_Arr.length; i++)
                {
                    if (i < targetDirectories.length)
                    {
                      temp_Arr[i] = targetDirectories[i];
                    }
                }
              targetDirectories = temp_Arr;
            }
        for(int i=0; i<targetDirectories.length; i++ )
        {
            obj = state.get("targetDirectories_" + i);
            if ( obj != null )
			{
				setTargetDirectories(i, (TargetDirectory) obj);
			}
	    }
	obj = state.get("NUM__bundledVMs");
	//adjust the size of the bundledVMs array
        if (obj != null )
        {
            int oldSize = ((Integer)obj).intValue();
                BundledJavaVM[] temp_Arr = new BundledJavaVM[oldSize];
                for (int i = 0; i<temp_Arr.length; i++)
                {
                    if (i < bundledVMs.length)
                    {
                      temp_Arr[i] = bundledVMs[i];
                    }
                }
              bundledVMs = temp_Arr;
            }
        for(int i=0; i<bundledVMs.length; i++ )
        {
            obj = state.get("bundledVMs_" + i);
            if ( obj != null )
			{
				setBundledVMs(i, (BundledJavaVM) obj);
			}
	    }
	obj = state.get("NUM__cleanupFiles");
	//adjust the size of the cleanupFiles array
        if (obj != null )
        {
            int oldSize = ((Integer)obj).intValue();
                CleanupFiles[] temp_Arr = new CleanupFiles[oldSize];
                for (int i = 0; i<temp_Arr.length; i++)
                {
                    if (i < cleanupFiles.length)
                    {
                      temp_Arr[i] = cleanupFiles[i];
                    }
                }
              cleanupFiles = temp_Arr;
            }
        for(int i=0; i<cleanupFiles.length; i++ )
        {
            obj = state.get("cleanupFiles_" + i);
            if ( obj != null )
			{
				setCleanupFiles(i, (CleanupFiles) obj);
			}
	    }
	obj = state.get("NUM__cleanupFeatures");
	//adjust the size of the cleanupFeatures array
        if (obj != null )
        {
            int oldSize = ((Integer)obj).intValue();
                CleanupFeature[] temp_Arr = new CleanupFeature[oldSize];
                for (int i = 0; i<temp_Arr.length; i++)
                {
                    if (i < cleanupFeatures.length)
                    {
                      temp_Arr[i] = cleanupFeatures[i];
                    }
                }
              cleanupFeatures = temp_Arr;
            }
        for(int i=0; i<cleanupFeatures.length; i++ )
        {
            obj = state.get("cleanupFeatures_" + i);
            if ( obj != null )
			{
				setCleanupFeatures(i, (CleanupFeature) obj);
			}
	    }

	}


}
