package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** ***********************************************************************
 * One feature of an application or feature set: its file groups, launchers,
 * custom actions and notifications. The installer processes only selected
 * features. Identity equals is kept on purpose: the install queue removes
 * features by identity.
 ******************************************************************** */
public class FeatureDefinition extends PibRecord
{
	public String     name                     = "";
	/** Selected by default, so a run without a feature chooser installs every feature. */
	public boolean    selected                 = true;
	public FileGroup[]      files              = new FileGroup[0];
	public Launcher[]       launchers          = new Launcher[0];
	public CustomAction[]   customActions      = new CustomAction[0];
	public Notification[]   notifications      = new Notification[0];

	/** **********************************************************************
	 * Set methods
	 ********************************************************************* */
	public void    setSelected(boolean val_)
	{
		selected = val_;
	}

	/** **********************************************************************
	 * Get methods
	 ********************************************************************* */
	public String  getName()
	{
		return name;
	}

	public boolean getSelected()
	{
		return selected;
	}

	public FileGroup[]    getFiles()
	{
		return files;
	}

	public Launcher[]     getLaunchers()
	{
		return launchers;
	}

	public CustomAction[] getCustomActions()
	{
		return customActions;
	}

	public Notification[] getNotifications()
	{
		return notifications;
	}

	/** **********************************************************************
	 * Methods to support IO of self
	 ********************************************************************* */
	public void    readBlock(DataInputStream in) throws Exception
	{
		name = Xdr.readString(in);
		selected = Xdr.readBool(in);
		files = readRecords(in, FileGroup::new, FileGroup[]::new);
		launchers = readRecords(in, Launcher::new, Launcher[]::new);
		customActions = readRecords(in, CustomAction::new, CustomAction[]::new);
		notifications = readRecords(in, Notification::new, Notification[]::new);
	}

	public boolean writeBlock(DataOutputStream out)
	{
		return Xdr.writeString(out, name, 1024) &&
			Xdr.writeBool(out, selected) &&
			writeRecords(out, files) &&
			writeRecords(out, launchers) &&
			writeRecords(out, customActions) &&
			writeRecords(out, notifications);
	}

	/** **********************************************************************
	 * Array IO: int32 count, then the elements. readArray never returns null.
	 ********************************************************************* */
	public static FeatureDefinition[] readArray(PibFile pibFile) throws Exception
	{
		return readArray(input(pibFile));
	}

	public static FeatureDefinition[] readArray(DataInputStream in) throws Exception
	{
		return readRecords(in, FeatureDefinition::new, FeatureDefinition[]::new);
	}

	public static boolean writeArray(PibFile pibFile, FeatureDefinition[] arr)
	{
		return writeRecords(output(pibFile), arr);
	}

	public static boolean writeArray(DataOutputStream out, FeatureDefinition[] arr)
	{
		return writeRecords(out, arr);
	}
}
