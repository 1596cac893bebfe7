package com.lanlaza.xdr;

/**
 * 
 * ********************* <br>
 * <b>Package:</b> com.lanlaza.xdr <br>
 * <b>Class:</b> PibParentNode <br>
 * <b>Description:</b> Interface that will be used on the parent elements (XDR Classes in this Package)
 *  giving access to their child nodes.
 * <br>
 * *********************
 */
public interface PibParentNode {

	/**
	 * return the array with all childs elements
	 */
	Object[] getPibChildNodes();

	/**
	 * return the array with all childs elements names
	 */
	String[] getPibChildNodeNames();	
}
