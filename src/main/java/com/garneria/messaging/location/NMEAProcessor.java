/*
 * Turns raw GPS receiver bytes into location and satellite broadcasts. A caller feeds characters
 * through AcceptNMEAByte and marks each block's end with ProcessAcceptedNMEA, which queues the
 * text. A background thread started by the constructor drains that queue, splits blocks on '$',
 * checks each sentence's XOR checksum and sends the GGA, GSA, RMC and GSV sentences to their
 * parsers. The parsers update one shared Location and fire a broadcast through Terminal. State
 * carries between sentence types: RMC stores the date that GGA timestamps use, and GSA's list of
 * satellites in the fix marks which GSV satellites are active.
 */
package com.garneria.messaging.location;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.Satellite;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.trackingcore.messaging.Location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NMEAProcessor {
	
	// Threading constructs
	private Thread runner;
	/**
	 * Loop flag read by the parsing thread on each pass; Shutdown clears it and then joins.
	 */
	private boolean run = true;
	
	// Day carried over from RMC updates to other types
	private String currDay = "";
	
	// Satellite tracking
	private List<String> satsInFix = new ArrayList<String>(12);
	private List<Satellite> satInfo = new ArrayList<Satellite>(12);
	/**
	 * Set only when the last GSV sentence of a series arrives, so it stays null until then.
	 */
	List<Satellite> allSats;  // All the satellites we know about
	
	// Message composition/queueing
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Concurrent queue, because blocks are added by the caller's thread and polled by the parsing
	 * thread.
	 */
	private Queue<String> waiting = new ConcurrentLinkedQueue<String>();
	
	// Splitters
	private String sentanceSep = "\\$";
	private String fieldSep = "\\,";
	
	// Location data
	private Location location = new Location();
	
	/**
	 * When a device sends numerous NMEA messages, often these
	 * messages don't arrive one at a time, but in blocks,
	 * potentially of a great length and with several messages.
	 * Therefore, the ParseNMEA thread takes the queued blocks,
	 * splits them into individual sentences, verifies their
	 * checksums and parses the valid ones.
	 */
	private Thread ParseNMEA = new Thread()
	{
		// Each pass drains every queued block into a local queue of '$'-separated pieces, handles
		// them in order, then sleeps 100 ms before the next pass.
		public void run()
		{
			String[] split;
			String nextSentance;
			String nmea;
			
			while (run)
			{
				// Split all messages into individual messages
				Queue<String> processQueue = new LinkedList<String>();
				while (waiting.size() > 0)
				{
					try { 
						// Get complete messages
						while ((nextSentance = waiting.poll()) != null)
						{
							// Split and queue sentances
							split = nextSentance.split(sentanceSep);
							// A block that begins with '$' splits into an empty first piece, which
							// the length check below drops.
							for (String s : split)
							{
								// Just ignore single $'s
								if (s.length() > 0)
								{
									processQueue.add(s);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				// Process NMEA strings
				while(processQueue.size() > 0)
				{	
					nmea = processQueue.poll();
					
					// Pieces of four characters or fewer are reported as invalid and never reach
					// the checksum or the parser.
					if (nmea.length() > 4)
					{
						if (IsChecksumOk(nmea))
						{
							MessagingService.hooks.LogNMEA(nmea);
							ParseSentance(nmea);
						}
						else 
						{
							MessagingService.hooks.ErrorMessage("Checksum mismatch for: " + nmea);
						}
					}
					else
					{
						MessagingService.hooks.ErrorMessage("Received invalid NMEA string: " + nmea);
					}
				}
				
				try {
					// Because of this pause, Shutdown can wait up to about 100 ms plus the time to
					// finish the current batch.
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
	};	

	/**
	 * Constructor.
	 */
	public NMEAProcessor()
	{
		// The anonymous Thread is passed as a Runnable, so its run method executes on this named
		// wrapper thread.
		runner = new Thread(ParseNMEA);
		runner.setName("NMEAProcessor");
		runner.start();
	}
	
	public  List<Satellite> GetAllSats()
	{
		return allSats;
	}
	
	/**
	 * Shutdown the NMEA processor thread.
	 */
	public void Shutdown()
	{
		if (run)
		{
			run = false;
			
			try
			{
				runner.join();
			}
			catch (Exception e)
			{
				MessagingService.hooks.ErrorMessage("Error Closing NMEAProcessor.", e);
			}
			
		}
	}
	
	/**
	 * Accepts a NMEA byte just received.
	 */
	public void AcceptNMEAByte(byte data)
	{
		// Carriage return (13) and line feed (10) are dropped, so sentence text reaches the queue
		// without line endings.
		if  ((data != 13) && (data != 10))
		{
			buffer.append((char)data);
		}
	}
	
	/**
	 * End of a full NMEA sentence. Submit the message for processing.
	 */
	public void ProcessAcceptedNMEA()
	{
		if (buffer.length() > 0)
		{
			// The builder is replaced after queuing, so later bytes start a new block; an empty
			// buffer queues nothing.
			waiting.add(buffer.toString());
			buffer = new StringBuilder();
		}
	}
	
	/**
	 * Used to verify integrity of NMEA strings.
	 */
	private boolean IsChecksumOk(String sentance)
	{
		String readCs;
		String calcCs;
		boolean retVal = false;
		
		try 
		{	
			// Remove starting $ if it exist
			if (sentance.charAt(0) == '$')
			{
				sentance = sentance.substring(1);
			}
			
			// Get end of sentance and checksum location
			int endPos = sentance.indexOf('*');
			
			//Is it a Garbage message?
			if (endPos == -1)
			{
				return false;
			}
			
			// Convert to char array of bytes
			char[] data = sentance.toCharArray();
			
			// Calculate the checksum
			int checkSum = (byte)data[0];
			
			// XORs every character between the optional leading '$' and the '*'. For "AB*03", 0x41
			// ^ 0x42 = 0x03, which becomes "3", is padded to "03" and matches.
			for (int i = 1; i < endPos; i++)
			{
				checkSum = checkSum ^ ((byte)data[i]);
				
				if (((byte)data[i]) < 0)
				{
					MessagingService.hooks.ErrorMessage("WE have a negative value");
				}

			}
			
			calcCs = Integer.toString(checkSum, 16).toUpperCase();
			
			if (calcCs.length() == 1)
			{
				calcCs = "0" + calcCs;
			}
		
			// Takes exactly two characters after '*'. If fewer are present, substring throws and
			// the catch below leaves the result false.
			readCs = sentance.substring(endPos + 1, endPos + 3);

			// Compare checksum
			if (calcCs.compareTo(readCs) == 0)
			{
				retVal = true;
			}
		}
		catch (Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error processing NMEA data " + sentance + " | ", e);
		}
		return retVal;
	}
	
	/**
	 * Parse NMEA information we're interested in.
	 */
	private void ParseSentance(String sentance)
	{
		// Remove starting $ if it exist
		if (sentance.charAt(0) == '$')
		{
			// The fixed three-character cut below assumes the sentence ends in "*hh" with nothing
			// after it.
			sentance = sentance.substring(1);
		}
		
		// Get type of message
		NMEAUtils.MessageType type = NMEAUtils.GetMessageType(sentance);
		
		// Strip off checksum
		sentance = sentance.substring(0, sentance.length() - 3);
				
		// Split up into fields
		String[] fields = sentance.split(fieldSep);

		// Each parser reads fields by the index constants in NMEAUtils; index 0 holds the sentence
		// type, such as "GPGGA".
		switch (type)
		{
			case GGA:
				ParseGGA(fields);
				break;
			case GSA:
				ParseGSA(fields);
				break;
			case RMC:
				ParseRMC(fields);
				break;
			case GSV:
				ParseGSV(fields);
				break;
			default:
				MessagingService.hooks.PositionProcessorDebug("IGNORED: " + sentance);
				break;
		}
	}
	
	/**
	 * GPS Fix data
	 */
	private void ParseGGA(String[] fields)
	{
		try
		{
			// currDay comes from the last RMC sentence, so the GGA timestamp depends on an RMC
			// having been parsed before it.
			NMEAUtils.NMEATimestamp dt = NMEAUtils.CreateTimestamp(currDay, GetFieldValue(fields, NMEAUtils.GGA.UTCTime, ""));
			UpdateLocationTimestamp(dt);
			
			location.SetLatitude(NMEAUtils.ConvertToDegrees(GetFieldValue(fields, NMEAUtils.GGA.Latitude, NMEAUtils.defaultLat), GetFieldValue(fields, NMEAUtils.GGA.NSIndicator, NMEAUtils.latNotAvailable).charAt(0)));
			location.SetLongitude(NMEAUtils.ConvertToDegrees(GetFieldValue(fields, NMEAUtils.GGA.Longitude, NMEAUtils.defaultLon), GetFieldValue(fields, NMEAUtils.GGA.EWIndicator, NMEAUtils.lonNotAvailable).charAt(0)));
			// A parse failure here or below skips the rest of this method, so no event fires for
			// that sentence and fields already set keep their new values.
			int fixQual = Integer.parseInt(GetFieldValue(fields, NMEAUtils.GGA.PositionFixIndicator, ""));
            location.SetFixQuality(NMEAUtils.GGAFixQuality(fixQual));
			location.SetSatsInFix((short)Integer.parseInt(GetFieldValue(fields, NMEAUtils.GGA.SatsUsed, "")));
			location.SetHDOP(Float.parseFloat(GetFieldValue(fields, NMEAUtils.GGA.HDOP, NMEAUtils.defaultAccuracy)));
			location.SetAltitude(Float.parseFloat(GetFieldValue(fields, NMEAUtils.GGA.MSLAltitude, "")));
			
			FireLocationEvent();
		}
		catch (Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error: ParseGGA", e);
		}
	}
	
	/**
	 * Overall Satellite data
	 */
	private void ParseGSA(String[] fields)
	{
		try
		{	
			// An empty mode field turns into "0" through GetFieldValue, which GSAFixSelection maps
			// to "Unknown".
			location.SetFixSelection(NMEAUtils.GSAFixSelection(GetFieldValue(fields, NMEAUtils.GSA.SelectionMode, "").charAt(0)));
			// A missing fix type defaults to 1, which maps to "No fix" and makes FireLocationEvent
			// mark the location invalid.
			int type = Integer.parseInt(GetFieldValue(fields, NMEAUtils.GSA.FixType, "1"));
            location.SetFixType(NMEAUtils.GSAFixType(type));
			
			// Rebuild the list of satellites used in the current fix (if any)
			satsInFix.clear();
			
			// Empty PRN slots are skipped, so satsInFix holds only the identifiers actually
			// reported.
			for (int i = NMEAUtils.GSA.PRNFirst; i <= NMEAUtils.GSA.PRNLast; i++)
			{
				String prn = GetFieldValue(fields, i, "");
				if (prn.length() > 0)
				{
					satsInFix.add(prn);
				}
			}
			
			location.SetPDOP(Float.parseFloat(GetFieldValue(fields, NMEAUtils.GSA.PDOP, NMEAUtils.defaultAccuracy)));
			location.SetHDOP(Float.parseFloat(GetFieldValue(fields, NMEAUtils.GSA.HDOP, NMEAUtils.defaultAccuracy)));
			GetFieldValue(fields, NMEAUtils.GSA.VDOP, NMEAUtils.defaultAccuracy);
			location.SetVDOP(Float.parseFloat(GetFieldValue(fields, NMEAUtils.GSA.VDOP, NMEAUtils.defaultAccuracy)));
			
			FireLocationEvent();
		}
		catch (Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error: ParseGSA", e);
		}
	}
	
	
	/**
	 * Timing, MMV, Speed, Course, Date
	 */
	private void ParseRMC(String[] fields)
	{
		try
		{
			// A missing status defaults to 'V', which maps to "Void" and makes the location
			// invalid.
			location.SetStatus(NMEAUtils.RMCStatus(GetFieldValue(fields, NMEAUtils.RMC.Status, "V").charAt(0)));
			
			location.SetLatitude(NMEAUtils.ConvertToDegrees(GetFieldValue(fields, NMEAUtils.RMC.Latitude, NMEAUtils.defaultLat), GetFieldValue(fields, NMEAUtils.RMC.NSIndicator, NMEAUtils.latNotAvailable).charAt(0)));
			location.SetLongitude(NMEAUtils.ConvertToDegrees(GetFieldValue(fields, NMEAUtils.RMC.Longitude, NMEAUtils.defaultLon), GetFieldValue(fields, NMEAUtils.RMC.EWIndicator, NMEAUtils.lonNotAvailable).charAt(0)));
			location.SetSpeed(Float.parseFloat(GetFieldValue(fields, NMEAUtils.RMC.SpeedOverGround, "")));
			location.SetCourse(Float.parseFloat(GetFieldValue(fields, NMEAUtils.RMC.CourseOverGround, "")));
			currDay = GetFieldValue(fields, NMEAUtils.RMC.Date, "");
			// Joins value and direction, for example "3.1" and "W" give "3.1W"; when both are
			// empty, each becomes "0" and the result is "00".
			location.SetMagneticVariation(GetFieldValue(fields, NMEAUtils.RMC.MagneticVariation, "") + GetFieldValue(fields, NMEAUtils.RMC.EWIndicatorMV, ""));
			location.SetMode(NMEAUtils.RMCMode(GetFieldValue(fields, NMEAUtils.RMC.Mode, "").charAt(0)));
			
			// We need to do this last-ish so that we have the last read
			// date for the time display.
			NMEAUtils.NMEATimestamp dt = NMEAUtils.CreateTimestamp(currDay, GetFieldValue(fields, NMEAUtils.RMC.UTCTime, ""));
			UpdateLocationTimestamp(dt);
			
			FireLocationEvent();
		}
		catch (Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error: ParseRMC", e);
		}
	}
	
	/**
	 * Satellite specific data
	 */
	private void ParseGSV(String[] fields)
	{
		try
		{
			int numSentances = Integer.parseInt(GetFieldValue(fields, NMEAUtils.GSV.NumberOfSentances, ""));
			int currSentance = Integer.parseInt(GetFieldValue(fields, NMEAUtils.GSV.CurrentSentance, ""));
			
			// If we are receiving consecutive satellite info.
			if (currSentance == 1)
			{
				// Sentence 1 starts a new series, so satellites from the previous series are
				// dropped; later sentences add to the list.
				satInfo.clear();
			}
			
			boolean gotAll = false;
			
			// Reads satellites four fields at a time: PRN, elevation, azimuth, SNR. GetFieldValue
			// returns "0" for a missing or empty field, so the first absent PRN ends the loop. For
			// example, two satellites fill fields 4–11, and field 12 stops the loop.
			for (int i = NMEAUtils.GSV.FirstPRN; !gotAll; i += 4)
			{
				int endInd = i + 4;
			    int fieldIndex = 0;
			    
				Satellite sat = new Satellite();
				
				for (int j = i; j < endInd; j++)
				{
					String field = GetFieldValue(fields, j, "");
					
					switch (fieldIndex)
					{
						case 0:
							if (field.equals("0"))
							{
								// Ends the inner loop early. Because fieldIndex is then 1, not 4,
								// the placeholder satellite is not added.
								j = endInd;
								gotAll = true;
							}
							else
							{
								sat.SetIdentifier(field);
							}
							break;
						case 1:
							if (field.length() > 0)
							{
								sat.SetElevation(Float.parseFloat(field));
							}
							else
							{
								sat.SetElevation(0.0f);
							}
							break;
						case 2:
							if (field.length() > 0)
							{
								sat.SetAzimuth(Float.parseFloat(field));
							}
							else
							{
								sat.SetAzimuth(0.0f);
							}
							break;
						case 3:
							if (field.length() > 0)
							{
								sat.SetSNR(Float.parseFloat(field));
							}
							else
							{
								sat.SetSNR(0.0f);
							}
							break;
					}
					fieldIndex++;
				}
				
				if (fieldIndex == 4)
				{
					// Marks the satellite active if its PRN appeared in the latest GSA sentence.
					if (satsInFix.contains(sat.GetIdentifier()))
					{
						sat.SetActive(true);
					}
					satInfo.add(sat);
				}
			}
			
			// If this was the last message along the series
			if (currSentance == numSentances)
			{
				// The series is complete only when the current number equals the total; a series
				// missing its last sentence is never broadcast.
				location.SetSatsInView(Short.parseShort(GetFieldValue(fields, NMEAUtils.GSV.SatsInView, "")));
				FireLocationEvent();
				allSats = Terminal.GetInstance().GetSatelliteInfo(location.GetLatitude(), location.GetLongitude());
				// Puts the parsed satellites ahead of the Terminal's list, which is then broadcast
				// as a satellite update.
				allSats.addAll(0, satInfo);
				Terminal.GetInstance().FireLocationBroadcast(Terminal.LocationEventType.SatelliteUpdate, allSats);				
			}
		}
		catch (Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error: ParseGSV", e);
		}
	}
	
	
	/**
	 * Both branches record the current system time; only the display text depends on whether the
	 * NMEA date and time parsed.
	 */
	private void UpdateLocationTimestamp(NMEAUtils.NMEATimestamp dt)
	{
		if (dt.valid)
		{
			location.SetTimeStamp(dt.display);
			location.SetRealTimeStamp(System.currentTimeMillis());
		}
		else
		{
			location.SetTimeStamp("");
			location.SetRealTimeStamp(System.currentTimeMillis());
		}
	}
	
	
	/**
	 * Returns the field at index, or def when the field is empty or the index is out of range; an
	 * empty def becomes "0", so callers passing "" get "0".
	 */
	private String GetFieldValue(String[] fields, int index, String def)
	{
		if (def.compareTo("") == 0)
		{
			def = "0";
		}
		
		try
		{
			String val = fields[index];
			if (val.length() != 0)
			{
				def = fields[index];
			}
		}
		catch (Exception e) { }
		
		return def;
	}
	
	/**
	 * Checks the location against sentinel values and the label strings produced by NMEAUtils.
	 * Latitude 91 and longitude 181 match defaultLat and defaultLon. The first match marks it
	 * invalid, and the broadcast is sent whether it is valid or not.
	 */
	private void FireLocationEvent()
	{
        if (location.GetLatitude() == 91)
        {
        	location.SetValid(false);
        }
        else if (location.GetLongitude() == 181)
        {
        	location.SetValid(false);
        }
        else if (location.GetHDOP() == 99.99f)
        {
        	location.SetValid(false);
        }
        else if (location.GetVDOP() == 99.99f)
        {
        	location.SetValid(false);
        }
        else if (location.GetSatsInFix() == 0)
        {
        	location.SetValid(false);
        }
        else if (location.GetSatsInView() == 0)
        {
        	location.SetValid(false);
        }
        else if (location.GetFixQuality().compareTo("Invalid") == 0)
        {
        	location.SetValid(false);
        }
        else if (location.GetFixType().compareTo("No fix") == 0)
        {
        	location.SetValid(false);
        }
        else if (location.GetPDOP() == 99.99d)
        {
        	location.SetValid(false);
        }
        else if (location.GetStatus().compareTo("Void") == 0)
        {
        	location.SetValid(false);
        }
        else if (location.GetMode().compareTo("Not valid") == 0)
        {
        	location.SetValid(false);
        }
        else
        {
        	location.SetValid(true);
        }
        
        Terminal.GetInstance().FireLocationBroadcast(Terminal.LocationEventType.LocationUpdate, location);
	}
}
