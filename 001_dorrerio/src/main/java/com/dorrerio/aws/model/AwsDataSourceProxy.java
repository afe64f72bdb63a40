/*
 * Holds proxy settings for an AWS data source: host, port, user name and password, all kept as
 * strings. Nothing here parses the port or checks that user name and password are supplied
 * together. Equality and hashing use all four fields with null-safe comparison, and canEqual keeps
 * equals symmetric against subclasses.
 */
package com.dorrerio.aws.model;

public class AwsDataSourceProxy {
    private String proxyhost;
    /**
     * Kept as text; this class does no number conversion or range check, so an empty or
     * non-numeric value passes through unchanged.
     */
    private String proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public String getProxyhost() {
        return proxyhost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyhost(final String proxyhost) {
        this.proxyhost = proxyhost;
    }

    public void setProxyPort(final String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUserName(final String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Leaves all four fields null, so two proxies built this way compare equal.
     */
    public AwsDataSourceProxy() {
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AwsDataSourceProxy)) {
            return false;
        }
        final AwsDataSourceProxy other = (AwsDataSourceProxy) o;
        // Asks the other object to accept this one, so a subclass that narrows canEqual cannot
        // equal a plain proxy from either side.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$proxyhost = this.getProxyhost();
        final Object other$proxyhost = other.getProxyhost();
        // Both null counts as a match, exactly one null fails, otherwise String.equals decides
        // case-sensitively.
        if (this$proxyhost == null ? other$proxyhost != null : !this$proxyhost.equals(other$proxyhost)) {
            return false;
        }
        final Object this$proxyPort = this.getProxyPort();
        final Object other$proxyPort = other.getProxyPort();
        if (this$proxyPort == null ? other$proxyPort != null : !this$proxyPort.equals(other$proxyPort)) {
            return false;
        }
        final Object this$proxyUserName = this.getProxyUserName();
        final Object other$proxyUserName = other.getProxyUserName();
        if (this$proxyUserName == null ? other$proxyUserName != null
                : !this$proxyUserName.equals(other$proxyUserName)) {
            return false;
        }
        final Object this$proxyPassword = this.getProxyPassword();
        final Object other$proxyPassword = other.getProxyPassword();
        if (this$proxyPassword == null ? other$proxyPassword != null
                : !this$proxyPassword.equals(other$proxyPassword)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AwsDataSourceProxy;
    }

    @Override
    public int hashCode() {
        // Adds each field's hash, or 43 for null, after multiplying the running value by 59. With
        // all four null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642, 357642*59+43=21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $proxyhost = this.getProxyhost();
        result = result * PRIME + ($proxyhost == null ? 43 : $proxyhost.hashCode());
        final Object $proxyPort = this.getProxyPort();
        result = result * PRIME + ($proxyPort == null ? 43 : $proxyPort.hashCode());
        final Object $proxyUserName = this.getProxyUserName();
        result = result * PRIME + ($proxyUserName == null ? 43 : $proxyUserName.hashCode());
        final Object $proxyPassword = this.getProxyPassword();
        result = result * PRIME + ($proxyPassword == null ? 43 : $proxyPassword.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints all four fields exactly as stored, with null shown as the text null.
        return "AwsDataSourceProxy(proxyhost=" + this.getProxyhost() + ", proxyPort=" + this.getProxyPort()
                + ", proxyUserName=" + this.getProxyUserName() + ", proxyPassword=" + this.getProxyPassword() + ")";
    }

    /**
     * Assigns the four strings in field order with no checks.
     */
    public AwsDataSourceProxy(final String proxyhost, final String proxyPort, final String proxyUserName,
            final String proxyPassword) {
        this.proxyhost = proxyhost;
        this.proxyPort = proxyPort;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
    }
}
