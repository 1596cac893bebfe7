package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * Dependencies of a feature set, as two parallel arrays of the same length:
 * depType[i] is "PLUGIN" and depValue[i] a comma-separated list of plugin
 * names, any one of which satisfies the dependency.
 ******************************************************************** */
public class Dependency extends PibRecord
{
	public String[]   depType                  = new String[0];
	public String[]   depValue                 = new String[0];

	/** ***********************************************************************
	 * Constructors
	 ******************************************************************** */
	public Dependency()
	{
		super();
	}

	/**
	 * Reads the record at the file pointer and leaves the pointer right after it.
	 */
	public Dependency(PibFile pibFile) throws Exception
	{
		super();
		readBlock(input(pibFile));
	}

	/** **********************************************************************
	 * Set methods
	 ********************************************************************* */
	public void    setDepType(String[] val_)
	{
		depType = val_;
	}

	public void    setDepValue(String[] val_)
	{
		depValue = val_;
	}

	/** **********************************************************************
	 * Get methods - the live arrays, not copies
	 ********************************************************************* */
	public String[] getDepType()
	{
		return depType;
	}

	public String[] getDepValue()
	{
		return depValue;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		depType = Xdr.readStringArr(in);
		depValue = Xdr.readStringArr(in);
	}

	/**
	 * A null array is written as an empty one.
	 */
	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeStringArr(out, (depType == null) ? new String[0] : depType, 1024) &&
			Xdr.writeStringArr(out, (depValue == null) ? new String[0] : depValue, 1024);
	}
}
