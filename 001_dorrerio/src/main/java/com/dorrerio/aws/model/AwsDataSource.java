/*
 * Models an AWS data source on top of the base name and provider configurations: a role ARN, an
 * auth-mechanism option, an external ID, an endpoint, a key, a proxy, a region list, a
 * custom-metrics namespace, a credential file and an account id. getDataSourceType fixes the
 * provider to AWS. equals, canEqual and hashCode are overridden together. As a result, an
 * AwsDataSource equals only another AwsDataSource, and only on these ten fields. Nested objects
 * such as the key, proxy and credential file take part through their own equals and hashCode.
 */
package com.dorrerio.aws.model;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;

import java.util.ArrayList;
import java.util.List;

public class AwsDataSource extends DataSource {
    @Override
    public DataSourceType getDataSourceType() {
        // Returns AWS whatever the field values are.
        return DataSourceType.AWS;
    }

    private String assumeRoleARN;
    private String selectAuthMechanismOpt;
    private String externalID;
    private String endpoint;
    private AwsKey awsKey;
    private AwsDataSourceProxy proxy;
    /**
     * Starts as an empty ArrayList, so a default-built source has no regions rather than null.
     * setRegions and the constructor replace the reference and may store null, which equals and
     * hashCode both handle.
     */
    private List<String> regions = new ArrayList<>();
    private String namespaceofCustomMetrics;
    private AwsCredentialFile credentialFile;
    /**
     * The AWS account number, as stored with the data source.
     */
    private String accountId;

    public String getAssumeRoleARN() {
        return assumeRoleARN;
    }

    public String getSelectAuthMechanismOpt() {
        return selectAuthMechanismOpt;
    }

    public String getExternalID() {
        return externalID;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AwsKey getAwsKey() {
        return awsKey;
    }

    public AwsDataSourceProxy getProxy() {
        return proxy;
    }

    /**
     * Returns the stored list itself, so adding to it changes this source's regions, its equality
     * and its hash code.
     */
    public List<String> getRegions() {
        return regions;
    }

    public String getNamespaceofCustomMetrics() {
        return namespaceofCustomMetrics;
    }

    public AwsCredentialFile getCredentialFile() {
        return credentialFile;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * accountId has no constructor parameter; it is the one field set only through this setter.
     */
    public void setAccountId(final String accountId) {
        this.accountId = accountId;
    }

    public void setAssumeRoleARN(final String assumeRoleARN) {
        this.assumeRoleARN = assumeRoleARN;
    }

    public void setSelectAuthMechanismOpt(final String selectAuthMechanismOpt) {
        this.selectAuthMechanismOpt = selectAuthMechanismOpt;
    }

    public void setExternalID(final String externalID) {
        this.externalID = externalID;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public void setAwsKey(final AwsKey awsKey) {
        this.awsKey = awsKey;
    }

    public void setProxy(final AwsDataSourceProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setRegions(final List<String> regions) {
        this.regions = regions;
    }

    public void setNamespaceofCustomMetrics(final String namespaceofCustomMetrics) {
        this.namespaceofCustomMetrics = namespaceofCustomMetrics;
    }

    public void setCredentialFile(final AwsCredentialFile credentialFile) {
        this.credentialFile = credentialFile;
    }

    @Override
    public String toString() {
        // Prints the nine fields other than accountId; nested objects render through their own
        // toString, and the inherited name and configurations are not shown.
        return "AwsDataSource(assumeRoleARN=" + this.getAssumeRoleARN() + ", selectAuthMechanismOpt=" + this
                .getSelectAuthMechanismOpt() + ", externalID=" + this.getExternalID() + ", endpoint=" + this
                .getEndpoint() + ", awsKey=" + this.getAwsKey() + ", proxy=" + this.getProxy() + ", regions=" + this
                .getRegions() + ", namespaceofCustomMetrics=" + this.getNamespaceofCustomMetrics()
                + ", credentialFile=" + this.getCredentialFile() + ")";
    }

    /**
     * Does not call super.equals, so differing base name or configurations never make two
     * AwsDataSource objects unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AwsDataSource)) {
            return false;
        }
        final AwsDataSource other = (AwsDataSource) o;
        // With canEqual narrowed below, an instance of another DataSource subclass fails this
        // check from either side, keeping equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$assumeRoleARN = this.getAssumeRoleARN();
        final Object other$assumeRoleARN = other.getAssumeRoleARN();
        // Each field uses the same null-safe test: both null match, exactly one null fails,
        // otherwise the field's own equals decides.
        if (this$assumeRoleARN == null ? other$assumeRoleARN != null
                : !this$assumeRoleARN.equals(other$assumeRoleARN)) {
            return false;
        }
        final Object this$selectAuthMechanismOpt = this.getSelectAuthMechanismOpt();
        final Object other$selectAuthMechanismOpt = other.getSelectAuthMechanismOpt();
        if (this$selectAuthMechanismOpt == null ? other$selectAuthMechanismOpt != null
                : !this$selectAuthMechanismOpt.equals(other$selectAuthMechanismOpt)) {
            return false;
        }
        final Object this$externalID = this.getExternalID();
        final Object other$externalID = other.getExternalID();
        if (this$externalID == null ? other$externalID != null : !this$externalID.equals(other$externalID)) {
            return false;
        }
        final Object this$endpoint = this.getEndpoint();
        final Object other$endpoint = other.getEndpoint();
        if (this$endpoint == null ? other$endpoint != null : !this$endpoint.equals(other$endpoint)) {
            return false;
        }
        final Object this$awsKey = this.getAwsKey();
        final Object other$awsKey = other.getAwsKey();
        // AwsKey equality is delegated to that class, so two keys match only as far as its equals
        // says.
        if (this$awsKey == null ? other$awsKey != null : !this$awsKey.equals(other$awsKey)) {
            return false;
        }
        final Object this$proxy = this.getProxy();
        final Object other$proxy = other.getProxy();
        if (this$proxy == null ? other$proxy != null : !this$proxy.equals(other$proxy)) {
            return false;
        }
        final Object this$regions = this.getRegions();
        final Object other$regions = other.getRegions();
        // List.equals compares elements by position, so the same regions in a different order make
        // the sources unequal.
        if (this$regions == null ? other$regions != null : !this$regions.equals(other$regions)) {
            return false;
        }
        final Object this$namespaceofCustomMetrics = this.getNamespaceofCustomMetrics();
        final Object other$namespaceofCustomMetrics = other.getNamespaceofCustomMetrics();
        if (this$namespaceofCustomMetrics == null ? other$namespaceofCustomMetrics != null
                : !this$namespaceofCustomMetrics.equals(other$namespaceofCustomMetrics)) {
            return false;
        }
        final Object this$credentialFile = this.getCredentialFile();
        final Object other$credentialFile = other.getCredentialFile();
        if (this$credentialFile == null ? other$credentialFile != null
                : !this$credentialFile.equals(other$credentialFile)) {
            return false;
        }
        final Object this$accountId = this.getAccountId();
        final Object other$accountId = other.getAccountId();
        if (this$accountId == null ? other$accountId != null : !this$accountId.equals(other$accountId)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof AwsDataSource;
    }

    /**
     * Uses the same ten fields as equals and likewise ignores the base-class fields, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $assumeRoleARN = this.getAssumeRoleARN();
        result = result * PRIME + ($assumeRoleARN == null ? 43 : $assumeRoleARN.hashCode());
        final Object $selectAuthMechanismOpt = this.getSelectAuthMechanismOpt();
        result = result * PRIME + ($selectAuthMechanismOpt == null ? 43 : $selectAuthMechanismOpt.hashCode());
        final Object $externalID = this.getExternalID();
        result = result * PRIME + ($externalID == null ? 43 : $externalID.hashCode());
        final Object $endpoint = this.getEndpoint();
        result = result * PRIME + ($endpoint == null ? 43 : $endpoint.hashCode());
        final Object $awsKey = this.getAwsKey();
        result = result * PRIME + ($awsKey == null ? 43 : $awsKey.hashCode());
        final Object $proxy = this.getProxy();
        result = result * PRIME + ($proxy == null ? 43 : $proxy.hashCode());
        final Object $regions = this.getRegions();
        // List.hashCode is order-sensitive, matching the positional list comparison in equals.
        result = result * PRIME + ($regions == null ? 43 : $regions.hashCode());
        final Object $namespaceofCustomMetrics = this.getNamespaceofCustomMetrics();
        result = result * PRIME + ($namespaceofCustomMetrics == null ? 43 : $namespaceofCustomMetrics.hashCode());
        final Object $credentialFile = this.getCredentialFile();
        result = result * PRIME + ($credentialFile == null ? 43 : $credentialFile.hashCode());
        final Object $accountId = this.getAccountId();
        result = result * PRIME + ($accountId == null ? 43 : $accountId.hashCode());
        return result;
    }

    /**
     * Implicitly calls the base no-argument constructor, leaving name and configurations null,
     * regions empty and every other field null.
     */
    public AwsDataSource() {
    }

    /**
     * Calls the base no-argument constructor, so name and the three configurations stay null and
     * accountId stays null. regions is stored as passed, so a null argument replaces the empty
     * default list.
     */
    public AwsDataSource(final String assumeRoleARN, final String selectAuthMechanismOpt, final String externalID,
            final String endpoint, final AwsKey awsKey, final AwsDataSourceProxy proxy, final List<String> regions,
            final String namespaceofCustomMetrics, final AwsCredentialFile credentialFile) {
        this.assumeRoleARN = assumeRoleARN;
        this.selectAuthMechanismOpt = selectAuthMechanismOpt;
        this.externalID = externalID;
        this.endpoint = endpoint;
        this.awsKey = awsKey;
        this.proxy = proxy;
        this.regions = regions;
        this.namespaceofCustomMetrics = namespaceofCustomMetrics;
        this.credentialFile = credentialFile;
    }
}
