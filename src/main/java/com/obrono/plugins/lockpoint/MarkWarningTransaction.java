package com.obrono.plugins.lockpoint;

import com.atlassian.sal.api.transaction.TransactionCallback;

/**
 * Records that the reminder mail of a checkout went out, so the job sends it once.
 */
public final class MarkWarningTransaction implements TransactionCallback {
	private final AttachmentCheckout checkout;

	public MarkWarningTransaction(AutomaticUnlockJob job, AttachmentCheckout checkout) {
		this.checkout = checkout;
	}

	public Object doInTransaction() {
		checkout.setSentWarningEmail(true);
		return null;
	}
}
