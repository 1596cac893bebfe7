/*
 * Wraps an Application so that the base class can compare, order and hash it by the name and
 * version forwarded from it.
 */
package com.lanlaza.install.client;

import com.lanlaza.install.pib.Application;

/** An application version. It has no group, priority or description. */
public class AppInstallEntry extends AbstractInstallEntry {

    private final Application application;

    public AppInstallEntry(Application application) {
        this.application = application;
    }

    @Override
    public String getName() {
        return application.getName();
    }

    @Override
    public String getVersion() {
        return application.getVersion();
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * An empty group makes isBetterVersion compare application entries by name only.
     */
    @Override
    public String getGroup() {
        return "";
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
