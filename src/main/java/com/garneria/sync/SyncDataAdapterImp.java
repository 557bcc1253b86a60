package com.garneria.sync;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.event.EventDispatcher;
import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;
import com.garneria.sync.events.LocationEvents;
import com.garneria.util.JSONConverter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncDataAdapterImp extends SyncDataAdapter implements LocationEvents.Listener {

    private final static String SQL_SELECT_MODELLIST = "SELECT ModelName FROM SyncCollection;";
    private final static String SQL_SELECT_MODELSPEC = "SELECT * FROM SyncCollection WHERE ModelName=?;";
    private final static String SQL_INSERT_MODEL = "INSERT INTO SyncCollection VALUES (?, ?, ?);";
    private final static String SQL_DELETE_MODEL = "DELETE FROM SyncCollection WHERE ModelName=?";

    private final static String SQL_SELECT_SUBMODELS = "SELECT SubModelName, Content FROM SubModels WHERE ParentModel=? AND ParentId=?";
    private final static String SQL_DELETE_SUBMODELS = "DELETE FROM SubModels WHERE ParentModel=? AND ParentId=?;";
    private final static String SQL_DELETE_SUBMODEL = "DELETE FROM SubModels WHERE ParentModel=? AND ParentId=? AND SubModelName=?;";
    private final static String SQL_DELETE_ALL_SUBMODELS_FOR_MODEL = "DELETE FROM SubModels WHERE ParentModel=?";
    private final static String SQL_INSERT_SUBMODEL = "INSERT INTO SubModels (SubModelName, ParentModel, ParentId, Content) VALUES (?, ?, ?, ?);";

    private final static String SQL_SELECT_CLIENTMODELUPDATEEXISTS = "SELECT ModTime, LocLat, LocLng, LocTs, LocSpd, LocHdg, LocAlt FROM SyncCollectionUpdates WHERE ModelName=? AND IdValue=?";
    private final static String SQL_SELECT_CLIENTMODELUPDATES = "SELECT IdValue FROM SyncCollectionUpdates WHERE ModelName=?";
    private final static String SQL_INSERT_CLIENTMODELUPDATE = "INSERT INTO SyncCollectionUpdates (ModelName, IdValue, ModTime) VALUES (?, ?, ?)";
    private final static String SQL_INSERT_CLIENTMODELUPDATEWITHLOCATION = "INSERT INTO SyncCollectionUpdates (ModelName, IdValue, ModTime, LocLat, LocLng, LocTs, LocSpd, LocHdg, LocAlt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final static String SQL_DELETE_CLIENTMODELUPDATE = "DELETE FROM SyncCollectionUpdates WHERE ModelName=? AND IdValue=?";
    private final static String SQL_DELETE_ALLCLIENTMODELUPDATES = "DELETE FROM SyncCollectionUpdates WHERE ModelName=?";

    private final static String SQL_SELECT_LASTLOCATION = "SELECT LocLat, LocLng, LocTs, LocSpd, LocHdg, LocAlt FROM Locations ORDER BY LocTs DESC LIMIT 1";
    private final static String SQL_INSERT_LOCATION = "INSERT INTO Locations (LocLat, LocLng, LocTs, LocSpd, LocHdg, LocAlt) VALUES (?, ?, ?, ?, ?, ?)";
    private final static String SQL_DELETE_LOCATIONS = "DELETE FROM Locations";

    protected SyncDataAdapterImp(SyncController controller ) {
        this.controller = controller;
        EventDispatcher.getInstance().registerEventListener(this);
    }

    @Override
    public synchronized void close() throws GeneralDatabaseException  {
        EventDispatcher.getInstance().deregisterEventLister(this);
        super.close();
    }

    @Override
    public synchronized Vector getModelList( ) throws GeneralDatabaseException, QueryExecutionException {

        Hooks.getInstance().v("getModelList");

        // create a vector to populate
        Vector list = new Vector( );

        // query database
        Vector results = this.db.query(SQL_SELECT_MODELLIST, null);
        Enumeration e = results.elements();
        while ( e.hasMoreElements() ) {
            list.add( ((Hashtable)e.nextElement()).get("ModelName").toString());
        }

        // return
        return list;
    }

    @Override
    public synchronized Hashtable getModelSpecification( String modelName) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        Hooks.getInstance().v("getModelSpecification for " + modelName);

        // create arg list
        Vector args = new Vector( );
        args.add(modelName);

        // query data
        Vector result = db.query(SQL_SELECT_MODELSPEC, args);
        if ( result.size() != 1) {
            throw new ModelContentException("Model '" + modelName + "' does not exist");
        }

        // return
        return (Hashtable)result.firstElement();
    }

    @Override
    public synchronized void requiredModel(String modelName, String requestUrl, String idField) throws GeneralDatabaseException, QueryExecutionException {

        if( Hooks.getInstance() != null ) Hooks.getInstance().v("requiredModel: " + modelName);

        // check existance of model
        Vector availableModels = this.getModelList( );
        boolean containsModel = false;
        for (int i = 0; i < availableModels.size(); i++){
            if ( availableModels.elementAt(i).toString().compareTo(modelName) == 0){
                containsModel = true;
                i = availableModels.size();
            }
        }

        // if missing - create a new one
        if ( containsModel == false ) {

            Hooks.getInstance().i("Adding model: " + modelName);
            Vector args = new Vector();
            args.add(modelName);
            args.add(requestUrl);
            args.add(idField);
            db.writeCommand(SQL_INSERT_MODEL, args);

            controller.getModelEvents().modelAdded(modelName);
        }
    }

    @Override
    public synchronized void removeModel(String modelName) throws GeneralDatabaseException, QueryExecutionException {

        Hooks.getInstance().v("removeModel: " + modelName);
        // check existance of model
        Vector availableModels = this.getModelList( );
        boolean containsModel = false;
        for (int i = 0; i < availableModels.size(); i++){
            if ( availableModels.elementAt(i).toString().compareTo(modelName) == 0){
                containsModel = true;
                i = availableModels.size();
            }
        }

        // if present - remove
        if ( containsModel == true ) {
            GeneralDatabaseException caught = null;
            // start transaction
            boolean localTransaction = false;
            if ( ! db.inTransaction() ) {
                localTransaction = true;
                db.beginTransaction();
            }
            try {
                // delete model data if exists
                if ( db.containsTable( modelName ) ) {
                    db.writeCommand("DROP TABLE " + modelName, null);
                }
                // delete related sub models
                Vector args = new Vector( );
                args.add(modelName);
                db.writeCommand(SQL_DELETE_ALL_SUBMODELS_FOR_MODEL, args);
                // delete model entry
                db.writeCommand(SQL_DELETE_MODEL, args);
                // delete client model updates for model
                db.writeCommand(SQL_DELETE_ALLCLIENTMODELUPDATES, args);
            } catch (GeneralDatabaseException e) {
                caught = e;
            } catch (QueryExecutionException e) {
                // if local transactions roll back
                if ( localTransaction == true ) {
                    db.rollbackTransation();
                }
                throw e;
            }
            // store exception to throw if it exists
            if ( caught != null ) {
                // if local transactions roll back
                if ( localTransaction == true ) {
                    db.rollbackTransation();
                }
                // throw exception
                throw caught;
            }
            // if local transactions commit
            if ( localTransaction == true ) {
                db.commitTransaction();
            }


        }
    }

    @Override
    public synchronized void setModelItem(String modelName, Hashtable item, int updateMode) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        Hooks.getInstance().d("Setting " + modelName + " with " + item.toString());

        // check for complex data
        boolean isComplex = false;

        // create columns list
        Vector columns = new Vector(item.size());
        Enumeration keys = item.keys();
        while ( keys.hasMoreElements() ) {
            Object next = keys.nextElement();
            columns.add(next);
            if ( item.get(next) instanceof Vector
                || item.get(next) instanceof Hashtable )
            {
                isComplex = true;
            }
        }

        // create table or make sure structure is correct
        if ( ! db.containsTable( modelName ) ) {
            db.createTable( modelName, columns );
        } else {
            db.syncTableColumns( modelName, columns );
        }

        // check id field exists in item
        Hashtable modelSpec = getModelSpecification(modelName);
        if ( item.containsKey(modelSpec.get("IdField")) == false ) {
            throw new ModelContentException("Id field " + modelSpec.get("IdField") + " does not exist in item: " + item.toString());
        }
        String idField = modelSpec.get("IdField").toString();
        String itemId = item.get(idField).toString();

        // check for existing rows with item
        Vector args = new Vector();
        args.add(itemId);
        Vector result = db.query( "SELECT count(*) AS fieldcount FROM " + modelName + " WHERE " + idField + "=?;", args);
        if ( result.size() != 1 ) {
            throw new ModelContentException("Unexpected result count checking for model item existance");
        }
        // cast result to Hashtable
        Hashtable resultSet = (Hashtable)result.firstElement();
        // get number of rows
        int rowCount = Integer.parseInt(resultSet.get("fieldcount").toString());

        // if no rows then insert a new one
        if ( rowCount == 0 ) {

            if ( isComplex == true ) {
                executeComplexModelInsert(modelName, item, itemId, updateMode);
            } else {
                executeSimpleModelInsert(modelName, item, itemId, updateMode);
            }

            controller.getModelEvents().itemAdded(modelName, item);
        }
        // if one row then update existing one
        else if ( rowCount == 1 ) {

            // get previous value
            Hashtable prev = getModelItem(modelName, itemId);

            // if it is complex with sub models then also replace the sub models
            if ( isComplex == true ) {
                executeComplexModelUpdate(modelName, idField, item, updateMode);
            }
            // else do an update on just the simple fields
            else {
                executeSimpleModelUpdate(modelName, idField, item, updateMode);
            }

            // find out which fields changed
            Hashtable changes = new Hashtable( );
            findChanges(prev, item, changes);
            if ( changes.size() > 0 ) {
                controller.getModelEvents().itemUpdated(modelName, item, changes, updateMode);
            }
        }
        // if multiple then fail
        else {
            throw new ModelContentException(rowCount + " rows in " + modelName + " with the same id");
        }
    }

    @Override
    public synchronized void deleteModelItem(String modelName, String id) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        // check model size
        if ( modelSize(modelName) > 0 ) {

            // get id field name
            String idField = getModelSpecification(modelName).get("IdField").toString();

            // create delete statement
            StringBuilder delete = new StringBuilder("DELETE FROM ");
            delete.append(modelName);
            delete.append(" WHERE ");
            delete.append(idField);
            delete.append("=?;");

            // create arg list
            Vector args = new Vector( );
            args.add(id);

            // get current item
            Hashtable item = getModelItem(modelName, id);

            // if available delete it
            if ( item != null ) {

                db.beginTransaction();

                try {
                    db.writeCommand(delete.toString(), args);

                    // clear all related submodels
                    clearSubModels(modelName, id);

                    // mark item as cleared
                    markAsSynced(modelName, id);

                    // commit transaction
                    db.commitTransaction();

                    // send event
                    controller.getModelEvents().itemDeleted(modelName, item);

                } catch (GeneralDatabaseException e) {
                    db.rollbackTransation();
                    throw e;
                } catch (QueryExecutionException e) {
                    db.rollbackTransation();
                    throw e;
                }
            }
        }
    }

    @Override
    public synchronized Vector getModelIdentifiers(String modelName) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        Vector vector;
        // check model size
        if ( modelSize(modelName) > 0 ) {
            // get id field name
            String idField = getModelSpecification(modelName).get("IdField").toString();

            // define result list
            vector = new Vector( );

            Vector results = db.query( "SELECT " + idField + " FROM " + modelName, null);
            for ( int i = 0; i < results.size(); i++ ) {
                Hashtable curr = (Hashtable)results.elementAt(i);
                vector.add(curr.get(idField));
            }
        } else {
            vector = new Vector( );
        }
        return vector;
    }

    @Override
    public synchronized Vector getModelContents( String modelName) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        Vector results = new Vector( );

        Vector ids = getModelIdentifiers( modelName );
        for ( int i = 0; i < ids.size(); i++ ) {
            Hashtable item = getModelItem(modelName, ids.elementAt(i).toString());
            if ( item != null  ) {
                results.add(item);
            }
        }

        return results;
    }

    @Override
    public synchronized Hashtable getModelItem( String modelName, String id) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        // if model is empty return null
        Hashtable model;
        if ( modelSize(modelName) == 0 ) {
            model = null;
        } else {

            // get id field name
            String idField = getModelSpecification(modelName).get("IdField").toString();

            // create arg list
            Vector args = new Vector( );
            args.add(id);

            Vector results = db.query( "SELECT * FROM " + modelName + " WHERE " + idField + "=?", args);
            // if one row found then go ahead
            if ( results.size() == 0 ) {
                model = null;
            } else if ( results.size() != 1 ) {
                throw new ModelContentException("Multiple rows with this id in " + modelName);
            } else {
                // store value
                model = (Hashtable)results.firstElement();
                // get all subs models for item
                args.removeAllElements();
                args.add(modelName);
                args.add(id);
                results = db.query( SQL_SELECT_SUBMODELS, args);
                if ( results.size() > 0 ) {
                    for ( int i = 0; i < results.size(); i++ ) {
                        // get sub model
                        Hashtable submodel = (Hashtable)results.elementAt(i);
                        // get name
                        String subModelName = submodel.get("SubModelName").toString();
                        // find out type from the placeholder value in the model row
                        String subModelType = model.get(subModelName).toString();
                        // convert json into object
                        Object content;
                        if ( subModelType.compareTo("subVector") == 0 ) {
                            try {
                                content = JSONConverter.convertFromJSONArray(submodel.get("Content").toString());
                            } catch (JSONException e) {
                                throw new ModelContentException("Unable to convert JSON array", e );
                            }
                        } else if ( subModelType.compareTo("subHashtable") == 0 ) {
                            try {
                                content = JSONConverter.convertFromJSONObject(submodel.get("Content").toString());
                            } catch (JSONException e) {
                                throw new ModelContentException("Unable to convert JSON object", e );
                            }
                        } else {
                            throw new ModelContentException("Sub model type " + subModelType + " is not recognised");
                        }
                        model.put( subModelName, content );
                    }
                }
            }
        }

        // return
        return model;
    }

    @Override
    public Vector queryModel(String modelName, Hashtable clause) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        Vector modelItems;
        // check model exists
        if ( modelSize(modelName) == 0 ) {
            modelItems = null;
        }
        // get all
        else if ( clause == null ) {
            modelItems = getModelContents( modelName );
        }
        // execute query
        else {

            // get spec
            Hashtable spec = getModelSpecification(modelName);

            // get id field
            String idField = spec.get("IdField").toString();

            // vars
            String distinctField = "";

            // create sql query text
            StringBuilder sb = new StringBuilder("SELECT ");

            // bound values for the where clause
            Vector queryArgs = new Vector( );

            // check for select distinct
            if ( clause.containsKey("distinct") ) {
                Vector distinct = (Vector)clause.get("distinct");
                sb.append("distinct(");
                Enumeration iterDist = distinct.elements();
                while ( iterDist.hasMoreElements() ) {
                    // get next match
                    Hashtable fieldDistinct = (Hashtable)iterDist.nextElement();
                    // get field name
                    distinctField = fieldDistinct.get("field").toString();
                    // append
                    sb.append(distinctField);
                    // check for more and append junction
                    if (iterDist.hasMoreElements() ) {
                        sb.append(", ");
                    }
                }
                sb.append(")");
            }
            // if not distinct then do select fields
            else  if ( clause.containsKey("select") ) {
                // add field names
                Vector select = (Vector)clause.get("select");
                Enumeration iterSel = select.elements();
                while ( iterSel.hasMoreElements() ) {
                    // get next match
                    Hashtable fieldSel = (Hashtable)iterSel.nextElement();
                    // get field name
                    String selField = fieldSel.get("field").toString();
                    // append
                    sb.append(selField);
                    // check for more and append junction
                    if (iterSel.hasMoreElements() ) {
                        sb.append(", ");
                    }
                }
            }
            // just do select id field
            else {
                // just select id
                sb.append(idField);
            }
            // add from
            sb.append(" FROM ");
            sb.append(modelName);

            // add match fields
            if ( clause.containsKey("where")) {
                Vector where = (Vector)clause.get("where");

                if ( where.size() > 0 ) {
                    // add begin of predicats
                    sb.append(" WHERE ");

                    // append predicats
                    Enumeration iter = where.elements();
                    while ( iter.hasMoreElements() ) {

                        // get next match
                        Hashtable fieldMatch = (Hashtable)iter.nextElement();
                        // get field name
                        String fieldName = fieldMatch.get("field").toString();
                        // get comparitor
                        String comparitor = fieldMatch.get("comparitor").toString();
                        // get value
                        String fieldVal = fieldMatch.get("value").toString();
                        // append part, binding the value as a parameter
                        sb.append(fieldName);
                        sb.append(" ");
                        sb.append(comparitor);
                        sb.append(" ");
                        sb.append("?");
                        queryArgs.add(fieldVal);
                        // check for more and append junction
                        if (iter.hasMoreElements() ) {
                            sb.append(" AND ");
                        }
                    }
                }
            }
            // check for group by
            if ( clause.containsKey("groupby")) {
                sb.append(" GROUP BY ");
                sb.append(clause.get("groupby").toString());
            }
            // check for order
            if ( clause.containsKey("order")) {
                Hashtable order = (Hashtable)clause.get("order");

                if ( order.size() > 0 ) {
                    // add begin of ordering
                    sb.append(" ORDER BY ");

                    // append ordering
                    Enumeration iter = order.keys();
                    while ( iter.hasMoreElements() ) {
                        // get the field name
                        String fieldName = iter.nextElement().toString();
                        // get the ordering
                        String fieldOrder = order.get(fieldName).toString();
                        // append part
                        sb.append(fieldName);
                        sb.append(' ');
                        sb.append(fieldOrder);
                        // check for more and append junction
                        if (iter.hasMoreElements() ) {
                            sb.append(", ");
                        }
                    }
                }
            }

            // check for limit
            if ( clause.containsKey("count")) {
                sb.append(" LIMIT ");
                sb.append(clause.get("count").toString());
            }

            // close statement
            sb.append(';');

            // execute
            Vector results = db.query( sb.toString(), queryArgs.isEmpty() ? null : queryArgs);
            if ( results.size() == 0 ) {
                modelItems = new Vector( );
            } else {
                modelItems = new Vector( );
                int resultSize = results.size();
                if ( clause.containsKey("distinct")) {
                    for ( int i = 0; i < resultSize; i++ ) {
                        modelItems.add(((Hashtable)results.elementAt(i)).get(distinctField));
                    }
                }
                else if ( clause.containsKey("groupby")) {
                    for ( int i = 0; i < resultSize; i++ ) {
                        Hashtable row = (Hashtable)results.elementAt(i);
                        modelItems.add(row);
                    }
                } else {
                    for ( int i = 0; i < resultSize; i++ ) {
                        String idVal = ((Hashtable)results.elementAt(i)).get(idField).toString();
                        modelItems.add(getModelItem(modelName, idVal));
                    }
                }
            }
        }
        return modelItems;
    }

    @Override
    public synchronized int modelSize( String modelName ) {
        // create query
        int size = 0;
        StringBuilder query = new StringBuilder("SELECT count(*) AS fieldcount FROM ");
        query.append(modelName);
        try {
            Vector result = db.query( query.toString(), null);

            if ( result.size() == 1 ) {
                // cast result to Hashtable
                Hashtable resultSet = (Hashtable)result.firstElement();
                // get number of rows
                size = Integer.parseInt(resultSet.get("fieldcount").toString());
            }
        } catch (Exception ex) {
            // a missing table counts as an empty model
        }
        return size;
    }

    private void executeSimpleModelInsert(String modelName, Hashtable item, String itemId, int updateMode) throws GeneralDatabaseException, QueryExecutionException {
        // create insert statements
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(modelName);
        sb.append('(');
        Vector args = new Vector( );
        StringBuilder values = new StringBuilder();
        Enumeration keys = item.keys();
        while ( keys.hasMoreElements() ) {
            String next = keys.nextElement().toString();
            sb.append(next);
            values.append('?');
            args.add(item.get(next));
            if ( keys.hasMoreElements() ) {
                sb.append(',');
                values.append(',');
            }
        }
        sb.append(") VALUES(");
        sb.append(values);
        sb.append(");");

        // mode 1 writes only, mode 0 also records the client update
        if ( updateMode == UPDATEMODE_SERVER ){
            db.writeCommand(sb.toString(), args);
        } else if ( updateMode == UPDATEMODE_CLIENT ) {
            try {
                db.beginTransaction();
                db.writeCommand(sb.toString(), args);
                setClientUpdated(modelName, itemId);
                db.commitTransaction();
            } catch (GeneralDatabaseException e) {
                db.rollbackTransation();
                throw e;
            } catch (QueryExecutionException e) {
                db.rollbackTransation();
                throw e;
            }
        }
    }

    private void executeSimpleModelUpdate(String modelName, String idField, Hashtable item, int updateMode) throws GeneralDatabaseException, QueryExecutionException {

        // create update statement
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(modelName);
        sb.append(" SET ");
        Vector args = new Vector( );
        Enumeration keys = item.keys();
        while ( keys.hasMoreElements() ) {
            String fieldName = keys.nextElement().toString();
            sb.append(fieldName);
            sb.append("=?");
            // add simple argument
            args.add(item.get(fieldName));
            // a plain value replaces any sub model the field held
            clearSubModel(modelName, item.get(idField).toString(), fieldName);
            if ( keys.hasMoreElements() ) {
                sb.append(',');
            }
        }
        String idValue = item.get(idField).toString();;
        sb.append(" WHERE ");
        sb.append(idField);
        sb.append("=?;");
        args.add(idValue);

        // mode 1 writes only, mode 0 also records the client update
        if ( updateMode == UPDATEMODE_SERVER ){
            db.writeCommand(sb.toString(), args);
        } else if ( updateMode == UPDATEMODE_CLIENT ) {
            try {
                db.beginTransaction();
                db.writeCommand(sb.toString(), args);
                setClientUpdated(modelName, idValue);
                db.commitTransaction();
            } catch (GeneralDatabaseException e) {
                db.rollbackTransation();
                throw e;
            } catch (QueryExecutionException e) {
                db.rollbackTransation();
                throw e;
            }
        }
    }

    private void executeComplexModelInsert(String modelName, Hashtable item, String parentId, int updateMode) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        db.beginTransaction();

        try {
            // clear all sub models just in case
            clearSubModels(modelName, parentId);

            // create insert statements
            StringBuffer sb = new StringBuffer();
            sb.append("INSERT INTO ");
            sb.append(modelName);
            sb.append('(');
            Vector args = new Vector( );
            StringBuffer values = new StringBuffer();
            Enumeration keys = item.keys();
            while ( keys.hasMoreElements() ) {
                // this is the field name
                String next = keys.nextElement().toString();
                // append the field name
                sb.append(next);
                // append a place holder
                values.append('?');
                // get value
                Object value = item.get(next);
                // if sub item is a vector or hashtable then add to sub model
                if ( value instanceof Vector
                        || value instanceof Hashtable )
                {
                    // check if vector or hashtable and mark the placeholder value
                    if ( value instanceof Vector ) {
                        // add the flag for vector sub model value
                        args.add("subVector");
                    } else if ( value instanceof Hashtable ) {
                        // add the flag for hashtable sub model value
                        args.add("subHashtable");
                    }
                    // we need to convert this value into a JSON string and add to sub models
                    try {
                        setSubModel(next, modelName, parentId, JSONConverter.toJSONString(value));
                    } catch (JSONException e) {
                        throw new ModelContentException("Unable to convert sub model to JSON", e );
                    }
                }
                // else we can just add the value
                else {
                    // add simple argument
                    args.add(value);
                }
                if ( keys.hasMoreElements() ) {
                    sb.append(',');
                    values.append(',');
                }
            }
            sb.append(") VALUES(");
            sb.append(values);
            sb.append(");");
            db.writeCommand(sb.toString(), args);

            // in mode 0 we need to mark the update
            if (updateMode == UPDATEMODE_CLIENT) {
                setClientUpdated(modelName, parentId);
            }

            // commit transaction
            db.commitTransaction();

        } catch (GeneralDatabaseException e) {
            db.rollbackTransation();
            throw e;
        } catch (QueryExecutionException e) {
            db.rollbackTransation();
            throw e;
        }
    }

    private void executeComplexModelUpdate(String modelName, String idField, Hashtable item, int updateMode) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {

        // get the parent id
        String parentId = item.get(idField).toString();

        db.beginTransaction();

        try {
            // create update statement
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ");
            sb.append(modelName);
            sb.append(" SET ");
            Vector args = new Vector( );
            Enumeration keys = item.keys();
            while ( keys.hasMoreElements() ) {
                // this is the field name
                String fieldName = keys.nextElement().toString();
                // append the field name
                sb.append(fieldName);
                // append a place holder
                sb.append("=?");
                // get value
                Object value = item.get(fieldName);
                // if sub item is a vector or hashtable then add to sub model
                if ( value instanceof Vector
                        || value instanceof Hashtable )
                {
                    // check if vector or hashtable and mark the placeholder value
                    if ( value instanceof Vector ) {
                        // add the flag for vector sub model value
                        args.add("subVector");
                    } else if ( value instanceof Hashtable ) {
                        // add the flag for hashtable sub model value
                        args.add("subHashtable");
                    }
                    // we need to clear out the existing sub model data if any
                    clearSubModel(modelName, parentId, fieldName);
                    // we need to convert this value into a JSON string and add to sub models
                    try {
                        setSubModel(fieldName, modelName, parentId, JSONConverter.toJSONString(value));
                    } catch (JSONException e) {
                        throw new ModelContentException("Unable to convert sub model to JSON", e );
                    }

                }
                // else we can just add the value
                else {
                    // add simple argument
                    args.add(item.get(fieldName));
                    // a plain value replaces any sub model the field held
                    clearSubModel(modelName, parentId, fieldName);
                }
                if ( keys.hasMoreElements() ) {
                    sb.append(',');
                }
            }
            sb.append(" WHERE ");
            sb.append(idField);
            sb.append("=?;");
            args.add(parentId);
            db.writeCommand(sb.toString(), args);

            // in mode 0 we need to mark the update
            if (updateMode == UPDATEMODE_CLIENT) {
                setClientUpdated(modelName, parentId);
            }

            // commit transaction
            db.commitTransaction();

        } catch (GeneralDatabaseException e) {
            db.rollbackTransation();
            throw e;
        } catch (QueryExecutionException e) {
            db.rollbackTransation();
            throw e;
        }
    }

    private void clearSubModels(String parentModel, String parentId) throws GeneralDatabaseException, QueryExecutionException {
        // create args list
        Vector args = new Vector( );
        args.add(parentModel);
        args.add(parentId);

        // execute
        db.writeCommand(SQL_DELETE_SUBMODELS, args);
    }

    private void clearSubModel(String parentModel, String parentId, String subModelName) throws GeneralDatabaseException, QueryExecutionException {
        // create args list
        Vector args = new Vector( );
        args.add(parentModel);
        args.add(parentId);
        args.add(subModelName);

        // execute
        db.writeCommand(SQL_DELETE_SUBMODEL, args);
    }

    private void setSubModel(String subModelName, String parentModel, String parentId, String content) throws GeneralDatabaseException, QueryExecutionException {
        // create args list
        Vector args = new Vector( );
        args.add(subModelName);
        args.add(parentModel);
        args.add(parentId);
        args.add(content);

        // execute
        db.writeCommand(SQL_INSERT_SUBMODEL, args);
    }

    @Override
    protected void setClientUpdated(String modelName, String id) throws GeneralDatabaseException, QueryExecutionException {

        // create insert statement
        Vector args = new Vector( );
        args.add(modelName);
        args.add(id);
        args.add(Long.toString(System.currentTimeMillis()));

        // remove existing record if any to make sure only one
        markAsSynced(modelName, id);

        // check if we have last location
        Hashtable location = getLastKnownLocation();
        if ( location == null ) {
            // insert without location
            db.writeCommand(SQL_INSERT_CLIENTMODELUPDATE, args);
        } else {
            // push location into args
            args.add(location.get("LocLat"));
            args.add(location.get("LocLng"));
            args.add(location.get("LocTs"));
            args.add(location.get("LocSpd"));
            args.add(location.get("LocHdg"));
            args.add(location.get("LocAlt"));
            // insert with location
            db.writeCommand(SQL_INSERT_CLIENTMODELUPDATEWITHLOCATION, args);
        }

    }

    @Override
    public Hashtable lastClientUpdate(String modelName, String id) throws GeneralDatabaseException, QueryExecutionException {

        // create arg list
        Vector args = new Vector( );
        args.add(modelName);
        args.add(id);

        // execute SQL
        Vector results = db.query( SQL_SELECT_CLIENTMODELUPDATEEXISTS, args);
        return results.size() > 0 ? (Hashtable)results.firstElement() : null;
    }

    public synchronized Vector getClientUpdates(String modelName) throws GeneralDatabaseException, QueryExecutionException {

        // create arg list
        Vector args = new Vector( );
        args.add(modelName);

        // execute SQL
        Vector results = db.query( SQL_SELECT_CLIENTMODELUPDATES, args);
        if ( results.size() > 0 ) {
            Vector vector = new Vector();
            Enumeration e = results.elements();
            while ( e.hasMoreElements() ) {
                vector.add(((Hashtable)e.nextElement()).get("IdValue"));
            }
            return vector;
        } else {
            return new Vector( );
        }
    }

    @Override
    public synchronized void markAsSynced(String modelName, String id) throws GeneralDatabaseException, QueryExecutionException {

        // create arg list
        Vector args = new Vector( );
        args.add(modelName);
        args.add(id);

        // execute delete
        db.writeCommand(SQL_DELETE_CLIENTMODELUPDATE, args);
    }

    private void findChanges(Hashtable previous, Hashtable current, Hashtable changes ) {
        // iterate over previous fields and find new or different
        Enumeration prevKeys = previous.keys();
        while ( prevKeys.hasMoreElements() ) {
            // get field name
            String prevKey = prevKeys.nextElement().toString();
            // get previous value
            Object prevVal = previous.get(prevKey);
            // if current contains key
            if ( current.containsKey( prevKey ) ) {
                // check if field values are different
                if ( fieldsDifferent(prevVal, current.get(prevKey)) ) {
                    changes.put(prevKey, current.get(prevKey));
                }
            }
        }
        // iterate over current looking for any not in previous
        Enumeration currKeys = current.keys();
        while ( currKeys.hasMoreElements() ) {
            String currKey = currKeys.nextElement().toString();
            if ( !previous.containsKey( currKey )
                && !changes.containsKey(currKey)){
                changes.put(currKey, current.get(currKey));
            }
        }
    }

    private boolean fieldsDifferent(Object previous, Object current) {
        // if strings
        if ( previous instanceof String
                &&  current instanceof String ) {
            String prev = previous.toString();
            String curr = current.toString();
            if ( prev.compareTo(curr) != 0 ) {
                return true;
            }
            // if both are vectors
        } else if ( previous instanceof Vector
                    &&  current instanceof Vector ){
            Vector prev = (Vector)previous;
            Vector curr = (Vector)current;
            if ( prev.size() != curr.size() ) {
                return true;
            } else {
                for ( int i = 0; i < prev.size(); i++) {
                    if ( fieldsDifferent(prev.elementAt(i), curr.elementAt(i))) {
                        return true;
                    }
                }
            }
            // if both hashtables
        } else if ( previous instanceof Hashtable
                    &&  current instanceof Hashtable ){
            Hashtable prev = (Hashtable)previous;
            Hashtable curr = (Hashtable)current;
            if ( prev.size() != curr.size() ) {
                return true;
            } else {
                // compare current with previous
                Enumeration prevKeys = prev.keys();
                while ( prevKeys.hasMoreElements() ) {
                    Object key = prevKeys.nextElement();
                    if ( curr.containsKey(key)
                        && fieldsDifferent(prev.get(key), curr.get(key)) == false
                       ) {
                        // its ok
                    } else {
                        return true;
                    }
                }
                // compare previous with current
                Enumeration currKeys = curr.keys();
                while ( currKeys.hasMoreElements() ) {
                    Object key = currKeys.nextElement();
                    if ( prev.containsKey(key) ) {
                        // its ok
                    } else {
                        return true;
                    }
                }
            }
            // if both numbers (a whole number comes back from a sub model's JSON without its ".0")
        } else if ( previous instanceof Number
                    &&  current instanceof Number ){
            if ( ((Number)previous).doubleValue() != ((Number)current).doubleValue() ) {
                return true;
            }
            // a changed type, or other values (a number or boolean against the text the store keeps)
        } else if ( previous instanceof Vector || previous instanceof Hashtable
                    || current instanceof Vector || current instanceof Hashtable
                    || String.valueOf(previous).compareTo(String.valueOf(current)) != 0 ) {
            return true;
        }
        return false;
    }

    @Override
    public Hashtable getLastKnownLocation() throws GeneralDatabaseException, QueryExecutionException{

        // execute query
        Vector results = db.query( SQL_SELECT_LASTLOCATION, null);
        return results.size() == 1 ? (Hashtable)results.firstElement() : null;
    }

    @Override
    public String getListenerName() {
        return this.getClass().getName();
    }

    @Override
    public void onGpsStartup( ) {
    }

    @Override
    public void onGpsShutdown( ) {
    }

    @Override
    public void onStartedMoving( ) {
    }

    @Override
    public void onStoppedMoving( ) {
    }

    @Override
    public synchronized void onLocationUpdated(double latitude, double longitude, long timestamp, float speed, float heading, double altitude) {
        // store last location in database
        try {
            this.db.beginTransaction();
            // remove other location from
            this.db.writeCommand(SQL_DELETE_LOCATIONS, null);
            // insert new location
            Vector args = new Vector( );
            args.add(Double.toString(latitude));
            args.add(Double.toString(longitude));
            args.add(Long.toString(timestamp));
            args.add(Float.toString(speed));
            args.add(Float.toString(heading));
            args.add(Double.toString(altitude));
            this.db.writeCommand(SQL_INSERT_LOCATION, args);
            // commit
            this.db.commitTransaction();
        } catch (Exception e) {
            try {
                this.db.rollbackTransation();
            } catch (GeneralDatabaseException cde) {
                // ignore
            }
            Hooks.getInstance().e("Failed to store location in database", e);
        }
    }
}
