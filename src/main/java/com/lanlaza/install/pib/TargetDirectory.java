/*
 * Holds one chosen-directory record, five strings then three bools in one fixed order. Static
 * helpers read and write an array of these records as an int32 count followed by the elements. The
 * DataInputStream and DataOutputStream forms delegate to PibRecord.readRecords and writeRecords.
 * The PibFile forms first wrap the file in unbuffered streams, so they start at the file pointer
 * and leave it right after the array.
 */
package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A directory the user chooses during installation. name becomes an installer
 * variable ("installation" is the main one). verifyFiles is a ':'-separated
 * list of names checked under the chosen directory; a leading '-' means the
 * name must not exist.
 ******************************************************************** */
public class TargetDirectory extends PibRecord
{
	public String     name                     = "";
	public String     titleText                = "";
	public String     messageText              = "";
	public String     defaultPath              = "";
	/**
	 * For example "lib:-lock" asks that lib exist under the chosen directory and that lock not
	 * exist.
	 */
	public String     verifyFiles              = "";
	public boolean    exists                   = false;
	public boolean    readAccess               = false;
	public boolean    writeAccess              = false;

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public String  getTitleText()
	{
		return titleText;
	}

	public String  getMessageText()
	{
		return messageText;
	}

	public String  getDefaultPath()
	{
		return defaultPath;
	}

	public String  getVerifyFiles()
	{
		return verifyFiles;
	}

	public boolean getExists()
	{
		return exists;
	}

	public boolean getReadAccess()
	{
		return readAccess;
	}

	public boolean getWriteAccess()
	{
		return writeAccess;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		titleText = Xdr.readString(in);
		messageText = Xdr.readString(in);
		defaultPath = Xdr.readString(in);
		verifyFiles = Xdr.readString(in);
		// The three bools follow the five strings, in the same order as in writeBlock.
		exists = Xdr.readBool(in);
		readAccess = Xdr.readBool(in);
		writeAccess = Xdr.readBool(in);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeString(out, titleText, 1024) &&
			Xdr.writeString(out, messageText, 1024) &&
			Xdr.writeString(out, defaultPath, 1024) &&
			Xdr.writeString(out, verifyFiles, 1024) &&
			Xdr.writeBool(out, exists) &&
			Xdr.writeBool(out, readAccess) &&
			Xdr.writeBool(out, writeAccess);
	}

	/** **********************************************************************
	 * Array IO: int32 count, then the elements. readArray never returns null.
	 ********************************************************************* */
	public static TargetDirectory[] readArray(PibFile pibFile) throws Exception
	{
		return readArray(input(pibFile));
	}

	public static TargetDirectory[] readArray(DataInputStream in) throws Exception
	{
		// A negative count throws IOException, and a count of 0 yields an empty array, not null.
		// An exception in an element's read escapes and discards the elements already read.
		return readRecords(in, TargetDirectory::new, TargetDirectory[]::new);
	}

	public static boolean writeArray(PibFile pibFile, TargetDirectory[] arr)
	{
		// A null arr writes count 0. If arr has 3 elements and arr[1] is null, the count and
		// element 0 are written before false is returned.
		return writeRecords(output(pibFile), arr);
	}

	public static boolean writeArray(DataOutputStream out, TargetDirectory[] arr)
	{
		return writeRecords(out, arr);
	}
}
