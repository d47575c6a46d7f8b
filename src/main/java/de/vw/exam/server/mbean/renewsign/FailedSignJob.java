/*
 * Records one sign job that failed, identified by row id, branch, version and column name,
 * together with the failure cause. Instances are value objects: equality and hash use all five
 * fields, and the natural order sorts by id, then branchid, then versionid, then rowName.
 */
package de.vw.exam.server.mbean.renewsign;

public class FailedSignJob implements Comparable<FailedSignJob> {

    private final long id;
    private final int branchid;
    private final int versionid;
    private final String rowName;
    private final String cause;

    /**
     * Copies the key fields out of the job and uses the renew column's full name as rowName.
     */
    public FailedSignJob(SignJob<?> signJob, String cause) {
        this(signJob.getId(), signJob.getBranchid(), signJob.getVersionid(), signJob.getSqlRenewSignature().getName(), cause);
    }

    public FailedSignJob(long id, int branchid, int versionid, String rowName, String cause) {
        this.id = id;
        this.branchid = branchid;
        this.versionid = versionid;
        this.rowName = rowName;
        this.cause = cause;
    }

    public long getId() {
        return id;
    }

    public int getBranchid() {
        return branchid;
    }

    public int getVersionid() {
        return versionid;
    }

    public String getRowName() {
        return rowName;
    }

    public String getCause() {
        return cause;
    }

    /**
     * A branch id of 0 marks an unversioned row, matching columns whose SQL has no branch or
     * version condition.
     */
    public boolean isVersioned() {
        return (0 != getBranchid());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + branchid;
        result = prime * result + versionid;
        // cause and rowName are dereferenced here and in equals, so neither may be null.
        result = prime * result + cause.hashCode();
        result = prime * result + rowName.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final FailedSignJob other = (FailedSignJob) obj;
        if (id != other.id)
            return false;
        if (branchid != other.branchid)
            return false;
        if (versionid != other.versionid)
            return false;
        if (!rowName.equals(other.rowName))
            return false;
        if (!cause.equals(other.cause))
            return false;
        return true;
    }

    @Override
    public int compareTo(FailedSignJob other) {
        // The sign of the long difference is turned into ±1 because a long cannot be returned as
        // an int.
        long longDelta = this.id - other.id;
        if (0 != longDelta)
            return (longDelta > 0) ? 1 : -1;
        // cause is not compared, so two failures of the same row with different causes sort as
        // equal.
        int delta = this.branchid - other.branchid;
        if (0 == delta) {
            delta = this.versionid - other.versionid;
            if (0 == delta) {
                delta = this.rowName.compareTo(other.rowName);
            }
        }
        return delta;
    }
}
