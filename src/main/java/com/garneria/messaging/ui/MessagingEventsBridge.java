/*
 * Connects the messaging data to JavaScript in the browser page, in two directions. Message
 * broadcasts are turned into main.messaging calls that carry the message as escaped JSON. Folder
 * queries from the page are queued on a Worker, and its handlers read the database and append a
 * main.sync._invokeCallback call that returns the result under the caller's callback id.
 * onRegisteredWithBrowser registers the broadcast receiver. onClose unregisters it and finishes
 * the worker, so it has to come after registration.
 */
package com.garneria.messaging.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garneria.gentest.Hooks;
import com.garneria.js.InternalWorker;
import com.garneria.js.JavascriptInterface;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.json.JSONException;
import com.garneria.messaging.DatabaseHelper;
import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.util.JSONConverter;

import java.util.Hashtable;
import java.util.Vector;

public class MessagingEventsBridge extends MessagingBridge implements JavascriptInterface {
	/**
	 * Shared by the three query methods below; onClose finishes it.
	 */
	private Worker execWorker = new Worker();
	
	public MessagingEventsBridge(Context appContext) {
		super(appContext);
	}
	
	/**
	 * Returns nothing directly; the result reaches the page later, through
	 * main.sync._invokeCallback with this callbackId.
	 */
	public void getFolderContents(String folder, String callbackId) {
		execWorker.getFolderContents(folder, callbackId);
	}
	
	public void getUnreadMessagesCount(String callbackId) {
		execWorker.getUnreadMessagesCount(callbackId);
	}
	
	public void getFolderCount(String folder, String callbackId) {
		execWorker.getFolderCount(folder, callbackId);
	}
	
	/**
	 * Unlike the queries, this runs on the caller's thread and is not queued. If there is no
	 * Terminal instance, the message is dropped without any error.
	 */
	public void sendMessage(String msgBody) {
		Terminal terminal = Terminal.GetInstance();
    	if (terminal != null) {
    		terminal.SendMessage(msgBody);
    	}
	}
	
	/**
	 * Builds one JavaScript statement for each matched action. sb stays null for an unmatched
	 * action or when JSON conversion fails, and then nothing is invoked.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		
		@SuppressWarnings("nls")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			StringBuilder sb = null;
			// A sent message produces main.messaging.onMessageSent(JSON.parse('{...}')); with the
			// JSON escaped, so quotes inside it cannot end the literal.
			if (action.compareTo("com.garneria.messaging.ACTION_MSG_SENT") == 0) {
				sb = new StringBuilder();
				sb.append("main.messaging.onMessageSent(");
				Message sent = (Message)intent.getExtras().getSerializable("message");
				try {
					String json = JSONConverter.toJSONString(sent.toHashtable());
					sb.append("JSON.parse('");
					sb.append(escapeJs(json));
					sb.append("')");
					sb.append(");");
				} catch (JSONException e) {
					Hooks.getInstance().e("Failed to convert message to JSON for sent event", e);
					sb = null;
				}
			} else if (action.compareTo("com.garneria.messaging.ACTION_MSG_RECEIVED") == 0) {
				sb = new StringBuilder();
				sb.append("main.messaging.onMessageReceived(");
				Message received = (Message)intent.getExtras().getSerializable("message");
				try {
					String json = JSONConverter.toJSONString(received.toHashtable());
					sb.append("JSON.parse('");
					sb.append(escapeJs(json));
					sb.append("')");
					sb.append(");");
				} catch (JSONException e) {
					Hooks.getInstance().e("Failed to convert message to JSON for received event", e);
					sb = null;
				}
			} else if (action.compareTo("com.garneria.messaging.ACTION_MESSAGE_REMOVED") == 0) {
				// Removal events pass the folder name as a first string argument, ahead of the
				// message JSON.
				sb = new StringBuilder();
				sb.append("main.messaging.onMessageRemoved('");
				sb.append(escapeJs(intent.getExtras().getString("folder")));
				sb.append("', ");
				Message message = (Message)intent.getExtras().getSerializable("message");
				try {
					String json = JSONConverter.toJSONString(message.toHashtable());
					sb.append("JSON.parse('");
					sb.append(escapeJs(json));
					sb.append("')");
					sb.append(");");
				} catch (JSONException e) {
					Hooks.getInstance().e("Failed to convert message to JSON for removed event", e);
					sb = null;
				}
			} else if (action.compareTo("com.garneria.messaging.ACTION_MESSAGE_CHANGED") == 0) {
				sb = new StringBuilder();
				sb.append("main.messaging.onFolderUpdated('");
				sb.append(escapeJs(intent.getExtras().getString("folder")));
				sb.append("'");
				// The message extra is optional here. Without it the statement is just
				// main.messaging.onFolderUpdated('folder');.
				if (intent.getExtras().containsKey("message")) {
					Message message = (Message)intent.getExtras().getSerializable("message");
					try {
						String json = JSONConverter.toJSONString(message.toHashtable());
						sb.append(", JSON.parse('");
						sb.append(escapeJs(json));
						sb.append("'));");
					} catch (JSONException e) {
						Hooks.getInstance().e("Failed to convert message to JSON for folder event", e);
						sb = null;
					}
				} else {
					sb.append(");");
				}
			}
			if (sb != null)
				JavascriptInterfaceBundle.getInstance().invokeJavascript(sb.toString());
		}
	};
	
	@Override
	@SuppressWarnings("nls")
	public void onRegisteredWithBrowser() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garneria.messaging.ACTION_MSG_SENT");
		filter.addAction("com.garneria.messaging.ACTION_MSG_RECEIVED");
		filter.addAction("com.garneria.messaging.ACTION_MESSAGE_REMOVED");
		filter.addAction("com.garneria.messaging.ACTION_MESSAGE_CHANGED");
		
		// Events are delivered only while this receiver is registered, which lasts until onClose.
		appContext.registerReceiver(messageReceiver, filter);
	}
	
	@Override
	public void onClose() {
		appContext.unregisterReceiver(messageReceiver);
		execWorker.finish();
	}

	/**
	 * Each public method packs a request into a Hashtable through newItem, using a numeric type
	 * and the callback id, adds the folder where needed, and queues it. processWorkItem later
	 * sends it to the matching do method.
	 */
	private class Worker extends InternalWorker {
		@SuppressWarnings("nls")
		private static final String VAR_FOLDER = "folder";
		
		private static final int EXEC_GETFOLDERCONTENTS = 0;
		/**
		 * Boxed copy of the code, passed to newItem. The int constant stays for the switch labels,
		 * which must be compile-time constants.
		 */
		private final Integer GETFOLDERCONTENTS = EXEC_GETFOLDERCONTENTS;
		
		private static final int EXEC_GETUNREADMESSAGESCOUNT = 1;
		private final Integer GETUNREADMESSAGESCOUNT = EXEC_GETUNREADMESSAGESCOUNT;
		
		private static final int EXEC_GETFOLDERCOUNT = 2;
		private final Integer GETFOLDERCOUNT = EXEC_GETFOLDERCOUNT;

		@SuppressWarnings("nls")
		public synchronized void getFolderContents(String folder, String callbackid) {
			Hashtable metadata = newItem(GETFOLDERCONTENTS, callbackid);
			metadata.put(VAR_FOLDER, folder);
			queueItem(metadata);
			// execution: see private void doGetFolderContents
		}
		
		public synchronized void getUnreadMessagesCount(String callbackid) {
			Hashtable metadata = newItem(GETUNREADMESSAGESCOUNT, callbackid);
			queueItem(metadata);
		}
		
		@SuppressWarnings("nls")
		public synchronized void getFolderCount(String folder, String callbackid) {
			Hashtable metadata = newItem(GETFOLDERCOUNT, callbackid);
			metadata.put(VAR_FOLDER, folder);
			queueItem(metadata);
		}

		@Override
		protected void processWorkItem(Hashtable workItem, StringBuilder jsCode) {
			// Dispatches on the value stored under "exectype". An unknown value falls to default
			// and appends no JavaScript.
			Integer type = (Integer) workItem.get("exectype"); //$NON-NLS-1$
			switch(type) {
			case EXEC_GETFOLDERCONTENTS:
				doGetFolderContents(workItem, jsCode);
				break;
			case EXEC_GETUNREADMESSAGESCOUNT:
				doGetUnreadMessagesCount(workItem, jsCode);
				break;
			case EXEC_GETFOLDERCOUNT:
				doGetFolderCount(workItem, jsCode);
				break;
			default:
			}
		}
		
		@SuppressWarnings("nls")
		private void doGetFolderContents(Hashtable item, StringBuilder sb) {
			String folder = item.get(VAR_FOLDER).toString();
			String callbackId = item.get("callbackid").toString();
			
			DatabaseHelper dbh = new DatabaseHelper(appContext);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = dbh.getFolderContents(folder, db);

			Vector<Hashtable> messages = new Vector<Hashtable>();

			try {
				// Each row becomes a Message, which is turned into a Hashtable. An empty folder
				// makes moveToFirst false and leaves the list empty.
				if (c.moveToFirst()) {
					do {
						int bodyCol = c.getColumnIndex("MessageBody");
						int typeCol = c.getColumnIndex("MessageType");
						int stateCol = c.getColumnIndex("MessageState");
						int statusCol = c.getColumnIndex("MessageStatus");
						int colIsComplete = c.getColumnIndex("Completed");
						int colCompleteTime = c.getColumnIndex("CompletedTime");
						int colCreate = c.getColumnIndex("CreatedTime");
						int idCol = c.getColumnIndex("MessageID");
						int headerCol = c.getColumnIndex("MessageHeader");
						int errorCol = c.getColumnIndex("MessageError");
						int readCol = c.getColumnIndex("MessageRead");

						Message next = new Message();
						next.SetBody(c.getString(bodyCol));
						String type = c.getString(typeCol);
						// An empty type or state string leaves the Message default. Otherwise
						// valueOf needs the exact enum constant name.
						if (type.length() > 0) {
							next.SetMessageType(Message.MessageType.valueOf(type));
						} 
						String state = c.getString(stateCol);
						if (state.length() > 0) {
							next.SetMessageState(Message.MessageState.valueOf(state));
						}
						next.SetStatus(c.getString(statusCol));
						// Flags are stored as text, so any value other than a case-insensitive
						// "true" reads as false. The completion time is parsed only for completed
						// messages.
						boolean complete = Boolean.parseBoolean(c.getString(colIsComplete));
						if (complete) {
							next.SetCompleted();
							next.SetCompleteTime(Long.parseLong(c.getString(colCompleteTime)));
						}
						// Numeric columns are also stored as text. A value that cannot be parsed
						// throws, but the finally block still closes everything.
						next.SetCreateTime(Long.parseLong(c.getString(colCreate)));
						next.SetId(Integer.parseInt(c.getString(idCol)));
						next.SetHeading(c.getString(headerCol));
						next.SetError(c.getString(errorCol));
						next.SetRead(Boolean.parseBoolean(c.getString(readCol)));
						messages.add(next.toHashtable());
					} while (c.moveToNext());
				}
			} finally {
				// Closes the cursor, database and helper whether or not row reading succeeded.
				c.close();
				db.close();
				dbh.close();
			}
			
			// The result looks like main.sync._invokeCallback('id', JSON.parse('[...]'));.
			sb.append("main.sync._invokeCallback('");
			sb.append(callbackId);
			sb.append("', ");
			
			try {
				String json = JSONConverter.toJSONString(messages);
				sb.append("JSON.parse('");
				sb.append(escapeJs(json));
				sb.append("')");
			} catch (JSONException e) {
				Hooks.getInstance().e("Failed to covert " + folder + " to JSON", e);
				// If conversion fails, an empty array is passed so that the callback still runs.
				sb.append("[]");
			}
			sb.append(");");
		}
		
		@SuppressWarnings("nls")
		private void doGetUnreadMessagesCount(Hashtable item, StringBuilder sb) {
			String callbackId = item.get("callbackid").toString();
			DatabaseHelper dbh = new DatabaseHelper(appContext);
			// The helper opens and manages its own database here, so only the helper is closed
			// afterwards.
			int count = dbh.getUnreadMessagesCount();
			dbh.close();
			
			sb.append("main.sync._invokeCallback('");
			sb.append(callbackId);
			sb.append("', ");
			// For example, 3 unread messages give main.sync._invokeCallback('id', 3);.
			sb.append(count);
			sb.append(");");
		}
		
		@SuppressWarnings("nls")
		private void doGetFolderCount(Hashtable item, StringBuilder sb) {
			String callbackId = item.get("callbackid").toString();
			String folder = item.get(VAR_FOLDER).toString();
			
			DatabaseHelper dbh = new DatabaseHelper(appContext);
			// Same callback shape as the unread count, but counted for the named folder only.
			int count = dbh.getFolderCount(folder);
			dbh.close();

			sb.append("main.sync._invokeCallback('");
			sb.append(callbackId);
			sb.append("', ");
			sb.append(count);
			sb.append(");");
		}
	}
}
