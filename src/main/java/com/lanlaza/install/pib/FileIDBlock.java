package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

/** ***********************************************************************
 * Top-level block "FileIDBlock" (version 1, body: int32 fileID). It names the
 * stored file of the FileBlock that must follow it immediately.
 ******************************************************************** */
public class FileIDBlock
{
	public final static int BLOCKVER = 1;

	public int        fileID                   = 0;

	/** ***********************************************************************
	 * Constructors
	 ******************************************************************** */
	public FileIDBlock(int fileID)
	{
		super();
		this.fileID = fileID;
	}

	/**
	 * Reads the block whose header getNextBlock has just read. A read error is reported through
	 * InstallFile_file.showError and leaves fileID 0. In every case the file pointer ends on the
	 * next block header.
	 */
	public FileIDBlock(PibFile pibFile, int[] blockparm)
	{
		super();
		try
		{
			fileID = Xdr.readInt(pibFile.getFile());
		}
		catch (Exception e)
		{
			InstallFile_file.showError("FileIDBlock", "readBlock Error: ", e);
		}
		pibFile.SkipBlock(blockparm[0]);
	}

	public int     getFileID()
	{
		return fileID;
	}

	public boolean writeBlock(PibFile pibFile)
	{
		return pibFile.openblock("FileIDBlock", BLOCKVER) &&
			Xdr.writeInt(pibFile.getFile(), fileID) &&
			pibFile.closeblock();
	}
}
