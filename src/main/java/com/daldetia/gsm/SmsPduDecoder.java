package com.daldetia.gsm;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SmsPduDecoder {

    public static SmsPdu.Pdu DecodePdu(String pduData) throws Exception {
        SmsPdu.Pdu pdu = new SmsPdu.Pdu();
        pdu.validPdu = true;

        try {

            pdu.pduString = pduData.toUpperCase(Locale.US);
            int index = 0;

            byte[] pduBytes = SmsPdu.convertHexStringToByteArray(pdu.pduString);

            // The first octet gives the SMSC length in octets, not counting itself. Adding 1 makes
            // position the index of the first TP octet. A zero length leaves TPSMSC null, and a
            // copied TPSMSC keeps its length byte so DecodePduAddress can read the type at [1].
            int position = pduBytes[index] + 1;//SMSC length
            // Extract SMSC
            if (position > 1) {
                pdu.TPSMSC = new byte[position];
                for (int i = 0; i < position; i++) {
                    pdu.TPSMSC[i] = pduBytes[i];
                }
            }

            position += index;//TP-MTI

            // The low two bits select the type. Only Submit and StatusReport are parsed further;
            // for any other type only TPMTI and pduMessageType are set.
            pdu.TPMTI = (byte) (pduBytes[position] & 0x03);
            pdu.pduMessageType = DecodePduMessageType(pdu.TPMTI);

            if (pdu.pduMessageType == SmsPdu.PduMessageType.Submit) {
                pdu.TPRD = (byte) (pduBytes[position] & 0x04);
                pdu.TPSRR = (byte) (pduBytes[position] & 0x20);
                pdu.TPUDHI = (byte) (pduBytes[position] & 0x40);
                pdu.TPRP = (byte) (pduBytes[position] & 0x80);
                // Bits 4 and 3 are kept unshifted, which is the form DecodeValidityPeriodFormat
                // switches on.
                pdu.TPVPF = (byte) (pduBytes[position] & 0x18);

                //TP-Message-Reference(TP-MR) ++
                position += 1;
                pdu.TPMR = pduBytes[position++];

                //TP-Destination-Address(TP-DA), including its length byte
                byte TPDAL = pduBytes[position];

                // Destination Address, octets length
                pdu.TPDA = new byte[2 + (TPDAL / 2) + (TPDAL % 2)];
                for (int i = 0; i < pdu.TPDA.length; i++) {
                    pdu.TPDA[i] = pduBytes[position + i];
                }
                position += (pdu.TPDA.length);

                //TP-Protocol-Identifier(TP-PID)
                pdu.TPPID = pduBytes[position++];

                //TP-Data-Coding-Scheme(TP-DCS)
                pdu.TPDCS = pduBytes[position++];

                //TP-Validity-Period(TP-VP)--skiped
                switch (DecodeValidityPeriodFormat(pdu.TPVPF)) {
                    // A relative period takes 1 octet, enhanced and absolute take 7, and None
                    // takes nothing.
                    case Relative:
                        position++;
                        break;
                    case Enhanced:
                    case Absolute:
                        position += 7;
                        break;
                }

                //TP-User-Data-Length(TP-UDL)
                pdu.TPUDL = pduBytes[position++];
                // Read as unsigned 0 to 255. In the default alphabet this counts septets, header
                // septets included.
                int udl = pdu.TPUDL & 0xFF;

                //TP-User-Data(TP-UD)
                pdu.TPUD = new byte[pduBytes.length - position];
                for (int i = position; i < pduBytes.length; i++) {
                    pdu.TPUD[i - position] = pduBytes[i];
                }
                //TP-UADH
                if (pdu.TPUDHI != 0) {
                    // UDHL does not count itself, so the header array is UDHL + 1 bytes. For
                    // example, UDHL 5 gives 6 bytes.
                    int TPUDHLength = 1 + pduBytes[position];//get TPUADH Length
                    pdu.TPUDH = new byte[TPUDHLength];
                    pdu.TPUDH[0] = pduBytes[position];
                    for (int k = 0; k < TPUDHLength; k++) {
                        pdu.TPUDH[k] = pduBytes[k + position];
                    }
                    position += pdu.TPUDH.length;//skip TPUDH from TP-UD
                }
                // SM is the user data with the header stripped.
                pdu.SM = new byte[pduBytes.length - position];
                for (int i = position; i < pduBytes.length; i++) {
                    pdu.SM[i - position] = pduBytes[i];
                }

                pdu.smsSubmit = new SmsPdu.SmsSubmit();
                if (pdu.TPSMSC != null) {
                    pdu.smsSubmit.smscAddress = DecodePduAddress(pdu.TPSMSC);
                }

                pdu.smsSubmit.messageReference = pdu.TPMR;
                pdu.smsSubmit.destinationAddress = DecodePduAddress(pdu.TPDA);

                pdu.smsSubmit.statusReportRequest = pdu.TPSRR == 0x20;
                pdu.smsSubmit.dataCodingScheme = DecodeDataCodingScheme(pdu.TPDCS);

                if (pdu.TPUDH != null) {
                    pdu.smsSubmit.userDataHeader += SmsPdu.convertByteArrayToHexString(pdu.TPUDH);
                    // A 6-byte header with IEI 0x00 and length 3 carries concatenation with an
                    // 8-bit reference: [3] is the reference, [4] the total parts and [5] this
                    // part's number. Other headers are kept only as hex.
                    if (pdu.TPUDH.length == 6 && pdu.TPUDH[1] == 0x00 && pdu.TPUDH[2] == 0x03) {
                        pdu.smsSubmit.messageId = Integer.toString(pdu.TPUDH[3] & 0xFF);
                        pdu.smsSubmit.totalMessageParts = pdu.TPUDH[4] & 0xFF;
                        pdu.smsSubmit.messagePart = pdu.TPUDH[5] & 0xFF;
                    }
                }

                if (pdu.SM != null) {
                    pdu.smsSubmit.shortMessageData = SmsPdu.convertByteArrayToHexString(pdu.SM);
                }

                if (pdu.smsSubmit.dataCodingScheme == SmsPdu.PduDataCoding.Data) {
                    if (pdu.smsSubmit.userDataHeader == "") {
                        pdu.smsSubmit.shortMessage = pdu.smsSubmit.shortMessageData;
                    } else {
                        pdu.smsSubmit.shortMessage = pdu.smsSubmit.userDataHeader + "," + pdu.smsSubmit.shortMessageData;
                    }
                } else if (pdu.smsSubmit.dataCodingScheme == SmsPdu.PduDataCoding.Default) {
                    // Septets are packed across the header boundary, so with a header the whole
                    // TPUD is unpacked and DecodeUserData skips the header's septets itself.
                    if (pdu.TPUDH == null) {
                        pdu.smsSubmit.shortMessage = DecodeUserData(pdu.SM, udl, pdu.smsSubmit.dataCodingScheme, null);
                    } else {
                        pdu.smsSubmit.shortMessage = DecodeUserData(pdu.TPUD, udl, pdu.smsSubmit.dataCodingScheme, pdu.TPUDH);
                    }
                } else {
                    // UCS2 and any other coding use the header-stripped bytes.
                    pdu.smsSubmit.shortMessage = DecodeUserData(pdu.SM, udl, pdu.smsSubmit.dataCodingScheme, null);
                }
            } else if (pdu.pduMessageType == SmsPdu.PduMessageType.StatusReport) {
                pdu.TPRD = (byte) (pduBytes[position] & 0x04);        //bit 2
                pdu.TPSRR = (byte) (pduBytes[position] & 0x20);            //bit 5
                pdu.TPUDHI = (byte) (pduBytes[position] & 0x40);           //bit 6
                pdu.TPRP = (byte) (pduBytes[position] & 0x80);             //bit 7
                pdu.TPVPF = (byte) (pduBytes[position] & 0x18);            //bits 4 and 3

                //TP-Message-Reference(TP-MR)
                position += 1;
                // Only the position of TP-MR is recorded. The report's messageReference stays at
                // -1.
                pdu.TPMRI = position;
                pdu.TPMR = pduBytes[position];

                pdu.smsStatusReport = new SmsPdu.SmsStatusReport();
                pdu.smsStatusReport.messageReferenceIndex = pdu.TPMRI;

                //TODO: Parse the rest TP-RA TP-SCTS TP-DT TP-ST
            }

            return pdu;
        } catch (Exception e) {
            pdu.validPdu = false;
            // A truncated PDU fails here with an out-of-range index and is rethrown with the
            // upper-cased input.
            throw new Exception("pduData decode error: " + pdu.pduString, e);
        }
    }

    /**
     * Value 3 has no mapping and stays Unknown.
     */
    private static SmsPdu.PduMessageType DecodePduMessageType(byte TPMTI) {
        SmsPdu.PduMessageType messageType = SmsPdu.PduMessageType.Unknown;

        if (TPMTI == 0)
            messageType = SmsPdu.PduMessageType.Deliver;
        if (TPMTI == 1)
            messageType = SmsPdu.PduMessageType.Submit;
        if (TPMTI == 2)
            messageType = SmsPdu.PduMessageType.StatusReport;

        return messageType;
    }

    private static SmsPdu.AddressType DecodePduAddressType(byte pduTypeOfAddress) {
        SmsPdu.AddressType pduAddressType = SmsPdu.AddressType.Unknown;
        // Bits 6 to 4 hold the type of number. Value 0x70 matches nothing and gives Unknown.
        int addressType = pduTypeOfAddress & 0x70;

        if (addressType == 0)
            pduAddressType = SmsPdu.AddressType.Unknown;
        if (addressType == 0x10)
            pduAddressType = SmsPdu.AddressType.International;
        if (addressType == 0x20)
            pduAddressType = SmsPdu.AddressType.National;
        if (addressType == 0x30)
            pduAddressType = SmsPdu.AddressType.NetworkSpecific;
        if (addressType == 0x40)
            pduAddressType = SmsPdu.AddressType.SubscriberNumber;
        if (addressType == 0x50)
            pduAddressType = SmsPdu.AddressType.Alphanumeric;
        if (addressType == 0x60)
            pduAddressType = SmsPdu.AddressType.Abbreviated;

        return pduAddressType;
    }

    /**
     * Input layout is length byte, type byte, then digits. Each byte holds two digits, low nibble
     * first, and a high nibble of 0xF is filler. For example, 21 F3 gives "123". Nibbles 10 to 14
     * map to the ASCII characters after '9'.
     */
    private static String DecodePduAddress(byte[] phoneNumberBytes) {

        String response = "";
        SmsPdu.AddressType addressType = SmsPdu.AddressType.Unknown;

        if (phoneNumberBytes.length > 1) {
            addressType = DecodePduAddressType(phoneNumberBytes[1]);
        }

        if (addressType == SmsPdu.AddressType.Alphanumeric) {
            if (phoneNumberBytes.length > 2) {
                byte[] userData = new byte[phoneNumberBytes.length - 2];
                for (int i = 2; i < phoneNumberBytes.length; i++) {
                    userData[i - 2] = phoneNumberBytes[i];
                }
                // For alphanumeric addresses the length counts semi-octets. Halving gives octets,
                // and times 8/7 gives septets. For example, 14 gives 7 octets, which gives 8
                // septets.
                int length = (int) (phoneNumberBytes[0] / 2.0 * 8.0 / 7.0);
                response = DecodeUserData(userData, length, SmsPdu.PduDataCoding.Default, null);
            }
        } else {
            for (int i = 2; i < phoneNumberBytes.length; i++) {
                response = response + Character.toString((char) (48 + (phoneNumberBytes[i] & 0x0F)));
                if (((phoneNumberBytes[i] >> 4) & 0x0F) != 15) {
                    response = response + Character.toString((char) (48 + ((phoneNumberBytes[i] >> 4) & 0x0F)));
                }
            }
            if (addressType == SmsPdu.AddressType.International) {
                response = "+" + response;
            }
        }
        return response;
    }

    /**
     * A DCS of 0 and the general group (bits 7 to 5 clear) read bits 3 and 2: 00 default, 01 8-bit
     * data, 10 UCS2. Groups 0xC and 0xD give default, 0xE gives UCS2, and 0xF uses bit 2 for data
     * or default. Anything left, such as compressed 0x28, falls back to bits 3 and 2 (0x28 gives
     * Unicode2). A leftover 0x0C ends as Default.
     */
    private static SmsPdu.PduDataCoding DecodeDataCodingScheme(byte pduDataCodingScheme) {
        SmsPdu.PduDataCoding dataCoding = SmsPdu.PduDataCoding.Unknown;

        if (pduDataCodingScheme == 0x00) {
            dataCoding = SmsPdu.PduDataCoding.Default;
        } else if ((pduDataCodingScheme & 0xE0) == 0x00) {
            int schemeValue = pduDataCodingScheme & 0xCC;
            if (schemeValue == 0x00)
                dataCoding = SmsPdu.PduDataCoding.Default;
            if (schemeValue == 0x04)
                dataCoding = SmsPdu.PduDataCoding.Data;
            if (schemeValue == 0x08)
                dataCoding = SmsPdu.PduDataCoding.Unicode2;
        } else if ((pduDataCodingScheme & 0xF0) == 0xC0) {
            dataCoding = SmsPdu.PduDataCoding.Default;
        } else if ((pduDataCodingScheme & 0xF0) == 0xD0) {
            dataCoding = SmsPdu.PduDataCoding.Default;
        } else if ((pduDataCodingScheme & 0xF0) == 0xE0) {
            dataCoding = SmsPdu.PduDataCoding.Unicode2;
        } else if ((pduDataCodingScheme & 0xF4) == 0xF0) {
            dataCoding = SmsPdu.PduDataCoding.Default;
        } else if ((pduDataCodingScheme & 0xF4) == 0xF4) {
            dataCoding = SmsPdu.PduDataCoding.Data;
        }

        if (dataCoding == SmsPdu.PduDataCoding.Unknown) {
            int schemeValue = pduDataCodingScheme & 0x0C;
            if (schemeValue == 0x00)
                dataCoding = SmsPdu.PduDataCoding.Default;
            if (schemeValue == 0x04)
                dataCoding = SmsPdu.PduDataCoding.Data;
            if (schemeValue == 0x08)
                dataCoding = SmsPdu.PduDataCoding.Unicode2;
        }

        if (dataCoding == SmsPdu.PduDataCoding.Unknown) {
            dataCoding = SmsPdu.PduDataCoding.Default;
        }

        return dataCoding;
    }

    /**
     * The output array is sized to septetCount. Each 7-octet group
     * yields up to 8 septets. For example, E8 32 unpacks to 0x68 then 0x65. cnt stops at
     * septetCount, so fill bits in the last octet are not turned into a character.
     */
    private static String DecodeUserData(byte[] dataBytes, int septetCount, SmsPdu.PduDataCoding dataCoding, byte[] userDataHeader) {
        String userData = "";
        if (dataCoding == SmsPdu.PduDataCoding.Default) {
            byte[] bytes = new byte[septetCount];

            int cnt = septetCount;
            int workingByte = 0;
            int index = 0;

            // Unpack 7-bit septets: every 7 octets hold 8 characters
            for (int i = 0; i < dataBytes.length; i += 7) {
                workingByte = dataBytes[i] & 0x7F;
                bytes[index++] = (byte) workingByte;
                --cnt;

                if ((i + 1) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 1] & 0x3F) << 1;
                    workingByte |= (dataBytes[i] & 0x80) >> 7;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 2) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 2] & 0x1F) << 2;
                    workingByte |= (dataBytes[i + 1] & 0xC0) >> 6;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 3) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 3] & 0x0F) << 3;
                    workingByte |= (dataBytes[i + 2] & 0xE0) >> 5;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 4) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 4] & 0x07) << 4;
                    workingByte |= (dataBytes[i + 3] & 0xF0) >> 4;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 5) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 5] & 0x03) << 5;
                    workingByte |= (dataBytes[i + 4] & 0xF8) >> 3;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 6) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 6] & 0x01) << 6;
                    workingByte |= (dataBytes[i + 5] & 0xFC) >> 2;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }

                if ((i + 6) < dataBytes.length && cnt > 0) {
                    workingByte = (dataBytes[i + 6] & 0xFE) >> 1;
                    bytes[index++] = (byte) workingByte;
                    --cnt;
                }
            }
            // Skip the septets occupied by the user data header
            index = 0;
            if (userDataHeader != null && userDataHeader.length > 0) {
                // Header septets are the header bits rounded up to whole septets. For example, a
                // 6-byte header is 48 bits, which is 7 septets.
                index = ((userDataHeader.length * 8) / 7);
                if ((userDataHeader.length * 8) % 7 > 0) {
                    ++index;
                }
            }
            boolean escape = false;
            for (int i = index; i < septetCount; i++) {
                // 0x1B switches the next septet to the extension table. A trailing 0x1B adds
                // nothing.
                if (bytes[i] == 0x1B) {
                    escape = true;
                } else if (escape) {
                    escape = false;
                    userData += SmsPdu.gsmEscapeCharSet.charAt(bytes[i]);
                } else {
                    userData += SmsPdu.gsmDefaultCharSet.charAt(bytes[i]);
                }
            }
        } else if (dataCoding == SmsPdu.PduDataCoding.Unicode2) {
            try {
                // Decodes every byte given, regardless of the length argument.
                userData = new String(dataBytes, "UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            userData = SmsPdu.convertByteArrayToHexString(dataBytes);
        }

        return userData;
    }

    private static SmsPdu.PduValidityFormat DecodeValidityPeriodFormat(byte pduValidityFormat) {
        SmsPdu.PduValidityFormat validityPeriodFormat = SmsPdu.PduValidityFormat.None;
        // The mask keeps bits 4 and 3 in place: 0x10 is relative, 0x08 enhanced and 0x18 absolute.
        switch ((byte) (pduValidityFormat & 0x18)) {
            case 0x00:
                validityPeriodFormat = SmsPdu.PduValidityFormat.None;
                break;
            case 0x10:
                validityPeriodFormat = SmsPdu.PduValidityFormat.Relative;
                break;
            case 0x8:
                validityPeriodFormat = SmsPdu.PduValidityFormat.Enhanced;
                break;
            case 0x18:
                validityPeriodFormat = SmsPdu.PduValidityFormat.Absolute;
                break;
        }

        return validityPeriodFormat;
    }

}
