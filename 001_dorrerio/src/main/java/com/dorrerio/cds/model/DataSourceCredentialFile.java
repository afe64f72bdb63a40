package com.dorrerio.cds.model;

/**
 * A credential file named by a data source, read from the work path; the subclasses give each
 * cloud's file its own type.
 */
public class DataSourceCredentialFile {
    private String fileName;

    public DataSourceCredentialFile() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataSourceCredentialFile)) {
            return false;
        }
        final DataSourceCredentialFile other = (DataSourceCredentialFile) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$fileName = this.getFileName();
        final Object other$fileName = other.getFileName();
        return this$fileName == null ? other$fileName == null : this$fileName.equals(other$fileName);
    }

    /**
     * Lets equality stay symmetric between the subclasses.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DataSourceCredentialFile;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        final Object $fileName = this.getFileName();
        return PRIME + ($fileName == null ? 43 : $fileName.hashCode());
    }

    @Override
    public String toString() {
        return "DataSourceCredentialFile(fileName=" + this.getFileName() + ")";
    }
}
