package com.lanlaza.xdr;

import java.io.RandomAccessFile;

/**
 * 
 * ********************* <br>
 * <b>Package:</b> com.lanlaza.xdr <br>
 * <b>Class:</b> PibFile <br>
 * <b>Description:</b> Common interface for files following the PIB
 * structure (Zip files). <br>
 * *********************
 */
public interface PibFile {
	/**
	 * Open an existing PIB XDR File within a zip package.
	 * 
	 * @param packageFileName
	 *            PIB file name
	 * @return status code of the open operation
	 */
	int OpenImportFile(String packageFileName);

	/**
	 * Create and open a new Export PIB XDR File
	 * 
	 * @param packageFileName
	 * @return true if created ok, otherwise false
	 */
	boolean OpenExportFile(String packageFileName);

	/**
	 * Create and open a new dump PIB XDR File
	 * 
	 * @param packageFileName
	 * @return true if created ok, otherwise false
	 */
	boolean OpenDumpFile(String packageFileName);

	/**
	 * Close the Export / Dump PIB File
	 * 
	 * @param ignoreWarnings
	 */
	void Close(boolean ignoreWarnings);

	/**
	 * @return the file
	 */
	RandomAccessFile getFile();

	/**
	 * Add a block to a PIB Export File
	 * 
	 * @param pibPackageBlock
	 *            PIB Package Block Name
	 * @param rootIndex
	 *            is the index of the root for this block, or 0 if no root for this block
	 * @return true if block added ok.
	 */
	boolean openblock(String pibPackageBlock, int rootIndex);

	/**
	 * Close a block inside a Export PIB Package
	 * 
	 * @param root
	 *            root index of the block.
	 * @return true if the block was closed ok (even though no items added) but has a root.
	 */
	boolean closeblock(int root);

	/**
	 * Close a block without writing (used for blocks without a root entry).
	 * 
	 * @return true if the block was OK
	 */
	boolean closeblock();

	/**
	 * Read a block name, type and root id from a PIB Import File and start working on it
	 * 
	 * @param name
	 *            receives the PIB Package Block Name
	 * @param root
	 *            receives the index of the root for this block
	 * @return true if a block was read ok.
	 */
	boolean getNextBlock(String[] name, int[] root);

	/**
	 * Skipping the file pointer by indicating how many blocks to skip
	 * 
	 * @param count
	 */
	boolean SkipBlock(int count);

	/**
	 * Get the list of block names in the package
	 */
	String[] getBlockTypes();

	/**
	 * Get the pib file type (Import, Export, etc)
	 */
	String getFileType();

	/**
	 * Get the pib file version
	 */
	String getFileVersion();

	/**
	 * Get the pib file description
	 */
	String getFileDescription();

	/**
	 * Get the current class file name of the package ( Including ".xdr" )
	 */
	String getCurrentPackageFileClassName();

	/**
	 * Get the current package (ex: root$.xdr would be root)
	 */
	String getCurrentPackageName();

	/**
	 * Get the current package description.
	 */
	String getCurrentPackageDesc();

}
