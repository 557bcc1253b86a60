/*
 * Carries model data between the sync layer and page script. Item-list queries go onto a
 * background worker that reads the data adapter and builds script to refresh main.sync._cache and
 * call main.sync._invokeCallback; single-item loads and writes run on the caller's thread. Between
 * onRegisteredWithBrowser and onClose, model and sync events from the EventDispatcher become calls
 * on main.sync. JSON sent to the page has escaped newlines turned into <br/>, and setModelItem
 * turns them back before parsing. setAppUi makes the object the shared instance that getInstance
 * returns.
 */
package com.garneria.js.functionality.legacy;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.event.EventDispatcher;
import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.js.InternalWorker;
import com.garneria.js.JavascriptInterface;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.JavascriptInterfaceBundleImp;
import com.garneria.json.JSONException;
import com.garneria.sync.ModelContentException;
import com.garneria.sync.SyncController;
import com.garneria.sync.SyncDataAdapter;
import com.garneria.sync.events.ModelEvents;
import com.garneria.sync.events.SyncEvents;
import com.garneria.util.JSONConverter;
import com.garneria.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a simple Synchronization access bridge.
 * 
 * NOTE: There is no validation capability on this or the event listener.
 */
public abstract class LegacySyncBridge 
  implements JavascriptInterface, ModelEvents.Listener, SyncEvents.Listener {
  
  /** Singleton instance. */
  protected static LegacySyncBridge instance;
  
  /** Application UI this is associated with. */
  protected ApplicationUserInterface appUi;
  
  /** Internal worker. */
  private Worker execWorker = new Worker();
  
  
  /**
   * Implements the internal worker.
   */
  private class Worker extends InternalWorker {
        
    /**
     * Work-type tag; processWorkItem reads it back from the item's exectype entry and dispatches
     * on it.
     */
    private static final int EXEC_LOADMODELITEMS = 0;
    
    private static final String VAR_MODELNAME = "modelname";
    private static final String VAR_CLAUSE = "clause";
    
    /**
     * Boxed form of the tag, placed into each queued item.
     */
    private final Integer LOADMODELITEMS = new Integer(EXEC_LOADMODELITEMS);
    
    
    public Worker() {}
    
    
    /**
     * Queue a work item to load model items.
     */
    public synchronized void executeLoadModelItems(final String modelName,
        final String clause, final String callbackId) {
      final Hashtable exec = newItem(LOADMODELITEMS, callbackId);
      // Hashtable rejects null values, so a null model name or clause throws here before anything
      // is queued.
      exec.put(VAR_MODELNAME, modelName);
      exec.put(VAR_CLAUSE, clause);
      // The query runs later on the worker, so loadModelItems returns before any result reaches
      // the page.
      queueItem(exec);
    }


    /**
     * Execute a request to load model items.
     */
    private void doExecLoadModelItems(final Hashtable exec,
        final StringBuilder js) {
      final SyncController sc = SyncController.getInstance();
      // With no controller nothing is appended, so the page gets no callback for this request.
      if(sc == null) return;
      
      final String clause = exec.get(VAR_CLAUSE).toString();
      final String name = exec.get(VAR_MODELNAME).toString();
      final String callbackid = exec.get("callbackid").toString();
      try {
        final Hashtable clause_ht = JSONConverter.convertFromJSONObject(
            clause);
        final Vector results = sc.getDataAdapter().queryModel(name, clause_ht);
        if(results != null) {
          // Each escaped newline in the JSON text becomes <br/>, so a stored value of line1,
          // newline, line2 reaches the page as line1<br/>line2.
          String json_data = JSONConverter.toJSONString(results);
          json_data =
            StringUtils.replace(json_data, "\\n", "<br/>", true);
          // The JSON is embedded as a single-quoted literal and parsed once; the same parsed value
          // refreshes this model's cache and is then handed to the callback, so the cache is
          // current when the callback runs.
          js.append("var parsed = JSON.parse('");
          js.append(escapeJs(json_data)).append("');");
          js.append("main.sync._cache.refreshCacheItems(")
            .append("'").append(escapeJs(name)).append("', parsed")
            .append(");");
          
          // Invoke the callback with the results
          js.append("main.sync._invokeCallback('");
          js.append(escapeJs(callbackid)).append("', parsed")
            .append(");");
        }else {
          // No result set still completes the request, with an empty array.
          js.append("main.sync._invokeCallback('");
          js.append(escapeJs(callbackid)).append("', []);");
        }
      }catch (JSONException e) {
        e.printStackTrace();
      }catch (GeneralDatabaseException e) {
        e.printStackTrace();
      }catch (QueryExecutionException e) {
        e.printStackTrace();
      }catch (ModelContentException e) {
        e.printStackTrace();
      }catch (RuntimeException e) {
        // SQLite refuses a field that the model lacks; a where entry without a value fails on null
        e.printStackTrace();
      }
      // On any of these errors nothing was appended: the request completes as a null result does.
      if(js.length() == 0) {
        js.append("main.sync._invokeCallback('");
        js.append(escapeJs(callbackid)).append("', []);");
      }
    }


    /**
     * Inherited.
     */
    @Override
    protected void processWorkItem(final Hashtable exec,
        final StringBuilder js) {
      // Items without an Integer exectype fail here; an unknown type leaves js empty so nothing is
      // sent.
      final Integer type = (Integer) exec.get("exectype");
      
      switch(type) {
        case EXEC_LOADMODELITEMS:
          doExecLoadModelItems(exec, js);
          break;
        default:
          return;
      }
    }
    
  }
  
  
  /**
   * Get the current instance.
   */
  public static LegacySyncBridge getInstance() {
    // With no shared instance, each call builds a fresh bridge with no UI that is neither stored
    // nor registered with the dispatcher.
    if(instance == null)
      return new LegacySyncBridge() {};
    return instance;
  }
  
  
  /**
   * Set the application UI.
   */
  public void setAppUi(final ApplicationUserInterface aui) {
    appUi = aui;
    // The most recent bridge given a UI becomes the shared instance.
    instance = this;
  }


  @Override
  public void onClose() {
    EventDispatcher.getInstance().deregisterEventLister(this);
    // Finishing the worker stops queued queries from running after the page is gone.
    execWorker.finish();
  }


  @Override
  public void onRegisteredWithBrowser() {
    EventDispatcher.getInstance().registerEventListener(this);
  }


  @Override
  public String getListenerName() {
    // Name this listener is known by in the dispatcher.
    return "SyncBridge";
  }
  
  
  /**
   * Initialize a model. This should be done prior to attempting to do any
   * database set/query operations on a per-model type basis.
   */
  public void initModelType(final String modelName, final String rtype,
      final String uniqueProp) {
    final SyncController sc = SyncController.getInstance();
    if(sc == null) return;
    
    try {
      // Wait for the data adapter to be available
      while(sc.getDataAdapter() == null)
        Thread.sleep(100);
      sc.getDataAdapter().requiredModel(modelName, rtype, uniqueProp);
    }catch(GeneralDatabaseException e) {
      e.printStackTrace();
    }catch(QueryExecutionException e) {
      e.printStackTrace();
    }catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  

  /**
   * Perform a query on the model list, using the given terms. Invokes a
   * direct callback on the Javascript interface, sending the (JSON) data for
   * the querying.
   */
  public String loadModelItems(final String modelName, final String clauseRaw,
      final String callbackid) {
    execWorker.executeLoadModelItems(modelName, clauseRaw, callbackid);
    // Always empty; results reach the page only through the callback queued above.
    return "";
  }
  
  
  /**
   * Load a single instance of a model with the given name and query string
   * components. Resulting data will be provided as a JSON string response.
   */
  public String loadModelItem(final String modelClass,
      final String queryComponents) {
    final SyncController sc = SyncController.getInstance();
    if(sc == null) return "";
    
    try {
      final Hashtable item = sc.getDataAdapter().getModelItem(modelClass,
          queryComponents);
      if(item != null) {
        String json_data = JSONConverter.toJSONString(item);
        json_data =
          StringUtils.replace(json_data, "\\n", "<br/>", true);
        return json_data;
      }
    }catch(GeneralDatabaseException e) {
      e.printStackTrace();
    }catch(QueryExecutionException e) {
      e.printStackTrace();
    }catch (ModelContentException e) {
      e.printStackTrace();
    }catch (JSONException e) {
      e.printStackTrace();
    }
    
    // A missing item or any caught failure yields the empty string, as does a missing controller.
    return "";
  }
  
  
  /**
   * Set a model item.
   */
  public void setModelItem(final String modelClass,
      final String model_item_json) {
    final SyncController sc = SyncController.getInstance();
    if(sc == null) return;
    
    try {
      // Undoes the <br/> substitution before parsing, so text loaded through this bridge and
      // written back regains its newline escapes.
      final Hashtable item =
        JSONConverter.convertFromJSONObject(StringUtils.replace(
            model_item_json, "<br/>", "\\n", true));
      sc.getDataAdapter().setModelItem(modelClass, item, SyncDataAdapter.UPDATEMODE_CLIENT);
    }catch (JSONException e) {
      e.printStackTrace();
    }catch (GeneralDatabaseException e) {
      e.printStackTrace();
    }catch (QueryExecutionException e) {
      e.printStackTrace();
    }catch (ModelContentException e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Inherited. Forward to the Javascript interface.
   */
  @Override
  public void onItemAdd(final String modelName, final Hashtable props) {
    try {
      // Same JSON preparation as the loaders, so item text in events shows newlines as <br/>.
      String json = JSONConverter.toJSONString(props);
      json = StringUtils.replace(json, "\\n", "<br/>", true);
      
      final StringBuilder sb = new StringBuilder();
      sb.append("main.sync.onItemAdd('");
      sb.append(escapeJs(modelName)).append("', ");
      sb.append("JSON.parse('").append(escapeJs(json));
      sb.append("')");
      sb.append(");");
      
      final JavascriptInterfaceBundle js =
        JavascriptInterfaceBundleImp.getInstance();
      // With no Javascript bundle the event is simply not delivered.
      if(js != null)
        js.invokeJavascript(sb.toString());
    }catch(JSONException e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Inherited. Forward to the Javascript interface.
   */
  @Override
  public void onItemUpdated(final String modelName, final Hashtable newProps,
      final Hashtable changes, final int changeType) {
    try {
      String json = JSONConverter.toJSONString(newProps);
      json = StringUtils.replace(json, "\\n", "<br/>", true);
      // The change set is serialized separately and passed as a second parsed argument after the
      // new properties.
      String changes_json = JSONConverter.toJSONString(changes);
      changes_json = StringUtils.replace(changes_json, "\\n", "<br/>", true);
      
      final StringBuilder sb = new StringBuilder();
      sb.append("main.sync.onItemUpdated('");
      sb.append(escapeJs(modelName)).append("', ");
      sb.append("JSON.parse('").append(escapeJs(json));
      sb.append("'), JSON.parse('").append(escapeJs(changes_json));
      sb.append("')");
      sb.append(");");
      
      final JavascriptInterfaceBundle js =
        JavascriptInterfaceBundleImp.getInstance();
      if(js != null)
        js.invokeJavascript(sb.toString());
    }catch(JSONException e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Inherited. Forward to the Javascript interface.
   */
  @Override
  public void onItemDeleted(final String modelName, final Hashtable props) {
    try {
      String json = JSONConverter.toJSONString(props);
      json = StringUtils.replace(json, "\\n", "<br/>", true);
      
      final StringBuilder sb = new StringBuilder();
      sb.append("main.sync.onItemDeleted('");
      sb.append(escapeJs(modelName)).append("', ");
      sb.append("JSON.parse('").append(escapeJs(json));
      sb.append("')");
      sb.append(");");
      
      final JavascriptInterfaceBundle js =
        JavascriptInterfaceBundleImp.getInstance();
      if(js != null)
        js.invokeJavascript(sb.toString());
    }catch(JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Model additions and sync start-up are not forwarded to the page.
   */
  @Override
  public void onModelAdded(final String modelName) {}
  
  
  @Override
  public void onSyncInit() {}


  @Override
  public void onSyncStarted() {
    if(JavascriptInterfaceBundle.getInstance() != null)
      JavascriptInterfaceBundle.getInstance()
        .invokeJavascript("main.sync.onSyncStarted();");
  }


  @Override
  public void onSyncCompleted() {
    if(JavascriptInterfaceBundle.getInstance() != null)
      JavascriptInterfaceBundle.getInstance()
        .invokeJavascript("main.sync.onSyncCompleted();");
  }


  @Override
  public void onSyncStatus(final String name, final String cat,
                            final String msg)
  {
    // Nulls are sent as empty strings, since escapeJs alone would turn null into the text null.
    final String sentname = (name == null ? "" : escapeJs(name));
    final String sentcat = (cat == null ? "" : escapeJs(cat));
    final String sentmsg = (msg == null ? "" : escapeJs(msg));
    
    JavascriptInterfaceBundle.getInstance()
      .invokeJavascript("main.sync.onSyncStatus('"+sentname+"', '"
                        +sentcat+"', '"+sentmsg+"');");
  }


  @Override
  public void onSyncError(final String reason, Exception e) {
    try {
      // The exception is reduced to its class name and message; a null message is sent as empty,
      // so the page always sees both keys.
      final Hashtable sent_error = new Hashtable();
      sent_error.put("Name", e.getClass().getName());
      if(e.getMessage() != null)
        sent_error.put("Message", e.getMessage());
      else
        sent_error.put("Message", "");
      final String json_error = JSONConverter.toJSONString(sent_error);
      JavascriptInterfaceBundle.getInstance()
          .invokeJavascript("main.sync.onSyncError('" + escapeJs(reason)
           + "', JSON.parse('" + escapeJs(json_error) + "'));");
    }catch(JSONException ex) {
      ex.printStackTrace();
    }
  }
  
  
  /**
   * Escape a value for use inside a single-quoted Javascript string literal.
   */
  private static String escapeJs(final String value) {
    // String.valueOf turns null into the text null; backslashes are doubled first so the added
    // quote escapes are not doubled again.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }

}
