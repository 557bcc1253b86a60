/*
 * Holds one message's content, timing and delivery progress, and is Serializable. The constructor
 * fills every field with a default, id -1 meaning no id has been set yet. SetMessageType and
 * SetMessageState also change heading and the status texts, so the order of those calls matters.
 * toHashtable flattens the fields into strings keyed by DatabaseHelper's column names, which
 * DatabaseHelper.AddNewMessage stores as one row.
 */
package com.garneria.messaging;

import java.io.Serializable;
import java.util.Hashtable;

public class Message implements Serializable{
	/**
	 * An id of -1 means none has been set; toString falls back to the default object text in that
	 * case.
	 */
	private int id;
	private long createTime;
	private MessageType messageType;
	private MessageState state;
	private String status;
	private String error;
	private String heading;
	private String body;
	private String sendProgress;
	private long completeTime;
	private boolean isRead;
	private boolean complete;
	private boolean markedCompleted;
	
	/**
	 * State and type are stored by their enum names, so renaming a constant changes the text
	 * written to the database.
	 */
	public enum MessageState {Preparing,ReadyToSend,Sending,Sent,Failed,Receiving,Received,Acknowledged};
	public enum MessageType {Usermessage,Duress,Report};
	
	public boolean IsRead(){
		return isRead;
	}
	public void SetRead(boolean read){
		isRead=read;
	}
	
	public boolean IsComplete(){
		return complete;
	}
	public void SetCompleted(){
		complete=true;
	}
	
	public void SetMarkedCompleted()
	{
		markedCompleted=true;
	}
	
	public boolean GetMarkedCompleted()
	{
		return markedCompleted;
	}
	
	
	public long GetCreateTime()
	{
		return createTime;
	}
	
	public void SetCreateTime(long time)
	{
		createTime=time;
	}
	
	public long GetCompleteTime()
	{
		return completeTime;
	}
	
	public void SetCompleteTime(long timeinmillis)
	{
		completeTime=timeinmillis;
	}
	
	public String GetBody()
	{
		return body;
	}
	
	public void SetBody(String body)
	{
		this.body=body;
	}
	
	public String GetHeading(){
		return heading;
	}
	
	public void SetHeading(String heading)
	{
		this.heading=heading;
	}
	
	public void SetStatus(String status)
	{
		this.status=status;
	}
	
	public String GetStatus()
	{
		return status;
	}
	
	public void SetSendProgress(String sendProgress)
	{
		this.sendProgress=sendProgress;
	}
	
	public String GetSendProgress()
	{
		return sendProgress;
	}
	
	public String GetError()
	{
		return error;
	}
	
	public void SetError(String error)
	{
		this.error=error;
	}
	
	public void SetId(int id)
	{
		this.id=id;
	}
	public int GetId()
	{
		return id;
	}
	
	public MessageType GetMessageType()
	{
		return messageType;
	}
	
	public void SetMessageType(MessageType type)
	{
		messageType=type;
		// A Duress type overwrites any heading with "Duress"; a later SetHeading replaces it
		// again.
		if(messageType==MessageType.Duress)
			heading="Duress";
	}
	
	public void SetMessageState(MessageState state)
	{
		// Acknowledged is accepted only for Duress messages: for example, a user message already
		// in Sent stays in Sent, with its status text unchanged, when given Acknowledged. So the
		// type must be set to Duress before this call.
		if((state!=MessageState.Acknowledged)||(messageType==MessageType.Duress))
		{
		  switch(state)
		  {
	        // Only Sent and Acknowledged rewrite the status and progress texts; every other
	        // accepted state changes just the state field.
	        case Sent:
	        	SetSendProgress("Sent");
	        	SetStatus("Sent");
	            break;
	        case Acknowledged:
	        	SetSendProgress("Acknowledged");
	        	SetStatus("Acknowledged");
	    	    break;
		  }
		  this.state=state;
		}
	}
	
	public MessageState GetMessageState()
	{
		return state;
	}
	
	public Message()
	{
		// The creation time is taken when the object is built, in milliseconds since the epoch.
		createTime=System.currentTimeMillis();
		state=MessageState.Preparing;
		complete=false;
		status="";
		messageType=MessageType.Usermessage;
		error="";
		markedCompleted=false;
		sendProgress="Preparing for transmission";
		heading="";
		body="";
		id=-1;
	}
	
	@Override
	public String toString()
	{
		if(id==-1)
			return super.toString();
		
		return "Message: "+id+
		"\r\n\tCreated: "+createTime+
		"\r\n\tType: "+messageType+
		"\r\n\tState: "+state+
		"\r\n\tStatus: "+status+
		"\r\n\tError: "+error+
		"\r\n\tHeading: "+heading+
		"\r\n\tBody: "+body+
		"\r\n\tCompleted: "+completeTime;
	}
	
	/**
	 * Hashtable rejects null values and toString is called on the enums, so messageType, state,
	 * status, error, heading and body must all be non-null here, as the constructor leaves them.
	 */
	public Hashtable<String,String> toHashtable()
	{
	 Hashtable<String,String> fields= new Hashtable<String,String>();
	 fields.put(DatabaseHelper.ColID, Integer.toString(this.id));
	 fields.put(DatabaseHelper.ColCreateTime, Long.toString(this.createTime));
	 fields.put(DatabaseHelper.ColType, this.messageType.toString());
	 fields.put(DatabaseHelper.ColState, this.state.toString());
	 fields.put(DatabaseHelper.ColStatus, this.status);
	 fields.put(DatabaseHelper.ColError, this.error);
	 fields.put(DatabaseHelper.ColHeader, this.heading);
	 fields.put(DatabaseHelper.ColBody, this.body);
	 // Completed is stored as "true" or "false", the completion time beside it as text.
	 fields.put(DatabaseHelper.ColComplete, Boolean.toString(this.complete));
	 fields.put(DatabaseHelper.ColCompleteTime, Long.toString(this.completeTime));
	 fields.put(DatabaseHelper.ColRead, Boolean.toString(this.isRead));
	 return fields;
	}
}
