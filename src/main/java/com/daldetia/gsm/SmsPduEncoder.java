package com.daldetia.gsm;

import static com.daldetia.gsm.SmsPdu.*;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p>Compose an SMS Pdu.
 */

public class SmsPduEncoder {

	/**
	 * Checks to see if the message contains characters outside of the standard GSM character set,
	 * in which case the message will be encoded as Unicode.
	 */

	public static PduDataCoding GetTextEncoding(String msgText) {

		// One character outside both the default and escape sets switches the whole message to
		// UCS-2. Empty text stays Default.
		PduDataCoding msgEncoding = PduDataCoding.Default;

		for (int i = 0; i < msgText.length(); i++) {
			if (gsmDefaultCharSet.indexOf(msgText.charAt(i)) == -1) {
				if (gsmEscapeCharSet.indexOf(msgText.charAt(i)) == -1) {
					msgEncoding = PduDataCoding.Unicode2;
					break;
				}
			}
		}

		return msgEncoding;
	}
	
	/* Calculates the number of message segments that would be needed to
	 * send the specified message
	 */

	public static int GetMessageParts(String msgText) {

		int i;
		PduDataCoding msgEncoding = PduDataCoding.Default;

		// Message encoding (need to check now as Unicode requires longer segments):
		for (i = 0; i < msgText.length(); i++) {
			if (gsmDefaultCharSet.indexOf(msgText.charAt(i)) == -1) {
				if (gsmEscapeCharSet.indexOf(msgText.charAt(i)) == -1) {
					msgEncoding = PduDataCoding.Unicode2;
					break;
				}
			}
		}

		// Message length:
		int msgLength = 0;

		for (i = 0; i < msgText.length(); i++) {

			if (msgEncoding == PduDataCoding.Unicode2) {

				msgLength++;

			} else {

				if (gsmDefaultCharSet.indexOf(msgText.charAt(i)) != -1) {

					msgLength++;
				}

				// Escape-set characters take two septets, so an escape-heavy text can need more
				// parts than its character count suggests.
				else if (gsmEscapeCharSet.indexOf(msgText.charAt(i)) != -1) {
					// add 2 to account for the Escape character (0x1B)
					// plus the character itself
					msgLength += 2;
				}
			}
		}
		
		// Message parts:
		
		if (msgEncoding == PduDataCoding.Unicode2) {
			
			if (msgLength <= 70) {
				
				return 1;
				
			} else {
				
				// After the first segment overflows, each part loses 3 characters to the
				// concatenation header. For example, 71 characters give 2 parts, 134 give 2 and
				// 135 give 3.
				int parts = msgLength / 67;
				
				if (msgLength % 67 > 0) {
					parts++;
				}
				
				return parts;
			} // else
			
		} else {

			if (msgLength  <= 160) {

				return 1;

			} else {
				// Parts carrying the 6-octet header hold 153 septets. For example, 161 septets
				// give 2 parts, 306 give 2 and 307 give 3.
				int parts = msgLength / 153;

				if (msgLength % 153 > 0) {
					parts++;
				}

				return parts;
            } //else
		}
	}
   
    /**
     * Returns one hex PDU string per segment, each prefixed with the encoded SMSC address. Every
     * segment shares the same originator, timestamp and concatenation reference.
     */
    public static ArrayList<String> EncodeSmsDeliverPduList(String message, String from, String smscNumber, Calendar smscTimeStamp, 
    		int concatenatedMessageReference) {
   
    	ArrayList<String> pduList = new ArrayList<String>();
    	String msgText = "";
    	PduDataCoding msgEncoding = PduDataCoding.Default;
    	// The escape lookup maps a character to the default-set character at the same index in
    	// gsmEscapeCharSet, so the two tables must stay aligned by position. The space-free copy
    	// is used only to test membership.
    	String gsmEscapeCharNoSpace = gsmEscapeCharSet.replace(" ", "");

    	// Message encoding:
    	msgEncoding = GetTextEncoding(message);
    	
    	int messageLength = 0;
    	int totalMessageParts = GetMessageParts(message);
    	
    	if (msgEncoding == PduDataCoding.Unicode2) {
			// Message may span multiple parts
    		if (totalMessageParts == 1) {
    			// single message
    			messageLength = 70;
    		} else {
    			// multiple message segments
    			messageLength = 67;
    		}
    	} else {
    		// Message needs to be converted to standard GSM alphabet:
    		message = message.replace("\r\n", "\n");
    		
    		for (int i = 0; i < message.length(); i++) {

    			if (gsmDefaultCharSet.indexOf(message.charAt(i)) != -1) {
    				// Character is in standard GSM charset
    				msgText += message.charAt(i);

    			} else if (gsmEscapeCharNoSpace.indexOf(message.charAt(i)) != -1) {
    				// Character is in GSM ESCAPE character set

    				msgText += "\u001b" + gsmDefaultCharSet.charAt(gsmEscapeCharSet.indexOf(message.charAt(i)));

    			} else {
    				// Character is NOT in GSM charset or GSM ESC charset:
    				msgText += "?"; // unsupported characters are replaced with a "?" character
    			}
    		}
    		// Message may span multiple parts
    		totalMessageParts = GetMessageParts(msgText);
    		
    		if (totalMessageParts == 1) {
    			// single message
    			messageLength = 160;
    		} else {
    			// multiple message segments
    			messageLength = 153;
    		}
    		message = msgText;
    	}

    	for (int part = 0; part < totalMessageParts; part++) {

    		SmsDeliver sms = new SmsDeliver();
    		sms.originatorAddress = from;

    		// Sender address type:

    		if (from.startsWith("+")) {
    			// international
    			sms.originatorAddressType = AddressType.International;

    		} else if (from.startsWith("#")) {
    			// national

    			sms.originatorAddressType = AddressType.National;

    		} else if (from.startsWith("*")) {
    			// "unknown" is used if the operator does not know in advance which mode will be used

    			sms.originatorAddressType = AddressType.Unknown;

    		} else {
    			// If the address is not longer than "MAX_SHORTCODE_LENGTH" characters, we will assume
    			// that it is a shortcode and use the network-specific address type

    			if (from.length() <= MAX_SHORTCODE_LENGTH) {

    				sms.originatorAddressPlan = AddressPlan.Unknown;
    				sms.originatorAddressType = AddressType.NetworkSpecific;

    			} else {
    				// International
    				sms.originatorAddressType = AddressType.International;
    			}
    		}

    		sms.smscTimeStamp = smscTimeStamp;
    		sms.dataCodingScheme = msgEncoding;
    		// Segments are cut at fixed character offsets, and the last one keeps whatever
    		// remains.
    		sms.shortMessage = message.substring(part * messageLength);

    		if (sms.shortMessage.length() > messageLength) {

    			sms.shortMessage = sms.shortMessage.substring(0, messageLength);
    		}

    		// These byte casts keep only the low 8 bits. A reference of 300, for example, is sent
    		// as 44.
    		sms.messagePart = (byte)(part + 1);
    		sms.totalMessageParts = (byte)totalMessageParts;
    		sms.concatenatedMessageReference = (byte)concatenatedMessageReference;

    		pduList.add(EncodeSmscAddress(smscNumber) + EncodeSmsDeliverPdu(sms));
        
    	} // for each message segment
   
    	return pduList;
    }

	private static String EncodeSmsDeliverPdu(SmsDeliver smsDeliver) {

		Pdu pdu = new Pdu();
		pdu.smsDeliver = smsDeliver;
		pdu.TPMTI = SMS_DELIVER;
		pdu.TPMMS = 0; // No more messages waiting
		pdu.TPRP = 0;  // Reply path not set
		pdu.TPUDHI = 0;
		pdu.TPSRI = 0;

		pdu.TPOA = EncodePduAddress(smsDeliver.originatorAddress, smsDeliver.originatorAddressType, 
				smsDeliver.originatorAddressPlan, false);

		pdu.TPPID = 0x00;

		//  Encode Data Coding Scheme (DCS):

		switch (smsDeliver.dataCodingScheme) {

		case Data:
			pdu.TPDCS = 0x04;
			break;

		case Unicode2:
			pdu.TPDCS = 0x08;
			break;

		default: // GSM Default Alphabet	            
			pdu.TPDCS = 0x00;
			break;
		}

		pdu.TPSCTS = EncodeDateTime(smsDeliver.smscTimeStamp);

		if (smsDeliver.totalMessageParts > 1) {
			// message is one of many message segments
			pdu.TPUDH = EncodePduUserDataHeader(smsDeliver.concatenatedMessageReference, smsDeliver.messagePart, smsDeliver.totalMessageParts);
			// Bit 6 of the first octet tells the receiver that TP-UD begins with a header.
			pdu.TPUDHI = 0x40; // This message should be processed as a concatenated message.
		}

		pdu.TPUD = EncodePduUserData(pdu.TPUDH, pdu.smsDeliver.shortMessage, pdu.smsDeliver.dataCodingScheme);

		// For 7-bit text, TP-UDL counts septets including the header. The 6 header octets are 48
		// bits, which round up to 7 septets, so a 153-character part gives 160.
		if (smsDeliver.dataCodingScheme == PduDataCoding.Default) {
			// length in septets
			pdu.TPUDL = (byte)(smsDeliver.shortMessage.length());

			if (pdu.TPUDH != null) {
				// user data headers should be included
				int headerSeptets = pdu.TPUDH.length * 8 /  7;
                if (pdu.TPUDH.length * 8 % 7 > 0) {
                    headerSeptets++;
                }
				pdu.TPUDL += headerSeptets;
			}

		} else {
			// character length does not include the user data headers
			pdu.TPUDL = (byte)pdu.TPUD.length;
		}

		// The size must match the fields copied below one for one, or the copy loops overrun or
		// leave trailing zero bytes.
		byte[] pduArray = new byte[
                              1 +                // First octet
                              pdu.TPOA.length +  // Address-Length + Type-of-Address + Address
                              1 +                // TP-PID (Protocol Identifer).
                              1 +                // TP-DCS (Data Coding Scheme). 
                              pdu.TPSCTS.length + 
                              1 +                // TP-UDL
                              pdu.TPUD.length]; 

		int index = 0;

		// The flag fields occupy separate bits, so OR-ing them builds the first octet.
		pduArray[index] = (byte)(pdu.TPMTI | pdu.TPMMS | pdu.TPSRI | pdu.TPUDHI | pdu.TPRP);            
		index++;

		// ADDRESS, length + TOA + number
		for (int i = 0; i < pdu.TPOA.length; i++, index++) {
			pduArray[index] = pdu.TPOA[i];
		}

		// TP-PID	    
		pduArray[index++] = pdu.TPPID;

		// TP-DCS
		pduArray[index++] = pdu.TPDCS;

		// TP-SCTS            
		for (int i = 0; i < pdu.TPSCTS.length; i++, index++) {
			pduArray[index] = pdu.TPSCTS[i];
		}            

		// TP-UDL
		pduArray[index++] = pdu.TPUDL;

		// TP-UD 	    
		for (int i = 0; i < pdu.TPUD.length; i++, index++) {
			pduArray[index] = pdu.TPUD[i];
		}            

		return convertByteArrayToHexString(pduArray);
	}

	public static String EncodeSmsStatusReportPdu(String from, String smscNumber, String msgReference, String receiptStatus, 
			Calendar smscTimeStamp, Calendar dischargeTime) {

		SmsStatusReport statusReport = new SmsStatusReport();

		// Integer.parseInt throws NumberFormatException for non-numeric reference or status text,
		// and the exception is not caught here.
		statusReport.messageReference = Integer.parseInt(msgReference);

		statusReport.recipientAddress = from;

		// Sender address type:

		if (from.startsWith("+")) {
			// international
			statusReport.recipientAddressType = AddressType.International;

		} else if (from.startsWith("#")) {
			// national

			statusReport.recipientAddressType = AddressType.National;

		} else if (from.startsWith("*")) {
			// "unknown" is used if the operator does not know in advance which mode will be used

			statusReport.recipientAddressType = AddressType.Unknown;

		} else {
			// If the address is not longer than "MAX_SHORTCODE_LENGTH" characters, we will assume
			// that it is a shortcode and use the network-specific address type

			if (from.length() <= MAX_SHORTCODE_LENGTH) {

				statusReport.recipientAddressPlan = AddressPlan.Unknown;
				statusReport.recipientAddressType = AddressType.NetworkSpecific;

			} else {
				// International
				statusReport.recipientAddressType = AddressType.International;
			}
		}

		statusReport.smscTimeStamp = smscTimeStamp;
		statusReport.dischargeTime = dischargeTime;
		statusReport.messageReference = Integer.parseInt(msgReference);
		statusReport.statusCode = Integer.parseInt(receiptStatus);

		return EncodeSmscAddress(smscNumber) + EncodeSmsStatusReportPdu(statusReport);

	}
	
	/**
	 * Overwrites the one-octet message reference inside an already encoded status-report hex
	 * string. If decoding fails or the index falls outside the string, the PDU is returned
	 * unchanged.
	 */
	public static String swapMessageReference(String pdu, int reference) {
		
		byte[] messageReference = new byte[1];
				
		try {
			
			Pdu decodedPdu = SmsPduDecoder.DecodePdu(pdu);
						
			messageReference[0] = (byte)reference;
			
			if (decodedPdu.smsStatusReport.messageReferenceIndex >= 0) {
				
				// messageReferenceIndex is an octet offset, and each octet is two hex digits.
				int hexDigitIndex = decodedPdu.smsStatusReport.messageReferenceIndex * 2;
				int hexDigits = messageReference.length * 2;
				
				if (hexDigitIndex + hexDigits <= pdu.length()) {
				
					pdu = pdu.substring(0, hexDigitIndex) + convertByteArrayToHexString(messageReference) + 
							pdu.substring(hexDigitIndex + hexDigits);

				}

			}

		} catch (Exception ex) {}
		
		return pdu;
	}

	private static String EncodeSmsStatusReportPdu(SmsStatusReport smsStatusReport) {

		Pdu pdu = new Pdu();
		pdu.smsStatusReport = smsStatusReport;
		pdu.TPMTI = SMS_STATUS_REPORT;
		pdu.TPMMS = 0; // No more messages waiting
		pdu.TPSRQ = 0; // Status report qualifier
		pdu.TPUDHI = 0; //  There is no user data header indicator
		// Only the low byte fits TP-MR. For example, 300 becomes 44.
		pdu.TPMR = (byte)(smsStatusReport.messageReference & 0xFF); // Low Byte of Message Reference (MR)
		pdu.TPRA = EncodePduAddress(smsStatusReport.recipientAddress, smsStatusReport.recipientAddressType, smsStatusReport.recipientAddressPlan, false); // Recipient Address (RA) of the original message.
		pdu.TPSCTS =  EncodeDateTime(smsStatusReport.smscTimeStamp); // (SCTS)
		pdu.TPDT = EncodeDateTime(smsStatusReport.dischargeTime); // (DT)
		pdu.TPST = (byte)(smsStatusReport.statusCode & 0xFF); // Status of the original message
		pdu.TPPI = 0; // TP-User-Data Not Present
		pdu.TPPID = 0x00; // Protocol Identifier
		pdu.TPDCS = 0; // Data Coding Scheme
		pdu.TPUDL = 0; // TP-User-Data-Length

		byte[] pduArray = new byte[
                              1 +                  // First octet
		                      pdu.TPRA.length +    // RA Length + Type-of-Address + Address
		                      1 +                  // TP-MR
		                      pdu.TPSCTS.length +  // TP-SCTS 
		                      pdu.TPDT.length +    // TP-DT
		                      1 +                  // TP-ST
		                      1 +                  // TP-PI
		                      1 +                  // TP-PID.
		                      1 +                  // TP-DCS
		                      1 +                  // TP-UDL
		                      0];                  // TP-UD

		int index = 0;

		pduArray[index] = (byte)(pdu.TPMTI | pdu.TPMMS | pdu.TPSRQ | pdu.TPUDHI);            
		index++;
		// TP-MR	    
		pduArray[index++] = pdu.TPMR;

		// TP-RA
		// copy the Recipient Address from the original message
		for (int i = 0; i < pdu.TPRA.length; i++, index++) {
			pduArray[index] = pdu.TPRA[i];
		}

		// TP-SCTS - copy the Service Center Time Stamp from the original message            
		for (int i = 0; i < pdu.TPSCTS.length; i++, index++) {
			pduArray[index] = pdu.TPSCTS[i];
		}            

		// TP-DT - copy the Discharge Time Stamp from the original message
		for (int i = 0; i < pdu.TPDT.length; i++, index++) {
			pduArray[index] = pdu.TPDT[i];
		}            

		// TP-ST
		pduArray[index++] = pdu.TPST;

		// TP-PI
		pduArray[index++] = pdu.TPPI;

		// TP-PID	    
		pduArray[index++] = pdu.TPPID;

		// TP-DCS
		pduArray[index++] = pdu.TPDCS;

		// TP-UDL
		pduArray[index++] = pdu.TPUDL;

		return convertByteArrayToHexString(pduArray);

	}

	private static String EncodeSmscAddress(String smscNumber) {

		AddressType smscAddressType = AddressType.International;
		AddressPlan smscAddressPlan = AddressPlan.Telephone;

		String smscAddr = "";

		// A null or empty SMSC number is encoded as a zero length octet with no address.
		if (smscNumber != null && smscNumber.length() > 0) {

			if (smscNumber.startsWith("+")) {
					// international
					smscAddressType = AddressType.International;

			} else if (smscNumber.startsWith("#")) {
				// national

				smscAddressType = AddressType.National;

			} else if (smscNumber.startsWith("*")) {
				// Unknown. The type of the number is not known at the time the SMS is sent.
				smscAddressType = AddressType.Unknown;

			} else {

				// If the address is not longer than "MAX_SHORTCODE_LENGTH" characters, we will assume
				// that it is a shortcode and use the network-specific address type

				if (smscNumber.length() <= MAX_SHORTCODE_LENGTH) {

					smscAddressPlan = AddressPlan.Unknown;
					smscAddressType = AddressType.NetworkSpecific;							

				} else {
					// International
					smscAddressType = AddressType.International;		
				}
			}

			// The true flag makes the length octet count octets rather than digits.
			byte[] address = EncodePduAddress(smscNumber, smscAddressType, smscAddressPlan, true);

			smscAddr = convertByteArrayToHexString(address);

		} else {
			// non-specified service center number
			smscAddr = "00";
		}

		return smscAddr;
	}

	/**
	 * After the prefix is stripped, the address is expected to hold decimal digits only, because
	 * each character is turned into a nibble as char - '0'. An empty address yields just the
	 * length and type octets.
	 */
	private static byte[] EncodePduAddress(String address, AddressType addressType,
	                                       AddressPlan addressPlan, boolean messageIsToSMSC) {

		// Strip the address type prefix character
		if (addressType != AddressType.Alphanumeric) {
			if (address.startsWith("+") || address.startsWith("#") || address.startsWith("*")) {
				address = address.substring(1);
			}
		}

		// Digits pack two per octet, plus the length and type octets. For example, 12 digits give
		// 8 bytes, and 5 digits give 2 + 2 + 1 = 5.
		int addrLen = (address.length() / 2) + 2 + address.length() % 2;
		byte[] addrRaw = new byte[addrLen];
		int destCtrl = 0;

		int addrOffset = 0;

		// For the SMSC the length counts octets after the length byte, type included: 7 for 12
		// digits. For TP addresses it counts digits: 12.
		if (messageIsToSMSC) {
			// PDU is an outgoing SMS to an SMSC
			addrRaw[addrOffset++] = (byte)(addrLen - 1);
		} else {
			// PDU is for an incoming SMS
			addrRaw[addrOffset++] = (byte)address.length();
		}

		// Destination address type:
		if (addressType == AddressType.Unknown) {
			destCtrl |= 0; // Indeterminate type

		} else if (addressType == AddressType.International) {
			destCtrl |= 0x10;

		} else if (addressType == AddressType.National) {
			destCtrl |= 0x20;

		} else if (addressType == AddressType.NetworkSpecific) {
			destCtrl |= 0x30; // Network specific number

		} else if (addressType == AddressType.SubscriberNumber) {
			destCtrl |= 0x40; // Subscriber number

		} else if (addressType == AddressType.Alphanumeric) {
			destCtrl |= 0x50; // Alphanumeric

		} else if (addressType == AddressType.Abbreviated) {
			destCtrl |= 0x60; // Abbreviated number

		} else {
			destCtrl |= 0x10; // any other type is encoded as international
		}

		// Destination address plan:
		if (addressPlan == AddressPlan.Unknown) {
			destCtrl |= 0;

		} else if (addressPlan == AddressPlan.Telephone) {
			destCtrl |= 1;

		} else if (addressPlan == AddressPlan.Data) {
			destCtrl |= 3;

		} else if (addressPlan == AddressPlan.Telex) {
			destCtrl |= 4;

		} else if (addressPlan == AddressPlan.National) {
			destCtrl |= 8;

		} else if (addressPlan == AddressPlan.Private) {
			destCtrl |= 9;

		} else if (addressPlan == AddressPlan.Ermes) {
			destCtrl |= 10;

		} else {
			destCtrl |= 1; // any other plan is encoded as telephone
		}

		// The type sits in bits 4-6 and the plan in bits 0-3. For example, International with
		// Telephone gives 0x91.
		destCtrl |= 0x80; // Bit 7 always 1
		addrRaw[addrOffset++] = (byte)destCtrl;

		// Swap digits:

		for (int i = 0; addrOffset < addrLen; i += 2, addrOffset++) {
			// Digit pairs are stored low nibble first, so "12" becomes 0x21. An odd final digit is
			// padded with 0xF in the high nibble, so "5" becomes 0xF5.
			if (i != address.length() - 1) {
				addrRaw[addrOffset] = (byte)(((address.charAt(i + 1) - '0') << 4) | (address.charAt(i) - '0'));
			} else {
				addrRaw[addrOffset] = (byte)(0xF0 | (address.charAt(i) - '0'));
			}
		}

		return addrRaw;
	}

	private static byte[] EncodePduUserData(byte[] userDataHeader, String messageText, PduDataCoding encodingScheme) {
		int i, j;
		byte[] septets;
		byte[] octets = new byte[0];

		if (encodingScheme == PduDataCoding.Default) {
			// GSM default alphabet (7-bit)

			if (userDataHeader != null) {
				// reserve septets for the header, which overwrites them below
				int headerSeptets = userDataHeader.length * 8 /  7;
                if (userDataHeader.length * 8 % 7 > 0) {
                    headerSeptets++;
                }
                String padding = "";
                for (int h = 0; h < headerSeptets; h++)
                    padding += "@";
                messageText = padding + messageText;
			} // if

			if (messageText != null) {
				septets = new byte[messageText.length()];

				for (j = 0; j < messageText.length(); j++) {
					if (gsmDefaultCharSet.indexOf(messageText.charAt(j)) >= 0) {
						septets[j] = (byte)(gsmDefaultCharSet.indexOf(messageText.charAt(j)));
					} else {
						// Characters missing from the default set are stored here as the '?'
						// character code rather than as a set index.
						septets[j] = '?';
					}
				}

				// Every 8 septets pack into 7 octets, and a leftover group of k septets needs k
				// octets. For example, 10 septets give 7 + 2 = 9.
				octets = new byte[((septets.length / 8) * 7) + (septets.length % 8)];

				j = 0;

				// pack each group of 8 septets into 7 octets
				for (i = 0; i < septets.length; i += 8) {
					// Each septet's low bits fill the current octet, and its high bits spill into
					// the next one. The guards stop reads past the last septet.
					octets[j] = (byte)(septets[i] & 0x7f);

					if (i + 1 < septets.length) octets[j] |= (byte)((septets[i + 1] << 7) & 0x80);

					if (i + 1 < septets.length) octets[j + 1] = (byte)((septets[i + 1] & 0x7e) >> 1);
					if (i + 2 < septets.length) octets[j + 1] |= (byte)((septets[i + 2] << 6) & 0xc0);

					if (i + 2 < septets.length) octets[j + 2] = (byte)((septets[i + 2] & 0x7c) >> 2);
					if (i + 3 < septets.length) octets[j + 2] |= (byte)((septets[i + 3] << 5) & 0xe0);

					if (i + 3 < septets.length) octets[j + 3] = (byte)((septets[i + 3] & 0x78) >> 3);
					if (i + 4 < septets.length) octets[j + 3] |= (byte)((septets[i + 4] << 4) & 0xf0);

					if (i + 4 < septets.length) octets[j + 4] = (byte)((septets[i + 4] & 0x70) >> 4);
					if (i + 5 < septets.length) octets[j + 4] |= (byte)((septets[i + 5] << 3) & 0xf8);

					if (i + 5 < septets.length) octets[j + 5] = (byte)((septets[i + 5] & 0x60) >> 5);
					if (i + 6 < septets.length) octets[j + 5] |= (byte)((septets[i + 6] << 2) & 0xfc);

					if (i + 6 < septets.length) octets[j + 6] = (byte)((septets[i + 6] & 0x40) >> 6);
					if (i + 7 < septets.length) octets[j + 6] |= (byte)((septets[i + 7] << 1) & 0xfe);

					j += 7;
				} // for

			}

			if (userDataHeader != null) {
				// The header overwrites only the octets made from the padding. Text bits begin in
				// the next octet, after the fill bit.
				System.arraycopy(userDataHeader, 0, octets, 0, userDataHeader.length);
			}

		} else if (encodingScheme == PduDataCoding.Unicode2) {
			// UCS-2 Alphabet (UTF-16)
			if (userDataHeader != null) {
				try {
					// UCS-2 text is written as big-endian UTF-16, two octets per char, and TP-UDL
					// then counts octets including the header.
					byte[] unicodeBytes = messageText.getBytes("UTF-16BE");

					octets = new byte[userDataHeader.length + unicodeBytes.length];

					System.arraycopy(userDataHeader, 0, octets, 0, userDataHeader.length);
					System.arraycopy(unicodeBytes, 0, octets,  userDataHeader.length, unicodeBytes.length);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				try {
					octets = messageText.getBytes("UTF-16BE");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return octets;
	}    

	// Encode date and time
	private static byte[] EncodeDateTime(Calendar date)
	{
		byte[] dateTime = new byte[7];

		try {
			// Two-digit year fields assume years 2000-2099. Calendar.MONTH counts from zero, hence
			// the +1.
			dateTime[0] = (byte)(date.get(Calendar.YEAR) - 2000);
			dateTime[1] = (byte)(date.get(Calendar.MONTH) + 1);
			dateTime[2] = (byte)(date.get(Calendar.DATE));
			dateTime[3] = (byte)(date.get(Calendar.HOUR_OF_DAY));
			dateTime[4] = (byte)(date.get(Calendar.MINUTE));
			dateTime[5] = (byte)(date.get(Calendar.SECOND));

			// time zone is always encoded as zero
			dateTime[6] = (byte)(0x0);

			// swap the digits
			for (int i = 0; i < 7; i++) {
				// Each value is written as BCD with the digits swapped. For example, 45 becomes 4
				// + 5*16 = 0x54.
				dateTime[i] = (byte)((dateTime[i] / 10) + ((dateTime[i] % 10) * 16));                    
			}
		} catch (Exception ex) {

			dateTime[0] = (byte)0x00;
			dateTime[1] = (byte)0x10;
			dateTime[2] = (byte)0x10;
			dateTime[3] = (byte)0x00;
			dateTime[4] = (byte)0x00;
			dateTime[5] = (byte)0x00;
			dateTime[6] = (byte)0x00;
		}

		return dateTime;
	}
	
	private static byte[] EncodePduUserDataHeader(byte concatenatedMessageReference, byte messagePart, byte totalMessageParts) {
		
		// The header is 6 octets: its length, the IE identifier (00 marks concatenation with an
		// 8-bit reference), the IE length, then the reference, the total parts and the part
		// number. The part number counts from 1.
		byte[] udh = new byte[6];
		
	    udh[0] = 0x05; // User Data Header length
	    udh[1] = 0x00; // The 00 value indicates that this UDH represents The concatenated messages SMS with a reference number that is 8 bits long.
	    udh[2] = 0x03; // Length of the information element data, in bytes, excluding this parameter.
	    udh[3] = concatenatedMessageReference; // Message reference number of the SMS message.
	    udh[4] = totalMessageParts; // Number of message parts the complete message is constituted of.
	    udh[5] = messagePart;  // Number of the message part

		return udh;
	}
}
