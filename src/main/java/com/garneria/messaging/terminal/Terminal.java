package com.garneria.messaging.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garneria.messaging.DatabaseHelper;
import com.garneria.messaging.Message;
import com.garneria.messaging.MessagingService;
import com.garneria.messaging.Satellite;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.location.NMEAProcessor;
import com.garneria.messaging.location.PositionTracker;
import com.garneria.messaging.serialcomms.DataManager;
import com.garneria.messaging.serialcomms.SerialReader;
import com.garneria.messaging.terminal.dmr.DMRTerminal;
import com.garneria.trackingcore.messaging.Location;

import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to model the equipment and implementation specific details of the terminal. Although fairly abstract since it is declared and maintained by the implementation class
 * @see com.garneria.messaging.MessagingService
 */
public class Terminal {
    /**
     * Object to hold message string information defining the user input for sending the message
     */
    public static class InputDetails{
        public String MessageType;
        public boolean OkToSend;
        public enum ReasonType{EMessageToLong, EInvalidCharacters, EMessageEmpty, EOkToSend};
        public ReasonType Reason;
    }

    /**
     * enum to define the connection event types available for broadcasting
     */
    public enum ConnectionEventType{
        Connected,
        Disconnected,
        Connecting,
        Disconnecting,
        OnError,
        OnWarning,
        StatusUpdated
    }

    /**
     * enum to define the message event types available for broadcasting
     */
    public enum MessageEventType{
        Sent,
        Received,
        FolderEvent,
        Removed
    }

    public enum LocationEventType{
        LocationUpdate,
        SatelliteUpdate,
        LastReportInfo
    }

    class LocationEvent
    {
        public LocationEventType type;
        public Date date;
        public Object eventObject;
    }

    static final String statusTable = "Status";
    static final String statColPrimary = android.provider.BaseColumns._ID;

    static final String statColShortText = "StatusShortText";
    static final String statColUpdateTime = "StatusUpdateTime";
    static final String statColLongText = "StatusLongText";
    static final String statColComponent = "StatusComponent";
    static final String statColLevel = "StatusLevel";

    //whether or not the implementation is in the process of shutting down
    public static volatile boolean shuttingDown;
    private static NMEAProcessor locationProcessor;

    public Hashtable<Integer, Message> GetIncomingMessages(){return incomingMessages;}
    public Hashtable<Integer, Message> GetOutgoingMessages(){return outgoingMessages;}

    //the active terminal instance is held by the serial reader
    public static Terminal GetInstance(){return reader != null ? reader.instance : null;}
    //data managers allow the abstraction of data retrieval away from the actual connection type (TCP, Bluetooth, WiSNAP)
    private static DataManager dm;
    public DataManager GetDataManager() { return dm;}
    public SerialReader GetReader() {return reader;}
    //the serial reader handles all incoming serial data
    private static SerialReader reader;
    public boolean isShuttingDown(){return shuttingDown;}
    protected NMEAProcessor GetLocationProcessor(){
        if (locationProcessor == null){
            locationProcessor = new NMEAProcessor();
            posTracker = PositionTracker.LoadInstance();
        }
        return locationProcessor;
    }
    //the position tracker handles last report information for the NMEA devices, please see com.garneria.messaging.location
    private PositionTracker posTracker;

    private Hashtable outgoingMessages;
    private Hashtable incomingMessages;

    public Terminal ()
    {
        shuttingDown = false;

        outgoingMessages = new Hashtable();
        incomingMessages = new Hashtable();

        StatusItem.Type[] types = SupportedStatusTypes();
        DatabaseHelper helper = new DatabaseHelper(MessagingService.instance);
        helper.ResetStatusItems();
        helper.close();

        if (types.length > 0)
        {
            for (StatusItem.Type t : types){
                FireConnectionBroadcast(ConnectionEventType.StatusUpdated,"",new StatusItem(t));
            }
        }

    }

    /**
     * Method to perform any state clean up, mostly applicable to DMR based terminals
     */
    public void ResettingInstance()
    {
        if (locationProcessor != null)
            locationProcessor.Shutdown();
        locationProcessor = null;
    }

    /**
     * Call to initialize the data transfer component if it is not already initialized.
     */
    public static void Init()
    {
        if (dm == null){
            shuttingDown = false;
            MessagingService.hooks.DebugMessage("Initializing data transfer");
            reader = new SerialReader();
            reader.instance = new Terminal();
            String type = MessagingService.instance.prefs.getConnectionType();

            if (type.contains("Bluetooth")){
                dm = DataManager.GetInstance(reader, DataManager.ManagerType.ESerialManager);
            }
            else if  (type.contains("TCP")){
                dm = DataManager.GetInstance(reader, DataManager.ManagerType.ETCPManager);
            }
            else if  (type.contains("WiSnap")){
                dm = DataManager.GetInstance(reader, DataManager.ManagerType.EWiSnapManager);
            }
            else if  (type.contains("SockServ")){
                dm = DataManager.GetInstance(reader, DataManager.ManagerType.ESockServManager);
            }
            else{
                MessagingService.hooks.ErrorMessage("Error starting DataManager.  No compatable connection type.");
            }
        }
    }

    /**
     * Sends a user specified message out to the destination address.
     * @param message User message to send
     */
    public void SendMessage(String message)
    {
        Toast.makeText(MessagingService.instance, "Unable to send \nmessage while not\nconnected", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a duress (priority message) to the destination
     */
    public void SendDuress()
    {
        Toast.makeText(MessagingService.instance, "Unable to send\nduress while not\nconnected", Toast.LENGTH_SHORT).show();
    }

    /**
     * Defines an implementation string to be broadcast via the StatusUpdated broadcast
     * @return Implementation name for status updates
     */
    public String ImplementationName() {return "";}

    /**
     * Sends a position report out to the destination
     */
    public void SendPositionReport()
    {
        Toast.makeText(MessagingService.instance, "Unable to send \nposition report while not\nconnected", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a canSend request to the destination without a user's prompting
     */
    public void SendConnectionCheck() { MessagingService.hooks.ErrorMessage("Connection Check Performed with basic Terminal");}

    /**
     * Called to check if canSend is available for the active service
     * @return True if the implementation allows for canSend, otherwise false
     */
    public boolean CheckCanSend() { MessagingService.hooks.ErrorMessage("Tried to do connection check with default Terminal"); return false;}

    /**
     * Call to prepare the data transfer objects for a shutdown of the service, and to set the shuttingDown variabled stating that a shutdown is occurring
     */
    public void Shutdown()
    {
        shuttingDown = true;

        dm.instance.ShutDown();
        dm = null;

        MessagingService.hooks.DebugMessage("Shutting down data transfer");
    }

    public void ShutdownDataTransfer()
    {
        dm.instance.ShutDown();
        dm = null;
        Init();
    }

    /**
     * Supported status types - to be broadcast in a StatusUpdated broadcast when a connection is first established
     * @return An array of StatusItemType values
     */
    public StatusItem.Type[] SupportedStatusTypes(){return new StatusItem.Type[0];}
    /**
     * Returns true if this service supports a status item of a given type
     * @param statusItemType A StatusItemType value
     * @return True if the implementation supports status updates for this particular type of status item
     */
    public boolean SupportsStatusType(StatusItem.Type statusItemType)
    {
        StatusItem.Type[] types = SupportedStatusTypes();
        for (StatusItem.Type t : types){
            if (t == statusItemType) return true;
        }
        return false;
    }

    /**
     * Resets the active terminal instance and replaces it with a new DMRTerminal.
     * @param recv Received serial data
     */
    public void ProcessIncomingSerialData(int[] recv){
        MessagingService.hooks.DebugMessage("Constructing a new instance of DMRTerminal");
        if (reader.instance != null)
            reader.instance.ResettingInstance();

        reader.instance = new DMRTerminal();

        return;
    }

    /**
     * Updates all messages in a Hashtable
     * @param table Hashtable with key of message DB Record ID and value of valid Message object
     * @param compareState Current state of messages that should be modified
     * @param updatedState New state of the modified messages
     * @param statusMessage New Status for updated messages
     * @return Number of messages updated
     */
    public int BulkUpdateMessageStatus(Dictionary<Integer,Message> table, Message.MessageState compareState, Message.MessageState updatedState, String statusMessage){
        int processed = 0;
        Enumeration<Integer> enumer = table.keys();

        while (enumer.hasMoreElements())
        {
            int id = enumer.nextElement();

            if (table.get(id).GetMessageState() == compareState)
            {
                processed++;
                table.get(id).SetMessageState(updatedState);
                if (statusMessage != null)
                    table.get(id).SetStatus(statusMessage);

            }

        }

        return processed;
    }

    /**
     * Returns the max length of outgoing messages.
     * @return Max length of outgoing messages as defined by the base Terminal.  Messages are unlimited in length, thus returns -1, please override.
     */
    public int MaxMessageLength(){return -1;}

    /**
     * Validates a user's proposed message to be sent out to the destination
     * @param message User's message to send
     * @return InputDetails object, valid only if the implementation is sending out raw user input
     */
    public InputDetails ValidateUserInput(String message){return null;}

    public List<Satellite> GetSatelliteInfo(double latitude, double longitude)
    {
        return new LinkedList<Satellite>();

    }

    /**
     * Fires a connection broadcast for the given event type.
     * @param type Type of event to broadcast
     * @param shortDesciption Short description of the event, if applicable
     * @param status StatusItem update to reflect the terminal's new status, if applicable
     */
    public void FireConnectionBroadcast(ConnectionEventType type, String shortDesciption, StatusItem status)
    {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        switch (type)
        {
            case Connected:
                CancelStickyConnectionBroadcasts();
                intent.setAction("com.garneria.messaging.ACTION_CON_CONNECTED");

                MessagingService.instance.sendStickyBroadcast(intent);
                MessagingService.hooks.DebugMessage("Creating Connected broadcast");

             return;
            case Disconnected:
                CancelStickyConnectionBroadcasts();
                MessagingService.hooks.DebugMessage("Received a broadcast of: FireConnectionBroadcast");
                intent.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
                MessagingService.instance.sendStickyBroadcast(intent);
                MessagingService.hooks.DebugMessage("Creating Disconnected broadcast");


                return;
            case Disconnecting:
                CancelStickyConnectionBroadcasts();
                intent.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTING");
                MessagingService.instance.sendStickyBroadcast(intent);
                MessagingService.hooks.DebugMessage("Creating Disconnecting broadcast");



                return;
            case Connecting:
                CancelStickyConnectionBroadcasts();
                intent.setAction("com.garneria.messaging.ACTION_CON_CONNECTING");
                MessagingService.instance.sendStickyBroadcast(intent);
                MessagingService.hooks.DebugMessage("Creating Connecting broadcast");

                return;
            case OnError:
                MessagingService.hooks.ErrorMessage("Error: "+shortDesciption);
                b.putString("Msg", shortDesciption);
                intent.setAction("com.garneria.messaging.ACTION_CON_ERROR");
                break;
            case OnWarning:
                MessagingService.hooks.ErrorMessage("Warning: "+shortDesciption);
                b.putString("Msg", shortDesciption);
                intent.setAction("com.garneria.messaging.ACTION_CON_WARNING");
                break;
            case StatusUpdated:

                DatabaseHelper helper = new DatabaseHelper(MessagingService.instance);
                helper.AddNewStatus(status);
                MessagingService.hooks.StatusUpdates(status);

                intent.setAction("com.garneria.messaging.ACTION_STATUS_UPDATED");
                intent.putExtras(status.getBundle());
                helper.close();

                break;
        }

        if (!b.isEmpty()) intent.putExtras(b);
        if (intent.getAction() != null) MessagingService.instance.sendBroadcast(intent);
    }

    private static void CancelStickyConnectionBroadcasts()
    {
        Intent cancelConnecting = new Intent();
        Intent cancelConnected = new Intent();
        Intent cancelDisconnected = new Intent();
        Intent cancelDisconnecting = new Intent();

        cancelConnected.setAction("com.garneria.messaging.ACTION_CON_CONNECTED");
        cancelConnecting.setAction("com.garneria.messaging.ACTION_CON_CONNECTING");
        cancelDisconnected.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
        cancelDisconnecting.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTING");

        MessagingService.instance.removeStickyBroadcast(cancelDisconnecting);
        MessagingService.instance.removeStickyBroadcast(cancelDisconnected);
        MessagingService.instance.removeStickyBroadcast(cancelConnected);
        MessagingService.instance.removeStickyBroadcast(cancelConnecting);
    }

    public void FireMessageBroadcast(MessageEventType type, String folder, Message message)
    {
        DatabaseHelper helper = new DatabaseHelper(MessagingService.instance);
        switch (type)
        {
            case Sent:
                helper.AddNewMessage("Sent", message);

                Intent sent = new Intent("com.garneria.messaging.ACTION_MSG_SENT");
                Bundle b = new Bundle();
                b.putString("folder", folder);
                b.putSerializable("message", message);
                sent.putExtras(b);
                MessagingService.instance.sendBroadcast(sent);
                break;
            case Received:
                helper.AddNewMessage("Inbox", message);
                Intent recv = new Intent("com.garneria.messaging.ACTION_MSG_RECEIVED");
                Bundle c = new Bundle();
                c.putString("folder", folder);
                c.putSerializable("message", message);
                recv.putExtras(c);
                MessagingService.instance.sendBroadcast(recv);
                break;
            case FolderEvent:
                Bundle refreshBundle = new Bundle();
                if (message != null)
                {
                    if (message.GetMessageState() == Message.MessageState.Sent)
                        folder = "Sent";
                    if (message.GetMessageType() == Message.MessageType.Report)
                    {
                        if (posTracker != null)
                            posTracker.StoreLastReportInfo();
                    }

                    if (!message.GetStatus().contains("Aged") && !message.GetStatus().contains("Removed")) //don't add older messages
                        helper.AddNewMessage(folder, message);
                }
                refreshBundle.putString("folder", folder);
                if (message != null)
                    refreshBundle.putSerializable("message",message);
                Intent refresh = new Intent();
                refresh.putExtras(refreshBundle);

                refresh.setAction("com.garneria.messaging.ACTION_MESSAGE_CHANGED");
                MessagingService.instance.sendBroadcast(refresh);
                break;
            case Removed:
                Intent i = new Intent();
                i.setAction("com.garneria.messaging.ACTION_MESSAGE_REMOVED");
                Bundle bun = new Bundle();
                bun.putString("folder", folder);
                bun.putSerializable("message", message);
                i.putExtras(bun);

                helper.MessageDelete(message, folder);

                MessagingService.instance.sendBroadcast(i);
                break;
        }
         helper.close();
    }

    static long locationLastUpdate = 0;
    public void FireLocationBroadcast(LocationEventType type, Bundle b)
    {
        Intent broadcast = new Intent();

        switch (type)
        {
            case SatelliteUpdate:
                broadcast.setAction("com.garneria.messaging.ACTION_LOCATION_SATS_UPDATE");
                broadcast.putExtras(b);
                MessagingService.instance.sendBroadcast(broadcast);
            break;
            case LocationUpdate:
                broadcast.setAction("com.garneria.messaging.ACTION_LOCATION_UPDATE");
                broadcast.putExtras(b);
                MessagingService.instance.sendBroadcast(broadcast);

            break;
            case LastReportInfo:
                broadcast.setAction("com.garneria.messaging.ACTION_LAST_REPORT_INFO");
                broadcast.putExtra("Location", b);
                MessagingService.instance.sendBroadcast(broadcast);

                break;
        }
    }
    
    public void FireLocationBroadcast(LocationEventType type, Location data)
    {
        //we should always fire a broadcast event if the location update is first requested
        if (locationLastUpdate == 0){
            locationLastUpdate = System.currentTimeMillis();
            Bundle b = new Bundle();
            b.putParcelable("Location",data);
            FireLocationBroadcast(type, b);
        }
        else if (locationLastUpdate + 5000 < System.currentTimeMillis())//five seconds between updates
        {
            locationLastUpdate = System.currentTimeMillis();
            Bundle b = new Bundle();
            b.putParcelable("Location",data);
            FireLocationBroadcast(type, b);
        }
        posTracker.LocationUpdated(data);
    }

    static long reportLastUpdate = 0;
    public void FireLocationBroadcast(LocationEventType type, double data, String timestamp)
    {
        switch (type)
        {
            case LastReportInfo:
            {
                if (reportLastUpdate == 0){
                    reportLastUpdate = System.currentTimeMillis();
                    Bundle b = new Bundle();
                    b.putDouble("LocationDistance", data);
                    b.putString("Timestamp", timestamp);
                    FireLocationBroadcast(LocationEventType.LastReportInfo, b);
                }
                else if (reportLastUpdate + 20000 < System.currentTimeMillis())//20 seconds between updates
                {
                    reportLastUpdate = System.currentTimeMillis();
                    Bundle b = new Bundle();
                    b.putDouble("LocationDistance", data);
                    b.putString("Timestamp", timestamp);
                    FireLocationBroadcast(LocationEventType.LastReportInfo, b);
                }

              }
            break;
        }
    }

    public void FireLocationBroadcast(LocationEventType type, List<Satellite> data)
    {
        switch (type)
        {
            case SatelliteUpdate:
                Bundle b = new Bundle();

                int count = data.size();
                b.putInt("SatCount", count);
                for(int i = 0; i < count; i++) {
                    b.putSerializable("SATINFO_"+i, (Satellite)data.toArray()[i]);
                }
                FireLocationBroadcast(LocationEventType.SatelliteUpdate, b);

                break;
        }
    }

}
