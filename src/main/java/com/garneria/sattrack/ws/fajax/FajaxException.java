/*
 * A checked exception that Fajaxer providers may throw from getJsonResponse; each of its four
 * constructors passes the message and/or cause straight to Exception.
 */
package com.garneria.sattrack.ws.fajax;

public class FajaxException extends Exception
{
	public FajaxException() 
	{
		super();
	}

	public FajaxException(String detailMessage) 
	{
		super(detailMessage);
	}

	public FajaxException(Throwable throwable) 
	{
		super(throwable);
	}

	public FajaxException(String detailMessage, Throwable throwable) 
	{
		super(detailMessage, throwable);
	}
}
