package com.lanlaza.xdr;

/**
 * Marks a top-level block of a PIB file (Application, FeatureSet). Code that keeps blocks of
 * either kind uses this type only to hold them and casts to the concrete class to use them.
 */
public interface PibBlock
{
}
