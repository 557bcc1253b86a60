/*
 * Static helpers and constants for reading NMEA sentences. They classify a sentence by its "GP"
 * prefix and convert coordinate fields to signed decimal degrees. They map fix, status and mode
 * codes to labels, and build a timestamp from date and time fields. Nested classes give the
 * comma-split field index of each value for GGA, GSA, RMC and GSV. The default and not-available
 * strings are sentinels that the conversion functions and the processor's validity checks
 * recognise.
 */
package com.garneria.messaging.location;

import java.util.Date;

public class NMEAUtils {
	
	/**
	 * Message types that we are interested in.
	 */
	public enum MessageType
	{
		GGA,	// Global Positioning System Fix Data
		GLL,	// Geographic Position  NOT USED
		GSA,	// Overall Satellite Data
		GSV,	// Detailed Satellite Data
		MSS,	// MSK Receiver Signal
		RMC,	// Recommended Minimum
		VTG,	// Course Over Ground and Ground Speed  NOT USED
		ZDA,	// Date & Time  NOT USED
		Unsupported  //NOT AN NMEA TYPE, USED INTERNALLY ONLY
	}
	
	/**
	 * Represents date and time parsed from NMEA sentences.
	 */
	public static class NMEATimestamp
	{
		/**
		 * Valid or invalid date/time
		 */
		public boolean valid;
		
		/**
		 * Date object of the current date/time
		 */
		public Date ts;
		
		/**
		 * User friendly formatted date/time 
		 */
		public String display;
	}
	
	/**
	 * Default NMEA data for latitude/longitude/accuracy.
	 */
	public static String defaultLat = "91";
	/**
	 * Fallback coordinate strings, chosen outside the valid latitude and longitude ranges.
	 */
	public static String defaultLon = "181";
	public static String defaultAccuracy = "9999";
	
	/**
	 * Default NMEA indicators for latitude/longitude.
	 */
	public static String latNotAvailable = "t";
	/**
	 * Indicator fallbacks. ConvertToDegrees compares only their first character against the
	 * indicator it receives.
	 */
	public static String lonNotAvailable = "n";
	
	/**
	 * Utility function to return the type of message.
	 */
	public static MessageType GetMessageType(String data)
	{
		MessageType type;
		
		// Matching uses the five-character prefix. MSS, VTG and ZDA are never returned here, and
		// any other talker or type maps to Unsupported.
		if (data.startsWith("GPGGA"))
		{
			type = MessageType.GGA;
		}
		else if (data.startsWith("GPGLL"))
		{
			type = MessageType.GLL;
		}
		else if (data.startsWith("GPGSA"))
		{
			type = MessageType.GSA;
		}
		else if (data.startsWith("GPRMC"))
		{
			type = MessageType.RMC;
		}
		else if (data.startsWith("GPGSV"))
		{
			type = MessageType.GSV;
		}
		else
		{
			type = MessageType.Unsupported;
		}
		
		return type;
	}
	
	
	/**
	 * Converts NMEA coordinate information to Decimal coordinate information.
	 */
	public static double ConvertToDegrees(String dmsstr, char indicator)
	{
		double retVal;
		
		// Uses ==, so this branch is taken only when the same String object as defaultLat or
		// defaultLon is passed, as when GetFieldValue falls back to that default.
		if ((dmsstr == defaultLat) || (dmsstr == defaultLon))
		{
			retVal = Double.parseDouble(dmsstr);
		}
		else if (indicator == latNotAvailable.toCharArray()[0])
		{
			retVal = Double.parseDouble(defaultLat);
		}
		else if (indicator == lonNotAvailable.toCharArray()[0])
		{
			retVal = Double.parseDouble(defaultLon);
		}
		else
		{
			// Parse to degrees
			double dms = Double.parseDouble(dmsstr);
			// Input is DDMM.mmmm. For "4807.038": degrees = 48, minutes = 7.038, and 48 + 7.038 /
			// 60 ≈ 48.1173. An 'S' or 'W' indicator makes it negative.
			int degrees = (int)(dms / 100);
			retVal = degrees + (dms - (degrees * 100)) / 60.00;
			
			// If S or W, convert to negative
			if ((indicator == 'S') || (indicator == 'W'))
			{
				retVal *= -1;
			}
		}
		
		return retVal;
	}
	
	public static String GGAFixQuality(int q)
	{
		String s;
		
		switch (q)
		{
			// The "Invalid" label is compared as a string in the processor's validity check, so
			// renaming it changes that check.
			case 0:
				s = "Invalid";
				break;
			case 1:
				s = "GPS fix (SPS)";
				break;
			case 2: 
				s = "DGPS fix";
				break;
			case 3:
				s = "PPS fix";
				break;
			case 4:
				s = "Real time Kinematic";
				break;
			case 5:
				s = "Float RTK";
				break;
			case 6:
				s = "Estimated (dead reckoning)";
				break;
			case 7:
				s = "Manual input mode";
				break;
			case 8:
				s = "Simulation mode";
				break;
	        default:
	        	s = "Unknown";
	        	break;
		}
		
		return s;
	}
	
	public static String GSAFixSelection(char mode)
	{
		String s;
		
		switch(mode)
		{
			case 'A':
				s = "Automatic selection";
				break;
			case 'M':
				s = "Manual selection";
				break;
            default:
            	s = "Unknown";
            	break;
		}
		
		return s;
	}
	
	public static String GSAFixType(int type)
	{
		String s;
		
		switch (type)
		{
			// "No fix" is likewise matched by the processor's validity check.
			case 1:
				s = "No fix";
				break;
			case 2:
				s = "2D fix";
				break;
			case 3:
				s = "3D fix";
				break;
	        default:
	        	s = "Unknown";
	        	break;
		}
		
		return s;
	}
	
	
	public static String RMCStatus(char status)
	{
		String s;
		
		switch (status)
		{
			case 'A':
				s = "Active";
				break;
			// "Void" marks a location invalid in the processor.
			case 'V':
				s = "Void";
				break;
	        default:
	        	s = "Unknown";
	        	break;
		}
		
		return s;
	}
	
	public static String RMCMode(char mode)
	{
		String s;
		
		switch (mode)
		{
			case 'N':
				// "Not valid" marks a location invalid; unknown modes give an empty string, which
				// does not.
				s = "Not valid";
				break;
			case 'A':
				s = "Autonomous";
				break;
			case 'E':
				s = "Estimated";
				break;
			case 'S':
				s = "Simulator";
				break;
			case 'D':
				s = "Differential";
				break;	
	        default:
	        	s = "";
	        	break;
		}
		
		return s;
	}
	
	public static NMEATimestamp CreateTimestamp(String date, String time)
	{
		NMEATimestamp retVal = new NMEATimestamp();
		
		// Both strings must be non-empty; otherwise only valid = false is set, and ts and display
		// stay null.
		if ((date.length() > 0) && (time.length() > 0))
		{
			retVal.valid = true;
			retVal.display = date + " - " + time;

			// DDMMYY format is standard for NMEA
			int day = Integer.parseInt(date.substring(0, 2));
			int month = Integer.parseInt(date.substring(2, 4));
			// The two-digit year is always added to 2000.
			int year = 2000 + Integer.parseInt(date.substring(4, 6));
		
			// HHMMSS.sss
			int hour = Integer.parseInt(time.substring(0, 2));
			int min = Integer.parseInt(time.substring(2, 4));
			// Only whole seconds are read; any ".sss" fraction is ignored.
			int sec = Integer.parseInt(time.substring(4, 6));
			
			// Create the new date (Date counts years from 1900 and months from 0)
			Date timestamp = new Date();
			// Starts from the current moment, so milliseconds come from now. The deprecated Date
			// setters interpret the fields in the local time zone.
			timestamp.setYear(year - 1900);
			timestamp.setMonth(month - 1);
			timestamp.setDate(day);
			timestamp.setHours(hour);
			timestamp.setMinutes(min);
			timestamp.setSeconds(sec);
			
			retVal.ts = timestamp;
		}
		else
		{
			retVal.valid = false;
		}
		
		return retVal;
	}
	
	/**
	 * Field indices after splitting on commas; index 0 is the sentence identifier.
	 */
	public class GGA
	{
		public static final int UTCTime = 1;
		public static final int Latitude = 2;
		public static final int NSIndicator = 3;
		public static final int Longitude = 4;
		public static final int EWIndicator = 5;
		public static final int PositionFixIndicator = 6;
		public static final int SatsUsed = 7;
		public static final int HDOP = 8;
		public static final int MSLAltitude = 9;
		public static final int MSLUnits = 10;
		public static final int GeoidSep = 11;
		public static final int GeoidUnits = 12;
		public static final int AgoOfDiffCorr = 13;
		public static final int DiffRefStationID = 14;
	}
	
	public class GSA
	{
		public static final int SelectionMode = 1;
		public static final int FixType = 2;
		/**
		 * Twelve PRN slots, indices 3 to 14 inclusive.
		 */
		public static final int PRNFirst = 3;
		public static final int PRNLast = 14;
		public static final int PDOP = 15;
		public static final int HDOP = 16;
		public static final int VDOP = 17;	
	}
	
	public class RMC
	{
		public static final int UTCTime = 1;
		public static final int Status = 2;
		public static final int Latitude = 3;
		public static final int NSIndicator = 4;
		public static final int Longitude = 5;
		public static final int EWIndicator = 6;
		public static final int SpeedOverGround = 7;
		public static final int CourseOverGround = 8;
		public static final int Date = 9;
		public static final int MagneticVariation = 10;
		public static final int EWIndicatorMV = 11;
		public static final int Mode = 12;
	}

	public class GSV
	{
		public static final int NumberOfSentances = 1;
		public static final int CurrentSentance = 2;
		public static final int SatsInView = 3;
		/**
		 * Satellite records start here, four fields each.
		 */
		public static final int FirstPRN = 4;
	}
}
