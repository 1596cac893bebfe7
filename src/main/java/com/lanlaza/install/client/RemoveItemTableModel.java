package com.lanlaza.install.client;

import java.util.List;

/**
 * Table of installed features. Ticking one marks it and the features that depend on it for
 * removal.
 */
public class RemoveItemTableModel extends InstallItemTableModel<FeatureInstallEntry> {

    public RemoveItemTableModel(List<FeatureInstallEntry> entries, PluginManager pluginManager,
            DescriptionViewer viewer) {
        super(entries, pluginManager, viewer, AbstractInstallEntry.Action.Remove);
    }

    @Override
    protected void checked(FeatureInstallEntry entry) {
        PluginManagerUtil manager = pluginManager.getManager();
        manager.ensureFeaturesRemoved(manager.getDependencies(entry));
    }
}
