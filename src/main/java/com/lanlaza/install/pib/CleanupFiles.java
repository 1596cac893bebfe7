/*
 * Holds one cleanup file record, a path plus a three-part version, and reads or writes it as XDR:
 * a string, then three int32 values in a fixed order. readArray and writeArray handle a counted
 * sequence of these records through the PibRecord helpers, either on a PibFile or on a given
 * stream.
 */
package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A file removed on install. With all versions 0 it is deleted
 * unconditionally; otherwise a jar is deleted only when its manifest version
 * is older.
 ******************************************************************** */
public class CleanupFiles extends PibRecord
{
	public String     file                     = "";
	/**
	 * With minorVersion and bugfixVersion it forms one version; for example 2, 1 and 0 stand for
	 * 2.1.0.
	 */
	public int        majorVersion             = 0;
	public int        minorVersion             = 0;
	public int        bugfixVersion            = 0;

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getFile()
	{
		return file;
	}

	public int     getMajorVersion()
	{
		return majorVersion;
	}

	public int     getMinorVersion()
	{
		return minorVersion;
	}

	public int     getBugfixVersion()
	{
		return bugfixVersion;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		// The record carries no field tags, so this order must match writeBlock exactly: file,
		// major, minor, bugfix.
		file = Xdr.readString(in);
		majorVersion = Xdr.readInt(in);
		minorVersion = Xdr.readInt(in);
		bugfixVersion = Xdr.readInt(in);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		// The && chain stops at the first write that returns false, so a failure can leave a
		// partial record behind.
		return Xdr.writeString(out, file, 1024) &&
			Xdr.writeInt(out, majorVersion) &&
			Xdr.writeInt(out, minorVersion) &&
			Xdr.writeInt(out, bugfixVersion);
	}

	/** **********************************************************************
	 * Array IO: int32 count, then the elements. readArray never returns null.
	 ********************************************************************* */
	public static CleanupFiles[] readArray(PibFile pibFile) throws Exception
	{
		return readArray(input(pibFile));
	}

	public static CleanupFiles[] readArray(DataInputStream in) throws Exception
	{
		// The constructor reference makes each element, and the array reference sizes the result
		// from the count read first.
		return readRecords(in, CleanupFiles::new, CleanupFiles[]::new);
	}

	public static boolean writeArray(PibFile pibFile, CleanupFiles[] arr)
	{
		return writeRecords(output(pibFile), arr);
	}

	public static boolean writeArray(DataOutputStream out, CleanupFiles[] arr)
	{
		return writeRecords(out, arr);
	}
}
