package com.daldetia.gsmmodememulator;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsm.SmsPduDecoder;
import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.gsmmodememulator.services.SmsSendService;
import com.daldetia.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class ModemEmulator
{
	private static Context context = null;
	private SharedPreferences settings = null;
	private String _receiveBuffer = "";

	private String concatenatedMessage;
    private String destinationAddress;
    private ArrayList<Database.MessagePart> messagePartList;
    private ArrayList<String> messageReferenceList;
    private boolean statusReportRequest = true;

    private Database database = null;
    private int copsFormat = 0;
    private State state = State.CommandMode;
    private String packageName = "";
    private int alertLevel = 1;
    private int logLevel = 0;
    private static int gsmRssi = 99;
    private static int networkRegistrationStat;
    private static int smsSenderListCount = 1;
    private static MessageSendResult messageSendResult;
    private static String sendAlert;
    private ArrayList<SmsSenderInfo> smsSenderList = new ArrayList<SmsSenderInfo>();
    public int nextSmsSenderIndex = 0;

    private int minimumSendIntervalTime = 15000;
    private TelephonyManager telephonyManager = null;
    private long lastSendTimeMillis = 0;
	private int currentMessagePartCount = 1;	// To be set after completion to message for next waiting time period
    private int lastMessagePartCount = 1;
    private long nextSendTimeMillis = 0;
    private long nextWaitAlertTimeMillis = 0;
  
    // Define possible state
    private enum State
    {
      CommandMode,
      WaitForPdu,
      WaitForSendStart,
      WaitForSendResult
    };

    /**
     * The context must be assigned before phoneStateSetup, because the static listener reads the
     * static context in its callbacks. The context is static, so the latest instance's context is
     * the one used.
     */
    public ModemEmulator(Context ctx)
    {
    	context = ctx;
    	
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
    	database = Database.getDatabaseInstance(context);
   
    	telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Use the third component of the application package name as the modem emulator package name
        String[] parts = context.getPackageName().split("\\.");
        // This needs a package name with at least three dotted parts; "a.b.c.d" gives "c".
        packageName = parts[2];
        // Initialize the list of SMS senders
        fillSmsSenderList();
        
        // Register the listener for service state and signal strength changes
        phoneStateSetup(ctx);
    }
    
    /**
     * This swaps the shared result under the class lock and returns a copy of the previous one.
     * Calling it with null therefore takes the pending result and clears it in one step, so a
     * result is delivered once. The fields are static and shared by every instance.
     */
    public static synchronized MessageSendResult setSendResult(MessageSendResult result)
    {
    	MessageSendResult currentResult = null;
    	if (messageSendResult != null)
    	{
        			currentResult = new MessageSendResult();
        			currentResult.messageReference = messageSendResult.messageReference;
            		currentResult.errorCode = messageSendResult.errorCode;
            		currentResult.resultCode = messageSendResult.resultCode;
    	}    	
    	
    	if (result == null)
    	{
    		messageSendResult = null;    		
    	}
    	else
    	{    	
    		messageSendResult = new MessageSendResult();

    		messageSendResult.messageReference = result.messageReference;
    		messageSendResult.errorCode = result.errorCode;
    		messageSendResult.resultCode = result.resultCode;    		
    	}    	
    	
    	return currentResult;
    }

    /**
     * This is the same take-and-replace swap as setSendResult. Passing null consumes the pending
     * alert.
     */
    public static synchronized String setSendAlert(String alert)
    {
    	String currentAlert = sendAlert;
    	sendAlert = alert;
    	return currentAlert;
    }

    
    /**
     * The waiting states only advance inside this call, because the send time and the results are
     * checked here. It must therefore keep being called, with an empty string if nothing arrived.
     * Data received while sending stays in _receiveBuffer and is parsed after the state returns to
     * CommandMode.
     */
    public String HandleCommunication(String receivedString)
    {
              _receiveBuffer += receivedString;

    		String lineReceived = null;
    		if (state == State.WaitForPdu)
    		{              
                 // Wait for Control-Z
    	         lineReceived = GetNextLine("\u001a");
            }
    		else if (state == State.WaitForSendStart || state == State.WaitForSendResult)
    		{
    			// Ignore any received data
    			lineReceived = "";
    		}
    		else
    		{ 
                // Wait for CR/LF.
    	         lineReceived = GetNextLine();
            }
            
            if (lineReceived != null)
            {
            	// Process status change
                String stringToSend = StateMachine(lineReceived);              		

                // Return possible result to the GSM PC software
                return stringToSend;
            }
            else
            {
            	return null;
            }
    	}

    	public boolean isWaitingForSendResult()
    	{
    		return state == State.WaitForSendResult || state == State.WaitForSendStart;
    	}

    	private String StateMachine(String receivedString)
        {
        
        	String response = null;

            // Each command is checked on its own, with uppercasing under Locale.US so matching
            // does not depend on the device locale. A line matching no branch keeps "ERROR".
            if (this.state == State.CommandMode)
            {
            	// Return the default error response
            	response = "ERROR\r\n";
            	
                if (receivedString.toUpperCase(Locale.US).equals("AT"))
                {
                	// Return the default OK response
                	response = "OK\r\n";
                }
                
                if (receivedString.toUpperCase(Locale.US).startsWith("AT&F"))
                {
                	// Return the default OK response
                	response = "OK\r\n";
                }
                
                if (receivedString.toUpperCase(Locale.US).equals("ATE0"))
                {
                	// Return the default OK response
                	response = "OK\r\n";
                }

                if (receivedString.toUpperCase(Locale.US).startsWith("ATZ"))
                {
                	// Return the default OK response
                	response = "OK\r\n";
                }
                
                if( receivedString.toUpperCase(Locale.US).equals("AT+CMEE=1"))
            	{
                	response = "OK\r\n";                	
            	}
                
                if( receivedString.toUpperCase(Locale.US).equals("AT+CPMS?"))
                {
                	String messagesOnSIM = Integer.toString(database.getSimMemoryCount());  
                	// The same fixed capacity of 20 is reported for all three storage slots.
                	String simMessageCapacity = Integer.toString(Database.SIM_LOCATIONS);
                	response = "+CPMS: \"SM\"," + messagesOnSIM+"," + simMessageCapacity+","
                	                            + "\"SM\"," + messagesOnSIM+"," + simMessageCapacity+","
                	                            + "\"SM\"," + messagesOnSIM+"," + simMessageCapacity +"\r\n"
                			                    + "OK\r\n";
                	
                }
                if( receivedString.toUpperCase(Locale.US).equals( "AT+CMGF=?") )
                {
                     response = "+CMGF: (0)\r\n" + "OK\r\n";
                }
                
                if( receivedString.toUpperCase(Locale.US).equals( "AT+CMGF=0") )
                {
                     response = "OK\r\n";
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT^ALERTLEVEL?"))
                {
                    response = "^ALERTLEVEL: " + Integer.toString(alertLevel) + "\r\n" + "OK\r\n";
                }
                
                if( receivedString.toUpperCase(Locale.US).startsWith("AT^ALERTLEVEL="))
                {
                    response = "ERROR\r\n";
						try
						{
                            // The value starts after "AT^ALERTLEVEL=", which is 14 characters, and
                            // only 0 or 1 is accepted. A parse failure leaves the "ERROR"
                            // response.
                            int value = Integer.parseInt( receivedString.substring(14));
                            if( value < 0 || value > 1 )
								throw new Exception("Illegal value");
                            alertLevel = value;
							response = "OK\r\n";;
						}
						catch (Exception ex)
						{
						}
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT^LOGLEVEL?") )
                {
                    response = "^LOGLEVEL: " + Integer.toString(logLevel) + "\r\n" + "OK\r\n";
                }
                
                if( receivedString.toUpperCase(Locale.US).startsWith("AT^LOGLEVEL="))
                {
                    response = "ERROR\r\n";
						try
						{
                            // The value starts after "AT^LOGLEVEL=", which is 12 characters. The
                            // accepted values are 0 to 3, mapped in order to None, Error, Warning
                            // and Information.
                            int value = Integer.parseInt( receivedString.substring(12));
                            if( value < 0 || value > 3 )
								throw new Exception("Illegal value");
                            logLevel = value;
                            
                            if (logLevel == 0) Logger.setLogLevel(Logger.LogLevel.None);
                            if (logLevel == 1) Logger.setLogLevel(Logger.LogLevel.Error);
                            if (logLevel == 2) Logger.setLogLevel(Logger.LogLevel.Warning);
                            if (logLevel == 3) Logger.setLogLevel(Logger.LogLevel.Information);
                            
							response = "OK\r\n";
						}
						catch (Exception ex)
						{
						}
                }
                
                if(receivedString.toUpperCase(Locale.US).equals("AT+CPIN?") )
                {
                	response = getSimPinState() + "\r\n" + "OK\r\n";                	
                }
            
                if( receivedString.toUpperCase(Locale.US).equals("AT+CGMI") )
                {
                	// Manufacturer identification.
                    response = "Daldetia communication software\r\n" + "OK\r\n";
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT+CGMM") )
                {
                	// Model identification.
                    response = IPServerService.emulatorName + "\r\n" + "OK\r\n";                	
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT+CGMR") )
                {
                	// Revision identification of software release.
                    response = getFirmwareRevision() + "\r\n" + "OK\r\n";
                }
                if( receivedString.toUpperCase(Locale.US).equals("AT+CGSN") )
                {
					// Product serial number identification (identical with +GSN).
                    response = getImei() + "\r\n" + "OK\r\n";;
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT+CNUM") )
                {
					// Subscriber number.
                    response = "+CNUM: \"Voice\",\"" + getOwnPhoneNumber() + "\",145\r\n" + "OK\r\n";
                }

                if( receivedString.toUpperCase(Locale.US).equals("AT+CSCA?") )
                {
					// Service center address.
                    response = "+CSCA: \"" + getSMSCNumber() + "\",145\r\n" + "OK\r\n";
                }

                // COPS OPERATOR -- AT+COPS=3,2<CR>
				// COPS: 0,2,"21820" or AT+COPS?<CR>
				if( receivedString.toUpperCase(Locale.US).equals( "AT+COPS=3,2") )
				{
					copsFormat = 2;
					response = "OK\r\n";;
				}

				if( receivedString.toUpperCase(Locale.US).equals( "AT+COPS=3,0") )
				{
					copsFormat = 0;
					response = "OK\r\n";;
				}
				if( receivedString.toUpperCase(Locale.US).equals("AT+COPS?") )
				{
					// Format 2 reports the numeric operator code; otherwise the operator name is
					// reported.
					if( copsFormat == 2 )
                        response = "+COPS: 0,2,\"" + getNetworkOperator() + "\",2\r\n" + "OK\r\n";
					else
                        response = "+COPS: 0,0,\"" + getNetworkOperatorName() + "\",2\r\n" + "OK\r\n";
				}

				// CSQ -- AT+CSQ<CR>
				// CSQ: 25,0 or CSQ: 24,99
				if( receivedString.toUpperCase(Locale.US).equals("AT+CSQ") )
				{
                    response = "+CSQ: " + getSignalQuality() + "\r\n" + "OK\r\n";
            	}

                // CBC -- AT+CBC<CR>
                // CBC: 69 or CBC: 0,69
                if( receivedString.toUpperCase(Locale.US).equals("AT+CBC") )
                {
                     response = "+CBC: " + getBatteryLevel() + "\r\n" + "OK\r\n";
                }
                
				// C(GS)REG -- AT+CREG?<CR>
				// CREG: 0,1 or AT+CREG=1<CR> or CREG: 1
				if( receivedString.toUpperCase(Locale.US).equals("AT+CREG?"))
				{
                    response = "+CREG: " + getNetworkRegistration() + "\r\n" + "OK\r\n";
				}
				
                if( receivedString.toUpperCase(Locale.US).equals("AT+CMGL=4") )
                {
					// Return all SIM messages
                	Hashtable<String,String> pduList = database.getReceivedSimPduList();
					if( pduList != null )
					{
						String messageList = "";
						String pdu = "";
						for (String key: pduList.keySet())
						{
							pdu = pduList.get(key);
							// The key is the storage index, and the length is the PDU string's
							// character count. Hashtable order is not sorted by index.
							messageList += "+CMGL: " + key + ",0,," + String.valueOf(pdu.length()) + "\r\n";
							messageList += pdu + "\r\n";
						}						
						response = messageList + "OK\r\n";
					}
					else
					{
						response = "OK\r\n";
					}
                }
				
                if( receivedString.toUpperCase(Locale.US).startsWith("AT+CMGD=") )
                {
					int result = 0;
					// The index follows "AT+CMGD=", which is 8 characters. A negative result means
					// no stored PDU matched that index.
					String messageIndex = receivedString.substring(8);
					
					result = database.removePduFromSim(messageIndex);
					
					if (result >= 0)	// Number of remaining stored message parts
					{
						response = "OK\r\n";

						// Set messages parts
						GlobalParameters.setStoredMessageParts(context, result);
						
						// Remove the notification when no stored messages are left
						if (result == 0)
						{
					        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					        notificationManager.cancel(R.integer.received_notification_id);
						}						
					}
					else
					{
						// If pdu could not be found.
						response = "+CMS ERROR: 321\r\n";
					}
                }

                // Only the switch to WaitForPdu happens here; the length after '=' is not read,
                // and the PDU ends at Ctrl-Z.
                if( receivedString.toUpperCase(Locale.US).startsWith("AT+CMGS=") )
                {
                	try
                	{
                		state = State.WaitForPdu;
                		response = ">";
                	}
                	catch (Exception ex)
                	{
                	}
                }
                
                // Log entries are appended to any command-mode reply. Their CR and LF are escaped
                // so each entry stays on one ^LOG line.
                if( logLevel > 0 )
                {
                	// Retrieve entries from the log list
                	Iterator<String> iterator = Logger.getAndRemoveLogList().iterator();
                	while (iterator.hasNext())
                	{
                		String logLine = iterator.next();
                    	response += "^LOG: " + logLine.replace("\r", "\\r").replace("\n", "\\n") + "\r\n";
                    }
                }
            }
            else if (this.state == State.WaitForPdu)
            {				
				// The state drops back to CommandMode first, so every early return below,
				// including an undecodable PDU, leaves command mode restored.
				this.state = State.CommandMode;

				// Default response if the PDU can't be handled
				response = "+CMS ERROR: 95\r\n";
				
				// decode the received PDU here.
				SmsPdu.SmsSubmit smsSubmit;
				
				try
				{
					smsSubmit = SmsPduDecoder.DecodePdu(receivedString).smsSubmit;
                }
                catch( Exception ex )
                {
			    	// Try again with parameter "00" added for 'Service Centre Address Length'
                    try
					{
                        smsSubmit = SmsPduDecoder.DecodePdu("00" + receivedString).smsSubmit;
					}
					catch (Exception ex2)
					{
                        return response;
					}
                }
				
				try
				{
					String messageReference = database.getNextMessageReference();
					
					// If this was the last (or only) message part.
					if (smsSubmit.messagePart == smsSubmit.totalMessageParts)
					{
						// Store message part, even in case of a complete unsegmented message in order to remove it later on.
						database.storeSendMessagePart(smsSubmit.destinationAddress, smsSubmit.shortMessage, smsSubmit.messagePart, smsSubmit.destinationAddress + ":" + messageReference);

						// Try to retrieve all received message parts
						messagePartList = database.getMessagePartList(smsSubmit.destinationAddress);
						
						// Only send the message if all requested message parts are available
						if ((messagePartList != null) 
								&& (messagePartList.size() == smsSubmit.totalMessageParts))
						{
                    		destinationAddress  = smsSubmit.destinationAddress;
                    		currentMessagePartCount = smsSubmit.totalMessageParts;
                    		statusReportRequest = smsSubmit.statusReportRequest;
                    		
	                    	messageReferenceList = new ArrayList<String>();
	                    	concatenatedMessage = "";
	                    	for(Database.MessagePart part: messagePartList)
	                    	{
	                    		concatenatedMessage += part.messagePart;
	                            messageReferenceList.add(part.messageReference);
	                    	}
							
							// Even if it is a single message part, first wait according to current sending interval
							// divided by the number of SMS senders.

							// Determine the minimal sending interval.
							int messagesPerMinute = this.settings.getInt("pref_key_sms_per_minute_limit", 4);
							if (messagesPerMinute < 1)
								messagesPerMinute = 1;
							// The interval is 600 divided by the per-minute limit, with integer
							// division, then times 100 milliseconds. The default limit of 4 gives
							// 15000 ms, and 7 gives 600/7 = 85, so 8500 ms. A limit below 1 is
							// raised to 1 so the divisor is never zero.
							minimumSendIntervalTime = (10 * 60 / messagesPerMinute) * 100;
                			// The wait is counted from the previous send and scales with that
                			// message's part count, shared across all senders including the local
                			// one at index 0. For example, 3 parts, 15000 ms and 3 senders give 3
                			// * 5000 = 15000 ms after lastSendTimeMillis.
                			nextSendTimeMillis = lastSendTimeMillis + 
                					lastMessagePartCount * (minimumSendIntervalTime / smsSenderList.size());		// SizeOf includes this dummy smssender
                			// Prepare next wait alert
                			nextWaitAlertTimeMillis = System.currentTimeMillis() + 5000;
                			
               				this.state = State.WaitForSendStart;
               				response = null;
						}
					}
					else
					{
						// Store the message part received with the 'command reference' string to be able to identify it.
						database.storeSendMessagePart(smsSubmit.destinationAddress, smsSubmit.shortMessage, smsSubmit.messagePart, "CMGS:" + messageReference);

						// Return message sent for every single message part
						response = "+CMGS: " + messageReference + "\r\n" + "OK\r\n";
					}
				}
	            catch( Exception ex )
	            {
	            	// Nothing to do, the error response is already set.
	            }
			}
      		else if (this.state == State.WaitForSendStart)
      		{
      			if (System.currentTimeMillis() > nextSendTimeMillis)
      			{
      				lastSendTimeMillis = System.currentTimeMillis();
      				lastMessagePartCount = currentMessagePartCount;
      				// Send message
        		    sendMessage(destinationAddress, concatenatedMessage, messageReferenceList, statusReportRequest);				
        		    
        		    this.state = State.WaitForSendResult;
      			}
      			else
      			{
      				// A ^WAIT alert with the remaining milliseconds is sent at most every 5 s. The
      				// deadline is advanced by 5000 rather than reset from now, so the alerts keep
      				// a fixed cadence.
      				if (System.currentTimeMillis() > nextWaitAlertTimeMillis)
      				{
      					response = "^WAIT:" + Long.toString(nextSendTimeMillis - System.currentTimeMillis()) + "\r\n";
      					nextWaitAlertTimeMillis += 5000;
      					// Return alert immediately
      					return response;
      				}
      			}
      		}
			else if (this.state == State.WaitForSendResult)
			{
				// Pending alerts are drained before results, so a send result is reported only on
				// a call where no alert is waiting. An alert is consumed even when alertLevel 0
				// suppresses its output.
				String localSendAlert = setSendAlert(null);
				if (localSendAlert != null)
				{
					// If the send service send a message parts status message
					if (localSendAlert.startsWith("CMGS:"))
					{
						// A "CMGS:" alert reports one more part sent, so it is counted even when
						// the alert itself is suppressed.
						GlobalParameters.addSentMessageParts(context, 1);
					}

					// Only return alerts from alert level 1
					if (alertLevel >= 1)
						response = "^" + localSendAlert + "\r\n";
				}
				else
				{
					MessageSendResult localMessageSendResult = setSendResult(null);
					if (localMessageSendResult != null)
					{
						// Return the error code if any
						if (localMessageSendResult.resultCode == Activity.RESULT_OK)
						{
							response = messageSent(localMessageSendResult.messageReference);
						}
						else
						{
							response = messageFailed(localMessageSendResult.messageReference, localMessageSendResult.errorCode);
						}
					}
					// Else: No changed to current state
					else
					{
						response = null;
					}
				}             	            
            }
            
            // if we want to return a result to the GSM PC software.
            if (response != null)
            {
                return response;
            }
            else
            {
            	return null;
            }
        }

		private void sendMessage(
				String destinationAddress,
				String concatenatedMessage,
				ArrayList<String> partList,
				boolean statusReportRequest)
        {
        	// Open the send service of the next SMS sender
			Intent intent = null;
        	String remoteServiceName = getNextSmsSender(partList.size());
        	// A null name selects the send service in this package through an explicit intent.
        	// Otherwise the service is addressed by the action "<package>.SmsSendService" in that
        	// package.
        	if (remoteServiceName == null)
        	{
        		// Use the send service inside this package
    		    intent = new Intent(context, SmsSendService.class);
        	}
        	else
        	{
 		    	intent = new Intent(remoteServiceName + ".SmsSendService");
		    	intent.setPackage(remoteServiceName);
	        }

 		    intent.putExtra("DestinationAddress", destinationAddress);
 		    intent.putExtra("ShortMessage", concatenatedMessage);
 		    
 		    // Convert list of message references to a comma separated string.
 		    String messageReferenceList = "";
 		    for (String messageReference: partList)
 		    {
 		    	// This joins the part references with commas, for example "a:1,b:2".
 		    	if (messageReferenceList != "")
 		    	{
 		    		messageReferenceList += ",";
 		    	}
 		    	messageReferenceList += messageReference;
 		    }
 		    intent.putExtra("MessageReferenceList", messageReferenceList);
 		    intent.putExtra("LastSendTime", lastSendTimeMillis);
 		    intent.putExtra("StatusReportRequest", statusReportRequest);
 		    intent.putExtra("PackageName", packageName);
 		    context.startService(intent);

 		    // Switch to next service (round-robin)
 		    if (++sendServiceIndex > 2)
 		    {
 		    	sendServiceIndex = 1;
 		    }
		}
		
		int sendServiceIndex = 1;
	 		
		private String messageSent(String messageReference)
		{
			String response = null;
			
			if( state == State.WaitForSendResult )
			{
				// At this point it doesn't matter anymore to which service the messages was send, since
				// only the result is returned.
				GlobalParameters.addSentMessageParts(context, 1);	// One successful message part

				// Extract the command reference from the message reference
				String[] items = messageReference.split(":");
				if (items.length == 2)
				{
					// Return response
					response = "+CMGS: " + items[1] + "\r\n" + "OK\r\n";
					state = State.CommandMode;
				}
				else
				{
					response = "+CMS ERROR: 81\r\n";       
					state = State.CommandMode;
				}
            }
							
			return response;
    }
		
		private String messageFailed(String messageReference, int errorCode)
		{
		    String response = null;
		    
		    if( state == State.WaitForSendResult )
		    {
		    	// The error code is always returned to the GSM PC software.
       			response = "+CMS ERROR: " + Integer.toString(errorCode, 10) + "\r\n";       
       			state = State.CommandMode;
			}
			
			return response;
    }

    private String getNextSmsSender(int pendingMessageParts)
    {    	
    	String smsSenderName = null;
    	
    	try
    	{
    		// Refill the list when the installed SMS senders changed
    		if (isSmsSenderListChanged())
    		{
    			fillSmsSenderList();
    			nextSmsSenderIndex = 0;
    		}

	    	// Rotation rule: a sender given N parts gets pendingMessageParts = N - 1, and is then
	    	// skipped that many times when the rotation reaches it again. Each skip decrements its
	    	// count, so the loop always ends even when every sender still has pending parts.
	    	SmsSenderInfo smsSenderInfo = smsSenderList.get(nextSmsSenderIndex);
	    	// Skip senders that still have pending message parts
	    	while (smsSenderInfo.pendingMessageParts > 0)
	    	{
	    		// Decrement the pending message part
	    		smsSenderInfo.pendingMessageParts--;
	    		
	        	if (++nextSmsSenderIndex >= smsSenderList.size())
	        	{
	        		nextSmsSenderIndex = 0;
	        	}	    		

	        	// Re-read info for this modem
	        	smsSenderInfo = smsSenderList.get(nextSmsSenderIndex);	    		
	    	}
	    	
	    	// Set number of pending message parts for next round.
	    	smsSenderInfo.pendingMessageParts = pendingMessageParts - 1;	    		    	

    		// Return modem name for this modem
	    	smsSenderName = smsSenderInfo.smsSenderName;
    	}
    	catch (Exception ex)
    	{
    		// The default SmsSender (null) is returned
    	}

    	// Switch to next send service
    	if (++nextSmsSenderIndex >= smsSenderList.size())
    	{
    		nextSmsSenderIndex = 0;
    	}

    	// This return SmsSender name may be null, which will then be replaced by the current SmsSender service
    	return smsSenderName;
    }    
    
	/**
	 * Index 0 is always the local sender, whose name is null. The numbered sender packages 1 to 20
	 * follow in order, and the static count includes index 0.
	 */
	private void fillSmsSenderList()
    {
    	smsSenderList = new ArrayList<SmsSenderInfo>();
    	
    	// Note that a list index 0 is always corresponding to the default Sms Sender service inside this package    	
    	SmsSenderInfo smsSenderInfo = new SmsSenderInfo();
    	smsSenderList.add(smsSenderInfo);
    	
    	// Also lookup which SmsSender packages are installed
    	// Note that this query does not give any indication about which SMS Sender service is available
    	// in that package.
    	for (int i = 1; i <= 20; i++)
    	{
	    	String remoteServiceBaseName = "com.daldetia.smssender" + Integer.toString(i);         				
			if (isPackageInstalled(remoteServiceBaseName))
			{
				smsSenderInfo = new SmsSenderInfo();
				smsSenderInfo.smsSenderName = remoteServiceBaseName;
				
		    	smsSenderList.add(smsSenderInfo);
			}
    	}

    	setSmsSenderListCount(smsSenderList.size());
    }
    
	private boolean isPackageInstalled(String packageName)
    {
		if (packageName == null)
			return true;
		
    	PackageManager pm = context.getPackageManager();
    	try
    	{
    		pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{    	
    		return false;
    	}
    	
    	return true;
    }

	public static synchronized void setSmsSenderListCount(int count)
	{
		smsSenderListCount = count;
	}

	public static synchronized int getSmsSenderListCount()
	{
		return smsSenderListCount;
	}

	/**
	 * Every installed numbered package is rescanned on each send. The list is rebuilt when the
	 * concatenated names differ from those stored after index 0.
	 */
	private boolean isSmsSenderListChanged()
	{
		String currentSmsSenderList = "";
		String localListItems = "";
		for (int i = 1; i < smsSenderList.size(); i++)
		{
			localListItems += smsSenderList.get(i).smsSenderName;
		}
		
		for (int sendIndex = 1; sendIndex <= 20; sendIndex++)
		{
	    	String remoteServiceBaseName = "com.daldetia.smssender" + Integer.toString(sendIndex);         				
	    	
			if (isPackageInstalled(remoteServiceBaseName))
			{
	    		currentSmsSenderList += remoteServiceBaseName;
	    	}
		}		
        
    	return !currentSmsSenderList.equals(localListItems);
	}

	private String GetNextLine()
	{
		return GetNextLine(null);
	}

	/**
	 * This returns the text up to the first CR or LF, or up to endOfLine when one is given, and
	 * drops that terminator. CR and LF on either side are stripped, so "\r\nAT+CSQ\r\nAT" yields
	 * "AT+CSQ" and leaves "AT" buffered. It returns null when no terminator follows any text, and
	 * the text then stays buffered for the next call.
	 */
	private String GetNextLine(String endOfLine)
	{
		// Skip leading CR/LF characters
		int startIndex = 0;
		while (true)
		{
			if (startIndex >= _receiveBuffer.length())
			{
				startIndex = -1;
				break;
			}
			if (_receiveBuffer.charAt(startIndex) != '\r' && _receiveBuffer.charAt(startIndex) != '\n')
			{
				break;
			}
			startIndex++;
		}
		if (startIndex != -1)
		{
			_receiveBuffer = _receiveBuffer.substring(startIndex);
		}

		int endIndex;
		if (endOfLine == null)
		{
			// Find the first CR or LF
			int crIndex = _receiveBuffer.indexOf('\r');
			int lfIndex = _receiveBuffer.indexOf('\n');
			// These branches pick the smaller of the two indexes when both exist, or whichever one
			// is present. With neither present the result is -1.
			int firstIndex = (crIndex > -1 && lfIndex == -1) ? crIndex : -1;
			if (crIndex == -1 && lfIndex > -1)
			{
				firstIndex = lfIndex;
			}
			if (crIndex > -1 && lfIndex > -1)
			{
				if (crIndex < lfIndex)
				{
					firstIndex = crIndex;
				}
				if (crIndex <= lfIndex)
				{
					lfIndex = firstIndex;
				}
				endIndex = lfIndex;
			}
			else
			{
				endIndex = firstIndex;
			}
		}
		else
		{
			endIndex = _receiveBuffer.indexOf(endOfLine);
		}

		String line;
		// A terminator at index 0 gives no line and is left in the buffer.
		if (endIndex > 0)
		{
			line = _receiveBuffer.substring(0, endIndex);
			_receiveBuffer = _receiveBuffer.substring(endIndex + 1);
		}
		else
		{
			line = null;
		}

		// Skip trailing CR/LF characters
		int restIndex = 0;
		while (true)
		{
			if (restIndex >= _receiveBuffer.length())
			{
				restIndex = -1;
				break;
			}
			if (_receiveBuffer.charAt(restIndex) != '\r' && _receiveBuffer.charAt(restIndex) != '\n')
			{
				break;
			}
			restIndex++;
		}
		if (restIndex != -1)
		{
			_receiveBuffer = _receiveBuffer.substring(restIndex);
		}

		return line;
	}

	private class SmsSenderInfo
	{
		public SmsSenderInfo()
		{
			smsSenderName = null;
			pendingMessageParts = 0;
		}
		public String smsSenderName;
		public int pendingMessageParts;
	}

	public static void phoneStateSetup(Context context)
	{
		try
		{
			((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		catch (Exception ex)
		{
			Logger.e("ModemEmulator.phoneStateSetup", ex.getMessage());
		}
	}

	private static PhoneStateListener myPhoneStateListener = new PhoneStateListener()
	{
    	/* Get Cell signal strength 
	    */
	    @Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength) 
	    {   
	    	try
	    	{
		    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = telephonyManager.getNetworkType();
				
		        // Get the LTE RSSI value
		        if  (networkType == TelephonyManager.NETWORK_TYPE_LTE)
		        {
		        	try
		        	{
		        		// Look up the LTE signal strength getter by reflection
                        Method[] methods = android.telephony.SignalStrength.class.getMethods();
                        // Whichever of the three names getMethods lists first is used, and that
                        // list has no defined order. On failure gsmRssi keeps its previous value,
                        // which starts at 99.
                        for (Method mthd: methods)
                        {
                            if (mthd.getName().equals("getLteRssi")
                            		|| mthd.getName().equals("getLteSignalStrength")
                            		|| mthd.getName().equals("getLteRsrp"))
                            {
                                gsmRssi = convertDbmToGsmRssi(networkType, (Integer)mthd.invoke(signalStrength));
                                break;
                            }
                        }
		        	}
		        	catch (Exception ex)
		        	{
		        		Logger.e("ModemEmulator.onSignalStrengthsChanged.lte", ex.getMessage());
		        	}
		        }
		        else if  (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0	// 5	'CDMA - EVDO rev. 0'
		        		|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A	// 6	'CDMA - EVDO rev. A'
		        		|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B)	// 12	'CDMA - EVDO rev. B'
		        {
			        // Get the EVDO RSSI value
                    gsmRssi = convertDbmToGsmRssi(networkType, signalStrength.getEvdoDbm());
		        }
		        else if (signalStrength.isGsm())
		        {
			        // Use standard mechanism for GSM/UMTS/HSDPA networks
			        gsmRssi = signalStrength.getGsmSignalStrength();
		        }
		        else
		        {
			        // Use CDMA value.
                    gsmRssi = convertDbmToGsmRssi(networkType, signalStrength.getCdmaDbm());
		        }
	    	}
	    	catch (SecurityException ex)
	    	{
	    		Logger.e("ModemEmulator.onSignalStrengthsChanged", ex.getMessage());	    		
	    	}
	    	catch (Exception ex)
	    	{
	    		Logger.e("ModemEmulator.onSignalStrengthsChanged", ex.getMessage());
	    	}
	    }

	    @Override
	    public void onServiceStateChanged(ServiceState serviceState)
	    {
	        try
	        {
	            int state = serviceState.getState();
	        	switch(state)
	        	{
		        	// These are +CREG stat values: 1 home, 5 roaming, 2 searching, 0 not
		        	// registered, 4 unknown.
		        	case ServiceState.STATE_IN_SERVICE:
		        		
                        // Now the RoamingType can be determined
		        		if (serviceState.getRoaming())
		        		{
		        			networkRegistrationStat = 5;
		        		}
		        		else
		        		{
		        			networkRegistrationStat = 1;
		        		}
		        		break;

		        	case ServiceState.STATE_OUT_OF_SERVICE:
		        		networkRegistrationStat = 2;
		        		break;

		        	case ServiceState.STATE_EMERGENCY_ONLY:
		        	case ServiceState.STATE_POWER_OFF:
		        		
		        		networkRegistrationStat = 0;
		        		break;

		        	default:
                        networkRegistrationStat = 4;
		        		break;
	        	}
	        }
	        catch(Exception ex)
	        {
	        	Logger.e("ModemEmulator.onServiceStateChanged", ex.getMessage());
	        }
	    }
	};
    
	// Get the (integer) signal quality for the command 'AT+CSQ'
	public String getSignalQuality()
	{
		return Integer.toString(gsmRssi) + ",99";		// gsmRssi,nas_ber
	}

	// Get the current battery level from the Android system service for the command 'AT+CBC'
	public String getBatteryLevel()
	{
		String batteryLevel = "";
		try
		{
		    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    Intent batteryStatus = context.registerReceiver(null, ifilter);
		    
		    int batteryIndicator = 0;
		    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                         status == BatteryManager.BATTERY_STATUS_FULL;

		    // Return '1' when charging or full
		    if (isCharging)	
		    	batteryIndicator = 1;

		    // 1 to 100 battery level is expected
		    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		    
		    // Level is scaled to a percentage, so level 45 at scale 50 reports 90. The first field
		    // is 1 when charging or full, giving for example "1,90".
		    batteryLevel = Integer.toString(batteryIndicator) + "," + Integer.toString(level*100/scale);
		}
		catch (Exception ex)
		{
		}
		return batteryLevel;
	}

	// Read the network registration of this mobile for 'AT+CREG?' command
	// Status (1 = registered, 0 = not registered)
	public String getNetworkRegistration()
	{
		// The leading 0 reports unsolicited registration codes as disabled.
		return "0," + Integer.toString(networkRegistrationStat);
	}

	// Get the network operator e.g. "21820" 
	// For COPS or 'AT+COPS?' command in numeric format
	public String getNetworkOperator()
	{
		int phoneType = telephonyManager.getPhoneType();
		// This is the numeric operator code for GSM phones only, and empty for other phone types
		// or when unavailable.
		String networkOperator = (phoneType == TelephonyManager.PHONE_TYPE_GSM) ? telephonyManager.getNetworkOperator() : "";

		return (networkOperator != null) ? networkOperator : "";
	}

	// Get the network operator name e.g. "Telfort" 
	// For COPS or 'AT+COPS?' command
	public String getNetworkOperatorName()
	{
		int phoneType = telephonyManager.getPhoneType();
		String networkOperatorName = (phoneType == TelephonyManager.PHONE_TYPE_GSM) ? telephonyManager.getNetworkOperatorName() : "";

		return (networkOperatorName != null) ? networkOperatorName : "";
	}

	// Get the manufacturer and model name of the device
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is left out when the model already starts with it.
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}

    private static String capitalize(String s)
    {
        // Only the first character is uppercased, so "abc" becomes "Abc"; null or empty gives "".
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) return s;
        else return Character.toUpperCase(first) + s.substring(1);
    }

	// Get the firmware version name 
	// For GMR or 'AT+CGMR' command
	public String getFirmwareRevision()
	{        
        
		// Begin with phone type
		String firmwareRevision = "";
		int phoneType = telephonyManager.getPhoneType();
		// The result is the phone type, then the network type, each with a trailing underscore,
		// then the app versionName, such as "gsm_lte_" followed by the version.
		switch (phoneType)
		{
			case (TelephonyManager.PHONE_TYPE_CDMA):	// 2

                firmwareRevision = "cdma_";
				break;
			case (TelephonyManager.PHONE_TYPE_GSM):		// 1

                firmwareRevision = "gsm_";
				break;
			case (TelephonyManager.PHONE_TYPE_SIP):	// 3
                firmwareRevision = "sip_";
				break;
			default:
				// No phone, like a tablet without a GSM module 
                firmwareRevision = "unknown_";
				break;
		}

		switch (telephonyManager.getNetworkType())
		{
			default:		// TelephonyManager.NETWORK_TYPE_UNKNOWN:
				firmwareRevision += "unknown_";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				firmwareRevision += "gprs_";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				firmwareRevision += "edge_";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				firmwareRevision += "umts_";
			break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				firmwareRevision += "cdma_";
			break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				firmwareRevision += "evdo0_";
			break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				firmwareRevision += "evdoa_";
			break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				firmwareRevision += "1xrtt_";
			break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				// '3GPP High Speed Downlink Packet Access.'
				firmwareRevision += "hspda_";
			break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				// '3GPP High Speed Uplink Packet Access'
				firmwareRevision += "hsupa_";
			break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				// '3GPP High Speed Packet Access'
				firmwareRevision += "hspa_";
			break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				// 'Integrated Digital Enhanced Network'
				firmwareRevision += "iden_";
			break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				firmwareRevision += "evdob_";
			break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				// 'LTE (Long Term Evolution)'
				firmwareRevision += "lte_";
			break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				firmwareRevision += "ehrpd_";
			break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				// 'HSPA+ (Evolved HSPA)'
				firmwareRevision += "hspap_";
			break;
		}

		// Follow with this application version name
        try
		{
        	firmwareRevision += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.e("ModemEmulator.getFirmwareRevision", e.getMessage());
		}

		return firmwareRevision;
	}

	// Get the SIM PIN state
	// For CPIN or 'AT+CPIN?' command
	public String getSimPinState()
	{
		String simPinState = "+CPIN: READY";
		// SIM states other than the locked, PIN and PUK ones, including an absent SIM, report
		// READY.
		switch (telephonyManager.getSimState())
		{
			case TelephonyManager.SIM_STATE_ABSENT:
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				simPinState = "+CPIN: PH-NET PIN";
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				simPinState = "+CPIN: SIM PIN";
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				simPinState = "+CPIN: SIM PUK";
				break;
			case TelephonyManager.SIM_STATE_READY:
				// READY is default
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				break;
			default:
				break;
		}
		return simPinState;
	}
	
	// Get the own phone number
	// For CNUM or 'AT+CNUM' command
	public String getOwnPhoneNumber()
	{
		String strPhoneNumber = "";
		try
		{
	        strPhoneNumber = telephonyManager.getLine1Number();
	
	        return (strPhoneNumber != null) ? strPhoneNumber : "";
		}
		catch (SecurityException ex)
		{
			Logger.e("ModemEmulator.getOwnPhoneNumber", ex.getMessage());
		}
		return strPhoneNumber;		
	}

	// Get the IMEI, not supported
	// For GSN or 'AT+CGSN' command
	public String getImei()
	{
		return "";
	}

	// Get the 'SMS center number', not supported
	// For CSCA or 'AT+CSCA?' command 
	public String getSMSCNumber()
	{
		return "";
	}
	
	// Result is in the range [0..31] and 99 = unknown
	private static int convertDbmToGsmRssi(int networkType, int dbm)
	{
		// dBm is clipped to the range and scaled linearly onto 0 to 31. For GSM, -110 to -55, a
		// reading of -80 gives 31 * 30 / 55 = 16. For LTE, -140 to -44, a reading of -100 gives 31
		// * 40 / 96 = 12.
		int dbmMin = -110;
		int dbmMax = -55;
		if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
		{
			dbmMin = -140;
			dbmMax = -44;
		}

		// Clip to the dBm range
    	if (dbm < dbmMin)
    		dbm = dbmMin;	// 0 asu
    	if (dbm > dbmMax)
    		dbm = dbmMax;	// 31 asu

    	// If within range bounds
    	if (dbm >= dbmMin
    			&& dbm <= dbmMax)
    	{
        	// Use integer arithmetic
    		try
    		{
    			dbm = dbm - dbmMin;
    			dbm = (31 * dbm) / (dbmMax - dbmMin);
    		}
    		catch (Exception ex)
    		{
    			Logger.e("ModemEmulator.convertDbmToGsmRssi", ex.getMessage());
    			return 99;
    		}
    	}

    	// Clip to 0 if negative.
    	if (dbm < 0)
    		dbm = 0;

    	// Clip to 31 if too high.
    	if (dbm > 31)
    		dbm = 31;

    	// Return result for 'AT+CSQ'
		return dbm;
	}

    public static class MessageSendResult
    {
    	/**
    	 * -1 marks a field that has not been set.
    	 */
    	public MessageSendResult()
    	{
    		messageReference = "";
    		errorCode = -1;
    		resultCode = -1;
    	}
    	
        public String messageReference;
		public int errorCode;
		public int resultCode;
    }
    
}
