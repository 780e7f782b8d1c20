/*
 * Holds one organization entry: an invitation name, an org id, an environment type and an SDK
 * token. The three constructors fill fewer or more of these, leaving the rest null, and each field
 * can be changed later through its setter.
 */
package com.dranotia.mistexperience.main.fragments.model;

public class OrgModel {

    private String envType;
    private String orgId;
    private String invitationName;
    private String sdkToken;

    /**
     * Leaves envType and sdkToken null.
     */
    public OrgModel(String invitationName, String orgId) {
        this.invitationName = invitationName;
        this.orgId = orgId;
    }

    public OrgModel(String invitationName, String orgId, String envType, String sdkToken) {
        this.invitationName = invitationName;
        this.envType = envType;
        this.orgId = orgId;
        this.sdkToken = sdkToken;
    }

    /**
     * Only the invitation name is set; orgId, envType and sdkToken stay null until their setters
     * are called.
     */
    public OrgModel(String invitationName) {
        this.invitationName = invitationName;

    }


    public String getSdkToken() {
        return sdkToken;
    }

    public void setSdkToken(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getInvitationName() {
        return invitationName;
    }

    public void setInvitationName(String invitationName) {
        this.invitationName = invitationName;
    }

    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }


}
