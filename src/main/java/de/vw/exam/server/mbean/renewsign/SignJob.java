/*
 * Immutable holder for one signing task: the signature kind, entity id, branch, version, a content
 * value of type T and the previous signature. toString labels the task for messages and appends
 * ",branch,version" after the id only when the kind is versioned, so branch 3 and version 7 give
 * "name id,3,7".
 */
package de.vw.exam.server.mbean.renewsign;

import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

public class SignJob<T> {

	private final ESqlRenewSignature sqlRenewSignature;
	private final long id;
	private final int branchid;
	private final int versionid;
	private final T content;
	private final String oldSignature;


	public SignJob(ESqlRenewSignature sqlRenewSignature, long id, int branchid, int versionid, T content, String oldSignature) {
		this.sqlRenewSignature = sqlRenewSignature;
		this.id = id;
		this.branchid = branchid;
		this.versionid = versionid;
		this.content = content;
		this.oldSignature = oldSignature;
	}


	public ESqlRenewSignature getSqlRenewSignature() {
		return sqlRenewSignature;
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


	@Override
	public String toString() {
		final String idString = IdUtil.asXML(id);
		final String name = sqlRenewSignature.getName();
		if (sqlRenewSignature.isVersioned()) {
			return name + ' ' + idString + ',' + branchid + ',' + versionid;
		}
		return name + ' ' + idString;
	}


	public T getContent() {
		return content;
	}


	public String getOldSignature() {
		return oldSignature;
	}

}
