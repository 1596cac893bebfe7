package com.belrorix.licensing.exception.entitlement;

/**
 * Abstract exception for all entitlement load errors.
 */
public abstract class EntitlementLoadException extends Exception {}
