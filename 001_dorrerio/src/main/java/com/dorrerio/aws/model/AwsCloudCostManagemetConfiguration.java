/*
 * Carries the AWS cost-management settings that a DataSource may reference: a discount flag, an
 * export type, two flags about existing or new data exports, and an export name, S3 bucket name
 * and path prefix. It is a plain mutable value object. Nothing here validates the strings or
 * reconciles the two export flags, so both can be true or both false at once. Equality and hashing
 * cover all seven fields, and canEqual keeps equals symmetric should a subclass narrow the
 * accepted type.
 */
package com.dorrerio.aws.model;

public class AwsCloudCostManagemetConfiguration {
    /**
     * Primitive booleans default to false, so an instance built with the no-argument constructor
     * has all three flags off.
     */
    private boolean useEdpDiscount;
    /**
     * Free-form text; this class checks no allowed values.
     */
    private String dataExportType;
    private boolean autoDetectExistingDataExports;
    private boolean createNewDataExport;
    private String exportName;
    /**
     * Bucket name and path prefix are stored separately; nothing here joins them into one
     * location.
     */
    private String exportAWSS3BucketName;
    private String exportPathPrefix;

    public boolean isUseEdpDiscount() {
        return useEdpDiscount;
    }

    public String getDataExportType() {
        return dataExportType;
    }

    public boolean isAutoDetectExistingDataExports() {
        return autoDetectExistingDataExports;
    }

    public boolean isCreateNewDataExport() {
        return createNewDataExport;
    }

    public String getExportName() {
        return exportName;
    }

    public String getExportAWSS3BucketName() {
        return exportAWSS3BucketName;
    }

    public String getExportPathPrefix() {
        return exportPathPrefix;
    }

    public void setUseEdpDiscount(final boolean useEdpDiscount) {
        this.useEdpDiscount = useEdpDiscount;
    }

    public void setDataExportType(final String dataExportType) {
        this.dataExportType = dataExportType;
    }

    public void setAutoDetectExistingDataExports(final boolean autoDetectExistingDataExports) {
        this.autoDetectExistingDataExports = autoDetectExistingDataExports;
    }

    public void setCreateNewDataExport(final boolean createNewDataExport) {
        this.createNewDataExport = createNewDataExport;
    }

    public void setExportName(final String exportName) {
        this.exportName = exportName;
    }

    public void setExportAWSS3BucketName(final String exportAWSS3BucketName) {
        this.exportAWSS3BucketName = exportAWSS3BucketName;
    }

    public void setExportPathPrefix(final String exportPathPrefix) {
        this.exportPathPrefix = exportPathPrefix;
    }

    /**
     * Leaves the four strings null and the three flags false until the setters are called.
     */
    public AwsCloudCostManagemetConfiguration() {
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AwsCloudCostManagemetConfiguration)) {
            return false;
        }
        final AwsCloudCostManagemetConfiguration other = (AwsCloudCostManagemetConfiguration) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The three booleans are compared first with a plain !=, then each of the four strings
        // with a null-safe check in which two nulls match.
        if (this.isUseEdpDiscount() != other.isUseEdpDiscount()) {
            return false;
        }
        if (this.isAutoDetectExistingDataExports() != other.isAutoDetectExistingDataExports()) {
            return false;
        }
        if (this.isCreateNewDataExport() != other.isCreateNewDataExport()) {
            return false;
        }
        final Object this$dataExportType = this.getDataExportType();
        final Object other$dataExportType = other.getDataExportType();
        // Both null counts as a match, exactly one null fails, otherwise String.equals decides, so
        // the comparison is case-sensitive.
        if (this$dataExportType == null ? other$dataExportType != null
                : !this$dataExportType.equals(other$dataExportType)) {
            return false;
        }
        final Object this$exportName = this.getExportName();
        final Object other$exportName = other.getExportName();
        if (this$exportName == null ? other$exportName != null : !this$exportName.equals(other$exportName)) {
            return false;
        }
        final Object this$exportAWSS3BucketName = this.getExportAWSS3BucketName();
        final Object other$exportAWSS3BucketName = other.getExportAWSS3BucketName();
        if (this$exportAWSS3BucketName == null ? other$exportAWSS3BucketName != null
                : !this$exportAWSS3BucketName.equals(other$exportAWSS3BucketName)) {
            return false;
        }
        final Object this$exportPathPrefix = this.getExportPathPrefix();
        final Object other$exportPathPrefix = other.getExportPathPrefix();
        if (this$exportPathPrefix == null ? other$exportPathPrefix != null
                : !this$exportPathPrefix.equals(other$exportPathPrefix)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AwsCloudCostManagemetConfiguration;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each boolean adds 79 when true and 97 when false, each null string adds 43, and the
        // running value is multiplied by 59 before every addition, in field order. With everything
        // default: 1*59+97=156, 156*59+97=9301, 9301*59+97=548856, then 548856*59+43=32382547 for
        // a null export type; later steps exceed int range and wrap silently, as Java int
        // arithmetic does.
        result = result * PRIME + (this.isUseEdpDiscount() ? 79 : 97);
        result = result * PRIME + (this.isAutoDetectExistingDataExports() ? 79 : 97);
        result = result * PRIME + (this.isCreateNewDataExport() ? 79 : 97);
        final Object $dataExportType = this.getDataExportType();
        result = result * PRIME + ($dataExportType == null ? 43 : $dataExportType.hashCode());
        final Object $exportName = this.getExportName();
        result = result * PRIME + ($exportName == null ? 43 : $exportName.hashCode());
        final Object $exportAWSS3BucketName = this.getExportAWSS3BucketName();
        result = result * PRIME + ($exportAWSS3BucketName == null ? 43 : $exportAWSS3BucketName.hashCode());
        final Object $exportPathPrefix = this.getExportPathPrefix();
        result = result * PRIME + ($exportPathPrefix == null ? 43 : $exportPathPrefix.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists all seven fields; null strings print as the text null.
        return "AwsCloudCostManagemetConfiguration(useEdpDiscount=" + this.isUseEdpDiscount() + ", dataExportType=" + this
                .getDataExportType() + ", autoDetectExistingDataExports=" + this.isAutoDetectExistingDataExports()
                + ", createNewDataExport=" + this.isCreateNewDataExport() + ", exportName=" + this.getExportName()
                + ", exportAWSS3BucketName=" + this.getExportAWSS3BucketName() + ", exportPathPrefix=" + this.getExportPathPrefix() + ")";
    }

    /**
     * Arguments follow field declaration order, with booleans and strings interleaved, so
     * positional mistakes between adjacent strings such as exportName and exportAWSS3BucketName
     * still compile.
     */
    public AwsCloudCostManagemetConfiguration(final boolean useEdpDiscount, final String dataExportType,
            final boolean autoDetectExistingDataExports, final boolean createNewDataExport, final String exportName,
            final String exportAWSS3BucketName, final String exportPathPrefix) {
        this.useEdpDiscount = useEdpDiscount;
        this.dataExportType = dataExportType;
        this.autoDetectExistingDataExports = autoDetectExistingDataExports;
        this.createNewDataExport = createNewDataExport;
        this.exportName = exportName;
        this.exportAWSS3BucketName = exportAWSS3BucketName;
        this.exportPathPrefix = exportPathPrefix;
    }
}
