/*
 * Immutable holder: the constructor sets all four values once in final fields. Getters expose the
 * organisation id and the SDK secret.
 */
package com.dranotia.mstwayfindingkit.model;

/**
 * The credentials an enrollment gives: the organisation, its SDK secret and the environment letter.
 */
public class OrgData {
    private final String orgName;
    private final String orgId;
    private final String sdkSecret;
    private final String envType;

    public OrgData(String orgName, String orgId, String sdkSecret, String envType) {
        this.orgName = orgName;
        this.orgId = orgId;
        this.sdkSecret = sdkSecret;
        this.envType = envType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }
}
