package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;

public class GlobalPluginData implements Serializable {
	static final long serialVersionUID = 2170439959697935785L;

	/**
	 * Boxed, so a field missing from an older stored form reads back as null instead of false.
	 */
	private Boolean
		showAttachmentOwners = false,
		enableProjectDocuments = true,
		enableVisioDocuments = true,
		permitUploadWithoutLock = false;

	/**
	 * Java serialization calls this after reading. Field initializers do not run on
	 * deserialization, so these defaults must match the initializers above.
	 */
	private Object readResolve() {
		// we have to initialize these vars in case we're trying to create this object from an older version
		// of the bandana data, in which case these values will be null
		if (this.showAttachmentOwners == null)
			this.showAttachmentOwners = false;
		if (this.enableProjectDocuments == null)
			this.enableProjectDocuments = true;
		if (this.enableVisioDocuments == null)
			this.enableVisioDocuments = true;
		if (this.permitUploadWithoutLock == null)
			this.permitUploadWithoutLock = false;

		return this;
	}
	
	/**
	 * A null passed to any setter here is kept, and the getter then returns null; readResolve only
	 * repairs nulls on deserialization.
	 */
	public final void setPermitUploadWithoutLock(Boolean permitUploadWithoutLock) {
		this.permitUploadWithoutLock = permitUploadWithoutLock;
	}
	
	public final Boolean getPermitUploadWithoutLock() {
		return this.permitUploadWithoutLock;
	}

	public final void setShowAttachmentOwners(Boolean showAttachmentOwners) {
		this.showAttachmentOwners = showAttachmentOwners;
	}

	public final Boolean getShowAttachmentOwners() {
		return this.showAttachmentOwners;
	}

	/** @return the enableProjectDocuments */
	public final Boolean getEnableProjectDocuments() {
		return this.enableProjectDocuments;
	}

	/** @param enableProjectDocuments the enableProjectDocuments to set */
	public final void setEnableProjectDocuments(Boolean enableProjectDocuments) {
		this.enableProjectDocuments = enableProjectDocuments;
	}

	/** @return the enableVisioDocuments */
	public final Boolean getEnableVisioDocuments() {
		return this.enableVisioDocuments;
	}

	/** @param enableVisioDocuments the enableVisioDocuments to set */
	public final void setEnableVisioDocuments(Boolean enableVisioDocuments) {
		this.enableVisioDocuments = enableVisioDocuments;
	}
}
