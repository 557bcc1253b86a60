package com.garneria.messaging;

import android.os.Bundle;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * One status report: a type, a level, a creation time, a short text and a list of description
 * lines. Its fields can be read as text or as a Bundle.
 */
public class StatusItem {

    /**
     * These keys are what getBundle writes under, so anything reading the Bundle must use the same
     * strings.
     */
    public static final String BUNDLE_DESC = "desc";
    public static final String BUNDLE_LEVEL = "level";
    public static final String BUNDLE_SHORTDESC = "shortdesc";
    public static final String BUNDLE_TYPE = "type";

    /**
     * Potential levels of status
     */
	public enum Level {
	    OK				(0),
	    Warning			(1),
	    Error			(2),
	    Init			(3);
	    
	    /**
	     * The number given to each constant is accepted but not stored. Only the declaration order
	     * (ordinal) is kept.
	     */
	    private Level(int val) { 
	    }
	}
	
	/**
	 * Potential types of status information 
	 */
	public enum Type {
	    LinkStatus				(0),
	    SatStatus				(1),
	    SignalStatus			(2),
	    TransmitterStatus		(3),
	    ReceiverStatus			(4),
	    Battery					(5),
	    HardwareVersion			(6),
	    SoftwareVersion			(7),
	    TerminalID				(8),
	    WiSnapAdapterStatus		(9);
	    private Type(int val) { 
	    }
	}
	
	/**
	 * Gets the current level
	 * 
	 * @return              The current Level 
	 */
	public Level GetStatusLevel()
	{
		return statLevel;
	}
	
	/**
	 * Sets the current level
	 * 
	 * @param level         The desired level 
	 */
	public void SetStatusLevel(Level level)
	{
		statLevel = level;
	}
	
	/**
	 * The Status Level
	 */
	private Level statLevel;
	
	/**
	 * Provides a string version of a level enumeration.
	 * 
	 * @param levelIn       The level to be represented as a string
	 * 
	 * @return              The level as a string
	 */
	public static String LevelAsString(Level levelIn)
	{
		String retVal;
			
		// Init and any unlisted level both map to "Initializing". A null level throws
		// NullPointerException from the switch.
		switch (levelIn) 
		{
			case OK:
			    retVal = "OK";
			    break;
			case Warning:
			    retVal = "Warning";
			    break;
			case Error:
			    retVal = "Error";
			    break;
			case Init:
			default:
				retVal = "Initializing";
		}
		
		return retVal;		
	}

	
	/**
	 * Gets the type of status information contained in this instance. 
	 * 
	 * @return        The type of status information
	 */
	public Type GetType()
	{
		return statType;
	}
	
	/**
	 * Sets the type of status information represented by this instance. 
	 * 
	 * @param type                  The type of status this instance represents 
	 */
	void SetStatusType(Type type)
	{
        statType = type;
	}
	
	/**
	 * The status type
	 */
	private Type statType;
	
	/**
	 * Converts a Type enumeration value to a converted string
	 * 
	 * @param typeIn        The type enumerated value
	 * 
	 * @return              The string representation of the type
	 */
	public static String TypeAsString(Type typeIn)
	{
        StringBuilder strBld = new StringBuilder();
        
        // A type with no case here, such as WiSnapAdapterStatus, yields an empty string.
        switch (typeIn) 
        {
            case LinkStatus:
            	strBld.append("Link Status");
        		break;
            case SatStatus:
            	strBld.append("Satellite Status");
        		break;
            case SignalStatus:
            	strBld.append("Signal Status");
        		break;
            case TransmitterStatus:
            	strBld.append("Transmitter Status");
        		break;
            case ReceiverStatus:
            	strBld.append("Receiver Status");
        		break;
            case Battery:
            	strBld.append("Battery Status");
        		break;
            case TerminalID:
            	strBld.append("Terminal ID");
        		break;
            case HardwareVersion:
            	strBld.append("Hardware Info");
        		break;
            case SoftwareVersion:
            	strBld.append("Software Info");
        		break;
                
        }
        
        return strBld.toString();
		
	}
	
	/**
	 * Gets the time of the event.
	 * 
	 * @return              The time
	 */
	public long GetTime()
	{
		return time;
	}
	
	/**
	 * Sets the time of this event.
	 * 
	 * @param inTime        The time
	 */
	void SetTime(long inTime)
	{
	   time = inTime;
	}
	
	/**
	 * The information time
	 */
	private long time;
	
	/**
	 * Gets the short description.
	 * 
	 * @return              The description
	 */
	public String GetShortText()
	{
		return shortText;
	}

	/**
	 * Sets the short description.
	 * 
	 * @param shortTextIn   The input description
	 */
	public void SetShortText(String shortTextIn)
	{
		shortText = shortTextIn;
	}

	/**
	 * The short version of the message
	 */
	private String shortText;

    /**
     * Gets the description lines.
     * 
     * @return                  The array of descriptions.
     */
    public String[] GetDescriptions()
    {
    	String[] retVal;
    	
    	// With no lines, this returns a one-element placeholder, so the array is never empty. Each
    	// "<br/>" marker comes back as an element of its own.
    	if (descLines.size() > 0)
    	{
    		Object[] objLines = descLines.toArray();
    		retVal = new String[objLines.length];
    	
    		for (int i = 0; i < objLines.length; i++)
    		{
    			retVal[i] = objLines[i].toString();
    		}
    	}
    	else 
    	{
    		String[] arr = {"No Descriptions Available."};
    		retVal = arr;
    	}
    	
        return retVal;
    }
	
    /**
     * Gets all description lines joined into one string.
     * 
     * @return                  The full description.
     */
    public String GetDescription()
    {
    	StringBuilder strBld = new StringBuilder();
    	
    	// Lines are joined with no separator. The "<br/>" entries added after every append are the
    	// only breaks, so the result is markup rather than plain text.
    	for (String s : descLines)
    	{
    		strBld.append(s);
    	}
        return strBld.toString();
    }
    
    /**
     * Appends text to the description.
     * 
     * @param text                  The input text to append
     * 
     */
    public void AppendToDescription(String text)
    {
    	descLines.add(text);
    	AddLineBreak();
    }
    
    /**
     * Appends a name/value pair to the description.
     * 
     * @param name                  The input name
     * @param value                 The input value
     * 
     */
    public void AppendValueToDescription(String name, Object value)
    {
    	AppendValueToDescription(name, value, null);
    }
    
    /**
     * Appends a name/value pair with units to the description.
     * 
     * @param name                  The input name
     * @param value                 The input value
     * @param units                 The input units of measurement
     * 
     */
    public void AppendValueToDescription(String name, Object value, String units)
    {
		// value must not be null, since toString is called on it. Units are attached with no
		// space: ("Battery", 87, "%") stores "Battery: 87%" followed by "<br/>".
		StringBuilder strBld = new StringBuilder();
		strBld.append(name);
		strBld.append(": ");
		strBld.append(value.toString());
		if (units != null)
    	{
    		strBld.append(units);
    	}
    	descLines.add(strBld.toString());
    	AddLineBreak();
    }
    
    /**
     * Appends a line break to the description.
     */
    public void AddLineBreak()
    {
    	descLines.add("<br/>");
    }
    
    /**
     * The extended description lines
     */
    private List<String> descLines;
    
    /**
     * The full event description.
     */
    public String toString()
    {
    	StringBuilder strBld = new StringBuilder();
    	strBld.append(TypeAsString(this.statType));
    	strBld.append("\r\n");
    	strBld.append("Level: ");
    	strBld.append(LevelAsString(this.statLevel));
    	strBld.append("\r\n");
    	// shortText starts as "" in both constructors, and the Details line is left out while it
    	// is empty. It must not be null here.
    	if (this.shortText.length() > 0)
    	{
        	strBld.append("Details: ");
        	strBld.append(this.shortText);
        	strBld.append("\r\n");
    	}
    	strBld.append("Time: ");
    	// time is in epoch milliseconds: the creation time, unless SetTime replaced it.
    	strBld.append(new Date(this.time));
    	strBld.append("\r\n\r\n");
    	strBld.append(GetDescription());
    	return strBld.toString();
    }
    
    /**
     * A "bundlable" version of the event.
     */
    public Bundle getBundle()
    {
    	Bundle b = new Bundle();
		b.putString(BUNDLE_LEVEL, LevelAsString(this.statLevel));
        b.putString(BUNDLE_TYPE, TypeAsString(this.statType));
		b.putString(BUNDLE_SHORTDESC, this.shortText);
		// The array includes the "<br/>" markers and the placeholder line when there are no
		// descriptions.
		b.putStringArray(BUNDLE_DESC, this.GetDescriptions());
		return b;
    }
    
    /**
     * Constructor.
     * 
     * @param typeIn            The status event type.
     * @param levelIn           The status level.
     * 
     */
    public StatusItem(Type typeIn, Level levelIn)
    {
        statLevel = levelIn;
        statType = typeIn;
        time = System.currentTimeMillis();
    	shortText = "";
        descLines = new LinkedList<String>();
    }
    
    /**
     * Constructor.
     * 
     * @param typeIn            The status event type.
     * 
     */
    public StatusItem(Type typeIn)
    {
        // Without an explicit level, an item starts in Init.
        statLevel = Level.Init;
        statType = typeIn;
        time = System.currentTimeMillis();
    	shortText = "";
        descLines = new LinkedList<String>();
    }
}
