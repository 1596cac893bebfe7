package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * An installed plugin (feature set) superseded by the application: one whose
 * name matches and whose version is not newer than this one is removed. The
 * fields are read directly by the updater.
 ******************************************************************** */
public class CleanupFeature extends PibRecord
{
	public String     name                     = "";
	public int        majorVersion             = 0;
	public int        minorVersion             = 0;
	public int        bugfixVersion            = 0;

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		majorVersion = Xdr.readInt(in);
		minorVersion = Xdr.readInt(in);
		bugfixVersion = Xdr.readInt(in);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeInt(out, majorVersion) &&
			Xdr.writeInt(out, minorVersion) &&
			Xdr.writeInt(out, bugfixVersion);
	}

	/** **********************************************************************
	 * Array IO: int32 count, then the elements. readArray never returns null.
	 ********************************************************************* */
	public static CleanupFeature[] readArray(PibFile pibFile) throws Exception
	{
		return readArray(input(pibFile));
	}

	public static CleanupFeature[] readArray(DataInputStream in) throws Exception
	{
		return readRecords(in, CleanupFeature::new, CleanupFeature[]::new);
	}

	public static boolean writeArray(PibFile pibFile, CleanupFeature[] arr)
	{
		return writeRecords(output(pibFile), arr);
	}

	public static boolean writeArray(DataOutputStream out, CleanupFeature[] arr)
	{
		return writeRecords(out, arr);
	}
}
