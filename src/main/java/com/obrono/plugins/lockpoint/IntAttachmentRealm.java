package com.obrono.plugins.lockpoint;

/**
 * Records which interface took the lock. Only WEBDAV sets the stored WebDAV flag.
 */
public enum IntAttachmentRealm {
	/** Used for operations that are occurring through the normal Confluence interface */
	CONFLUENCE,
	/** Used for operations that are occurring via WebDAV */
	WEBDAV
}
