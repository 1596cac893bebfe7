package com.lanlaza.install.client;

import com.lanlaza.install.pib.FeatureSet;

/**
 * A plugin feature set. Name, version, group, priority and description come from the feature
 * set, which for entries read from the install log carries little more than those.
 */
public class FeatureInstallEntry extends AbstractInstallEntry {

    private final FeatureSet featureSet;

    public FeatureInstallEntry(FeatureSet featureSet) {
        this.featureSet = featureSet;
    }

    public FeatureSet getFeatureSet() {
        return featureSet;
    }

    @Override
    public String getName() {
        return featureSet.getName();
    }

    @Override
    public String getVersion() {
        return featureSet.getVersion();
    }

    @Override
    public String getDescription() {
        return featureSet.getDescription();
    }

    @Override
    public String getGroup() {
        return featureSet.getGroup();
    }

    @Override
    public int getPriority() {
        return featureSet.getPriority();
    }
}
