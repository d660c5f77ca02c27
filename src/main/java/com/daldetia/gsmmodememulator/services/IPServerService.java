/*
 * Runs a foreground Android service that listens on a TCP port, passes each connected client's
 * text to a ModemEmulator and writes the emulator's replies back. onCreate takes a Wi-Fi lock,
 * goes foreground and loads the port and emulator name from shared preferences. onStartCommand
 * then starts an IpServerThread on a background thread; it accepts one client at a time and hands
 * each socket to a CommunicationThread. A preference listener restarts the server when the port
 * changes. A Handler-driven runnable deletes all SMS conversations at a fixed interval while the
 * matching preference is set. onDestroy stops the server thread, cancels the timer and releases
 * the lock, and isRunning, ipServerPort and emulatorName are public static fields kept current
 * here.
 */
package com.daldetia.gsmmodememulator.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.daldetia.gsmmodememulator.GlobalParameters;
import com.daldetia.gsmmodememulator.ModemEmulator;
import com.daldetia.gsmmodememulator.R;
import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Iterator;

public class IPServerService extends Service 
{
	/**
	 * Set true in onCreate and false in onDestroy; SmsReceivedService reads it to decide whether
	 * incoming SMS are stored.
	 */
	public static boolean isRunning = false;
	public static boolean isClientAttached = false;
	/**
	 * Default port, replaced in onCreate by the "pref_key_server_port" preference when one is
	 * saved.
	 */
	public static int ipServerPort = 10001;
	public static String emulatorName = "";
    public static final String TAG = "GsmModemEmulator.IPServerService";
    
    /**
     * Null until the first start; onStartCommand starts a server only while it is null, and start
     * replaces it.
     */
    private IpServerThread ipServerThread = null;
    private WifiManager.WifiLock wifiLock = null;
    private Handler handler = null;
    /**
     * Delay in milliseconds between SMS purges, so 60000 purges once a minute.
     */
    private int removeAllSmsMessagesTimeInterval = 60000;
    private SharedPreferences preferences = null;
    /**
     * Returned from onBind; getService is package-private, so only classes in this package can
     * reach the service through it.
     */
    private final IBinder mBinder = new LocalBinder();
    
    public class LocalBinder extends Binder {
    	IPServerService getService() {
            return IPServerService.this;
        }
    }

    @Override
    public void onCreate() {
    	try {
	    	WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    	// A full-mode Wi-Fi lock keeps the Wi-Fi radio active while the device idles, so the
	    	// listening socket stays reachable; onDestroy releases it.
	    	wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
	    	wifiLock.acquire();   
	    	setServiceToForeground(R.integer.ipserver_notification_id);
	    	isRunning = true;
	    	
		    preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Registered only after preferences is assigned, because the listener reads that
			// field.
			preferences.registerOnSharedPreferenceChangeListener(listener);
			ipServerPort = preferences.getInt("pref_key_server_port", ipServerPort);
			emulatorName = preferences.getString("pref_key_modem_emulator", ModemEmulator.getDeviceName());
					
			// Created on the thread running onCreate, so the purge runnable is executed on that
			// thread's looper.
			handler = new Handler();
    	}
		catch (Exception ex) {
			Logger.e("IPServerService.onCreate", ex.getLocalizedMessage());
		}
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try {
			// A start command while the server runs leaves that server, and its client, in place.
			if (ipServerThread == null) {
				start(ipServerPort);
			}
			
			if (preferences.getBoolean("pref_key_remove_sms_confirmed",false)) {
				// Removing first keeps repeated start commands from queuing more than one purge
				// chain.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, removeAllSmsMessagesTimeInterval);
			}
    	}
		catch (Exception ex) {
			Logger.e("IPServerService.onStartCommand", ex.getLocalizedMessage());
		}
       
        // Let it continue running until it is stopped.  
        return Service.START_STICKY;
    }
    
    @Override
    public void onDestroy() {    	 
    	try {
			if (ipServerThread != null) {
				// Stopping the server closes its listening socket, and the accept loop then also
				// stops the current client connection.
				ipServerThread.setStopped();
			}
			handler.removeCallbacks(runnable);
			// Passing false drops the foreground state but leaves the notification posted.
			stopForeground(false);
			isRunning = false;
			if (wifiLock != null) {
				wifiLock.release();
			}
			preferences.unregisterOnSharedPreferenceChangeListener(listener);
    	}
		catch (Exception ex) {
			Logger.e("IPServerService.onDestroy", ex.getLocalizedMessage());
		}
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * Builds a notification that reopens MainActivity when tapped and promotes the service to
	 * foreground with it. From Android O a notification channel must exist first, so that branch
	 * creates one at IMPORTANCE_NONE. Any failure is only logged, and the service then stays in
	 * the background.
	 */
	private void setServiceToForeground(int notificationId) {
		try {
			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			
			// Set Service to allow it to continue even when app is not active
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {				
				String CHANNEL_ID = "com.daldetia.gsmmodememulator";
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "GSM Modem Emulator background service", NotificationManager.IMPORTANCE_NONE);

				notificationChannel.setLightColor(Color.BLUE);
	            notificationChannel.setShowBadge(false);
	            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            
	            notificationManager.createNotificationChannel(notificationChannel);
	            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
						.setSmallIcon(R.drawable.modem)
						.setContentTitle("GSM Modem Emulator active")
						.setContentText("Tap to disable the GSM Modem Emulator")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setOngoing(true)
						.setContentIntent(pendingIntent).build();
				startForeground(notificationId, notification);
			}
			else {
				Notification notification = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.modem)
						.setContentTitle("GSM Modem Emulator active")
						.setContentText("Tap to disable the GSM Modem Emulator")
						.setOngoing(true)
						.setContentIntent(pendingIntent).build();
				startForeground(notificationId, notification);
			}
		}
		catch (Exception ex) {
			Logger.e("IPServerService.setServiceToForeground", ex.getLocalizedMessage());
		} 
	}
		

	/**
	 * Handles three keys: a changed server port restarts the server on the new port, and a new
	 * emulator name is copied into emulatorName. Toggling "pref_key_remove_sms_confirmed" starts
	 * or cancels the purge timer. Example: changing the port from 10001 to 10002 stops the thread
	 * bound to 10001 and starts one on 10002, while saving 10001 again does nothing because the
	 * value is unchanged.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					if (key.equals("pref_key_server_port")) {
						if (ipServerPort != preferences.getInt("pref_key_server_port", ipServerPort))
						{
							ipServerPort = preferences.getInt("pref_key_server_port", ipServerPort);
							if(ipServerThread != null) {
								// Without this stop the old server would keep listening on the
								// previous port alongside the new one.
								ipServerThread.setStopped();
							}
							start(ipServerPort);
						}
					}
					else if(key.equals("pref_key_modem_emulator")) {
						emulatorName = preferences.getString("pref_key_modem_emulator", ModemEmulator.getDeviceName());
					}
					else if(key.equals("pref_key_remove_sms_confirmed")) {
						if(preferences.getBoolean("pref_key_remove_sms_confirmed", false)) {
							handler.postDelayed(runnable, removeAllSmsMessagesTimeInterval);
						}
						else {
							handler.removeCallbacks(runnable);
						}
					}
				}
			};
		
	/**
	 * Overwrites ipServerThread without stopping the previous server, so callers stop any running
	 * one first, as the port listener does; each call runs the accept loop on a new plain Thread.
	 */
	public void start(int port)
	{
		ipServerPort = port;
		ipServerThread = new IpServerThread(getApplicationContext(), ipServerPort);
		new Thread(ipServerThread).start();
	}
	  
    /**
     * Accept loop for one port: it opens a ServerSocket and then blocks in accept, keeping at most
     * one live client. setStopped, called from another thread, ends the loop by closing the
     * socket.
     */
    private class IpServerThread implements Runnable {
		private Context context;
		/**
		 * Own copy of the port fixed at construction, so later changes to the outer static field
		 * do not move this server.
		 */
		private int ipServerPort;
		private ServerSocket serverSocket = null;
		private CommunicationThread ipClientThread = null;
	    /**
	     * volatile because setStopped is called from the service's thread while run loops on the
	     * server thread.
	     */
	    private volatile boolean stopped = false;
	    
		public IpServerThread (Context context, int ipServerPort) {
			this.context = context;
			this.ipServerPort = ipServerPort;
		}
		
		/**
		 * Closing the socket makes a blocked accept throw, which is how the loop sees the stop; if
		 * run has not opened the socket yet, close fails on null and the error is only printed.
		 */
		public void setStopped() {
			stopped = true;
			try {
				serverSocket.close();    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {   
            try {
                serverSocket = new ServerSocket(ipServerPort);
            } catch (Exception e) {
            	stopped = true;
            	// No server listens, so the service stops and isRunning turns false.
            	Logger.e("IPServerService.IpServerThread.run", e.getMessage());
            	stopSelf();
            }
            
            while (!stopped) {
	            try {
	                // Blocks until a client connects or the socket is closed.
	                Socket socket = serverSocket.accept();
	                
	                // A new connection replaces the old one: the previous client's socket is
	                // closed before the new CommunicationThread starts.
	                if (ipClientThread!=null){
	                	ipClientThread.setStopped();
	                	ipClientThread = null;
	                }
	                
	                // Each client gets its own CommunicationThread and therefore a fresh
	                // ModemEmulator.
	                ipClientThread = new CommunicationThread(context, socket);
	                new Thread(ipClientThread).start();
	            } catch (IOException e) {
	            	// Any accept failure, including the one caused by setStopped closing the
	            	// socket, ends the loop; accept is not retried.
	            	setStopped();
	            }
            }
            if (ipClientThread!=null){
            	ipClientThread.setStopped();
            }
            // Closes a socket that was opened after a stop came in.
            setStopped();
		}
    }
    
    /**
     * Serves one TCP client by reading raw text from the socket, passing it to this connection's
     * ModemEmulator and writing back whatever the emulator returns. It runs until the peer closes,
     * an I/O error occurs or setStopped is called.
     */
    public class CommunicationThread implements Runnable {      
        private Socket clientSocket = null;
        private BufferedReader input;
        private BufferedWriter output;
        private volatile boolean stopped = false;
        private ModemEmulator modemEmulator = null;
        
        /**
         * Telnet option codes; ParseTelnet refers only to SGA.
         */
        private class Options {
        	public final static byte COMPORTOPTION = 0x2C;
        	public final static byte SGA = 0x03;
        }
        
        /**
         * Telnet command bytes: IAC marks a command, and WILL, WONT, DO and DONT negotiate an
         * option.
         */
        private class Verbs {
        	public final static byte WILL = (byte) 0xFB;
        	public final static byte WONT = (byte) 0xFC;
        	public final static byte DO   = (byte) 0xFD;
        	public final static byte DONT = (byte) 0xFE;
        	public final static byte IAC  = (byte) 0xFF;
        }
        
		public CommunicationThread(Context context, Socket clientSocket) 
        { 
        	// Built per connection, so emulator state does not carry over between clients.
        	modemEmulator = new ModemEmulator(context);
        	this.clientSocket = clientSocket; 
            try {
            	// InputStreamReader without a charset decodes with the platform default; if either
            	// stream cannot be opened its field stays null and the first use in run throws,
            	// which stops the connection.
            	input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
            	output = new BufferedWriter(new OutputStreamWriter(this.clientSocket.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        
        /**
         * Closing the socket makes a blocked read in run throw, so run leaves its loop; close
         * errors are ignored.
         */
        public void setStopped() {      
                stopped = true;      
                try {
                	clientSocket.close();
                } catch (Exception e) {
                }
        }
        
        @Override
        public void run() {
        	String incomingString = "";
        	String responseString = "";
        	
        	// Each read delivers at most 255 characters, so a 300-character burst reaches
        	// HandleCommunication as 255 and then 45 characters.
        	char cBuff[] = new char[255];
        	int  iStreamLength = 0;

    		try {
    			// Published for other components; reset to null if the remote address cannot be
    			// read, and again when the connection ends.
    			GlobalParameters.setClientIpAddress(
    					((InetSocketAddress)clientSocket.getRemoteSocketAddress()).getAddress().getHostAddress());
			} catch (Exception e1) {
				GlobalParameters.setClientIpAddress(null);
			}
        	      	
            while (!stopped) {
                try {
                	// While the emulator waits for a send result the socket is not read; the loop
                	// instead passes an empty string every 100 ms so the emulator can emit the
                	// result once it arrives.
                	if (!modemEmulator.isWaitingForSendResult()) {
                		iStreamLength = input.read(cBuff);
                		// -1 means the client closed the connection; the rest of this pass still
                		// runs with an empty string before the loop ends.
                		if (iStreamLength == -1){
    						setStopped();
                		}
                		if(iStreamLength > 0) {
                			incomingString = String.copyValueOf(cBuff, 0, iStreamLength);
                		}
                		else {
                			incomingString = "";
                		}
                	}
                	else {
                		incomingString = "";
                		try {
                			Thread.sleep(100);
                		}
                		catch (InterruptedException ex) {
                			// Ignore
                		}
                	}
               	
                	// Called on every pass, even with empty input; a null response means there is
                	// nothing to send.
                	responseString = modemEmulator.HandleCommunication(incomingString);
               	
	                if (responseString != null){
    					output.write(responseString);
    					// Flushed at once so the client sees each reply without waiting for the
    					// buffer to fill.
    					output.flush(); 
	                }  

                } catch (Exception e) {
    				// Any exception, including a read or write on a closed socket, ends the
    				// connection.
    				setStopped();
                }
            }    
            
            // returning from this stub will shut down client socket thread  
            try {
				// Closing an already closed socket has no effect, so this is harmless after
				// setStopped; afterwards the fields are cleared and the published client address
				// reset.
				clientSocket.close();
				input = null;
				output = null;
				clientSocket = null;
				
				GlobalParameters.setClientIpAddress(null);
			} catch (IOException e) {
			}
    	}
        
		/**
		 * Strips telnet commands from the first len characters of data, returns the remaining text
		 * and answers each option request on output. SGA is accepted: IAC DO SGA (FF FD 03) gets
		 * IAC WILL SGA, and WILL, WONT or DONT SGA gets DO SGA. For other options DO gets WONT and
		 * the other verbs get DONT. A doubled IAC adds one character, and any other byte after IAC
		 * is dropped.
		 */
		private String ParseTelnet(char[] data, int len){
        	final byte IAC = Verbs.IAC;
        	byte byteData = 0;
        	
        	String line = "";
        	for (int i = 0; i < len; ) {
        		byteData = (byte)data[i++];
        		if (byteData == IAC){
        			// InterPret As Command (seen IAC)
            		byteData = (byte)(data[i++] & 0x00FF);
            		switch (byteData) {
                        case Verbs.DONT:
                        case Verbs.DO:
                        case Verbs.WONT:
                        case Verbs.WILL:
                        	// take action
                        	byte option = (byte)(data[i++] & 0x00FF);
                        	try {
                        		// SGA is accepted, any other option is refused: send IAC <Verb> <Option>
                        		output.write(Verbs.IAC);
                        		if (option == Options.SGA){
                        			output.write(byteData == Verbs.DO ? Verbs.WILL : Verbs.DO);
                        		}else{
                        			output.write(byteData == Verbs.DO ? Verbs.WONT : Verbs.DONT);
                        		}
                        		output.write(option);
    							output.flush();
							} catch (Exception e) {
	                			Logger.e("IPServerService.ParseTelnet", e.getMessage());
	                		}
                        	break;
                        case Verbs.IAC:
                        	line = line + (char)byteData;
                        	break;
            		}
            	} else {
            		line = line + (char)byteData;
            	}
        	}
        	return line;
        }
	}
    
	public static String wifiIpAddress(Context context) {
		String ipString = null;
		try {		
        
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			 
			// Convert little-endian to big-endian if needed
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) { 
				ipAddress = Integer.reverseBytes(ipAddress);
			}
			 
			// For that example toByteArray yields the four bytes C0 A8 01 0A; an address of 0
			// yields one byte, which getByAddress rejects, so null is returned.
			byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
			 
			try {
				ipString = InetAddress.getByAddress(ipByteArray).getHostAddress(); 
			} catch (UnknownHostException ex) {
			    
			}
		}
		catch (Exception ex) {
    		Logger.e("IPServerService.wifiIpAddress", ex.getLocalizedMessage());
        } 
        return ipString;
    }
    
    /**
     * Runs on the handler's thread, purges, then re-posts itself for another interval, so the
     * chain ends once the preference reads false.
     */
    private Runnable runnable = new Runnable() {		
		@Override
		public void run() {
			if(preferences.getBoolean("pref_key_remove_sms_confirmed", false)) {
				removeAllSmsMessages();
				handler.postDelayed(this, removeAllSmsMessagesTimeInterval);
			}
		}
	};
	
	/**
	 * Reads every row of the SMS provider, collects the distinct values of column 1 and deletes
	 * the conversation whose URI ends in each value. The cursor is closed even if a delete throws,
	 * and errors are only logged.
	 */
	private void removeAllSmsMessages() {
		final Uri SMS_URI = Uri.parse("content://sms");
		Hashtable<Long, Long> threadIds = new Hashtable<Long, Long>();
    	
    	try {
    		Cursor c = getContentResolver().query(SMS_URI, null, null, null, null);
    		try{
	    		while (c.moveToNext()) {
	    			// Repeated values are skipped, so each distinct value leads to one delete.
	    			if (!threadIds.containsKey(c.getLong(1))){
	    				threadIds.put(c.getLong(1), c.getLong(1));
	    			}
	    		}
	    		
	    		Iterator<Long> iter = threadIds.keySet().iterator();
	    		while (iter.hasNext()){
	    			Uri conversationUri = Uri.parse("content://sms/conversations/" + iter.next());
					getContentResolver().delete(conversationUri, null, null);
	    		}
    		} finally {
    			c.close();
    		}
    	}
    	catch (Exception ex) {
    		Logger.e("GsmModemEmulator.IPServerService", ex.getMessage());
    	}

    }
}
