package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A Java VM shipped with the application for one OS (PlatformUtils codes) and
 * word size (0 = any, else 32 or 64). file is a zip archive extracted to its
 * destLocation; license, when required, must be accepted first.
 ******************************************************************** */
public class BundledJavaVM extends PibRecord
{
	public String     name                     = "";
	public int        os                       = 0;
	public int        wordSize                 = 0;
	public FileDescription file                = new FileDescription();
	public boolean    licenseRequired          = false;
	public FileDescription license             = new FileDescription();

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public int     getOs()
	{
		return os;
	}

	public int     getWordSize()
	{
		return wordSize;
	}

	public FileDescription getFile()
	{
		return file;
	}

	public boolean getLicenseRequired()
	{
		return licenseRequired;
	}

	public FileDescription getLicense()
	{
		return license;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		os = Xdr.readInt(in);
		wordSize = Xdr.readInt(in);
		file = readRecord(in, new FileDescription());
		licenseRequired = Xdr.readBool(in);
		license = readRecord(in, new FileDescription());
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeInt(out, os) &&
			Xdr.writeInt(out, wordSize) &&
			file.writeBlock(out) &&
			Xdr.writeBool(out, licenseRequired) &&
			license.writeBlock(out);
	}

	/** **********************************************************************
	 * Array IO: int32 count, then the elements. readArray never returns null.
	 ********************************************************************* */
	public static BundledJavaVM[] readArray(PibFile pibFile) throws Exception
	{
		return readArray(input(pibFile));
	}

	public static BundledJavaVM[] readArray(DataInputStream in) throws Exception
	{
		return readRecords(in, BundledJavaVM::new, BundledJavaVM[]::new);
	}

	public static boolean writeArray(PibFile pibFile, BundledJavaVM[] arr)
	{
		return writeRecords(output(pibFile), arr);
	}

	public static boolean writeArray(DataOutputStream out, BundledJavaVM[] arr)
	{
		return writeRecords(out, arr);
	}
}
