package com.lanlaza.install.common;

/**
 * An interface to track whether a progress command is in progress
 * 
 */
public interface AbstractBuilderProgressCommand {
    
    /**
     * Sets if the command is in progress
     * @param inProgress if the command is in progress
     */
    void setProgessCmdInProgress(boolean inProgress);
    
    /**
     * This method returns if the progress command is in progress
     * @return if the progress command is in progress     
     */
    boolean getProgessCmdInProgress();
}
