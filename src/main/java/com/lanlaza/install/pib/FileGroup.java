package com.lanlaza.install.pib;

import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A group of files of a feature. A name ending in [WIN] or [LINUX] limits the
 * group to that OS; destDirectory is used for files with a blank destLocation.
 ******************************************************************** */
public class FileGroup extends PibRecord
{
	public String     name                     = "";
	public String     destDirectory            = "";
	public FileDescription[] fileList          = new FileDescription[0];

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public String  getDestDirectory()
	{
		return destDirectory;
	}

	public FileDescription[] getFileList()
	{
		return fileList;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		destDirectory = Xdr.readString(in);
		fileList = readRecords(in, FileDescription::new, FileDescription[]::new);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeString(out, destDirectory, 1024) &&
			writeRecords(out, fileList);
	}
}
