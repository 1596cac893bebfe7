package com.lanlaza.xdr;

/**
 * Interface to tag an object as a clonable block.
 */
public interface CloneableBlock extends Cloneable
{
  /**
   * Each cloneable block implements its own clone method.
   */
  public Object clone();
}
