/*
 * A mutable holder for an access key id and a secret key, filled through the setters after
 * no-argument construction. Two keys are equal only when both fields match, with null counted as a
 * value of its own, and hashCode uses those same two fields, so equal keys always hash alike.
 */
package com.dorrerio.aws.model;

/**
 * The static access key pair of an AWS data source.
 */
public class AwsKey {
    private String accessKey;
    private String secretKey;

    public AwsKey() {
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AwsKey)) {
            return false;
        }
        final AwsKey other = (AwsKey) o;
        final Object this$accessKey = this.getAccessKey();
        final Object other$accessKey = other.getAccessKey();
        // A null field equals only another null field; otherwise String.equals decides, so case
        // and whitespace count.
        if (this$accessKey == null ? other$accessKey != null : !this$accessKey.equals(other$accessKey)) {
            return false;
        }
        final Object this$secretKey = this.getSecretKey();
        final Object other$secretKey = other.getSecretKey();
        if (this$secretKey == null ? other$secretKey != null : !this$secretKey.equals(other$secretKey)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $accessKey = this.getAccessKey();
        // A null field adds 43 in place of a hash, so a key with both fields null hashes to
        // (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($accessKey == null ? 43 : $accessKey.hashCode());
        final Object $secretKey = this.getSecretKey();
        result = result * PRIME + ($secretKey == null ? 43 : $secretKey.hashCode());
        return result;
    }

    /**
     * Prints the access key id only; the secret stays out of logs.
     */
    @Override
    public String toString() {
        return "AwsKey(accessKey=" + this.getAccessKey() + ")";
    }
}
