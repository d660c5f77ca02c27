/*
 * Keeps process-wide state in static fields and persists message-part statistics in the default
 * SharedPreferences. All methods synchronize on the class, so the read-modify-write in the add
 * methods cannot interleave with other calls through this class. Sent and received totals are
 * accumulated with add and reset with clear, while the stored total is overwritten by
 * setStoredMessageParts. Failures are logged, and the getters then return 0.
 */
package com.daldetia.gsmmodememulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.daldetia.logger.Logger;

public class GlobalParameters {
	public static final String TAG = "GsmModemEmulator.GlobalParameters";
	/**
	 * Starts true and is cleared by the first isFirstStartup call, so only that first call in a
	 * process returns true.
	 */
	private static boolean firstStartup = true;
	private static String clientIpAddress = "";
	
	public synchronized static boolean isFirstStartup()
	{
		boolean retValue = firstStartup;
		firstStartup = false;	
		return retValue;
	}

	/**
	 * A null address is kept as an empty string, so getClientIpAddress never returns null.
	 */
	public synchronized static void setClientIpAddress(String ipAddress)
	{
		if (ipAddress == null) {
			clientIpAddress = new String("");
		} else {
			clientIpAddress = new String(ipAddress);
		}
	}
	
	public synchronized static String getClientIpAddress()
	{
		return new String(clientIpAddress);
	}
	
	/**
	 * Adds to the running total rather than replacing it; for example, a stored 10 and a count of
	 * 3 leave 13. commit writes synchronously before returning.
	 */
	public synchronized static void addSentMessageParts(Context context, int messagePartCount)
	{
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int storedCount = settings.getInt("statistics_sent_message_parts", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("statistics_sent_message_parts", storedCount + messagePartCount);
			editor.commit();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	public synchronized static void clearSentMessageParts(Context context)
	{
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);		
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("statistics_sent_message_parts", 0);
			editor.commit();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	public synchronized static int getSentMessageParts(Context context)
	{
		int storedCount = 0;
		
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			storedCount = settings.getInt("statistics_sent_message_parts", 0);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		
		return storedCount;
	}
	
	/**
	 * Same accumulation as addSentMessageParts, under a separate key, so the two totals are
	 * independent.
	 */
	public synchronized static void addReceivedMessageParts(Context context, int messagePartCount)
	{
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int storedCount = settings.getInt("statistics_received_message_parts", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("statistics_received_message_parts", storedCount + messagePartCount);
			editor.commit();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	public synchronized static void clearReceivedMessageParts(Context context)
	{
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);		
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("statistics_received_message_parts", 0);
			editor.commit();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	public synchronized static int getReceivedMessageParts(Context context)
	{
		int storedCount = 0;
		
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			storedCount = settings.getInt("statistics_received_message_parts", 0);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		
		return storedCount;
	}
	
	/**
	 * Unlike the sent and received counters, this value is overwritten, not accumulated.
	 */
	public synchronized static void setStoredMessageParts(Context context, int messagePartCount)
	{
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);		
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("statistics_stored_message_parts", messagePartCount);
			editor.commit();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	public synchronized static int getStoredMessageParts(Context context)
	{
		int storedMessageParts = 0;
		
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);		
			storedMessageParts = settings.getInt("statistics_stored_message_parts", 0);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		
		return storedMessageParts;
	}
}
