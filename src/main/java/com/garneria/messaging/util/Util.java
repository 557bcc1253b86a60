/*
 * Provides stateless static helpers that turn numbers into hex or decimal text, pad strings,
 * format timestamps, measure elapsed time, serialise objects to bytes and swap a map's keys and
 * values. Several overloads only delegate to a fuller version with separation switched on. No
 * method keeps state between calls.
 */
package com.garneria.messaging.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

public class Util {

	/**
	 * Lower-case with no leading zeros, so 10 gives "a"; a negative value gives its eight-digit
	 * two's-complement form, for example -1 gives "ffffffff".
	 */
	public static String ToHexString(int val){
		return Integer.toHexString(val);
	}

	public static String ToHexString(int[] bytes){
		return ToHexString(bytes, true);
	}

	public static String ToHexString(byte[] bytes){
		return ToHexString(bytes, true);
	}

	public static String ToIntString(int[] bytes){
		return ToIntString(bytes, true);
	}

	/**
	 * Unlike the hex versions this one does not trim, so {1, 2} with separation gives "1 2 " with
	 * a trailing space.
	 */
	public static String ToIntString(int[] bytes, boolean seperate){
		StringBuilder sb = new StringBuilder();

		for (int thisByte: bytes){ 
			sb.append(thisByte);
			if (seperate)
				sb.append(" ");
		}
		return sb.toString();
	}

	public static String ToHexString(int[] bytes, boolean seperate){
		StringBuilder sb = new StringBuilder();

		for (int thisByte: bytes){
			sb.append(ToHexString(thisByte));
			if (seperate)
				sb.append(" ");
		}
		// trim drops only the separator added after the last value.
		return sb.toString().trim();
	}

	public static String ToFiveDecimalPlaces(double orig){
		 // Shows up to five fraction digits, drops trailing zeros and rounds half-even, so
		 // 0.123456 gives "0.12346" and 1.5 gives "1.5"; the decimal mark follows the default
		 // locale.
		 DecimalFormat df = new DecimalFormat("#.#####");
		 return df.format(orig);
	}

	public static String ToHexString(byte[] bytes, boolean seperate){
		StringBuilder sb = new StringBuilder();

		for (byte thisByte: bytes){
			// Each byte widens to int with its sign, so 0xFF gives "ffffffff" and not "ff".
			sb.append(ToHexString(thisByte));
			if (seperate)
				sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * Adds exactly number copies of padChar whatever the current length, so PadRight("7", 2, "0")
	 * gives "700"; zero or a negative number returns target unchanged.
	 */
	public static String PadRight(String target, int number, String padChar){
		for (int i =0;i<number;i++)
			target += padChar;
		return target;
	}

	public static String PadLeft(String target, int number, String padChar){
		for (int i =0;i<number;i++)
			target = padChar + target;
		return target;
	}

	/**
	 * Uses the device's default time zone and gives day/month/year hour:minute, with only month
	 * and minute padded to two digits; the 5th day of the third month at 9:07 starts "5/03/".
	 */
	public static String GetDateFromLong(long date) {
		Calendar origDate =  Calendar.getInstance();
		origDate.setTimeInMillis(date);
		
		StringBuilder sb = new StringBuilder();
		sb.append(origDate.get(Calendar.DAY_OF_MONTH));		
		sb.append("/");	
		if (origDate.get(Calendar.MONTH) +1 < 10)
			sb.append("0" + (origDate .get(Calendar.MONTH) + 1));		
		else
			sb.append(origDate .get(Calendar.MONTH) + 1);		
		sb.append("/");
		sb.append(origDate.get(Calendar.YEAR));
		sb.append(" ");
		sb.append(origDate.get(Calendar.HOUR_OF_DAY));				
		sb.append(":");
		if (origDate.get(Calendar.MINUTE) < 10)
			sb.append("0" + origDate.get(Calendar.MINUTE));		
		else 
			sb.append(origDate.get(Calendar.MINUTE));		
		return sb.toString();
		
	}
	
	public static byte[] CreateByteArrFromObj(Object obj) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(5000);
		// The ObjectOutputStream constructor writes the stream header into the buffer, and the
		// first flush pushes it through.
		ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(byteStream));
		os.flush();
		os.writeObject(obj);
		// Without this flush the BufferedOutputStream could still hold the object's bytes and
		// toByteArray would return a cut-off stream; a non-Serializable obj throws
		// NotSerializableException.
		os.flush();

		byte[] sendBuf = byteStream.toByteArray();
		os.close();
		return sendBuf;
	}

	public static Calendar TimeNow(){
		// The zone only affects the calendar's field values; getTimeInMillis is epoch milliseconds
		// in any zone.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	// measurement: 1 = seconds, 2 = minutes, 3 = hours, 4 = days; anything else gives -1
	public static int TimeSince(Calendar lastUpdate, int measurement){
		
		int i;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //Need to make sure all dates are in UTC

		long nowinmillis = now.getTimeInMillis();
		long lastinmillis = lastUpdate.getTimeInMillis();
		// A lastUpdate in the future gives a negative difference and so a negative result.
		long diff =  nowinmillis - lastinmillis;
		
		switch (measurement)
		{
			case 1:
				// Integer division truncates, so 119999 ms is 1 minute under case 2 and 119 under
				// case 1.
				i = (int) (diff / 1000);
				break;
			case 2:
				i = (int) (diff / (1000 * 60));
				break;
			case 3:
				i = (int) (diff / (1000 * 60 * 60));
				break;
			case 4:
				i = (int) (diff / (1000 * 60 * 60 * 24));
				break;
			default:
				i = -1;
				break;
				
		}
		
		return i;
	}
	
	// measurement: 1 = seconds, 2 = minutes, 3 = hours, 4 = days; anything else gives -1
	public static int TimeSince(long lastUpdate, int measurement){
		
		int i;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //Need to make sure all dates are in UTC

		long nowinmillis = now.getTimeInMillis();
		// lastUpdate must be epoch milliseconds, as from System.currentTimeMillis.
		long diff =  nowinmillis - lastUpdate;
		
		switch (measurement)
		{
			case 1:
				i = (int) (diff / 1000);
				break;
			case 2:
				i = (int) (diff / (1000 * 60));
				break;
			case 3:
				i = (int) (diff / (1000 * 60 * 60));
				break;
			case 4:
				i = (int) (diff / (1000 * 60 * 60 * 24));
				break;
			default:
				i = -1;
				break;
			
		}
		
		return i;
	}

	public static Hashtable ReverHashTable(Hashtable<Integer, Integer> oldMap) {
		Hashtable reverse = new Hashtable();
		for (Map.Entry<Integer, Integer> entry : oldMap.entrySet()){
			// When two keys share a value, the later entry in the iteration order overwrites the
			// earlier one, and Hashtable does not define that order, so which key survives is not
			// fixed.
			reverse.put(entry.getValue(), entry.getKey());
		}
		return reverse;
	}

	public static Object ByteToObjectConvert(byte bytes) {
		Object retObj;

		// Autoboxes the byte into a Byte.
		retObj = bytes;
		return retObj;
	}

}
