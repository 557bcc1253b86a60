package com.garneria.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes log entries to files on external storage from a background thread.
 *
 */
public class LogWriter implements Runnable{
  private Thread me;
  private boolean shuttingDown =false;
  /**
   * Pending lines keyed by full file path. append fills each Vector and run drains it from the
   * head.
   */
  private Hashtable<String, Vector<String>> entries;
  private Context context = null;
  /**
   * True only while run is blocked in wait(), so append and updateSDCardState call notify only
   * then.
   */
  private boolean waiting = false;
  
  private BroadcastReceiver storageState;
  private boolean sdAvailable;

  /**
   * Without a context no storage receiver is registered, so sdAvailable keeps the value read here.
   */
  public LogWriter(){
	  super();
	  updateSDCardState();
	  me = new Thread(this);
      me.start();      
  }
  
/**
 * Creates a LogWriter using the given context
 * @param currentContext  The Context of the application 
 */
  public LogWriter(Context currentContext){
	  super();
	  context=currentContext;
	  waiting = false;
	  updateSDCardState();
	    // Register the broadcast receiver for the storage state events
	    storageState = new BroadcastReceiver() { 
	        @Override
	        public void onReceive(Context context, Intent intent) {
	           updateSDCardState();
	        }
	     }; 
	 
	    IntentFilter filter = new IntentFilter(); 
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED); 
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    
	    // Keeps sdAvailable current on mount and removal. shutdown unregisters it only when a
	    // context was given.
	    context.registerReceiver(storageState, filter);
	  me=new Thread(this);
      me.start();
  }
  
  private synchronized void updateSDCardState(){
  
  String state= Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
	// We can read and write the media 
       this.sdAvailable=true;
    // A newly mounted card wakes the writer so any queued lines are written.
    if(waiting)
       this.notify();
    } 
     else {
	// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write 
       this.sdAvailable=false;
    }
  }
  
  public void shutdown(){
   shuttingDown=true;
   if(context!=null)
      context.unregisterReceiver(storageState);  
  }
  
/**
 * Appends the given entry to the given file
 * @param entry The message to append to the file. A newline is also appended to the message.
 * @param fileName The name of the file to which to append the log entry
 */
  public synchronized void append(String entry, String fileName) {
	// For entry "x" and fileName "net", the line ends in ": x\n" and goes to skynetlogs/net.txt on
	// external storage.
	String line=(new Date(System.currentTimeMillis())).toLocaleString()+": "+entry+"\n";
	String filePath=Environment.getExternalStorageDirectory()+"/skynetlogs/"+fileName+".txt";
	Vector<String> curr;
	if(entries==null)
      entries = new Hashtable<String, Vector<String>>();
	if(!entries.containsKey(filePath)){
	  curr = new Vector<String>();
	  entries.put(filePath, curr);
	}else
		curr = entries.get(filePath);
     // Lines are queued only while storage is mounted. Otherwise the line is dropped, and a queue
     // over 100 lines loses its oldest entry.
     if(curr!=null&&sdAvailable){
		curr.addElement(line);
		if(waiting)
    	 notify();
     }else{
    	 if(curr.size()>100)
              curr.remove(0);
	}
  }
  
  @Override
  public void run() {
	String next;
	// The flag is only checked after wait() returns, so shutdown takes effect at the next notify.
	while(!shuttingDown){
    	  synchronized(this){
    		  waiting=true;
    		  try {
				// Blocks with no timeout until append or a mount event calls notify.
				wait();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
              waiting=false;
    	  }
          // The log directory is created on demand before each flush.
          File dir = new File(Environment.getExternalStorageDirectory()+"/skynetlogs");
          if(!dir.isDirectory())
    		  dir.mkdirs();
          // Nothing has been appended yet
          if(entries==null)
        	  continue;
    	  Enumeration<String> keys = entries.keys();
          while(keys.hasMoreElements()){
        	  String filePath=keys.nextElement();
              Vector<String> currWrite = entries.get(filePath);
        	  if(currWrite.size()>0){
                  FileOutputStream out = null;
	        	  // On any exception the current line stays queued for the next pass, and the
	        	  // error is ignored.
	        	  try {
	        		  // Opened in append mode so earlier log content is kept.
	        		  out=new FileOutputStream(new File(filePath), true);
	        		  // Each line is removed only after it is written. Lines appended meanwhile
	        		  // are written in order in the same pass.
	        		  while(currWrite.size()>0){
	        			  next=currWrite.elementAt(0);
	        			  if(next!=null)
	        			     out.write(next.getBytes());
	        			  currWrite.remove(0);
	        		  }
	        		  Thread.yield(); 
	        		  out.flush();
	        		  Thread.yield(); 
	        	  } catch (Exception exception) {
	        	  }finally {
	        		  if (out != null)
	        			  try {
	        				  out.close();
	        			  } catch (IOException exception) {
	        			   }
	        	  }
	          }
          }
    }
  }
}
