package com.lanlaza.install.pib;

import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A jar run with "java -jar" while a feature is installed, before the files
 * of the feature when beforeFeature is set. A required action that cannot be
 * fetched or started ends the installer.
 ******************************************************************** */
public class CustomAction extends PibRecord
{
	public String     name                     = "";
	public FileDescription jarFile             = new FileDescription();
	public boolean    beforeFeature            = false;
	public boolean    required                 = false;

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public FileDescription getJarFile()
	{
		return jarFile;
	}

	public boolean getBeforeFeature()
	{
		return beforeFeature;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		jarFile = readRecord(in, new FileDescription());
		beforeFeature = Xdr.readBool(in);
		required = Xdr.readBool(in);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			jarFile.writeBlock(out) &&
			Xdr.writeBool(out, beforeFeature) &&
			Xdr.writeBool(out, required);
	}
}
