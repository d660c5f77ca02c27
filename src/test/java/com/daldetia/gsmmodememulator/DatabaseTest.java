/*
 * Exercises Database on a Robolectric application. It covers the emulated SIM store, which holds
 * 20 messages and queues the rest until a delete frees a place. It also covers the one-octet
 * message reference counter and dropping and recreating the tables on upgrade. Last come the
 * outgoing message parts, which are kept for one destination at a time.
 */
package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;

/** The emulated SIM store and the outgoing parts in Database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Database database = new Database(RuntimeEnvironment.getApplication());

    @Test
    public void messagesTakeTheLowestFreeLocationThenWaitAndMoveInAfterADelete() {
        // A store returns the number of messages held, so the 20 locations fill as 1 to 20. A
        // delete returns the number left, 19 here.
        for (int i = 1; i <= 20; i++) {
            assertEquals(i, database.storeReceivedPdu("PDU" + i));
        }
        assertEquals(19, database.removePduFromSim("5"));
        // PDU21 takes location 5, the lowest free one.
        assertEquals(20, database.storeReceivedPdu("PDU21"));
        assertEquals("PDU21", database.getReceivedSimPduList().get("5"));

        // A 21st message waits outside the SIM: it counts in the return value but not in
        // getSimMemoryCount.
        assertEquals(21, database.storeReceivedPdu("PDU22"));
        assertEquals(20, database.getSimMemoryCount());
        // An index with nothing stored deletes nothing and moves nothing in.
        assertEquals(-1, database.removePduFromSim("25"));
        assertEquals(20, database.getSimMemoryCount());
        assertEquals(20, database.getReceivedSimPduList().size());

        // Deleting location 7 lets the waiting PDU22 move in, so the count stays 20.
        assertEquals(20, database.removePduFromSim("7"));
        Hashtable<String, String> sim = database.getReceivedSimPduList();
        assertEquals("PDU22", sim.get("7"));
        assertEquals(20, sim.size());

        assertEquals(0, database.clearReceivedPdus());
        // An empty store gives null rather than an empty table, and locations start again at 1.
        assertNull(database.getReceivedSimPduList());
        assertEquals(1, database.storeReceivedPdu("PDU23"));
        assertEquals("PDU23", database.getReceivedSimPduList().get("1"));
    }

    @Test
    public void anUpgradeCreatesTheTablesAnew() {
        database.storeSendMessagePart("+3161", "a", 1, "CMGS:0");
        // Recreating the tables loses the stored part and restarts the SIM locations at 1.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);
        assertEquals(1, database.storeReceivedPdu("PDU1"));
        assertEquals(0, database.getMessagePartList("+3161").size());
    }

    @Test
    public void theMessageReferenceWrapsAfter255() {
        // References fit one octet, so 255 is followed by 0.
        for (int i = 0; i <= 255; i++) {
            assertEquals(Integer.toString(i), database.getNextMessageReference());
        }
        assertEquals("0", database.getNextMessageReference());
    }

    @Test
    public void outgoingPartsAreKeptForTheLatestDestinationOnly() {
        database.storeSendMessagePart("+3161", "b", 2, "CMGS:1");
        database.storeSendMessagePart("+3161", "a", 1, "CMGS:0");
        database.storeSendMessagePart("+3162", "x", 1, "CMGS:2");
        database.storeSendMessagePart("+3162", "y", 2, "+3162:3");
        // Storing parts for +3162 drops those stored for +3161.
        assertEquals(0, database.getMessagePartList("+3161").size());

        database.storeSendMessagePart("+3161", "b", 2, "CMGS:5");
        database.storeSendMessagePart("+3161", "a", 1, "+3161:4");
        List<Database.MessagePart> parts = database.getMessagePartList("+3161");
        assertEquals(2, parts.size());
        // Parts come back in part order, not store order, and reading them removes them.
        assertEquals("a", parts.get(0).messagePart);
        assertEquals("+3161:4", parts.get(0).messageReference);
        assertEquals("b", parts.get(1).messagePart);
        assertEquals(0, database.getMessagePartList("+3161").size());
    }
}
