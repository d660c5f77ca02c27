/*
 * Checks the SMS PDU encoder and decoder against hex PDUs built by hand. The decoder cases are
 * SMS-SUBMIT PDUs in each data coding, address type and validity-period format. The encoder cases
 * are SMS-DELIVER PDUs, single and split under a concatenation header, the part count a text
 * needs, and a status report whose message reference can be swapped. Each expected value is laid
 * out octet by octet, so the constants below are pieced together field by field.
 */
package com.daldetia.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The PDU rules that sending and storing SMS rest on. */
public class PduTest {
    /**
     * A message reference of 00, then the destination: 0B digits, type 91 (international), and the
     * digits of +31612345678 swapped in pairs with an F pad.
     */
    private static final String TO = "000B911316325476F8";
    private static final Calendar TIME = new GregorianCalendar(2021, Calendar.JANUARY, 2, 3, 4, 5);
    /**
     * TIME as a timestamp: year 21, month 01, day 02, hours 03, minutes 04 and seconds 05, each
     * with its two digits swapped, then a zone of 00.
     */
    private static final String SCTS = "12102030405000";

    private static SmsPdu.SmsSubmit submit(String pdu) throws Exception {
        return SmsPduDecoder.DecodePdu(pdu).smsSubmit;
    }

    private static String repeat(String text, int count) {
        return String.join("", java.util.Collections.nCopies(count, text));
    }

    @Test
    public void decodesUserDataInEachCodingWithAndWithoutAHeader() throws Exception {
        // First octet 31 marks a SUBMIT with a one-octet relative validity period and the
        // status-report bit set. PID 00 and DCS 00 (7-bit) follow, then validity AA, then 5
        // septets of text.
        SmsPdu.SmsSubmit plain = submit("0031" + TO + "0000AA05E8329BFD06");
        assertEquals("hello", plain.shortMessage);
        assertEquals(1, plain.totalMessageParts);
        assertTrue(plain.statusReportRequest);

        // 51 sets the header bit and clears the report bit. The 0F septets start with header 05 00
        // 03 42 02 01: reference 0x42, 2 parts, part 1. Its 6 octets pad out to 7 septets, which
        // leaves 8 for the text.
        SmsPdu.SmsSubmit withHeader = submit("0051" + TO + "0000AA0F050003420201D069101D5D969701");
        assertEquals("hi there", withHeader.shortMessage);
        assertEquals(2, withHeader.totalMessageParts);
        assertEquals(1, withHeader.messagePart);
        assertEquals("66", withHeader.messageId);
        assertFalse(withHeader.statusReportRequest);

        // 4 septets for 3 characters: the euro sign takes an escape septet plus one from the
        // extension table.
        assertEquals("hi\u20ac", submit("0011" + TO + "0000AA04E8F4A60C").shortMessage);
        // DCS 04 is 8-bit data, which comes back as hex. With a header, the header hex comes first
        // and a comma splits it from the data.
        assertEquals("0102", submit("0011" + TO + "0004AA020102").shortMessage);
        assertEquals("050003420202,0102", submit("0051" + TO + "0004AA08050003420202" + "0102").shortMessage);
        // DCS 08 is UCS2: length 04 octets, so two characters of two octets each.
        assertEquals("AB", submit("0011" + TO + "0008AA0400410042").shortMessage);
        SmsPdu.SmsSubmit ucs2Part = submit("0051" + TO + "0008AA0A050003420303" + "00410042");
        assertEquals("AB", ucs2Part.shortMessage);
        assertEquals(3, ucs2Part.messagePart);
    }

    @Test
    public void decodesInternationalNationalAndAlphanumericAddressesAndTheSmsc() throws Exception {
        // SMSC length 07 counts the type octet 91 and six octets of swapped digits. First octet 11
        // then follows the SMSC in place of the zero length.
        SmsPdu.SmsSubmit international = submit("07911326040000F0" + "1100" + TO.substring(2) + "0000AA05E8329BFD06");
        assertEquals("+31612345678", international.destinationAddress);
        assertEquals("+31624000000", international.smscAddress);
        assertEquals("hello", international.shortMessage);
        // Type A1 gives a national number, read without a plus: 0A = 10 digits.
        assertEquals("0612345678", submit("001100" + "0AA16021436587" + "0000AA05E8329BFD06").destinationAddress);
        // Type D0 gives an alphanumeric address whose length 07 counts semi-octets: four 7-bit
        // characters need 28 bits, which is seven nibbles.
        assertEquals("Test", submit("001100" + "07D0D4F29C0E" + "0000AA05E8329BFD06").destinationAddress);
    }

    @Test
    public void skipsEachValidityPeriodFormat() throws Exception {
        // The validity-period bits of the first octet decide how much to skip: 01 skips none, 11
        // skips one octet, and 09 and 19 skip seven octets each (19 uses SCTS as an absolute
        // time).
        assertEquals("hello", submit("0001" + TO + "0000" + "05E8329BFD06").shortMessage);
        assertEquals("hello", submit("0011" + TO + "0000" + "AA" + "05E8329BFD06").shortMessage);
        assertEquals("hello", submit("0009" + TO + "0000" + "01000000000000" + "05E8329BFD06").shortMessage);
        assertEquals("hello", submit("0019" + TO + "0000" + SCTS + "05E8329BFD06").shortMessage);
    }

    @Test
    public void aTruncatedPduThrows() {
        try {
            // The PDU stops right after the destination address, so the fields after it are
            // missing.
            SmsPduDecoder.DecodePdu("0011" + TO);
            throw new AssertionError("decoded");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("pduData decode error"));
        }
    }

    @Test
    public void encodesSingleDeliverPdusWithEscapeCharacters() {
        // An SMS-DELIVER: no SMSC (00), first octet 00, the sender in the destination's place, PID
        // and DCS, the SCTS made from TIME, then the text.
        assertEquals(Arrays.asList("00" + "00" + "0B911316325476F8" + "0000" + SCTS + "05E8329BFD06"),
                SmsPduEncoder.EncodeSmsDeliverPduList("hello", "+31612345678", "", TIME, 0));
        // The euro escape makes 4 septets for 3 characters. The SMSC is written the same way the
        // decoder test reads it.
        assertEquals(Arrays.asList("07911326040000F0" + "00" + "0B911316325476F8" + "0000" + SCTS + "049B323A0D"),
                SmsPduEncoder.EncodeSmsDeliverPduList("\u20achi", "+31612345678", "+31624000000", TIME, 0));
        // A short code is network specific; text outside both alphabets goes as UCS2.
        assertEquals(Arrays.asList("00" + "00" + "04B02143" + "0008" + SCTS + "0404100041"),
                SmsPduEncoder.EncodeSmsDeliverPduList("\u0410A", "1234", "", TIME, 0));
    }

    @Test
    public void encodesMultipartDeliverPdus() {
        // 161 characters exceed 160, so the text is split under reference 7 and the first octet
        // becomes 40 to flag the header.
        ArrayList<String> parts = SmsPduEncoder.EncodeSmsDeliverPduList(repeat("a", 161), "+31612345678", "", TIME, 7);
        assertEquals(2, parts.size());
        String head = "00" + "40" + "0B911316325476F8" + "0000" + SCTS;
        // Part 1 holds A0 = 160 septets: 7 for the 6-octet header plus 153 characters.
        assertTrue(parts.get(0).startsWith(head + "A0" + "050003070201"));
        // Two hex digits per octet: SMSC length, first octet, 8 address octets, PID and DCS, 7
        // SCTS octets, the length, and a full 140 octets of user data.
        assertEquals(2 * (1 + 1 + 8 + 2 + 7 + 1 + 140), parts.get(0).length());
        // Part 2 holds the remaining 8 characters: 7 + 8 = 15 = 0F septets.
        assertTrue(parts.get(1).startsWith(head + "0F" + "050003070202"));
        // UCS2 parts hold 67 characters.
        ArrayList<String> unicode = SmsPduEncoder.EncodeSmsDeliverPduList(repeat("\u0410", 71), "+31612345678", "", TIME, 7);
        assertEquals(2, unicode.size());
        // The first 22 hex digits run up to the PID, and DCS 08 follows. 8C = 140 octets: 6 of
        // header plus 67 characters of 2 octets. Part 2 gets the other 4 characters, so 6 + 8 = 14
        // = 0E.
        assertTrue(unicode.get(0).startsWith(head.substring(0, 22) + "08" + SCTS + "8C" + "050003070201"));
        assertTrue(unicode.get(1).startsWith(head.substring(0, 22) + "08" + SCTS + "0E" + "050003070202"));
    }

    @Test
    public void countsPartsAtTheirBounds() {
        // A single text holds 160 septets and a split one 153 per part: 306 fills two parts and
        // 307 needs a third.
        assertEquals(1, SmsPduEncoder.GetMessageParts(repeat("a", 160)));
        assertEquals(2, SmsPduEncoder.GetMessageParts(repeat("a", 161)));
        assertEquals(2, SmsPduEncoder.GetMessageParts(repeat("a", 306)));
        assertEquals(3, SmsPduEncoder.GetMessageParts(repeat("a", 307)));
        // Spaces and letters both take one septet, so 160 characters fit one part.
        assertEquals(1, SmsPduEncoder.GetMessageParts(repeat("a ", 80)));
        // Each euro sign costs two septets, so 80 of them fill one part and 81 need 162 septets.
        assertEquals(1, SmsPduEncoder.GetMessageParts(repeat("\u20ac", 80)));
        assertEquals(2, SmsPduEncoder.GetMessageParts(repeat("\u20ac", 81)));
        // UCS2 holds 70 characters alone and 67 per part: 134 makes two parts, 135 makes three.
        assertEquals(1, SmsPduEncoder.GetMessageParts(repeat("\u0410", 70)));
        assertEquals(2, SmsPduEncoder.GetMessageParts(repeat("\u0410", 71)));
        assertEquals(2, SmsPduEncoder.GetMessageParts(repeat("\u0410", 134)));
        assertEquals(3, SmsPduEncoder.GetMessageParts(repeat("\u0410", 135)));
    }

    @Test
    public void encodesAStatusReportAndSwapsItsReference() {
        // After no SMSC and first octet 02 comes reference 42 = 2A, then the recipient, the two
        // times from TIME, status 00 and the trailing octets.
        String report = SmsPduEncoder.EncodeSmsStatusReportPdu("+31612345678", "", "42", "0", TIME, TIME);
        assertEquals("00" + "02" + "2A" + "0B911316325476F8" + SCTS + SCTS + "00" + "00000000", report);
        // The reference is the octet after the first octet, so only hex digits 4 and 5 change: 43
        // = 2B.
        assertEquals("00022B" + report.substring(6), SmsPduEncoder.swapMessageReference(report, 43));
        String withSmsc = "07911326040000F0" + report.substring(2);
        // With a 7-octet SMSC the reference moves to hex digits 18 and 19, and 255 becomes FF.
        assertEquals(withSmsc.substring(0, 18) + "FF" + withSmsc.substring(20), SmsPduEncoder.swapMessageReference(withSmsc, 255));
        // A PDU that is not a status report stays as it is.
        String deliver = "0000" + "0B911316325476F8" + "0000" + SCTS + "05E8329BFD06";
        assertEquals(deliver, SmsPduEncoder.swapMessageReference(deliver, 43));
    }
}
