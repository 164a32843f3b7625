/*
 * Reads a PDU in hex as a phone writes it: the service-centre part, then the transfer-layer part
 * whose layout the message type in the first octet selects (GSM 03.40, 9.2.2).
 */
package org.welrenix.pduUtils.gsm3040;

public class PduParser {
	private byte[] data;
	private int pos;

	private int readByte() {
		return data[pos++] & 0xff;
	}

	/**
	 * An address of the transfer layer: its length in digits, its type and the digits; type 0x91
	 * is international (shown with +), TON 5 alphanumeric (packed 7-bit text).
	 */
	private String readAddress() {
		int digits = readByte();
		int type = readByte();
		int octets = (digits + 1) / 2;
		String address;
		if ((type & 0x70) == 0x50) {
			byte[] packed = new byte[octets];
			System.arraycopy(data, pos, packed, 0, octets);
			address = PduUtils.unpackSeptets(packed, digits * 4 / 7);
		} else {
			address = PduUtils.decodeSemiOctets(data, pos, octets);
			if ((type & 0x70) == 0x10)
				address = "+" + address;
		}
		pos += octets;
		return address;
	}

	private byte[] readBytes(int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(data, pos, bytes, 0, count);
		pos += count;
		return bytes;
	}

	public Pdu parsePdu(String rawPdu) {
		data = PduUtils.pduToBytes(rawPdu);
		pos = 0;
		// the service centre: its length in octets (type included), 0 for the default one
		int smscLength = readByte();
		String smsc = null;
		if (smscLength > 0) {
			int type = readByte();
			smsc = PduUtils.decodeSemiOctets(data, pos, smscLength - 1);
			if ((type & 0x70) == 0x10)
				smsc = "+" + smsc;
			pos += smscLength - 1;
		}
		Pdu pdu = PduFactory.createPdu(readByte());
		pdu.smscAddress = smsc;
		if (pdu instanceof SmsStatusReportPdu) {
			SmsStatusReportPdu report = (SmsStatusReportPdu) pdu;
			report.messageReference = readByte();
			report.address = readAddress();
			pos += 14; // service-centre time stamp and discharge time
			report.status = readByte();
			return report;
		}
		if (pdu instanceof SmsSubmitPdu)
			((SmsSubmitPdu) pdu).messageReference = readByte();
		pdu.address = readAddress();
		pdu.protocolIdentifier = readByte();
		pdu.dataCodingScheme = readByte();
		if (pdu instanceof SmsSubmitPdu)
			pos += ((SmsSubmitPdu) pdu).getValidityPeriodLength();
		else
			((SmsDeliveryPdu) pdu).serviceCentreTimestamp = readBytes(7);
		pdu.userDataLength = readByte();
		pdu.userData = readBytes(data.length - pos);
		return pdu;
	}
}
