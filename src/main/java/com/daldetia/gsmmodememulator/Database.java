/*
 * Stores emulated modem state in a SQLite database with three tables: received PDUs with an
 * optional SIM location from 1 to SIM_LOCATIONS, parts of outgoing messages, and key/value
 * configuration. The data methods are synchronized on the instance, open the writable database,
 * and close it in a finally block, so each call stands alone. Received PDUs beyond the SIM slots
 * are kept with a null location and are moved into slots as removePduFromSim frees them. Outgoing
 * parts build up for one destination through storeSendMessagePart and are drained in a single read
 * by getMessagePartList. Exceptions inside the try blocks are logged and turned into default
 * return values instead of being thrown.
 */
package com.daldetia.gsmmodememulator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldetia.logger.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class Database extends SQLiteOpenHelper {
	/**
	 * Number of emulated SIM slots. Locations are numbered 1 through this value, and rows beyond
	 * it are stored with a null Location.
	 */
	public static final int SIM_LOCATIONS = 20;	
	private static final String DATABASE_NAME = "MessageExchange";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared instance handed out by getDatabaseInstance. It is created on the first call with the
	 * context given then, and reused afterwards.
	 */
	private static Database mdatabase = null;
	
	/**
	 * One stored outgoing part as returned by getMessagePartList. The defaults of empty strings
	 * and index -1 remain for any field the reader does not fill.
	 */
	public class MessagePart {
		String destinationAddress = "";
		String messagePart = "";
		int	   messagePartIndex = -1;
		String messageReference = "";
    }
	
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the schema on first open. Location is nullable so that overflow PDUs can be stored
	 * without a slot. OptionKey is UNIQUE so that replace() on Configuration overwrites the row
	 * for a key instead of adding a second one.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		String sql = "";
		
		sql = sql + "CREATE TABLE MessageIn";
		sql = sql + " (";
		sql = sql + "Id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql = sql + "Pdu TEXT, ";
		sql = sql + "Location Integer";
		sql = sql + ")";
		database.execSQL(sql);
		
		sql = "";
		sql = sql + "CREATE TABLE MessageOutParts";
		sql = sql + " (";
		sql = sql + "Id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql = sql + "DestinationAddress TEXT, ";
		sql = sql + "MessagePart TEXT, ";
		sql = sql + "MessagePartIndex INTEGER, ";
		sql = sql + "MessageReference TEXT";
		sql = sql + ")";
		database.execSQL(sql);
		
		sql = "";
		sql = sql + "CREATE TABLE Configuration";
		sql = sql + " (";
		sql = sql + "Id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql = sql + "UpdateTime INTEGER, ";
		sql = sql + "OptionKey TEXT UNIQUE, ";
		sql = sql + "OptionValue TEXT";
		sql = sql + ")";
		database.execSQL(sql);
	}

	/**
	 * Any version change drops all three tables and recreates them, so stored PDUs, pending parts
	 * and configuration values are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS MessageIn");
		database.execSQL("DROP TABLE IF EXISTS MessageOutParts");
		database.execSQL("DROP TABLE IF EXISTS Configuration");
		
		onCreate(database);
	}

	public static Database getDatabaseInstance(Context context) {
		if (mdatabase == null) {
			mdatabase = new Database(context);
		}
		
		return mdatabase;
	}
	
	/**
	 * Inserts one received PDU into the lowest free SIM slot. It returns the total number of
	 * MessageIn rows afterwards, with or without a slot, or 0 when the transaction fails. For
	 * example, with slots 1, 2 and 4 in use the PDU goes to slot 3; with all twenty in use it is
	 * stored with a null location.
	 */
	public synchronized int storeReceivedPdu(String pdu) {
		SQLiteDatabase database = getWritableDatabase();	
		Hashtable<Integer, Integer> usedLocationList = new Hashtable<Integer, Integer>();
		int messageCount = 0;
		
		try {
			database.beginTransaction();
			try {
				Cursor cursor = database.rawQuery("SELECT Location FROM MessageIn WHERE Location NOT null", null);
				
				try {
					if (cursor.moveToFirst()) {
						do {
							// Location is read back as text and parsed, so the keys are Integer
							// and match the int loop index below.
							usedLocationList.put(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(0)));
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}

				// Store in the first free SIM location, or without a location when the SIM is full
				if (usedLocationList.size() < SIM_LOCATIONS) {			
					// The break stops at the first gap, so each call inserts exactly one row.
					for (int index = 1; index <= SIM_LOCATIONS; index++) {
						if (!usedLocationList.containsKey(index)) {
							ContentValues values = new ContentValues();
							values.put("Pdu", pdu);
							values.put("Location", index);
							database.insert("MessageIn", null, values);
							break;
						}
					}
				} else {
					ContentValues values = new ContentValues();
					values.put("Pdu", pdu);
					database.insert("MessageIn", null, values);
				}
				
				// The count is taken inside the transaction, so it includes the row just inserted.
				cursor = database.rawQuery("SELECT Id FROM MessageIn", null);
				messageCount = cursor.getCount();
				cursor.close();
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e("Database.storeReceivedPdu", e.getMessage());
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			Logger.e("Database.storeReceivedPdu", e.getMessage());
		} finally {
			database.close();
		}
		
		return messageCount;
	}
	
	/**
	 * Returns the PDUs that hold a SIM slot, keyed by the slot number as text, for example "3". It
	 * returns null rather than an empty table when no PDU holds a slot. The ORDER BY does not
	 * carry into the Hashtable, whose iteration order is unspecified.
	 */
	public synchronized Hashtable<String, String> getReceivedSimPduList() {
		SQLiteDatabase database = getWritableDatabase();	
		Hashtable<String, String> pduList = null;
		
		try {		
			Cursor cursor = database.rawQuery("SELECT Pdu,Location FROM MessageIn WHERE Location NOT NULL ORDER BY Location ASC", null);
			try {
				if (cursor.moveToFirst()) {
					do {
						if (pduList == null) {
							pduList = new Hashtable<String, String>();
						}
						
						String pdu = cursor.getString(0);
						String location = cursor.getString(1);
						pduList.put(location, pdu);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Logger.e("Database.getReceivedSimPduList", e.getMessage());
			} finally {
				cursor.close();
			}			
		} catch (Exception e) {
			Logger.e("Database.getReceivedSimPduList", e.getMessage());
		} finally {
			database.close();
		}
		
		return pduList; 
	}
	
	/**
	 * Counts only PDUs that occupy a SIM slot; rows with a null location are excluded. Returns 0
	 * on error.
	 */
	public synchronized int getSimMemoryCount() {
		SQLiteDatabase database = getWritableDatabase();
		int messageCount = 0;
		
		try {
			Cursor cursor = database.rawQuery("SELECT Id FROM MessageIn WHERE Location NOT NULL", null);
			messageCount = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			Logger.e("Database.getSimMemoryCount", e.getMessage());
		} finally {
			database.close();
		}
		
		return messageCount; 
	}
	
	/**
	 * Deletes the PDU in the given slot, then fills free slots with PDUs that had no slot, and
	 * returns the total MessageIn row count. It returns -1 when no row matched the location or the
	 * transaction failed. In the no-match case the refill step does nothing, because count stays
	 * -1.
	 */
	public synchronized int removePduFromSim(String location) {	
		SQLiteDatabase database = getWritableDatabase();	
		Hashtable<String, String> emptyLocationList = new Hashtable<String, String>();
		Hashtable<String, String> usedLocationList = new Hashtable<String, String>();
		int messageCount = -1;
		
		try {
			database.beginTransaction();
			int count = -1;
			try {	
				if (database.delete("MessageIn", "Location=?", new String[] { location }) > 0) {
					Cursor cursor = database.rawQuery("SELECT Location FROM MessageIn WHERE Location NOT NULL", null);
					
					try {
						if (cursor.moveToFirst()) {
							do {
								usedLocationList.put(cursor.getString(0), cursor.getString(0));
							} while (cursor.moveToNext());
						}
					} finally {
						cursor.close();
					}
					
					cursor = database.rawQuery("SELECT Id FROM MessageIn", null);
					count = cursor.getCount();
					cursor.close();
				}
				
				for (int index = 1; index <= SIM_LOCATIONS; index++) {
					// Free slots are collected only after a successful delete. Otherwise count is
					// -1, emptyLocationList stays empty and nothing is moved.
					if (count >= 0 && !usedLocationList.containsKey(Integer.toString(index))) {
						emptyLocationList.put(Integer.toString(index), "");
					}
				}
				
				// Move messages without a SIM location into the free locations
				for (String sourceId : emptyLocationList.keySet()) {
					// Because of LIMIT 1, each free slot takes at most one PDU without a slot, and
					// the loop ends early once none remain. Hashtable key order decides which free
					// slot each PDU receives. Example: deleting slot 5 while two rows have no slot
					// moves one of them into slot 5 and leaves the other without a slot.
					Cursor cursor = database.rawQuery("SELECT Id FROM MessageIn WHERE Location IS NULL LIMIT 1", null);
					try {
						if (cursor.moveToFirst()) {
							do {							
								ContentValues values = new ContentValues();								
								values.put("Location", sourceId);
								database.update("MessageIn", values, "Id=" + cursor.getString(0), null);
							} while (cursor.moveToNext());
						} else {
							break;
						}
					} finally {
						cursor.close();
					}	
				}
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				// A failure resets the result to -1 even if the count was already read, because
				// endTransaction then rolls everything back.
				count = -1;
				Logger.e("Database.removePduFromSim", e.getMessage());
			} finally {
				database.endTransaction();
			}
			messageCount = count;
		} catch (Exception e) {
			Logger.e("Database.removePduFromSim", e.getMessage());
		} finally {
			database.close();
		}
		
		return messageCount;
	}
	
	/**
	 * Deletes every received PDU, with or without a slot, because the empty where clause applies
	 * no filter. Returns the remaining row count (0 on success) or -1 on failure.
	 */
	public synchronized int clearReceivedPdus() {
		SQLiteDatabase database = getWritableDatabase();
		int messageCount = -1;
		
		try {
			database.beginTransaction();
			int count = -1;
			try {
				database.delete("MessageIn", "", null);
				
				Cursor cursor = database.rawQuery("SELECT Id FROM MessageIn", null);
				count = cursor.getCount();
				cursor.close();
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				count = -1;
				Logger.e("Database.clearReceivedPdus", e.getMessage());
			} finally {
				database.endTransaction();
			}
			messageCount = count;
		} catch (Exception e) {
			Logger.e("Database.clearReceivedPdus", e.getMessage());
		} finally {
			database.close();
		}
		
		return messageCount; 
	}
	
	/**
	 * Reads the last outgoing message reference, advances it by one and stores it back, returning
	 * the new value as text. With no stored value the first result is "0" (from -1 + 1). If the
	 * query or parse fails, "0" is returned.
	 */
	public synchronized String getNextMessageReference() {
		String messageReference = "0";
		SQLiteDatabase database = getWritableDatabase();
		
		try {
			Cursor cursor = database.rawQuery("SELECT OptionValue FROM Configuration WHERE OptionKey='LastSendMessageReference'", null);
			int lastMessageReference = -1;
			
			if (cursor.moveToFirst()) {
				do {
					// OptionKey is UNIQUE, so there is at most one row and the loop leaves that
					// row's value.
					lastMessageReference = Integer.parseInt(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// Message references wrap around after 255
			lastMessageReference++;
			if (lastMessageReference > 255) {
				lastMessageReference = 0;
			}
			
			messageReference = Integer.toString(lastMessageReference);
			ContentValues values = new ContentValues();
			values.put("OptionKey", "LastSendMessageReference");
			values.put("OptionValue", messageReference);
			// replace keeps one row for the key by removing the conflicting row and inserting a
			// new one. UpdateTime is left null.
			database.replace("Configuration", null, values);		
		} catch (Exception e) {
			Logger.e("Database.getNextMessageReference", e.getMessage());
		} finally {
			database.close();
		}
		
		return messageReference; 
	}
	
	/**
	 * Returns the stored intent reference plus one, so 0 when none has been stored yet. The stored
	 * value is not changed here; only setLastIntentReference updates it. If the stored text fails
	 * to parse, the inner catch logs it and the result is still -1 + 1 = 0.
	 */
	public synchronized int getLastIntentReference() {
		SQLiteDatabase database = getWritableDatabase();
		int lastIntentReference = -1;
		
		try {
			Cursor cursor = database.rawQuery("SELECT OptionValue FROM Configuration WHERE OptionKey='LastIntentReference'", null);
			
			try {
				if (cursor.moveToFirst()) {
					do {
						lastIntentReference = Integer.parseInt(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Logger.e("Database.getLastIntentReference", e.getMessage());
			} finally {
				cursor.close();
			}			

			lastIntentReference++;			
		} catch (Exception e) {
			Logger.e("Database.getLastIntentReference", e.getMessage());
		} finally {
			database.close();
		}

		return lastIntentReference;
	}
	
	public synchronized void setLastIntentReference(int lastIntentReference) {
		SQLiteDatabase database = getWritableDatabase();
		
		try {
			ContentValues values = new ContentValues();
			values.put("OptionKey", "LastIntentReference");
			values.put("OptionValue", lastIntentReference);
			// The int is stored into the TEXT column and read back with parseInt in
			// getLastIntentReference.
			database.replace("Configuration", null, values);			
		} catch (Exception e) {
			Logger.e("Database.setLastIntentReference", e.getMessage());
		} finally {
			database.close();
		}
	}
		
	/**
	 * Appends one outgoing part inside a transaction, then discards the stored parts of every
	 * other destination. The table therefore holds only the parts of the most recent destination.
	 * Example: two parts for A followed by one part for B leave only B's part.
	 */
	public synchronized void storeSendMessagePart(String destinationAddress, String messagePart, int messagePartIndex, String messageReference) {
		SQLiteDatabase database = getWritableDatabase();
		
		try {
			database.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("DestinationAddress", destinationAddress);
				values.put("MessagePart", messagePart);
				values.put("MessagePartIndex", messagePartIndex);
				values.put("MessageReference", messageReference);
				database.insert("MessageOutParts", null, values);
				
				// Keep only the parts sent to this destination
				database.delete("MessageOutParts", "DestinationAddress<>?", new String[] { destinationAddress });
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e("Database.storeSendMessagePart", e.getMessage());
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			Logger.e("Database.storeSendMessagePart", e.getMessage());
		} finally {
			database.close();
		}
	}
	
	/**
	 * Returns the stored parts for the destination, ordered by part index, then deletes all rows
	 * from MessageOutParts, so a second call returns an empty list. The list is empty, not null,
	 * when nothing matches or reading fails.
	 */
	public synchronized ArrayList<MessagePart> getMessagePartList(String destinationAddress) {
		ArrayList<MessagePart> messagePartList = new ArrayList<Database.MessagePart>();
		SQLiteDatabase database = getWritableDatabase();

		try {
			database.beginTransaction();
			try {
				Cursor cursor = database.rawQuery("SELECT MessagePart,MessagePartIndex,MessageReference FROM MessageOutParts WHERE DestinationAddress=? ORDER BY MessagePartIndex", new String[] { destinationAddress });
				
				try {
					if (cursor.moveToFirst()) {
						do {
							MessagePart part = this.new MessagePart();
							part.messagePart = cursor.getString(0);
							part.messagePartIndex = cursor.getInt(1);
							part.messageReference = cursor.getString(2);
							messagePartList.add(part);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					Logger.e("Database.getMessagePartList", e.getMessage());
				} finally {
					cursor.close();
				}
				
				// The delete shares the transaction with the read, so if the delete itself throws,
				// the transaction rolls back and the parts remain for the next call.
				database.delete("MessageOutParts", null, null);
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e("Database.getMessagePartList", e.getMessage());
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			Logger.e("Database.getMessagePartList", e.getMessage());
		} finally {
			database.close();
		}
		
		return messagePartList;
	}
}
