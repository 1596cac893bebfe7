/*
 * Holds one notification as an inline record. readBlock and writeBlock carry title, preInstall,
 * requiresAccept and then the nested fileDesc, in that order; that order is the byte layout, so
 * both methods must change together.
 */
package com.lanlaza.install.pib;

import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A text shown to the user before or after a feature is installed, which the
 * user may have to accept. The text is the stored file fileDesc.
 ******************************************************************** */
public class Notification extends PibRecord
{
	public String     title                    = "";
	public boolean    preInstall               = false;
	public boolean    requiresAccept           = false;
	public FileDescription fileDesc            = new FileDescription();

	/** **********************************************************************
	 * Set methods
	 ********************************************************************* */
	public void    setTitle(String val_)
	{
		title = val_;
	}

	public void    setPreInstall(boolean val_)
	{
		preInstall = val_;
	}

	public void    setRequiresAccept(boolean val_)
	{
		requiresAccept = val_;
	}

	/**
	 * fileDesc must not be null by the time writeBlock runs, since writeBlock calls into it with
	 * no check.
	 */
	public void    setFileDesc(FileDescription val_)
	{
		fileDesc = val_;
	}

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getTitle()
	{
		return title;
	}

	public boolean getPreInstall()
	{
		return preInstall;
	}

	public boolean getRequiresAccept()
	{
		return requiresAccept;
	}

	public FileDescription getFileDesc()
	{
		return fileDesc;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		title = Xdr.readString(in);
		preInstall = Xdr.readBool(in);
		requiresAccept = Xdr.readBool(in);
		// readBlock replaces fileDesc with a new object instead of filling the one set earlier, so
		// a reference kept from getFileDesc no longer tracks the record.
		fileDesc = readRecord(in, new FileDescription());
	}

	public boolean writeBlock(DataOutputStream out)
	{
		// Returns false at the first failed write, with the earlier fields already in the stream.
		return Xdr.writeString(out, title, 1024) &&
			Xdr.writeBool(out, preInstall) &&
			Xdr.writeBool(out, requiresAccept) &&
			fileDesc.writeBlock(out);
	}
}
