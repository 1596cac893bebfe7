package com.lanlaza.install.common;

/**
 * Interface between this package and the UI to control progress of installation tasks.
 *
 */
public interface InstallProgress {
    /** Declare the progress bar ready and reset the progress bar maximum */
    public void progressReady(int max);

    /** Declare the progress bar ready and reset the progress bar maximum */
    public void progressReady(String progressText, int max);
    
    /** Declare the progress bar ready */
    public void progressReady();

    /** Update the progress bar */
    public void progressUpdate(int value);
    
    /** Declare the progress bar done */
    public void progressDone();
    
    /** Declare the progress bar indicates failure */
    public void progressFailed();

    public int getProgress();
}
