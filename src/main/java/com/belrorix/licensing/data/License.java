package com.belrorix.licensing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * License terms as the licensing server sends them. Instances are made only by Gson, from the
 * online reply, a floating server grant or a verified license file; nothing constructs one in
 * code. Entitlement ids are stored without dashes.
 */
public class License {
    private String key;
    private List<String> entitlements;
    private Map<String, Object> metadata;
    private boolean siteLicense;
    private boolean trialKeys;

    private License() {
    }

    /**
     * A site license grants every entitlement, listed or not.
     */
    public boolean isSiteLicense() {
        return siteLicense;
    }

    /**
     * The match is exact; a null id is never held.
     */
    public boolean hasEntitlement(String id) {
        return id != null && getEntitlements().contains(id);
    }

    public String getKey() {
        return key;
    }

    /**
     * Never null: empty when the license carries no metadata. Gson gives numbers as Double.
     */
    public Map<String, Object> getMetadata() {
        return metadata == null ? Collections.<String, Object>emptyMap() : metadata;
    }

    /**
     * Never null: empty when the license lists no entitlements.
     */
    public List<String> getEntitlements() {
        return entitlements == null ? Collections.<String>emptyList() : entitlements;
    }

    /**
     * Trial licenses are never written to the cache file.
     */
    public boolean hasTrialKeys() {
        return trialKeys;
    }
}
