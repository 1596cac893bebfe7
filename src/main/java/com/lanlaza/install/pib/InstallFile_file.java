package com.lanlaza.install.pib;

import com.lanlaza.xdr.PibFile;
import com.lanlaza.xdr.Xdr;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

/**
 * The above code is a Java file that implements the PibFile interface and provides methods for opening, closing, and
 * manipulating files.
 * 
 */
public class InstallFile_file implements PibFile
{
	public  RandomAccessFile raFile 			= null;				// Random access file for reading or writing
	public  PrintWriter      dmpFile			= null;				// print writer for ASCII dump option
	private long             filePtr_BlockStart; 					// Pointer to the start of the current block

	public  String           file_type;							// file type
	public  String           file_version;						// file version
	public  String           file_desc;							// file description

	public  final static String PIBFILETYPE        		= "com.lanlaza.install.pib.InstallFile_file";	// file type
	public  final static String PIBTOOLVERSION          = "1.9.0";									// tool version
	public  final static String PIBVERSION        		= "1.0";									// file version
	public  final static String PIBDESCRIPTION      	= "";										// file description

	private static final String PACKAGE_HEADER_SEP      = "__PACKAGE_SEP_";    // Package Header Separator

	private String currentPackageName		          	= "com.lanlaza.install.pib";		// current package name
	private String currentPackageFileClassName       	= "InstallFile_file";			// current package file class name
	private String currentPackageDesc		        	= "";							// current package description

	// List of block types supported
	//
	public static String[] blockTypes =
	{
		"FeatureSet"
		,"Application"
		,"FileIDBlock"
	};

	/**
	 * The OpenImportFile function attempts to open and read a file, and returns an error code if any exceptions are
	 * thrown during the process.
	 * 
	 * @param filename The name of the file to open for importing.
	 * 
	 * @return The method is returning an integer value. The specific integer value being returned depends on the outcome
	 * of the method's execution.
	 */
	@Override
	public int OpenImportFile(String filename)
	{
		try
		{
			File inFile = new File(filename);
			raFile = new RandomAccessFile(inFile,"r");
		}
		catch (Exception e)
		{
			return 1;      // can't open file
		}

		try
		{
			file_type = Xdr.readString(raFile);
		}
		catch (Exception e)
		{
			return 2;      // EOF on read
		}

		if (!file_type.startsWith(PIBFILETYPE))
		{
			return 3;      // wrong file type
		}

		try
		{
			file_version = Xdr.readString(raFile);
		}
		catch (Exception e)
		{
			return 2;      // EOF on read
		}

		try
		{
			file_desc = Xdr.readString(raFile);
		}
		catch (Exception e)
		{
			return 2;      // EOF on read
		}

		return 0;   // succeeded
	}

	/**
	 * The OpenExportFile function is used to open a file for export and write some initial data to it.
	 * 
	 * @param filename The name of the file that will be created for exporting. The file name typically includes the path
	 * (location) of where the file should be saved and the name of the file itself (e.g., "C:\Users\Username\Documents\export.txt").
	 * 
	 * @return The method is returning a boolean value. If the method successfully opens the export file and writes the
	 * required data to it, it will return true. If an exception occurs while opening or writing to the file, it will
	 * return false.
	 */
	@Override
	public boolean OpenExportFile(String filename)
	{
		try
		{
			File outFile = new File(filename);
			raFile = new RandomAccessFile(outFile,"rw");
			raFile.setLength(0);
		}
		catch (Exception e)
		{
			return false;  // can't open file
		}

		try
		{
			Xdr.writeString(raFile, PIBFILETYPE, 80, true);
		}
		catch (Exception e)
		{
			return false;  // Error on write
		}

		try
		{
			Xdr.writeString(raFile, PIBVERSION, 80, true);
		}
		catch (Exception e)
		{
			return false;  // Error on write
		}

		try
		{
			Xdr.writeString(raFile, PIBDESCRIPTION, 80, true);
		}
		catch (Exception e)
		{
			return false;   // Error on write
		}

		return true;
	}

	/**
	 * The OpenDumpFile function opens a file for writing as an output stream.
	 * 
	 * @param filename The parameter "filename" is of type String and represents the name of the file that will be created
	 * and opened for writing.
	 * 
	 * @return The method is returning a boolean value. If the file is successfully created and can be written to, the
	 * method will return true. If there is an exception thrown, such as an IOException when creating the FileWriter object,
	 * the method will return false.
	 */
	@Override
	public boolean OpenDumpFile(String filename)
	{
		boolean rc = true;

		try
		{
			dmpFile = new PrintWriter( new FileWriter(filename) );
		}
		catch (Exception e)
		{
			rc = false;
		}
		return rc;
	}

	/**
	 * The Close function closes the file and dump file.
	 * 
	 * @param closeFile_writeEOF This parameter determines whether an "EOF" block should be written to the main file before
	 * closing it. If set to true, an "EOF" block will be written to the main file before closing it. If set to false,
	 * no "EOF" block will be written.
	 */
	@Override
	public void Close(boolean closeFile_writeEOF)
	{
		if (raFile != null)
		{
			if (closeFile_writeEOF)
			{
				openblock("EOF",0);
				closeblock(-1);
			}
			try {raFile.close();} catch (Exception e) {}
		}

		if (dmpFile != null)
		{
			try {dmpFile.close();} catch (Exception e) {}
		}
	}

	/**
	 * The function "getFile" returns a RandomAccessFile object.
	 * 
	 * @return The method is returning a RandomAccessFile object.
	 */
	@Override
	public RandomAccessFile getFile()
	{
		return raFile;
	}

	/**
	 * The function "openblock" creates a new block in the file with a specified block name and version, and returns a
	 * boolean value indicating whether the operation was successful.
	 * 
	 * @param blockname The `blockname` parameter is a string that represents the name of the block that is being opened.
	 * 
	 * @param blockver The parameter "blockver" is an integer that represents the version of the block being opened.
	 * 
	 * @return The method is returning a boolean value. It returns true if the block is successfully opened, and false if
	 * there is an exception or error while opening the block.
	 */
	@Override
	public boolean openblock(String blockname, int blockver)
	{
		try
		{
			filePtr_BlockStart = raFile.getFilePointer();

			try
			{
				Xdr.writeString(raFile, blockname, 24, true);			// writes below
			}
			catch(Exception e)
			{
				throw new Exception("openblock: "+e);
			}

			int blocksize = -1;									// will fill this in later
			raFile.writeInt(blocksize);							// filler for block size
			raFile.writeInt(blocksize);							// filler for 'no compress' block size
			raFile.writeInt(blockver);							// write the block version passed in
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The function "closeblock" calculates the size of a block of data, seeks to the position where the block size is
	 * stored, writes the block size, and then seeks back to the end of the block.
	 * 
	 * @param zsize The parameter `zsize` represents the size of the block that is being closed.
	 * 
	 * @return The method is returning a boolean value. It returns true if the block was successfully closed, and false
	 * if an exception occurred.
	 */
	@Override
	public boolean closeblock(int zsize)
	{
		try
		{
			long filePtr_End = raFile.getFilePointer();				// remember where we are currently at
			long blocksize = filePtr_End - filePtr_BlockStart;		// compute size of block we are closing
			raFile.seek(filePtr_BlockStart + 28);					// seek to where we filled in no compression block size field above
			raFile.writeInt((int)blocksize);						// write the actual No compress value into the No compress value field
			if (zsize > 0)											// if we have a size passed...
				raFile.writeInt(zsize);								// ...then write that actual (zsize) into the block size field
			raFile.seek(filePtr_End);								// back up to where we left off
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The function "closeblock()" is a default function that calls the "closeblock(int zsize)" function with a default
	 * value of -1 for the "zsize" parameter.
	 * 
	 * @return The method is returning the result of the closeblock method.
	 */
	@Override
	public boolean closeblock()
	{
		return closeblock(-1);
	}

	/**
	 * The function "getNextBlock" reads the next block of data from a file and returns the block type and parameters.
	 * 
	 * @param blocktype The blocktype parameter is an array of strings used to store the block type string read from the
	 * file. It is passed by reference so that the method can modify its contents.
	 * 
	 * @param blockparm The parameter "blockparm" is an array of integers used to store the block parms read from the file.
	 * 
	 * @return The method is returning a boolean value, indicating whether the block was successfully read from the file.
	 */
	@Override
	public boolean getNextBlock(String[] blocktype, int[] blockparm)
	{
		try
		{
			filePtr_BlockStart = raFile.getFilePointer();

			blocktype[0] = Xdr.readString(raFile);
			blockparm[0] = raFile.readInt();
			blockparm[1] = raFile.readInt();
			blockparm[2] = raFile.readInt();

			if (blocktype[0].equals(PACKAGE_HEADER_SEP))
			{
				currentPackageName            = Xdr.readString(raFile);
				currentPackageFileClassName   = Xdr.readString(raFile);
				currentPackageDesc            = Xdr.readString(raFile);
			}
			else if (blocktype[0].equals("_PACKAGE_SEP_")) // header without a package file class name
			{
				currentPackageName            = Xdr.readString(raFile);
				currentPackageFileClassName   = "";
				currentPackageDesc            = Xdr.readString(raFile);
			}

			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * The SkipBlock function moves the file pointer to the given offset from the start of the current block.
	 * 
	 * @param blocksize The `blocksize` parameter is the offset from the start of the current block to seek to.
	 * 
	 * @return The method is returning a boolean value.
	 */
	@Override
	public boolean SkipBlock(int blocksize)
	{
		try
		{
			raFile.seek(filePtr_BlockStart + blocksize);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * The function `showError` prints an error message and the details of an exception to the standard error stream.
	 * 
	 * @param clsName The clsName parameter is a String that represents the name of the class where the error occurred.
	 * 
	 * @param mess The "mess" parameter is a string that represents the error message to be displayed.
	 * 
	 * @param e The exception to report, or null if there is none.
	 */
	public static void showError(String clsName, String mess, Exception e)
	{
		System.err.println("Error encountered in " + clsName + ": " + mess);
		if (e != null)
		{
			System.err.println("  Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The function returns an array of block types.
	 * 
	 * @return The method is returning an array of strings.
	 */
	@Override
	public String[] getBlockTypes()
	{
		return blockTypes;
	}

	/**
	 * The function returns the file type.
	 * 
	 * @return The method is returning the file type, which is the value of the constant PIBFILETYPE.
	 */
	@Override
	public String getFileType()
	{
		return PIBFILETYPE;
	}

	/**
	 * The function returns the version of a file.
	 * 
	 * @return The method is returning the file version, which is the value of the constant PIBVERSION.
	 */
	@Override
	public String getFileVersion()
	{
		return PIBVERSION;
	}

	/**
	 * The function returns the file description.
	 * 
	 * @return The method is returning the file description, which is PIBDESCRIPTION.
	 */
	@Override
	public String getFileDescription()
	{
		return PIBDESCRIPTION;
	}

	/**
	 * This writes one block to the file and returns a boolean value indicating whether the operation was successful.
	 * 
	 * @param packageName The packageName parameter is a String that represents the name of the package.
	 * 
	 * @param packageFileClassName The packageFileClassName parameter is a String that represents the name of the class
	 * file within the package.
	 * 
	 * @param packageDesc The packageDesc parameter is a String that represents the description of the package.
	 * 
	 * @return The method `writePackageHeader` is returning a boolean value.
	 */
	/*
	 *  This writes one block to the file
	 */
	public boolean writePackageHeader(
			String packageName,                                    // package name
			String packageFileClassName,                           // package file class name
			String packageDesc)                                    // package description
	{
		boolean rc;

		rc =    openblock(PACKAGE_HEADER_SEP,0)
		&&      Xdr.writeString(raFile,  packageName,          1024)
		&&      Xdr.writeString(raFile,  packageFileClassName, 1024)
		&&      Xdr.writeString(raFile,  packageDesc,          1024)
		&&      closeblock();

		return rc;
	}

	/**
	 * The function returns the current package file class name.
	 * 
	 * @return The method is returning the value of the variable "currentPackageFileClassName".
	 */
	/*
	 *  Accessor methods
	 */
	@Override
	public String getCurrentPackageFileClassName()
	{
		return currentPackageFileClassName;
	}

	/**
	 * The function returns the current package name.
	 * 
	 * @return The method is returning the value of the variable "currentPackageName".
	 */
	@Override
	public String getCurrentPackageName()
	{
		return currentPackageName;
	}

	/**
	 * The function `getCurrentPackageDesc()` returns the value of the variable `currentPackageDesc`.
	 * 
	 * @return The method is returning the value of the variable "currentPackageDesc".
	 */
	@Override
	public String getCurrentPackageDesc()
	{
		return currentPackageDesc;
	}

}
