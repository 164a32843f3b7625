/*
 * SMS-DELIVER (TP-MTI 0): a message the service centre hands to a phone, stamped with the time the
 * centre received it (7 semi-octet fields, kept as read).
 */
package org.welrenix.pduUtils.gsm3040;

public class SmsDeliveryPdu extends Pdu {
	byte[] serviceCentreTimestamp;

	public byte[] getServiceCentreTimestamp() {
		return serviceCentreTimestamp;
	}
}
