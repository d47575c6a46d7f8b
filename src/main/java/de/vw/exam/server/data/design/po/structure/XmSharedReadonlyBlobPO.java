/*
 * JPA entity for XMSHAREDBLOB rows whose setters store a blob with two hash strings and a size; no
 * getters are shown.
 */
package de.vw.exam.server.data.design.po.structure;

import java.sql.Blob;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A blob that attachments and generated code share, with the hash and the signature of its content.
 */
@Entity
@Table(name = "XMSHAREDBLOB")
public class XmSharedReadonlyBlobPO {

	@Id
	private int id;

	@Lob
	private Blob content;

	private String contentRawSha1;

	private String contentSha1;

	private int contentSize;

	public void setId(final int id) {
		this.id = id;
	}

	public void setContent(final Blob content) {
		this.content = content;
	}

	public void setContentRawSha1(final String contentRawSha1) {
		this.contentRawSha1 = contentRawSha1;
	}

	public void setContentSha1(final String contentSha1) {
		this.contentSha1 = contentSha1;
	}

	public void setContentSize(final int contentSize) {
		this.contentSize = contentSize;
	}

}
