/*
 * Defines the storage operations callers use against a document database, plus a static factory
 * that hands out one shared implementation chosen by name. getInstance builds a
 * MongoCrudRepository on the first call with "MONGO" and returns that same object afterwards, so
 * every caller shares it. Each operation names the database and collection per call, so one
 * instance serves all databases. Results come back as json-simple objects or arrays, plain strings
 * or id arrays, depending on the overload. Some overloads take the collection before the document
 * and others after it.
 */
package com.dorrerio.configdb.crudFactory;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.model.WriteModel;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class CrudRepository
{
    /**
     * Holds the one shared implementation; stays null until a call to getInstance names a
     * supported repository.
     */
    private static CrudRepository crudRepository = null;

    /**
     * The name is only read while no instance exists: after getInstance("mongo") succeeds,
     * getInstance("other") still returns the Mongo repository. Any name other than MONGO, in any
     * letter case, creates nothing and gets null back, and a later call may still create the
     * instance. A null name throws NullPointerException, but only while no instance exists.
     */
    public static CrudRepository getInstance(String repoName)
    {
        if (crudRepository == null)
        {
            if (repoName.equalsIgnoreCase("MONGO"))
            {
                crudRepository = new MongoCrudRepository();
            }
        }
        return crudRepository;
    }
    
    
    
    public abstract JSONObject count(String db, String collection);

    /**
     * Argument order here is database, collection, then the document as a JSON string; the array,
     * JSONObject and list insert overloads below take the collection last.
     */
    public abstract JSONObject insert(String db, String collection, String doc);

    public abstract JSONObject updateByProperty(String db, String collection, String filterBy, String filterValue, String queryString, String changedPropertiesValue, boolean setupAndUiProcess);
    
    public abstract JSONObject update(String db, String collection, String idVal, String json);

    public abstract JSONObject update(String db, String collection,JSONObject qryString, JSONObject query);
    
    public abstract JSONObject updatePropertiesById(String db, String collection, String idVal, String json);

    public abstract JSONObject delete(String db, String table);

    public abstract JSONObject deleteById(String db, String table, String id);

    public abstract JSONObject deleteByFilter(String db, String collection, String query);

    public abstract JSONArray find(String db, String collection);
    
    public abstract JSONArray find(String db, String collection, String fieldVal);
    
    
    public abstract JSONObject findById(String db, String collection, String id);

    public abstract JSONObject findById(String db, String collection, String id, String projection);

    public abstract JSONArray findByFilter(String db, String collection, String query);

    public abstract JSONArray findByFilter(String db, String collection, String query, String projection);

    public abstract JSONArray findByFilterSortLimit(String db, String collection, String query, String projection, Integer sort, String skipAndLimit);

    public abstract String[] insert(String db, String[] doc, String collection);

    public abstract String insert(String db, JSONObject doc, String collection);

    public abstract JSONObject insert(String db, List<java.util.Map<String, Object>> datas, String collection) throws Exception;

    public abstract JSONArray find_excludeId(String db, String collection);

    public abstract JSONArray findLimit(String db, Integer limitinteger, String collection);

    public abstract JSONArray findSort(String db, String collection, String sort, String fieldValue);

    public abstract JSONArray find(String db, String collection, String fields, Integer limit, boolean generatewhere, String sort) throws Exception;

    public abstract JSONArray findSortLimit(String db, String collection, String type, Integer limit, String sort);

    public abstract JSONArray findSortLimit(String db, String collection, String type, Integer limit, Integer limit2, String sort);

    public abstract JSONArray findSortLimit(String db, String collection, String type, Integer limit, Integer limit2, String sort, List<String> list);

    public abstract String[] insert(String db, JSONArray jsonArray, String collection);

    public abstract String deleteAll(String db, String collection);

    public abstract JSONObject deleteAll(String db, List<String> ids, String collection);

    /**
     * Checks whether a document with the specified ID exists in the given collection.
     *
     * @param db       Name of the MongoDB database.
     * @param collection   Name of the MongoDB collection.
     * @param idValue  ID of the document to check.
     * @return         true if a document with the specified ID exists, false otherwise.
     */
    public abstract boolean existsById(String db, String collection, String idValue);

    /**
     * These update overloads return a String, unlike the JSONObject-returning updates above; the
     * array-based forms take the collection last.
     */
    public abstract String update(String db, String collection,JSONObject query, String docid);

    public abstract String update(String db, String[] list, JSONArray jsonArray, String collection);

    public abstract String update(String db, String[] list, String[] strings, String collection);
    
    public abstract JSONArray aggregate(String db, String collection, String query);
    
    /**
     * Unlike the string-query aggregate above, this takes a list of BSON Documents and puts the
     * collection last.
     */
    public abstract JSONArray aggregate(String db, List<Document> list, String collection);
    
    public abstract JSONObject updateFieldWithEntityIds(String db, String collection, List<String> ids, String fieldName, String value);
    
    public abstract JSONObject removeObjectIdFromArrayFieldInAllDocuments(String db, String collection, String arrayField, String id);
    
    public abstract String[] findAll(String db, String collection);

    public abstract  JSONArray findAllByID(String db, List<String> list, String collection);
    
    public abstract  JSONObject deleteAndDrop(String db, String collection);

    public abstract String getDocumentId(String db, String collection, String query);

    /**
     * Declares MongoBulkWriteException apart from Exception, so callers can catch a bulk write
     * failure on its own before the general case.
     */
    public abstract void bulkWrite(String db, List<WriteModel<Document>> ls, String collection) throws MongoBulkWriteException, Exception;
    
    /**
     * Takes ready-built BSON Documents with the collection last and declares no checked exception,
     * unlike the map-list insert.
     */
    public abstract JSONObject insertManyDocuments(String db, List<Document> docList, String collection);

    /**
     * Inserts into a time-series collection, which is created with these time and meta fields
     * when it does not exist yet.
     */
    public abstract JSONObject insertManyDocumentsTimeSeries(String collection, List<Document> docList, String db, String timeField, String metaField);
    
    /**
     * Declares a checked Exception, so callers must handle or rethrow it.
     */
    public abstract JSONObject createCollection(String db, String collection) throws Exception;
}
