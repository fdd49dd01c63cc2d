package com.obrono.plugins.lockpoint;

import com.atlassian.sal.api.transaction.TransactionCallback;

/**
 * Forced check-in of the automatic unlock job; the watchers are mailed through lockpointUtil.
 */
public final class UnlockTransaction implements TransactionCallback {
	private final AttachmentCheckout checkout;
	private final LockpointUtil lockpointUtil;

	public UnlockTransaction(AutomaticUnlockJob job, AttachmentCheckout checkout, LockpointUtil lockpointUtil) {
		this.checkout = checkout;
		this.lockpointUtil = lockpointUtil;
	}

	public Object doInTransaction() {
		checkout.applyCheckedOut(false, IntAttachmentRealm.CONFLUENCE, lockpointUtil);
		return null;
	}
}
