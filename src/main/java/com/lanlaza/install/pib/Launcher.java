/*
 * Holds one launcher as an inline record. readBlock and writeBlock carry seven strings, one bool
 * and a nested FileDescription in one fixed order, and that order is the byte layout, so a field
 * added or moved must change both methods alike. The icon follows the bool with no count or header
 * of its own. Only five fields have setters; javaArgs, destination, applicationMenu and
 * windowsIcon get their values from readBlock or by direct field access.
 */
package com.lanlaza.install.pib;

import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * A launcher generated for a feature. A name ending in [CON] makes a console
 * launcher. classpath is ':'-separated, relative to the install directory;
 * javaArgs may hold %INSTALL_DIR% and %INSTALL_URI%.
 ******************************************************************** */
public class Launcher extends PibRecord
{
	public String     name                     = "";
	public String     mainClass                = "";
	public String     classpath                = "";
	public String     appArgs                  = "";
	public String     javaArgs                 = "";
	/** Launcher folder, relative to the install directory. */
	public String     destination              = "";
	/** Menu path; its last segment becomes the program group. */
	public String     applicationMenu          = "";
	public boolean    generateMenuEntry        = false;
	/**
	 * Starts as an empty FileDescription, so writeBlock can call into it on a launcher that was
	 * never read.
	 */
	public FileDescription windowsIcon         = new FileDescription();

	/** **********************************************************************
	 * Set methods
	 ********************************************************************* */
	public void    setName(String val_)
	{
		name = val_;
	}

	public void    setMainClass(String val_)
	{
		mainClass = val_;
	}

	public void    setClasspath(String val_)
	{
		classpath = val_;
	}

	public void    setAppArgs(String val_)
	{
		appArgs = val_;
	}

	public void    setGenerateMenuEntry(boolean val_)
	{
		generateMenuEntry = val_;
	}

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public String  getMainClass()
	{
		return mainClass;
	}

	public String  getClasspath()
	{
		return classpath;
	}

	public String  getAppArgs()
	{
		return appArgs;
	}

	public String  getJavaArgs()
	{
		return javaArgs;
	}

	public String  getDestination()
	{
		return destination;
	}

	public String  getApplicationMenu()
	{
		return applicationMenu;
	}

	public boolean getGenerateMenuEntry()
	{
		return generateMenuEntry;
	}

	public FileDescription getWindowsIcon()
	{
		return windowsIcon;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		mainClass = Xdr.readString(in);
		classpath = Xdr.readString(in);
		appArgs = Xdr.readString(in);
		javaArgs = Xdr.readString(in);
		destination = Xdr.readString(in);
		applicationMenu = Xdr.readString(in);
		generateMenuEntry = Xdr.readBool(in);
		// A fresh FileDescription is filled and then assigned. If its read throws, windowsIcon
		// keeps its previous object while the fields before it are already replaced.
		windowsIcon = readRecord(in, new FileDescription());
	}

	public boolean writeBlock(DataOutputStream out)
	{
		// The && chain stops at the first failed write and returns false. Bytes already written
		// stay in the stream, so a partial record may be left behind. Every string gets the same
		// 1024 limit.
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeString(out, mainClass, 1024) &&
			Xdr.writeString(out, classpath, 1024) &&
			Xdr.writeString(out, appArgs, 1024) &&
			Xdr.writeString(out, javaArgs, 1024) &&
			Xdr.writeString(out, destination, 1024) &&
			Xdr.writeString(out, applicationMenu, 1024) &&
			Xdr.writeBool(out, generateMenuEntry) &&
			windowsIcon.writeBlock(out);
	}
}
