package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibBlock;
import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.undo.StateEditable;

/**
 * Definition of a feature set
 */
public class FeatureSet implements PibBlock, StateEditable
{
	/** The feature set name */
	public String name = "My Feature Set";
	/** Feature set version of the form: [major].[minor].[build] */
	public String version = "0.0.0";
	/** Feature set group name (empty if no group) */
	public String group = "";
	/** Feature set priority */
	public int priority = 0;
	/** Name of application the feature set contains */
	public String appName = "";
	/** Full path name of the version.jar file - only applies if feature set is an application */
	public String versionJar = "";
	/** Full path name of the application jar file - only applies if feature set is an application */
	public String applicationJar = "";
	/** The minimum version of the application being installed that can be upgraded */
	public String minAppVersion = "";
	/** The maximum version of the application being installed that can be upgraded */
	public String maxAppVersion = "";
	/** HTML description of the selected feature */
	public String description = "";
	/** Name of the image file (relative to media directory) shown during installation when specific feature is being installed */
	public String image = "";
	/** The size of the background window */
	public String bgWinSize = "";
	/** The text to display in the background */
	public String bgWinText = "";
	/** The Java font string that specifies the font and style to use to display the text */
	public String bgWinTextFont = "";
	/** The color in which to display the text */
	public String bgWinTextColor = "";
	/** The color to use as the background if no graphic is specified or the graphic can't be loaded for some reason */
	public String bgWinColor = "";
	/** The name of the image file (relative to media directory) used for the background */
	public String bgWinGraphic = "";
	/** The texture to apply to the display window */
	public String bgWinTexture = "";
	/** The full Java class name of the pre install method
	 * Classname for installation class: com.lanlaza.install.installClass
	 */
	public String preInstallClassName = "";
	/** The full Java class name of the post install method
	 * Classname for installation class: com.lanlaza.install.installClass
	 */
	public String postInstallClassName = "";
	/** The Entitlement ID for this feature set */
	public String entitlementID = "";
	/** Dependency for this determine if this feature set can be installed */
	public Dependency dependencies = new Dependency();
	/** Description of a GIF, PNG, or JPEG image */
	public FileDescription imageFile = new FileDescription();
	/** Description of background graphic and texture files */
	public FileDescription bgWinGraphicFile = new FileDescription();
	/**
	 * Written, read, compared and stored right after bgWinGraphicFile, and that position is part
	 * of the block layout.
	 */
	public FileDescription bgWinTextureFile = new FileDescription();
	/** Pre/post install java class files */
	public FileDescription preInstallClassFile = new FileDescription();
	public FileDescription postInstallClassFile = new FileDescription();
	/** Array of features */
	public FeatureDefinition[] features = new FeatureDefinition[0];
	/** Array of target directories */
	public TargetDirectory[] targetDirectories = new TargetDirectory[0];


	// Foreign Key Field Names
	private static final String[] fkNames = null;

	// Foreign Key Field Names (for Child Tables)
	private static final String[] childFKs = null;

	/* The Current Block Version */
	public static final int BLOCKVER = 5;


	// The Version of the object read from a PIB file (-1 not read yet)
	private int _READVERSION_ = -1;


	/**
	 * Create a FeatureSet object and read it from the specified
	 * Install File.
	 * 
	 * @param pibFile Install File object
	 * @param blockparm block parameters array (from openBlock())
	 */
	public FeatureSet(PibFile pibFile, int[] blockparm)
	{
		// An uncompressed read failure leaves this constructor as an IllegalArgumentException. A
		// compressed read failure is reported by readBlock and returns false, which is thrown here
		// the same way, so no half-read object reaches the caller.
		if (!this.readBlock(pibFile, blockparm))
			throw new IllegalArgumentException("Error reading block: FeatureSet (Ver. " + blockparm[2] + ")");
	}
	
	/**
	 * Create a FeatureSet object default values set.
	 */
	public FeatureSet()
	{
	}
	
	/**
	 * Matches the block name passed to openblock in writeBlock.
	 */
	public String getBlockType()
	{
		return "FeatureSet";
	}
	
	
	/**
	 * Get the version number of the block contents that has been read into this
	 * block object.  The readBlock function must have been called for this
	 * object to get this value.
	 * 
	 * @return Block version number that has been read;  -1 if block
	 * has not been read into this block object yet.
	 */
	public int getReadVersion()
	{
		// Stays -1 for objects built with the no-argument constructor, and writeBlock never
		// changes it.
		return _READVERSION_;
	}
	
	
	// Setter Methods
	/** Set the feature set name */
	public void setName(String val_)
	{
		this.name = val_;
	}
	/** Set Feature set version of the form: [major].[minor].[build] */
	public void setVersion(String val_)
	{
		this.version = val_;
	}
	/** Set Feature set group name (empty if no group) */
	public void setGroup(String val_)
	{
		this.group = val_;
	}
	/** Set Feature set priority */
	public void setPriority(int val_)
	{
		this.priority = val_;
	}
	/** Set Name of application the feature set contains */
	public void setAppName(String val_)
	{
		this.appName = val_;
	}
	/** Set Full path name of the version.jar file - only applies if feature set is an application */
	public void setVersionJar(String val_)
	{
		this.versionJar = val_;
	}
	/** Set Full path name of the application jar file - only applies if feature set is an application */
	public void setApplicationJar(String val_)
	{
		this.applicationJar = val_;
	}
	/** Set The minimum version of the application being installed that can be upgraded */
	public void setMinAppVersion(String val_)
	{
		this.minAppVersion = val_;
	}
	/** Set The maximum version of the application being installed that can be upgraded */
	public void setMaxAppVersion(String val_)
	{
		this.maxAppVersion = val_;
	}
	/** Set HTML description of the selected feature */
	public void setDescription(String val_)
	{
		this.description = val_;
	}
	/** Set Name of the image file (relative to media directory) shown during installation when specific feature is being installed */
	public void setImage(String val_)
	{
		this.image = val_;
	}
	/** Set The size of the background window */
	public void setBgWinSize(String val_)
	{
		this.bgWinSize = val_;
	}
	/** Set The text to display in the background */
	public void setBgWinText(String val_)
	{
		this.bgWinText = val_;
	}
	/** Set The Java font string that specifies the font and style to use to display the text */
	public void setBgWinTextFont(String val_)
	{
		this.bgWinTextFont = val_;
	}
	/** Set The color in which to display the text */
	public void setBgWinTextColor(String val_)
	{
		this.bgWinTextColor = val_;
	}
	/** Set The color to use as the background if no graphic is specified or the graphic can't be loaded for some reason */
	public void setBgWinColor(String val_)
	{
		this.bgWinColor = val_;
	}
	/** Set The name of the image file (relative to media directory) used for the background */
	public void setBgWinGraphic(String val_)
	{
		this.bgWinGraphic = val_;
	}
	/** Set The texture to apply to the display window */
	public void setBgWinTexture(String val_)
	{
		this.bgWinTexture = val_;
	}
	/** Set The full Java class name of the pre install method */
	public void setPreInstallClassName(String val_)
	{
		this.preInstallClassName = val_;
	}
	/** Set The full Java class name of the post install method */
	public void setPostInstallClassName(String val_)
	{
		this.postInstallClassName = val_;
	}
	/** Set The Entitlement ID for this feature set */
	public void setEntitlementID(String val_)
	{
		this.entitlementID = val_;
	}
	/** Set dependency for this determine if this feature set can be installed */
	public void setDependencies(Dependency val_)
	{
		this.dependencies = val_;
	}
	/** Set Description of a GIF, PNG, or JPEG image */
	public void setImageFile(FileDescription val_)
	{
		this.imageFile = val_;
	}
	/** Set description of background graphic file */
	public void setBgWinGraphicFile(FileDescription val_)
	{
		this.bgWinGraphicFile = val_;
	}
	/** Set description of background texture file */
	public void setBgWinTextureFile(FileDescription val_)
	{
		this.bgWinTextureFile = val_;
	}
	/** Set description of pre install java class file */
	public void setPreInstallClassFile(FileDescription val_)
	{
		this.preInstallClassFile = val_;
	}
	/** Set description of post install java class file */
	public void setPostInstallClassFile(FileDescription val_)
	{
		this.postInstallClassFile = val_;
	}
	/** Set the all array of Features */
	public void setFeatures(FeatureDefinition[] val_)
	{
		// The array is kept as given, not copied, so later writes into the caller's array change
		// this object.
		this.features = val_;
	}
	/** 
	 * Set a specific index of Features
	 * 
	 * @param i Array index to set (0-based)
	 * @param val_ new value to set
	 * @throws ArrayIndexOutOfBoundsException if invalid array index is passed
	 */
	public void setFeatures(int i, FeatureDefinition val_) throws ArrayIndexOutOfBoundsException
	{
		// The array is never grown here; a different length needs
		// setFeatures(FeatureDefinition[]).
		if (i < 0 || i >= this.features.length)
			throw new ArrayIndexOutOfBoundsException();
		else
			this.features[i] = val_;
	}
	/** Set the all array of Target directories */
	public void setTargetDirectories(TargetDirectory[] val_)
	{
		this.targetDirectories = val_;
	}
	/** 
	 * Set a specific index of Target directories
	 * 
	 * @param i Array index to set (0-based)
	 * @param val_ new value to set
	 * @throws ArrayIndexOutOfBoundsException if invalid array index is passed
	 */
	public void setTargetDirectories(int i, TargetDirectory val_) throws ArrayIndexOutOfBoundsException
	{
		// The array is never grown here; a different length needs
		// setTargetDirectories(TargetDirectory[]).
		if (i < 0 || i >= this.targetDirectories.length)
			throw new ArrayIndexOutOfBoundsException();
		else
			this.targetDirectories[i] = val_;
	}
	// Getter Methods
	/** Get the feature set name */
	public String getName()
	{
		return this.name;
	}
	/** Get Feature set version of the form: [major].[minor].[build] */
	public String getVersion()
	{
		return this.version;
	}
	/** Get Feature set group name (empty if no group) */
	public String getGroup()
	{
		return this.group;
	}
	/** Get Feature set priority */
	public int getPriority()
	{
		return this.priority;
	}
	/** Get Name of application the feature set contains */
	public String getAppName()
	{
		return this.appName;
	}
	/** Get Full path name of the version.jar file - only applies if feature set is an application */
	public String getVersionJar()
	{
		return this.versionJar;
	}
	/** Get Full path name of the application jar file - only applies if feature set is an application */
	public String getApplicationJar()
	{
		return this.applicationJar;
	}
	/** Get The minimum version of the application being installed that can be upgraded */
	public String getMinAppVersion()
	{
		return this.minAppVersion;
	}
	/** Get The maximum version of the application being installed that can be upgraded */
	public String getMaxAppVersion()
	{
		return this.maxAppVersion;
	}
	/** Get HTML description of the selected feature */
	public String getDescription()
	{
		return this.description;
	}
	/** Get Name of the image file (relative to media directory) shown during installation when specific feature is being installed */
	public String getImage()
	{
		return this.image;
	}
	/** Get The size of the background window */
	public String getBgWinSize()
	{
		return this.bgWinSize;
	}
	/** Get The text to display in the background */
	public String getBgWinText()
	{
		return this.bgWinText;
	}
	/** Get The Java font string that specifies the font and style to use to display the text */
	public String getBgWinTextFont()
	{
		return this.bgWinTextFont;
	}
	/** Get The color in which to display the text */
	public String getBgWinTextColor()
	{
		return this.bgWinTextColor;
	}
	/** Get The color to use as the background if no graphic is specified or the graphic can't be loaded for some reason */
	public String getBgWinColor()
	{
		return this.bgWinColor;
	}
	/** Get The name of the image file (relative to media directory) used for the background */
	public String getBgWinGraphic()
	{
		return this.bgWinGraphic;
	}
	/** Get The texture to apply to the display window */
	public String getBgWinTexture()
	{
		return this.bgWinTexture;
	}
	/** Get The full Java class name of the pre install method */
	public String getPreInstallClassName()
	{
		return this.preInstallClassName;
	}
	/** Get The full Java class name of the post install method */
	public String getPostInstallClassName()
	{
		return this.postInstallClassName;
	}
	/** Get The Entitlement ID for this feature set */
	public String getEntitlementID()
	{
		return this.entitlementID;
	}
	/** Get dependency for this determine if this feature set can be installed */
	public Dependency getDependencies()
	{
		return this.dependencies;
	}
	/** Get Description of a GIF, PNG, or JPEG image */
	public FileDescription getImageFile()
	{
		return this.imageFile;
	}
	/** Get description of background graphic file */
	public FileDescription getBgWinGraphicFile()
	{
		return this.bgWinGraphicFile;
	}
	/** Get description of background texture file */
	public FileDescription getBgWinTextureFile()
	{
		return this.bgWinTextureFile;
	}
	/** Get description of pre install java class file */
	public FileDescription getPreInstallClassFile()
	{
		return this.preInstallClassFile;
	}
	/** Get description of post install java class file */
	public FileDescription getPostInstallClassFile()
	{
		return this.postInstallClassFile;
	}
	/** Get the entire Features array */
	public FeatureDefinition[] getFeatures()
	{
		// Returns the internal array itself, so element writes through it change this object.
		return this.features;
	}
	/** 
	 * Get a specific index of Features
	 * 
	 * @param i Array index to get (0-based)
	 * @return the FeatureDefinition object at the specified index
	 * @throws ArrayIndexOutOfBoundsException if invalid array index is passed
	 */
	public FeatureDefinition getFeatures(int i) throws ArrayIndexOutOfBoundsException
	{
		if (i < 0 || i >= this.features.length)
			throw new ArrayIndexOutOfBoundsException();
		else
			return this.features[i];
	}
	/** 
	 * Get the entire Target directories array
	 */
	public TargetDirectory[] getTargetDirectories()
	{
		// Returns the internal array itself, so element writes through it change this object.
		return this.targetDirectories;
	}
	/** 
	 * Get a specific index of Target directories
	 * 
	 * @param i Array index to get (0-based)
	 * @return the TargetDirectory object at the specified index.
	 * @throws ArrayIndexOutOfBoundsException if invalid array index is passed
	 */
	public TargetDirectory getTargetDirectories(int i) throws ArrayIndexOutOfBoundsException
	{
		if (i < 0 || i >= this.targetDirectories.length)
			throw new ArrayIndexOutOfBoundsException();
		else
			return this.targetDirectories[i];
	}	

	
	/**
	 * This block has no primary key. getPK returns -1, and getFK returns 0 for any index.
	 */
	public boolean hasPK()
	{
		return false;
	}
	
	public int getPK()
	{
		return -1;
	}
	/**
	 * Returns null because fkNames is null, so callers must handle null rather than an empty
	 * array.
	 */
	public String[] getFkNames()
	{
		return fkNames;
	}
	public int getFK(int i)
	{
		// If we have a PK at the block level, then this would be returned
		return 0;
	}
	/**
	 * Also returns null, because childFKs is null.
	 */
	public String[] getChildFKs()
	{
		return childFKs;
	}
	
	
	
	/**
	 * Field-by-field equality that stops at the first difference, while compare reports every
	 * difference. Strings are compared with equals called on this object, so a null field here
	 * throws NullPointerException, while a null only on compBlock_ counts as unequal. compBlock_
	 * must not be null.
	 */
	public boolean isEqual(FeatureSet compBlock_)
	{
		
	
		// Compare this.name with compBlock_.name
		if (this.name.equals(compBlock_.name) == false) 
		{
			return false;
		}
	
		// Compare this.version with compBlock_.version
		if (this.version.equals(compBlock_.version) == false) 
		{
			return false;
		}
	
		// Compare this.group with compBlock_.group
		if (this.group.equals(compBlock_.group) == false) 
		{
			return false;
		}
	
		// Compare this.priority with compBlock_.priority
		if (this.priority !=  compBlock_.priority) 
		{
			return false;
		}
	
		// Compare this.appName with compBlock_.appName
		if (this.appName.equals(compBlock_.appName) == false) 
		{
			return false;
		}
	
		// Compare this.versionJar with compBlock_.versionJar
		if (this.versionJar.equals(compBlock_.versionJar) == false) 
		{
			return false;
		}
	
		// Compare this.applicationJar with compBlock_.applicationJar
		if (this.applicationJar.equals(compBlock_.applicationJar) == false) 
		{
			return false;
		}
	
		// Compare this.minAppVersion with compBlock_.minAppVersion
		if (this.minAppVersion.equals(compBlock_.minAppVersion) == false) 
		{
			return false;
		}
	
		// Compare this.maxAppVersion with compBlock_.maxAppVersion
		if (this.maxAppVersion.equals(compBlock_.maxAppVersion) == false) 
		{
			return false;
		}
	
		// Compare this.description with compBlock_.description
		if (this.description.equals(compBlock_.description) == false) 
		{
			return false;
		}
	
		// Compare this.image with compBlock_.image
		if (this.image.equals(compBlock_.image) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinSize with compBlock_.bgWinSize
		if (this.bgWinSize.equals(compBlock_.bgWinSize) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinText with compBlock_.bgWinText
		if (this.bgWinText.equals(compBlock_.bgWinText) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinTextFont with compBlock_.bgWinTextFont
		if (this.bgWinTextFont.equals(compBlock_.bgWinTextFont) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinTextColor with compBlock_.bgWinTextColor
		if (this.bgWinTextColor.equals(compBlock_.bgWinTextColor) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinColor with compBlock_.bgWinColor
		if (this.bgWinColor.equals(compBlock_.bgWinColor) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinGraphic with compBlock_.bgWinGraphic
		if (this.bgWinGraphic.equals(compBlock_.bgWinGraphic) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinTexture with compBlock_.bgWinTexture
		if (this.bgWinTexture.equals(compBlock_.bgWinTexture) == false) 
		{
			return false;
		}
	
		// Compare this.preInstallClassName with compBlock_.preInstallClassName
		if (this.preInstallClassName.equals(compBlock_.preInstallClassName) == false) 
		{
			return false;
		}
	
		// Compare this.postInstallClassName with compBlock_.postInstallClassName
		if (this.postInstallClassName.equals(compBlock_.postInstallClassName) == false) 
		{
			return false;
		}
	
		// Compare this.entitlementID with compBlock_.entitlementID
		if (this.entitlementID.equals(compBlock_.entitlementID) == false) 
		{
			return false;
		}
	
		// Compare this.dependencies with compBlock_.dependencies
		if (this.dependencies.isEqual(compBlock_.dependencies) == false) 
		{
			return false;
		}
	
		// Compare this.imageFile with compBlock_.imageFile
		if (this.imageFile.isEqual(compBlock_.imageFile) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinGraphicFile with compBlock_.bgWinGraphicFile
		if (this.bgWinGraphicFile.isEqual(compBlock_.bgWinGraphicFile) == false) 
		{
			return false;
		}
	
		// Compare this.bgWinTextureFile with compBlock_.bgWinTextureFile
		if (this.bgWinTextureFile.isEqual(compBlock_.bgWinTextureFile) == false) 
		{
			return false;
		}
	
		// Compare this.preInstallClassFile with compBlock_.preInstallClassFile
		if (this.preInstallClassFile.isEqual(compBlock_.preInstallClassFile) == false) 
		{
			return false;
		}
	
		// Compare this.postInstallClassFile with compBlock_.postInstallClassFile
		if (this.postInstallClassFile.isEqual(compBlock_.postInstallClassFile) == false) 
		{
			return false;
		}
	
		// Compare this.features with compBlock_.features
		if (this.features == null && compBlock_.features != null) 
		{
			return false;
		}
		if (this.features != null && compBlock_.features == null) 
		{
			return false;
		}
		// Two null arrays count as equal. Elements are compared by position, so the same elements
		// in a different order are unequal. A null element in this array throws
		// NullPointerException.
		if (this.features != null && compBlock_.features != null) 
		{
			if (this.features.length != compBlock_.features.length) 
			{
				return false;
			}
			for (int i = 0; i < this.features.length; i++)
			{
				if (this.features[i].isEqual(compBlock_.features[i]) == false) 
				{
					return false;
				}
			}
		}
	
		// Compare this.targetDirectories with compBlock_.targetDirectories
		if (this.targetDirectories == null && compBlock_.targetDirectories != null) 
		{
			return false;
		}
		if (this.targetDirectories != null && compBlock_.targetDirectories == null) 
		{
			return false;
		}
		if (this.targetDirectories != null && compBlock_.targetDirectories != null) 
		{
			if (this.targetDirectories.length != compBlock_.targetDirectories.length) 
			{
				return false;
			}
			for (int i = 0; i < this.targetDirectories.length; i++)
			{
				if (this.targetDirectories[i].isEqual(compBlock_.targetDirectories[i]) == false) 
				{
					return false;
				}
			}
		}
	
	
		return true;
	}


	/**
	 * Compares this block with another FeatureSet block, writing any
	 * differences to the specified PrintWriter. 
	 * 
	 * @param pw PrintWriter stream to which any discrepancies should be written
	 * @param compBlock_ block to compare with this one
	 */
	public void compare(PrintWriter pw, FeatureSet compBlock_)
	{
		// Reports every differing field instead of stopping at the first one. Nested blocks and
		// array elements add their own output through their compare methods. Each difference is
		// printed as the field name, then this object's value after "<" and compBlock_'s after
		// ">". Example: names "A" and "B" print "  name Differs:", "   <A" and "   >B".
		pw.println("Comparing block type: FeatureSet");
		
	
		// Compare this.name with compBlock_.name
		if (this.name.equals(compBlock_.name) == false) 
		{
			pw.println("  name Differs:");
			pw.println("   <" + this.name);
			pw.println("   >" + compBlock_.name);
		}
	
		// Compare this.version with compBlock_.version
		if (this.version.equals(compBlock_.version) == false) 
		{
			pw.println("  version Differs:");
			pw.println("   <" + this.version);
			pw.println("   >" + compBlock_.version);
		}
	
		// Compare this.group with compBlock_.group
		if (this.group.equals(compBlock_.group) == false) 
		{
			pw.println("  group Differs:");
			pw.println("   <" + this.group);
			pw.println("   >" + compBlock_.group);
		}
	
		// Compare this.priority with compBlock_.priority
		if (this.priority !=  compBlock_.priority) 
		{
			pw.println("  priority Differs:");
			pw.println("   <" + this.priority);
			pw.println("   >" + compBlock_.priority);
		}
	
		// Compare this.appName with compBlock_.appName
		if (this.appName.equals(compBlock_.appName) == false) 
		{
			pw.println("  appName Differs:");
			pw.println("   <" + this.appName);
			pw.println("   >" + compBlock_.appName);
		}
	
		// Compare this.versionJar with compBlock_.versionJar
		if (this.versionJar.equals(compBlock_.versionJar) == false) 
		{
			pw.println("  versionJar Differs:");
			pw.println("   <" + this.versionJar);
			pw.println("   >" + compBlock_.versionJar);
		}
	
		// Compare this.applicationJar with compBlock_.applicationJar
		if (this.applicationJar.equals(compBlock_.applicationJar) == false) 
		{
			pw.println("  applicationJar Differs:");
			pw.println("   <" + this.applicationJar);
			pw.println("   >" + compBlock_.applicationJar);
		}
	
		// Compare this.minAppVersion with compBlock_.minAppVersion
		if (this.minAppVersion.equals(compBlock_.minAppVersion) == false) 
		{
			pw.println("  minAppVersion Differs:");
			pw.println("   <" + this.minAppVersion);
			pw.println("   >" + compBlock_.minAppVersion);
		}
	
		// Compare this.maxAppVersion with compBlock_.maxAppVersion
		if (this.maxAppVersion.equals(compBlock_.maxAppVersion) == false) 
		{
			pw.println("  maxAppVersion Differs:");
			pw.println("   <" + this.maxAppVersion);
			pw.println("   >" + compBlock_.maxAppVersion);
		}
	
		// Compare this.description with compBlock_.description
		if (this.description.equals(compBlock_.description) == false) 
		{
			pw.println("  description Differs:");
			pw.println("   <" + this.description);
			pw.println("   >" + compBlock_.description);
		}
	
		// Compare this.image with compBlock_.image
		if (this.image.equals(compBlock_.image) == false) 
		{
			pw.println("  image Differs:");
			pw.println("   <" + this.image);
			pw.println("   >" + compBlock_.image);
		}
	
		// Compare this.bgWinSize with compBlock_.bgWinSize
		if (this.bgWinSize.equals(compBlock_.bgWinSize) == false) 
		{
			pw.println("  bgWinSize Differs:");
			pw.println("   <" + this.bgWinSize);
			pw.println("   >" + compBlock_.bgWinSize);
		}
	
		// Compare this.bgWinText with compBlock_.bgWinText
		if (this.bgWinText.equals(compBlock_.bgWinText) == false) 
		{
			pw.println("  bgWinText Differs:");
			pw.println("   <" + this.bgWinText);
			pw.println("   >" + compBlock_.bgWinText);
		}
	
		// Compare this.bgWinTextFont with compBlock_.bgWinTextFont
		if (this.bgWinTextFont.equals(compBlock_.bgWinTextFont) == false) 
		{
			pw.println("  bgWinTextFont Differs:");
			pw.println("   <" + this.bgWinTextFont);
			pw.println("   >" + compBlock_.bgWinTextFont);
		}
	
		// Compare this.bgWinTextColor with compBlock_.bgWinTextColor
		if (this.bgWinTextColor.equals(compBlock_.bgWinTextColor) == false) 
		{
			pw.println("  bgWinTextColor Differs:");
			pw.println("   <" + this.bgWinTextColor);
			pw.println("   >" + compBlock_.bgWinTextColor);
		}
	
		// Compare this.bgWinColor with compBlock_.bgWinColor
		if (this.bgWinColor.equals(compBlock_.bgWinColor) == false) 
		{
			pw.println("  bgWinColor Differs:");
			pw.println("   <" + this.bgWinColor);
			pw.println("   >" + compBlock_.bgWinColor);
		}
	
		// Compare this.bgWinGraphic with compBlock_.bgWinGraphic
		if (this.bgWinGraphic.equals(compBlock_.bgWinGraphic) == false) 
		{
			pw.println("  bgWinGraphic Differs:");
			pw.println("   <" + this.bgWinGraphic);
			pw.println("   >" + compBlock_.bgWinGraphic);
		}
	
		// Compare this.bgWinTexture with compBlock_.bgWinTexture
		if (this.bgWinTexture.equals(compBlock_.bgWinTexture) == false) 
		{
			pw.println("  bgWinTexture Differs:");
			pw.println("   <" + this.bgWinTexture);
			pw.println("   >" + compBlock_.bgWinTexture);
		}
	
		// Compare this.preInstallClassName with compBlock_.preInstallClassName
		if (this.preInstallClassName.equals(compBlock_.preInstallClassName) == false) 
		{
			pw.println("  preInstallClassName Differs:");
			pw.println("   <" + this.preInstallClassName);
			pw.println("   >" + compBlock_.preInstallClassName);
		}
	
		// Compare this.postInstallClassName with compBlock_.postInstallClassName
		if (this.postInstallClassName.equals(compBlock_.postInstallClassName) == false) 
		{
			pw.println("  postInstallClassName Differs:");
			pw.println("   <" + this.postInstallClassName);
			pw.println("   >" + compBlock_.postInstallClassName);
		}
	
		// Compare this.entitlementID with compBlock_.entitlementID
		if (this.entitlementID.equals(compBlock_.entitlementID) == false) 
		{
			pw.println("  entitlementID Differs:");
			pw.println("   <" + this.entitlementID);
			pw.println("   >" + compBlock_.entitlementID);
		}
	
		// Compare the dependencies
		this.dependencies.compare(pw,compBlock_.dependencies);
	
		// Compare the imageFile
		this.imageFile.compare(pw,compBlock_.imageFile);
	
		// Compare the bgWinGraphicFile
		this.bgWinGraphicFile.compare(pw,compBlock_.bgWinGraphicFile);
	
		// Compare the bgWinTextureFile
		this.bgWinTextureFile.compare(pw,compBlock_.bgWinTextureFile);
	
		// Compare the preInstallClassFile
		this.preInstallClassFile.compare(pw,compBlock_.preInstallClassFile);
	
		// Compare the postInstallClassFile
		this.postInstallClassFile.compare(pw,compBlock_.postInstallClassFile);
	
		// Compare this.features with compBlock_.features
		if (this.features == null && compBlock_.features != null) 
		{
			pw.println("  features Differs:");
			pw.println("   <" + this.features);
			pw.println("   >" + compBlock_.features);
		}
		else if (this.features != null && compBlock_.features == null) 
		{
			pw.println("  features Differs:");
			pw.println("   <" + this.features);
			pw.println("   >" + compBlock_.features);
		}
		else if (this.features != null && compBlock_.features != null) 
		{
			// When the lengths differ, only the two lengths are printed and no element is
			// compared.
			if (this.features.length != compBlock_.features.length) 
			{
				pw.println("  features Length mismatch:" + this.features.length + " != " + compBlock_.features.length);
			}
			else 
			{
				for (int i = 0; i < this.features.length; i++)
				{
					this.features[i].compare(pw, compBlock_.features[i]);
				}
			}
		}
	
		// Compare this.targetDirectories with compBlock_.targetDirectories
		if (this.targetDirectories == null && compBlock_.targetDirectories != null) 
		{
			pw.println("  targetDirectories Differs:");
			pw.println("   <" + this.targetDirectories);
			pw.println("   >" + compBlock_.targetDirectories);
		}
		else if (this.targetDirectories != null && compBlock_.targetDirectories == null) 
		{
			pw.println("  targetDirectories Differs:");
			pw.println("   <" + this.targetDirectories);
			pw.println("   >" + compBlock_.targetDirectories);
		}
		else if (this.targetDirectories != null && compBlock_.targetDirectories != null) 
		{
			if (this.targetDirectories.length != compBlock_.targetDirectories.length) 
			{
				pw.println("  targetDirectories Length mismatch:" + this.targetDirectories.length + " != " + compBlock_.targetDirectories.length);
			}
			else 
			{
				for (int i = 0; i < this.targetDirectories.length; i++)
				{
					this.targetDirectories[i].compare(pw, compBlock_.targetDirectories[i]);
				}
			}
		}
	
	
	}



	
	
	/**
	 * Writes the contents of the object (and all it's fields) to the Install Wizard
	 * file as a new Open Block
	 * This method will handle whether the destination is an Uncompressed or
	 * Compressed PIB File and create compressed block(s) in the latter case.
	 * 
	 * @param pibFile Install file to write to
	 * @param compress true=write the block contents compressed
	 * @return true=write successful
	 */
	public boolean writeBlock(PibFile pibFile, boolean compress)
	{
		// Writes this object as a "FeatureSet" block at BLOCKVER. With compress set, the fields
		// are first serialized by writeBlockToByteArray, then written as an int compressed length
		// followed by the compressed bytes. Otherwise each field is written straight to the file.
		// Both layouts are the ones readBlock(PibFile, int[]) expects.
		boolean rc;
	
		if (compress == true) 
		{
			// If openblock fails, nothing is written and the method falls through to return false.
			rc = pibFile.openblock("FeatureSet", BLOCKVER);
			if (rc)
			{
				// Write the Compressed Block
				int sz = 0;
				try 
				{
					// Now compress the block contents
					byte[] rawArray = writeBlockToByteArray();
					if (rawArray == null)
					{
						return false;
					}
					// sz is the uncompressed size, and closeblock receives that value rather than
					// cmpArray.length.
					sz = rawArray.length;
					byte[] cmpArray = Xdr.compress(rawArray);
					
					// Write the byte array
					pibFile.getFile().writeInt(cmpArray.length);
					pibFile.getFile().write(cmpArray);
				}
				catch (Exception e)
				{
					return false;
				}
				// Now Close the Block
				rc = pibFile.closeblock(sz);
				return rc;
			}
		}
		else
		{
			// Normal Write of Fields to block
			rc = pibFile.openblock("FeatureSet" , BLOCKVER) &&
					Xdr.writeString(pibFile.getFile(), this.name, 240) &&
					Xdr.writeString(pibFile.getFile(), this.version, 120) &&
					Xdr.writeString(pibFile.getFile(), this.group, 120) &&
					Xdr.writeInt(pibFile.getFile(), this.priority) &&
					Xdr.writeString(pibFile.getFile(), this.appName, 240) &&
					Xdr.writeString(pibFile.getFile(), this.versionJar, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.applicationJar, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.minAppVersion, 120) &&
					Xdr.writeString(pibFile.getFile(), this.maxAppVersion, 120) &&
					Xdr.writeString(pibFile.getFile(), this.description, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.image, 240) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinSize, 120) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinText, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinTextFont, 240) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinTextColor, 120) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinColor, 120) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinGraphic, 240) &&
					Xdr.writeString(pibFile.getFile(), this.bgWinTexture, 240) &&
					Xdr.writeString(pibFile.getFile(), this.preInstallClassName, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.postInstallClassName, 1024) &&
					Xdr.writeString(pibFile.getFile(), this.entitlementID, 1024) 
					&&
					this.dependencies.writeBlock(pibFile) 
					&&
					this.imageFile.writeBlock(pibFile) &&
					this.bgWinGraphicFile.writeBlock(pibFile) &&
					this.bgWinTextureFile.writeBlock(pibFile) &&
					this.preInstallClassFile.writeBlock(pibFile) &&
					this.postInstallClassFile.writeBlock(pibFile) &&
					FeatureDefinition.writeArray(pibFile, this.features) 
					&&
					TargetDirectory.writeArray(pibFile, this.targetDirectories) 
					;
			// The && chain stops at the first write that returns false. Later fields are then not
			// written, closeblock is not called and false is returned.
			if (rc)
			{
				// close the open block
				rc = pibFile.closeblock();
			}
		}
		return rc;
	}
	
	/**
	 * Internal method for writing the uncompressed contents of this object into a byte[].
	 * This is to support compression of the data.
	 * 
	 * @return byte[] of binary data, null if error occurs
	 */
	
	// Byte Array Methods For Binary Block Compression
	
	public byte[] writeBlockToByteArray()
	{
		// Serializes the same fields, in the same order and with the same limits, as the
		// uncompressed branch of writeBlock, but into memory. Nested blocks use their
		// DataOutputStream overloads so their bytes land in this buffer. A change to either field
		// list has to be made in the other one and in both readBlock methods.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(baos);
		// The numbers 240, 120 and 1024 are the per-field limits handed to Xdr.writeString. They
		// match the uncompressed branch field for field, so both layouts carry the same data. All
		// string fields default to empty rather than null, so a freshly built object can be
		// written as it is.
		boolean rc = Xdr.writeString(s, this.name, 240) &&
			Xdr.writeString(s, this.version, 120) &&
			Xdr.writeString(s, this.group, 120) &&
			Xdr.writeInt(s, this.priority) &&
			Xdr.writeString(s, this.appName, 240) &&
			Xdr.writeString(s, this.versionJar, 1024) &&
			Xdr.writeString(s, this.applicationJar, 1024) &&
			Xdr.writeString(s, this.minAppVersion, 120) &&
			Xdr.writeString(s, this.maxAppVersion, 120) &&
			Xdr.writeString(s, this.description, 1024) &&
			Xdr.writeString(s, this.image, 240) &&
			Xdr.writeString(s, this.bgWinSize, 120) &&
			Xdr.writeString(s, this.bgWinText, 1024) &&
			Xdr.writeString(s, this.bgWinTextFont, 240) &&
			Xdr.writeString(s, this.bgWinTextColor, 120) &&
			Xdr.writeString(s, this.bgWinColor, 120) &&
			Xdr.writeString(s, this.bgWinGraphic, 240) &&
			Xdr.writeString(s, this.bgWinTexture, 240) &&
			Xdr.writeString(s, this.preInstallClassName, 1024) &&
			Xdr.writeString(s, this.postInstallClassName, 1024) &&
			Xdr.writeString(s, this.entitlementID, 1024) &&
			this.dependencies.writeBlock(s) &&
			this.imageFile.writeBlock(s) &&
			this.bgWinGraphicFile.writeBlock(s) &&
			this.bgWinTextureFile.writeBlock(s) &&
			this.preInstallClassFile.writeBlock(s) &&
			this.postInstallClassFile.writeBlock(s) &&
			FeatureDefinition.writeArray(s, this.features) &&
			TargetDirectory.writeArray(s, this.targetDirectories) 
			;
		// Returns null when any write fails, and writeBlock treats null as a failed write.
		if (rc)
		{
			// Return a byte[] of data to be compressed
			try 
			{
				return baos.toByteArray();
			}
			catch (Exception e) 
			{
				return null;
			}
		}
		return null;
	}
	

	
	
	/**
	 * Always writes the uncompressed layout.
	 */
	public boolean writeBlock(PibFile pibFile)
	{
		return writeBlock(pibFile, false);	
	}
	
	


	
	
	// BEGIN READBLOCK METHODS

	
	/**
	 * Reads the appropriate block from the file
	 *
	 * @param pibFile Install File to read the block from
	 * @param blockparm array of block parm values, blockparm[1]&gt;0 means the block
	 * 	is compressed, blockparm[2]=internal block version
	 * @return true=success
	 */
	public boolean readBlock(PibFile pibFile, int[] blockparm)
	{
		// A positive blockparm[1] selects the compressed layout that writeBlock produces: an int
		// byte count followed by that many compressed bytes. blockparm[1] itself is handed to
		// Xdr.expand. Any failure on this path is reported through InstallFile_file.showError and
		// becomes a false return. The uncompressed path below throws IllegalArgumentException
		// instead.
		if (blockparm[1] > 0)
		{
			// Compressed Block
			try 
			{
				// Load the file content into a byte array
				int len = pibFile.getFile().readInt();
				// A negative count is rejected before anything is allocated. The exception is
				// caught below, so the method returns false.
				if (len < 0)
				{
					throw new IllegalArgumentException("Invalid compressed block length: " + len);
				}
				// Read in chunks so memory grows only with the data actually present
				ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
				// The first chunk and the output buffer are capped at 8192 bytes, so a large
				// declared length costs memory only as bytes actually arrive. A length of 0 skips
				// the loop and passes an empty array to Xdr.expand.
				byte[] chunk = new byte[Math.min(len, 8192)];
				int remaining = len;
				while (remaining > 0)
				{
					// read may return fewer bytes than asked for. The loop runs until exactly len
					// bytes are consumed, leaving the file positioned just past the compressed
					// payload. Example: if every read is full, len 20000 is fetched as requests of
					// 8192, 8192 and 3616 bytes.
					int n = pibFile.getFile().read(chunk, 0, Math.min(remaining, chunk.length));
					// A stream that ends early stops here instead of looping on -1.
					if (n < 0)
					{
						throw new EOFException("Unexpected end of file in compressed block");
					}
					buf.write(chunk, 0, n);
					remaining -= n;
				}
				byte[] arr = buf.toByteArray();
				// Uncompress
				byte[] rawData = Xdr.expand(arr, blockparm[1]);
				// Now read the expanded block contents into this object
				ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
				DataInputStream s = new DataInputStream(bais);
				// This overload sets _READVERSION_ from blockparm[2] and catches its own errors,
				// so a bad payload comes back as false rather than as an exception.
				return readBlock(s, blockparm[2]);
			}
			catch (Exception ioe)
			{
				InstallFile_file.showError("FeatureSet", "readBlock Error: ", ioe);
				return false;
			}
			
			
		}
		
		// Recorded before the version check, so getReadVersion reports the version found even when
		// it is unsupported.
		_READVERSION_ = blockparm[2];

		// Only block version 5 is understood, and writeBlock always writes BLOCKVER. If BLOCKVER
		// is raised without a matching case here and in readBlock(DataInputStream), this class can
		// no longer read the blocks it writes.
		switch (_READVERSION_)
		{
			case 5:
			{
	
				// Fields carry no tags and must be read in exactly the order both write paths emit
				// them, so one field out of place shifts every later value. Nested blocks are read
				// by their own constructors from the current file position, so they follow the
				// same order.
				try
				{
							// Read in the class field this.name of type String
							this.name = Xdr.readString(pibFile.getFile());
							// Read in the class field this.version of type String
							this.version = Xdr.readString(pibFile.getFile());
							// Read in the class field this.group of type String
							this.group = Xdr.readString(pibFile.getFile());
							// Read in the class field this.priority of type int
							this.priority = Xdr.readInt(pibFile.getFile());
							// Read in the class field this.appName of type String
							this.appName = Xdr.readString(pibFile.getFile());
							// Read in the class field this.versionJar of type String
							this.versionJar = Xdr.readString(pibFile.getFile());
							// Read in the class field this.applicationJar of type String
							this.applicationJar = Xdr.readString(pibFile.getFile());
							// Read in the class field this.minAppVersion of type String
							this.minAppVersion = Xdr.readString(pibFile.getFile());
							// Read in the class field this.maxAppVersion of type String
							this.maxAppVersion = Xdr.readString(pibFile.getFile());
							// Read in the class field this.description of type String
							this.description = Xdr.readString(pibFile.getFile());
							// Read in the class field this.image of type String
							this.image = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinSize of type String
							this.bgWinSize = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinText of type String
							this.bgWinText = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinTextFont of type String
							this.bgWinTextFont = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinTextColor of type String
							this.bgWinTextColor = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinColor of type String
							this.bgWinColor = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinGraphic of type String
							this.bgWinGraphic = Xdr.readString(pibFile.getFile());
							// Read in the class field this.bgWinTexture of type String
							this.bgWinTexture = Xdr.readString(pibFile.getFile());
							// Read in the class field this.preInstallClassName of type String
							this.preInstallClassName = Xdr.readString(pibFile.getFile());
							// Read in the class field this.postInstallClassName of type String
							this.postInstallClassName = Xdr.readString(pibFile.getFile());
					
							// Read in the class field this.entitlementID of type String
							this.entitlementID = Xdr.readString(pibFile.getFile());
					
							// Read in the class field this.dependencies of type Dependency
							this.dependencies = new Dependency(pibFile);
					
							// Read in the class field this.imageFile of type FileDescription
							this.imageFile = new FileDescription(pibFile);
					
							// Read in the class field this.bgWinGraphicFile of type FileDescription
							this.bgWinGraphicFile = new FileDescription(pibFile);
					
							// Read in the class field this.bgWinTextureFile of type FileDescription
							this.bgWinTextureFile = new FileDescription(pibFile);
					
							// Read in the class field this.preInstallClassFile of type FileDescription
							this.preInstallClassFile = new FileDescription(pibFile);
					
							// Read in the class field this.postInstallClassFile of type FileDescription
							this.postInstallClassFile = new FileDescription(pibFile);
					
								// Read in the array field this.features of type FeatureDefinition
								this.features = FeatureDefinition.readArray(pibFile);
					
								// Read in the array field this.targetDirectories of type TargetDirectory
								this.targetDirectories = TargetDirectory.readArray(pibFile);
					
					
						return true;
				}
				catch (IllegalArgumentException e)
				{
					// An IllegalArgumentException from a nested read passes through unchanged.
					// Every other exception is rewrapped with the block name and version, so
					// callers see one exception type.
					throw e;
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Error reading block: FeatureSet (Ver. " + _READVERSION_ + ") " + e.getMessage());
				}
			}
			default:
				// On the uncompressed path an unknown version is thrown, not returned as false,
				// and it propagates out of the reading constructor.
				throw new IllegalArgumentException("Unsupported Version (" + _READVERSION_ + ") encountered in block: FeatureSet");
		}
	}
	

	
	/**
	 * Reads version ver from an in-memory stream, which is how the expanded contents of a
	 * compressed block are loaded. Every exception, including an unsupported version, is caught
	 * here, reported through InstallFile_file.showError and turned into false, so callers must
	 * check the result.
	 */
	public boolean readBlock(DataInputStream in, int ver)
	{
		try 
		{
			// Set external block version to the version read
			_READVERSION_ = ver;
			
			// Now Read the fields from the block as required
			
			switch (_READVERSION_)
			{
				
				case 5:
				{
					// The order must match writeBlockToByteArray exactly. Nested blocks are
					// default-constructed first and then filled from the stream rather than from
					// the file.
					try
					{
								// Read in the class field this.name of type String
								this.name = Xdr.readString(in);
								// Read in the class field this.version of type String
								this.version = Xdr.readString(in);
								// Read in the class field this.group of type String
								this.group = Xdr.readString(in);
								// Read in the class field this.priority of type int
								this.priority = Xdr.readInt(in);
								// Read in the class field this.appName of type String
								this.appName = Xdr.readString(in);
								// Read in the class field this.versionJar of type String
								this.versionJar = Xdr.readString(in);
								// Read in the class field this.applicationJar of type String
								this.applicationJar = Xdr.readString(in);
								// Read in the class field this.minAppVersion of type String
								this.minAppVersion = Xdr.readString(in);
								// Read in the class field this.maxAppVersion of type String
								this.maxAppVersion = Xdr.readString(in);
								// Read in the class field this.description of type String
								this.description = Xdr.readString(in);
								// Read in the class field this.image of type String
								this.image = Xdr.readString(in);
								// Read in the class field this.bgWinSize of type String
								this.bgWinSize = Xdr.readString(in);
								// Read in the class field this.bgWinText of type String
								this.bgWinText = Xdr.readString(in);
								// Read in the class field this.bgWinTextFont of type String
								this.bgWinTextFont = Xdr.readString(in);
								// Read in the class field this.bgWinTextColor of type String
								this.bgWinTextColor = Xdr.readString(in);
								// Read in the class field this.bgWinColor of type String
								this.bgWinColor = Xdr.readString(in);
								// Read in the class field this.bgWinGraphic of type String
								this.bgWinGraphic = Xdr.readString(in);
								// Read in the class field this.bgWinTexture of type String
								this.bgWinTexture = Xdr.readString(in);
								// Read in the class field this.preInstallClassName of type String
								this.preInstallClassName = Xdr.readString(in);
								// Read in the class field this.postInstallClassName of type String
								this.postInstallClassName = Xdr.readString(in);
						
								// Read in the class field this.entitlementID of type String
								this.entitlementID = Xdr.readString(in);
						
								// Read in the class field this.dependencies of type Dependency
								this.dependencies = new Dependency();
								this.dependencies.readBlock(in);
						
								// Read in the class field this.imageFile of type FileDescription
								this.imageFile = new FileDescription();
								this.imageFile.readBlock(in);
						
								// Read in the class field this.bgWinGraphicFile of type FileDescription
								this.bgWinGraphicFile = new FileDescription();
								this.bgWinGraphicFile.readBlock(in);
						
								// Read in the class field this.bgWinTextureFile of type FileDescription
								this.bgWinTextureFile = new FileDescription();
								this.bgWinTextureFile.readBlock(in);
						
								// Read in the class field this.preInstallClassFile of type FileDescription
								this.preInstallClassFile = new FileDescription();
								this.preInstallClassFile.readBlock(in);
						
								// Read in the class field this.postInstallClassFile of type FileDescription
								this.postInstallClassFile = new FileDescription();
								this.postInstallClassFile.readBlock(in);
						
									// Read in the array field this.features of type FeatureDefinition
									this.features = FeatureDefinition.readArray(in);
						
									// Read in the array field this.targetDirectories of type TargetDirectory
									this.targetDirectories = TargetDirectory.readArray(in);
						
						
					
					}
					catch (IllegalArgumentException e)
					{
						throw e;
					}
					catch (Exception e)
					{
						throw new IllegalArgumentException("Error reading block: FeatureSet (Ver. " + _READVERSION_ + ") " + e.getMessage());
					}
				}
				break;

			
			default:
					throw new IllegalArgumentException("Unsupported Version (" + _READVERSION_ + ") encountered in block: FeatureSet");
			}
			return true;
		}
		catch (Exception e)
		{
			InstallFile_file.showError("FeatureSet", "readBlock Error: ", e);
		}
		return false;
	}






	// END READBLOCK METHODS
	
	public boolean dumpBlock(PrintWriter dumpFile)
	{
		// Any exception, such as one from a null nested block or array, ends the dump and returns
		// false. Lines already printed stay in dumpFile.
		try 
		{
			dumpFile.println("Dumping Block: FeatureSet");
			
			
			dumpFile.println("   name=" + this.name);
			dumpFile.println("   version=" + this.version);
			dumpFile.println("   group=" + this.group);
			dumpFile.println("   priority=" + this.priority);
			dumpFile.println("   appName=" + this.appName);
			dumpFile.println("   versionJar=" + this.versionJar);
			dumpFile.println("   applicationJar=" + this.applicationJar);
			dumpFile.println("   minAppVersion=" + this.minAppVersion);
			dumpFile.println("   maxAppVersion=" + this.maxAppVersion);
			dumpFile.println("   description=" + this.description);
			dumpFile.println("   image=" + this.image);
			dumpFile.println("   bgWinSize=" + this.bgWinSize);
			dumpFile.println("   bgWinText=" + this.bgWinText);
			dumpFile.println("   bgWinTextFont=" + this.bgWinTextFont);
			dumpFile.println("   bgWinTextColor=" + this.bgWinTextColor);
			dumpFile.println("   bgWinColor=" + this.bgWinColor);
			dumpFile.println("   bgWinGraphic=" + this.bgWinGraphic);
			dumpFile.println("   bgWinTexture=" + this.bgWinTexture);
			dumpFile.println("   preInstallClassName=" + this.preInstallClassName);
			dumpFile.println("   postInstallClassName=" + this.postInstallClassName);
			dumpFile.println("   entitlementID=" + this.entitlementID);
		
			this.dependencies.dumpBlock(dumpFile);
		
			this.imageFile.dumpBlock(dumpFile);
		
			this.bgWinGraphicFile.dumpBlock(dumpFile);
		
			this.bgWinTextureFile.dumpBlock(dumpFile);
		
			this.preInstallClassFile.dumpBlock(dumpFile);
		
			this.postInstallClassFile.dumpBlock(dumpFile);
		
		
				dumpFile.println("   features[]=");
				for (int i = 0; i < this.features.length; i++)
				{
					dumpFile.println("Element [" + i + " ]:");
					this.features[i].dumpBlock(dumpFile);
				}
			
		
				dumpFile.println("   targetDirectories[]=");
				for (int i = 0; i < this.targetDirectories.length; i++)
				{
					dumpFile.println("Element [" + i + " ]:");
					this.targetDirectories[i].dumpBlock(dumpFile);
				}
			
		
		
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}



	
	// BEGIN STATEEDITABLE METHODS

   /** Store the current state of the object in a Hashtable.
   	* This is used by UndoManager.  This operation is analagous to getstate in
	* beans.
	*/
	public void storeState(Hashtable state)
	{
		// Stores references, not copies, of the nested blocks and array elements, so later changes
		// made inside those objects also show up in the saved state. Hashtable.put throws
		// NullPointerException on a null value, so every field and array element must be non-null
		// here. Each array is saved as a count plus one entry per index: two features give
		// NUM__features=2, features_0 and features_1.
		state.put("name", this.name);
		state.put("version", this.version);
		state.put("group", this.group);
		// priority is boxed to an Integer here, and restoreState casts it back with (Integer).
		state.put("priority", this.priority);
		state.put("appName", this.appName);
		state.put("versionJar", this.versionJar);
		state.put("applicationJar", this.applicationJar);
		state.put("minAppVersion", this.minAppVersion);
		state.put("maxAppVersion", this.maxAppVersion);
		state.put("description", this.description);
		state.put("image", this.image);
		state.put("bgWinSize", this.bgWinSize);
		state.put("bgWinText", this.bgWinText);
		state.put("bgWinTextFont", this.bgWinTextFont);
		state.put("bgWinTextColor", this.bgWinTextColor);
		state.put("bgWinColor", this.bgWinColor);
		state.put("bgWinGraphic", this.bgWinGraphic);
		state.put("bgWinTexture", this.bgWinTexture);
		state.put("preInstallClassName", this.preInstallClassName);
		state.put("postInstallClassName", this.postInstallClassName);
		state.put("entitlementID", this.entitlementID);
		state.put("dependencies", this.dependencies);
		state.put("imageFile", this.imageFile);
		state.put("bgWinGraphicFile", this.bgWinGraphicFile);
		state.put("bgWinTextureFile", this.bgWinTextureFile);
		state.put("preInstallClassFile", this.preInstallClassFile);
		state.put("postInstallClassFile", this.postInstallClassFile);
				state.put("NUM__features", this.features.length);
				for (int i = 0; i < this.features.length; i++)
				{
					state.put("features_"+ i, this.features[i]);
				}
			
				state.put("NUM__targetDirectories", this.targetDirectories.length);
				for (int i = 0; i < this.targetDirectories.length; i++)
				{
					state.put("targetDirectories_"+ i, this.targetDirectories[i]);
				}
			
		
	}

    /** Restore the state of the object from the Hashtable.
   	* This is used by UndoManager.  This operation is analagous to setstate in
	* beans.
	*/
	public void restoreState(Hashtable state)
	{
		// A key absent from state leaves that field unchanged, so a partial table restores only
		// what it holds. Values go in through the setters, which makes the restored objects the
		// same instances that were stored.
		Object obj = null;
		
		// Restore field: this.name
		obj = state.get("name");
		if (obj != null)
		{
			this.setName((String) obj);
		}
		// Restore field: this.version
		obj = state.get("version");
		if (obj != null)
		{
			this.setVersion((String) obj);
		}
		// Restore field: this.group
		obj = state.get("group");
		if (obj != null)
		{
			this.setGroup((String) obj);
		}
		// Restore field: this.priority
		obj = state.get("priority");
		if (obj != null)
		{
			this.setPriority((Integer) obj);
		}
		// Restore field: this.appName
		obj = state.get("appName");
		if (obj != null)
		{
			this.setAppName((String) obj);
		}
		// Restore field: this.versionJar
		obj = state.get("versionJar");
		if (obj != null)
		{
			this.setVersionJar((String) obj);
		}
		// Restore field: this.applicationJar
		obj = state.get("applicationJar");
		if (obj != null)
		{
			this.setApplicationJar((String) obj);
		}
		// Restore field: this.minAppVersion
		obj = state.get("minAppVersion");
		if (obj != null)
		{
			this.setMinAppVersion((String) obj);
		}
		// Restore field: this.maxAppVersion
		obj = state.get("maxAppVersion");
		if (obj != null)
		{
			this.setMaxAppVersion((String) obj);
		}
		// Restore field: this.description
		obj = state.get("description");
		if (obj != null)
		{
			this.setDescription((String) obj);
		}
		// Restore field: this.image
		obj = state.get("image");
		if (obj != null)
		{
			this.setImage((String) obj);
		}
		// Restore field: this.bgWinSize
		obj = state.get("bgWinSize");
		if (obj != null)
		{
			this.setBgWinSize((String) obj);
		}
		// Restore field: this.bgWinText
		obj = state.get("bgWinText");
		if (obj != null)
		{
			this.setBgWinText((String) obj);
		}
		// Restore field: this.bgWinTextFont
		obj = state.get("bgWinTextFont");
		if (obj != null)
		{
			this.setBgWinTextFont((String) obj);
		}
		// Restore field: this.bgWinTextColor
		obj = state.get("bgWinTextColor");
		if (obj != null)
		{
			this.setBgWinTextColor((String) obj);
		}
		// Restore field: this.bgWinColor
		obj = state.get("bgWinColor");
		if (obj != null)
		{
			this.setBgWinColor((String) obj);
		}
		// Restore field: this.bgWinGraphic
		obj = state.get("bgWinGraphic");
		if (obj != null)
		{
			this.setBgWinGraphic((String) obj);
		}
		// Restore field: this.bgWinTexture
		obj = state.get("bgWinTexture");
		if (obj != null)
		{
			this.setBgWinTexture((String) obj);
		}
		// Restore field: this.preInstallClassName
		obj = state.get("preInstallClassName");
		if (obj != null)
		{
			this.setPreInstallClassName((String) obj);
		}
		// Restore field: this.postInstallClassName
		obj = state.get("postInstallClassName");
		if (obj != null)
		{
			this.setPostInstallClassName((String) obj);
		}
		// Restore field: this.entitlementID
		obj = state.get("entitlementID");
		if (obj != null)
		{
			this.setEntitlementID((String) obj);
		}
		// Restore field: this.dependencies
		obj = state.get("dependencies");
		if (obj != null)
		{
			this.setDependencies((Dependency) obj);
		}
		// Restore field: this.imageFile
		obj = state.get("imageFile");
		if (obj != null)
		{
			this.setImageFile((FileDescription) obj);
		}
		// Restore field: this.bgWinGraphicFile
		obj = state.get("bgWinGraphicFile");
		if (obj != null)
		{
			this.setBgWinGraphicFile((FileDescription) obj);
		}
		// Restore field: this.bgWinTextureFile
		obj = state.get("bgWinTextureFile");
		if (obj != null)
		{
			this.setBgWinTextureFile((FileDescription) obj);
		}
		// Restore field: this.preInstallClassFile
		obj = state.get("preInstallClassFile");
		if (obj != null)
		{
			this.setPreInstallClassFile((FileDescription) obj);
		}
		// Restore field: this.postInstallClassFile
		obj = state.get("postInstallClassFile");
		if (obj != null)
		{
			this.setPostInstallClassFile((FileDescription) obj);
		}
				
				// The stored count resizes the array before any element is restored. Existing
				// elements are kept up to the smaller of the two lengths, and any new slots start
				// as null. Example: 3 current features with NUM__features=2 trims to the first
				// two; 1 current feature with a count of 3 leaves slots 1 and 2 null until
				// features_1 and features_2 fill them.
				obj = state.get("NUM__features");
				if (obj != null)
				{
					int oldSize = (Integer) obj;
					FeatureDefinition[] temp_Arr = new FeatureDefinition[oldSize];
					for (int i = 0; i < temp_Arr.length; i++)
					{
						if (i < this.features.length)
						{
							temp_Arr[i] = this.features[i];
						}
					}
					this.features = temp_Arr;
				}
				// Runs over the resized length, so the bounds check in setFeatures always passes.
				// An index with no key keeps the element carried over, or stays null.
				for (int i = 0; i < this.features.length; i++)
				{
					obj = state.get("features_" + i);
					if (obj != null)
					{
						this.setFeatures(i, (FeatureDefinition) obj);
					}
				}
			
				// Same resize-then-fill rule as for features.
				obj = state.get("NUM__targetDirectories");
				if (obj != null)
				{
					int oldSize = (Integer) obj;
					TargetDirectory[] temp_Arr = new TargetDirectory[oldSize];
					for (int i = 0; i < temp_Arr.length; i++)
					{
						if (i < this.targetDirectories.length)
						{
							temp_Arr[i] = this.targetDirectories[i];
						}
					}
					this.targetDirectories = temp_Arr;
				}
				for (int i = 0; i < this.targetDirectories.length; i++)
				{
					obj = state.get("targetDirectories_" + i);
					if (obj != null)
					{
						this.setTargetDirectories(i, (TargetDirectory) obj);
					}
				}
			
		
	}

	// END STATEEDITABLE METHODS
}
