/*
 * Holds what DataSource subclasses share: a name plus optional GCP, AWS and Azure cost-management
 * configurations, with each subclass supplying its provider type through getDataSourceType.
 * Instances are built either empty and filled through setters or all at once through the
 * four-argument constructor. Equality and hashing cover only the three configuration objects. The
 * name is left out of both but still appears in toString. equals consults canEqual on the other
 * object, so a subclass that narrows canEqual to its own type keeps comparisons with sibling types
 * false from both sides.
 */
package com.dorrerio;

import com.dorrerio.aws.model.AwsCloudCostManagemetConfiguration;
import com.dorrerio.azure.model.AzureCloudCostManagementConfiguration;
import com.dorrerio.common.constant.DataSourceType;
import com.dorrerio.gcp.model.GcpCloudCostManagemetConfiguration;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class DataSource {
    /**
     * transient keeps name out of Java serialization, and equals and hashCode also skip it, so two
     * sources that differ only by name compare equal and hash alike.
     */
    private transient String name;

    /**
     * Each of the three configurations may be null; equals treats two nulls as a match and
     * hashCode gives null a fixed contribution.
     */
    private GcpCloudCostManagemetConfiguration gcpCloudCostManagemetConfiguration;
    private AwsCloudCostManagemetConfiguration awsCloudCostManagemetConfiguration;
    private AzureCloudCostManagementConfiguration azureCloudCostManagementConfiguration;

    @JsonIgnore
    public abstract DataSourceType getDataSourceType();

    public String getName() {
        return name;
    }

    public GcpCloudCostManagemetConfiguration getGcpCloudCostManagemetConfiguration() {
        return gcpCloudCostManagemetConfiguration;
    }

    public AwsCloudCostManagemetConfiguration getAwsCloudCostManagemetConfiguration() {
        return awsCloudCostManagemetConfiguration;
    }

    public AzureCloudCostManagementConfiguration getAzureCloudCostManagementConfiguration() {
        return azureCloudCostManagementConfiguration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGcpCloudCostManagemetConfiguration(final GcpCloudCostManagemetConfiguration gcpCloudCostManagemetConfiguration) {
        this.gcpCloudCostManagemetConfiguration = gcpCloudCostManagemetConfiguration;
    }

    public void setAwsCloudCostManagemetConfiguration(final AwsCloudCostManagemetConfiguration awsCloudCostManagemetConfiguration) {
        this.awsCloudCostManagemetConfiguration = awsCloudCostManagemetConfiguration;
    }

    public void setAzureCloudCostManagementConfiguration(
            final AzureCloudCostManagementConfiguration azureCloudCostManagementConfiguration) {
        this.azureCloudCostManagementConfiguration = azureCloudCostManagementConfiguration;
    }

    /**
     * Leaves all four fields null, for callers that fill them through the setters.
     */
    public DataSource() {
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataSource)) {
            return false;
        }
        final DataSource other = (DataSource) o;
        // Asks the other object whether it accepts this one; because AwsDataSource narrows
        // canEqual, comparing it with a different subclass fails whichever side calls equals.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$gcpCloudCostManagemetConfiguration = this.getGcpCloudCostManagemetConfiguration();
        final Object other$gcpCloudCostManagemetConfiguration = other.getGcpCloudCostManagemetConfiguration();
        // Null-safe check: both null counts as equal, exactly one null fails, otherwise the
        // configuration's own equals decides.
        if (this$gcpCloudCostManagemetConfiguration == null ? other$gcpCloudCostManagemetConfiguration != null
                : !this$gcpCloudCostManagemetConfiguration.equals(other$gcpCloudCostManagemetConfiguration)) {
            return false;
        }
        final Object this$awsCloudCostManagemetConfiguration = this.getAwsCloudCostManagemetConfiguration();
        final Object other$awsCloudCostManagemetConfiguration = other.getAwsCloudCostManagemetConfiguration();
        if (this$awsCloudCostManagemetConfiguration == null ? other$awsCloudCostManagemetConfiguration != null
                : !this$awsCloudCostManagemetConfiguration.equals(other$awsCloudCostManagemetConfiguration)) {
            return false;
        }
        final Object this$azureCloudCostManagementConfiguration = this.getAzureCloudCostManagementConfiguration();
        final Object other$azureCloudCostManagementConfiguration = other.getAzureCloudCostManagementConfiguration();
        if (this$azureCloudCostManagementConfiguration == null ? other$azureCloudCostManagementConfiguration != null
                : !this$azureCloudCostManagementConfiguration.equals(other$azureCloudCostManagementConfiguration)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add fields override this to accept only their own type, as AwsDataSource
     * does.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DataSource;
    }

    @Override
    public int hashCode() {
        // Folds the three configurations in fixed order, multiplying the running value by 59 and
        // adding each hash, or 43 for null. With all three null: 1*59+43=102, 102*59+43=6061,
        // 6061*59+43=357642.
        final int PRIME = 59;
        int result = 1;
        final Object $gcpCloudCostManagemetConfiguration = this.getGcpCloudCostManagemetConfiguration();
        result = result * PRIME
                + ($gcpCloudCostManagemetConfiguration == null ? 43 : $gcpCloudCostManagemetConfiguration.hashCode());
        final Object $awsCloudCostManagemetConfiguration = this.getAwsCloudCostManagemetConfiguration();
        result = result * PRIME
                + ($awsCloudCostManagemetConfiguration == null ? 43 : $awsCloudCostManagemetConfiguration.hashCode());
        final Object $azureCloudCostManagementConfiguration = this.getAzureCloudCostManagementConfiguration();
        result = result * PRIME + ($azureCloudCostManagementConfiguration == null ? 43
                : $azureCloudCostManagementConfiguration.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested configurations render through their own toString, so this output changes with
        // those classes.
        return "DataSource(name=" + this.getName() + ", gcpCloudCostManagemetConfiguration="
                + this.getGcpCloudCostManagemetConfiguration() + ", awsCloudCostManagemetConfiguration="
                + this.getAwsCloudCostManagemetConfiguration() + ", azureCloudCostManagementConfiguration="
                + this.getAzureCloudCostManagementConfiguration() + ")";
    }

    /**
     * Assigns all four references as given, with no copies and no null checks.
     */
    public DataSource(final String name, final GcpCloudCostManagemetConfiguration gcpCloudCostManagemetConfiguration,
            final AwsCloudCostManagemetConfiguration awsCloudCostManagemetConfiguration,
            final AzureCloudCostManagementConfiguration azureCloudCostManagementConfiguration) {
        this.name = name;
        this.gcpCloudCostManagemetConfiguration = gcpCloudCostManagemetConfiguration;
        this.awsCloudCostManagemetConfiguration = awsCloudCostManagemetConfiguration;
        this.azureCloudCostManagementConfiguration = azureCloudCostManagementConfiguration;
    }
}
