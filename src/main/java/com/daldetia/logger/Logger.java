/*
 * Static, synchronized log facility shared across the process. A message is kept only if the level
 * set through setLogLevel admits its method. Logcat output is further gated by setDebuggable.
 * Every kept message is appended to one shared list that drops its oldest entry once the cap is
 * passed; callers read it as a copy, or take a copy and clear the list in one step.
 */
package com.daldetia.logger;

import android.util.Log;

import java.util.ArrayList;

/**
 * Logger keeps a bounded in-memory list of log entries for the configured log
 * level and only forwards them to the Android logging system when debuggable.
 */
public class Logger {
    /**
     * Levels are compared by equality: e logs at Error, Warning or Information, w at Warning or
     * Information, i only at Information, and None suppresses all three.
     */
    public enum LogLevel {
        None,
        Error,
        Warning,
        Information
    }
    
    /**
     * Each add removes at most one oldest entry, so a cap lowered below the current size leaves
     * the list at that length until getAndRemoveLogList clears it.
     */
    private static int      MAX_LOG_ITEMS   = 100;
    private static LogLevel LOG_LEVEL       = LogLevel.Error;
    private static boolean  DEBUGGABLE      = false;
    private static ArrayList<String> logList = new ArrayList<String>();
    
    public static synchronized void setDebuggable(boolean debuggable) {
        DEBUGGABLE = debuggable;
    }
    
    public static synchronized void setMaxLogItems(int maxLogItems) {
        MAX_LOG_ITEMS = maxLogItems;
    }
    
    public static synchronized void setLogLevel(LogLevel logLevel) {
        LOG_LEVEL = logLevel;
    }
    
    public static synchronized void e(String tag, String message) {
        if (LOG_LEVEL == LogLevel.Error || LOG_LEVEL == LogLevel.Warning || LOG_LEVEL == LogLevel.Information) {
            // This flag gates only the Logcat output; the entry is still stored below.
            if (DEBUGGABLE) {                
                Log.e(tag, message);
            }
            
            logList.add("Error " + tag + " " + message);
            // With a cap of 100, adding the 101st entry evicts the first, so the list keeps the
            // newest 100.
            if (logList.size() > MAX_LOG_ITEMS) {
                logList.remove(0);
            }
        }
    }
    
    public static synchronized void w(String tag, String message) {
        if (LOG_LEVEL == LogLevel.Warning || LOG_LEVEL == LogLevel.Information) {
            if (DEBUGGABLE) {              
                Log.w(tag, message);
            }
            
            logList.add("Warning " + tag + " " + message);
            if (logList.size() > MAX_LOG_ITEMS) {
                logList.remove(0);
            }
        }
    }
    
    public static synchronized void i(String tag, String message) {
        if (LOG_LEVEL == LogLevel.Information) {
            if (DEBUGGABLE) {                
                Log.i(tag, message);
            }
            logList.add("Information " + tag + " " + message);
            if (logList.size() > MAX_LOG_ITEMS) {
                logList.remove(0);
            }
        }
    }
    
    public static synchronized ArrayList<String> getLogList() {        
        // Return a copy so the original log list is not changed by callers
        ArrayList<String> returnList = new ArrayList<String>();
        for (String logLine : logList) {
            returnList.add(new String(logLine));
        }
        
        return returnList;
    }
    
    public static synchronized ArrayList<String> getAndRemoveLogList() {   
        // Return a copy so the original log list is not changed by callers
        ArrayList<String> returnList = new ArrayList<String>();
        for (String logLine : logList) {
            returnList.add(new String(logLine));
        }
        
        // The copy and the reset happen under the same lock, so no entry added between them can be
        // lost.
        logList = new ArrayList<String>();
        
        return returnList;
    }
}
