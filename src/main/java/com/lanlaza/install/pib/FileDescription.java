package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * One file of a package: its name, the ID of the FileIDBlock/FileBlock pair
 * that stores it (0 = nothing stored), where it is installed and, for
 * up-to-date checks, its installed size and CRC32.
 ******************************************************************** */
public class FileDescription extends PibRecord
{
	/** "New File" is the name of a description that installs nothing. */
	public String     name                     = "New File";
	public int        fileID                   = 0;
	/** '/'-separated; blank means the destination directory of the file group. */
	public String     destLocation             = "";
	/** true = destLocation is relative to the install directory. */
	public boolean    destRelativeTo           = true;
	public boolean    binary                   = false;
	/** With binary: the stored file is a zip archive that is extracted on install. */
	public boolean    zipExtract               = false;
	/** Length of the installed file. */
	public int        fileSize                 = 0;
	/** Length of the stored payload. */
	public int        compressedSize           = 0;
	/** (int) CRC32 of the installed file. */
	public int        crc32                    = 0;

	/** ***********************************************************************
	 * Constructors
	 ******************************************************************** */
	public FileDescription()
	{
		super();
	}

	/**
	 * Reads the record at the file pointer and leaves the pointer right after it.
	 */
	public FileDescription(PibFile pibFile) throws Exception
	{
		super();
		readBlock(input(pibFile));
	}

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public int     getFileID()
	{
		return fileID;
	}

	public String  getDestLocation()
	{
		return destLocation;
	}

	public boolean getDestRelativeTo()
	{
		return destRelativeTo;
	}

	public boolean getBinary()
	{
		return binary;
	}

	public boolean getZipExtract()
	{
		return zipExtract;
	}

	public int     getFileSize()
	{
		return fileSize;
	}

	public int     getCompressedSize()
	{
		return compressedSize;
	}

	public int     getCrc32()
	{
		return crc32;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		fileID = Xdr.readInt(in);
		destLocation = Xdr.readString(in);
		destRelativeTo = Xdr.readBool(in);
		binary = Xdr.readBool(in);
		zipExtract = Xdr.readBool(in);
		fileSize = Xdr.readInt(in);
		compressedSize = Xdr.readInt(in);
		crc32 = Xdr.readInt(in);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeInt(out, fileID) &&
			Xdr.writeString(out, destLocation, 1024) &&
			Xdr.writeBool(out, destRelativeTo) &&
			Xdr.writeBool(out, binary) &&
			Xdr.writeBool(out, zipExtract) &&
			Xdr.writeInt(out, fileSize) &&
			Xdr.writeInt(out, compressedSize) &&
			Xdr.writeInt(out, crc32);
	}
}
