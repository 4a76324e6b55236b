/*
 * Orders receipts by comparing the values getAssoc returns for each receipt's number under the
 * current user, in their natural order.
 */
package net.obletra.app;

import java.util.Comparator;

public class ReceiptComparator implements Comparator<ObjectReceipt> {
	public int compare(ObjectReceipt receipt, ObjectReceipt otherReceipt) {
		return SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, receipt.number).compareTo(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, otherReceipt.number));
	}

}
