/*
 * SMS-STATUS-REPORT (TP-MTI 2): the service centre's report on a message sent earlier, naming its
 * reference, its recipient and its status (0 delivered).
 */
package org.welrenix.pduUtils.gsm3040;

public class SmsStatusReportPdu extends Pdu {
	int messageReference;
	int status;

	public int getMessageReference() {
		return messageReference;
	}

	public int getStatus() {
		return status;
	}
}
