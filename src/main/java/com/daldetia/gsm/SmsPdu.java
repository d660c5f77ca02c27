package com.daldetia.gsm;

import java.util.Calendar;
import java.util.Formatter;

public class SmsPdu {
    public static byte SMS_DELIVER = 0x00;
    public static byte SMS_SUBMIT = 0x01;
    public static byte SMS_STATUS_REPORT = 0x02;

    public static int MAX_SHORTCODE_LENGTH = 5;

    public enum PduMessageType {Unknown, Deliver, DeliverReport, StatusReport, Command, Submit, SubmitReport}
    public enum PduDataCoding {Unknown, Default, Data, Unicode2}
    public enum PduValidityFormat {None, Relative,Enhanced, Absolute}

    /**
     * Default-alphabet table indexed by septet value 0 to 127. Position 0x1B holds the escape
     * character, which the decoder handles before it ever looks up this table.
     */
    public static String gsmDefaultCharSet = "@£$¥èéùìòÇ\n" +
            "Øø\r" +
            "ÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    /**
     * Extension table indexed by the septet that follows a 0x1B escape. Positions with no
     * extension character hold a space.
     */
    public static String gsmEscapeCharSet = "          \f         ^                   {}     \\            [~] |                                    €                          ";


    public enum AddressType {Unknown, International, National, NetworkSpecific, SubscriberNumber, Alphanumeric, Abbreviated}
    public enum AddressPlan {Unknown, Telephone, Data, Telex, National, Private, Ermes}


    /**
     * Two hex digits make one byte, high nibble first. For example, "0A1F" gives {0x0A, 0x1F}. An
     * empty string gives an empty array, and an odd digit count throws on the last digit.
     */
    public static byte[] convertHexStringToByteArray(String hexString) {

        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }


    /**
     * Writes two upper-case digits per byte, with negative bytes printed unsigned, so (byte) 0xFF
     * gives "FF". An empty array gives "".
     */
    public static String convertByteArrayToHexString(byte[] bytes){
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02X", b);
        }
        String s = formatter.toString();
        formatter.close();
        return s;
    }
   /**
    * Flag fields keep their bits masked in place and not shifted, so TPSRR is either 0 or 0x20.
    * Address arrays start with their length and type-of-address bytes. The decoder fills at most
    * one of smsSubmit or smsStatusReport.
    */
   public static class Pdu {

        public String pduString = "";
        public SmsStatusReport smsStatusReport = null;
        public SmsSubmit smsSubmit = null;
        public SmsDeliver smsDeliver = null;

        public PduMessageType pduMessageType = PduMessageType.Unknown;
        public boolean validPdu = false;

        public byte TPMTI = 0; // Message Type Indicator
        public byte TPMMS = 0; // More message to send
        public byte TPSRR = 0; // Status report request
        public byte TPSRI = 0; // Status report indication
        public byte TPRP = 0; // Reply path
        public byte TPSRQ = 0; // Status report qualifier
        public byte TPRD = 0; // Reject Duplicates
        public byte TPVPF = 0; // Validity period format
        public byte[] TPOA = null; // Originating address - [2..12 bytes]
        public byte[] TPDA = null; // Destination address - [2..12 bytes]
        public byte TPPI = 0; //	TP-Parameter-Indicator: TP-PID, TP-DCS, TP-UDL are presents
        public byte TPPID = 0; //	TP-Protocol-Identifier
        public byte[] TPSMSC;//Sms Centre Address
        public byte TPDCS = 0; //	TP-Data-Coding-Schem
        public byte[] TPSCTS = null; // Service Center Time Stamp
        public byte TPUDL = 0;
        public byte[] TPUD = null;
        public byte TPUDHI = 0;
        public byte[] TPUDH = null;
        public byte[] SM = null;
        public byte[] TPVP = null; // Validity Period - [0 or 1 bytes or 7 bytes]
        /**
         * Byte offset of TP-MR inside the decoded PDU, not the reference value itself.
         */
        public int TPMRI = 0; // Reference Index
        public byte TPMR = 0; // Reference
        public byte TPST = 0; // Status
        public byte[] TPDT = null; // Discharge time
        public byte[] TPRA = null; // Recipient address
    }

    /**
     * Single-part messages keep part and total at 1. The decoder sets messageId to the decimal
     * concatenation reference taken from the header.
     */
    public static class SmsSubmit {
        public String smscAddress = "";
        public int messageReference = 0;
        public String destinationAddress = "";
        public PduDataCoding dataCodingScheme = PduDataCoding.Default;
        public String userDataHeader = "";
        public String shortMessageData = "";
        public String shortMessage = "";
        public String messageId = "";
        public int messagePart = 1;
        public int totalMessageParts = 1;
        public int concatenatedMessageReference = 0;
        public boolean statusReportRequest = true;
    }

    public static class SmsDeliver {
        public String originatorAddress = "";
        public AddressType originatorAddressType = AddressType.International;
        public AddressPlan originatorAddressPlan = AddressPlan.Telephone;
        public PduDataCoding dataCodingScheme = PduDataCoding.Default;
        public Calendar smscTimeStamp;
        public String shortMessage = "";
        public byte messagePart = 0;
        public byte totalMessageParts = 1;
        public byte concatenatedMessageReference = 0;
    }

    public static class SmsStatusReport {
        public String recipientAddress = "";
        public AddressType recipientAddressType = AddressType.International;
        public AddressPlan recipientAddressPlan = AddressPlan.Telephone;
        public int messageReference = -1;
        public int messageReferenceIndex = -1;
        public Calendar smscTimeStamp;
        public Calendar dischargeTime;
        public int statusCode = -1;
    }
}
