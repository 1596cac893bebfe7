package com.lanlaza.install.client;

/** A window that shows the details of the entry chosen in one of its install tables. */
public interface DescriptionViewer {

    void changeDescription(AbstractInstallEntry entry);

    void fireDataChanged();
}
