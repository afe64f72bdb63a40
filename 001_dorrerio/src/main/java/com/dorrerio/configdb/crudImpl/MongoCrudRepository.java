package com.dorrerio.configdb.crudImpl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * CrudRepository over MongoDB, at the address of DBManagerFactory's setting.
 *
 * <p>Every caller passes the collection first and the database as the last String, whatever names
 * the abstract class gives; only update(collection, db, filter, update) and
 * insertManyDocumentsTimeSeries put the database second and third. A null database is the default
 * one. Methods no caller uses follow the same rule, their other parameters in the abstract class's
 * order.
 *
 * <p>Documents come back as json-simple objects all the way down: nested documents as JSONObject,
 * arrays as JSONArray, ObjectIds as their hex string, dates as ISO instants and 32-bit integers as
 * Long, as json-simple's parser gives them. An id given as a string matches both that string and
 * the ObjectId it spells, so a document read here can be saved back by its _id. Operations that
 * answer a JSONObject report a failure in it ({"status": false, "message": ...}); the others throw.
 */
@SuppressWarnings("unchecked")
public class MongoCrudRepository extends CrudRepository {

    public MongoCrudRepository() {
    }

    @Override
    public JSONObject count(String collection, String db) {
        return outcome(() -> status(true, "count", collection(collection, db).countDocuments()));
    }

    /**
     * Inserts the document, or replaces the stored one that has its _id.
     */
    @Override
    public JSONObject insert(String collection, String json, String db) {
        return outcome(() -> status(true, "_id", save(collection(collection, db), parse(json))));
    }

    /**
     * Sets the fields of changedProperties on the documents whose filterBy equals filterValue and
     * that match query; with setupAndUiProcess a missing document is created.
     */
    @Override
    public JSONObject updateByProperty(String collection, String filterBy, String filterValue, String query,
            String changedProperties, String db, boolean setupAndUiProcess) {
        return outcome(() -> updated(collection(collection, db).updateMany(
                Filters.and(filter(new Document(filterBy, filterValue)), filter(parse(query))),
                new Document("$set", parse(changedProperties)),
                new UpdateOptions().upsert(setupAndUiProcess))));
    }

    /**
     * Replaces the document of this id with the given one.
     */
    @Override
    public JSONObject update(String collection, String id, String json, String db) {
        return outcome(() -> {
            Document doc = parse(json);
            doc.remove("_id");
            return updated(collection(collection, db).replaceOne(idFilter(id), doc));
        });
    }

    /**
     * Updates the documents the filter matches. An update of bare fields sets those fields; one
     * whose first key is an operator ($set, $inc, ...) is applied as it is. The answer holds
     * matchedCount, modifiedCount and status (whether any document matched).
     */
    @Override
    public JSONObject update(String collection, String db, JSONObject filter, JSONObject update) {
        return outcome(() -> updated(collection(collection, db).updateMany(filter(new Document(filter)),
                asUpdate(new Document(update)))));
    }

    /**
     * Sets the given fields on the document of this id.
     */
    @Override
    public JSONObject updatePropertiesById(String collection, String id, String json, String db) {
        return outcome(() -> updated(collection(collection, db).updateOne(idFilter(id),
                new Document("$set", parse(json)))));
    }

    /**
     * Deletes every document of the collection.
     */
    @Override
    public JSONObject delete(String collection, String db) {
        return outcome(() -> deleted(collection(collection, db).deleteMany(new Document())));
    }

    @Override
    public JSONObject deleteById(String collection, String id, String db) {
        return outcome(() -> deleted(collection(collection, db).deleteOne(idFilter(id))));
    }

    @Override
    public JSONObject deleteByFilter(String collection, String query, String db) {
        return outcome(() -> deleted(collection(collection, db).deleteMany(filter(parse(query)))));
    }

    @Override
    public JSONArray find(String collection, String db) {
        return toArray(collection(collection, db).find());
    }

    /**
     * Every document, with only the fields the projection names.
     */
    @Override
    public JSONArray find(String collection, String projection, String db) {
        return toArray(collection(collection, db).find().projection(parse(projection)));
    }

    /**
     * The document of this id, or null.
     */
    @Override
    public JSONObject findById(String collection, String id, String db) {
        return (JSONObject) toJson(collection(collection, db).find(idFilter(id)).first());
    }

    @Override
    public JSONObject findById(String collection, String id, String projection, String db) {
        return (JSONObject) toJson(collection(collection, db).find(idFilter(id)).projection(parse(projection)).first());
    }

    @Override
    public JSONArray findByFilter(String collection, String query, String db) {
        return toArray(collection(collection, db).find(filter(parse(query))));
    }

    @Override
    public JSONArray findByFilter(String collection, String query, String projection, String db) {
        return toArray(collection(collection, db).find(filter(parse(query))).projection(parse(projection)));
    }

    /**
     * Sorted by _id, descending for a sort of -1 and ascending for 1; skipAndLimit is "skip,limit".
     */
    @Override
    public JSONArray findByFilterSortLimit(String collection, String query, String projection, String skipAndLimit,
            Integer sort, String db) {
        String[] skipLimit = skipAndLimit.split(",");
        return toArray(collection(collection, db).find(filter(parse(query))).projection(parse(projection))
                .sort(new Document("_id", sort)).skip(Integer.parseInt(skipLimit[0].trim()))
                .limit(Integer.parseInt(skipLimit[1].trim())));
    }

    /**
     * Inserts each JSON document and answers their ids.
     */
    @Override
    public String[] insert(String collection, String[] docs, String db) {
        MongoCollection<Document> target = collection(collection, db);
        String[] ids = new String[docs.length];
        for (int i = 0; i < docs.length; i++) {
            ids[i] = save(target, parse(docs[i]));
        }
        return ids;
    }

    /**
     * Inserts the document, or replaces the stored one that has its _id, and answers its id.
     */
    @Override
    public String insert(String collection, JSONObject doc, String db) {
        return save(collection(collection, db), new Document(doc));
    }

    @Override
    public JSONObject insert(String collection, List<Map<String, Object>> docs, String db) throws Exception {
        List<Document> list = new ArrayList<>();
        docs.forEach(doc -> list.add(new Document(doc)));
        return insertMany(collection(collection, db), list);
    }

    /**
     * Every document without its _id.
     */
    @Override
    public JSONArray find_excludeId(String collection, String db) {
        return toArray(collection(collection, db).find().projection(Projections.excludeId()));
    }

    @Override
    public JSONArray findLimit(String collection, Integer limit, String db) {
        return toArray(collection(collection, db).find().limit(limit));
    }

    /**
     * The documents the filter matches, ordered by the sort document.
     */
    @Override
    public JSONArray findSort(String collection, String sort, String query, String db) {
        return toArray(collection(collection, db).find(filter(parse(query))).sort(parse(sort)));
    }

    /**
     * With generateWhere the fields document is the filter, otherwise the projection; at most
     * limit documents (none for 0), ordered by the sort document.
     */
    @Override
    public JSONArray find(String collection, String fields, String sort, Integer limit, boolean generateWhere,
            String db) throws Exception {
        MongoCollection<Document> source = collection(collection, db);
        FindIterable<Document> found = generateWhere ? source.find(filter(parse(fields)))
                : source.find().projection(parse(fields));
        return toArray(found.sort(parse(sort)).limit(limit == null ? 0 : limit));
    }

    /**
     * The documents the type filter matches, ordered by the sort document, at most limit.
     */
    @Override
    public JSONArray findSortLimit(String collection, String type, String sort, Integer limit, String db) {
        return toArray(collection(collection, db).find(filter(parse(type))).sort(parse(sort)).limit(limit));
    }

    /**
     * As above, after skipping skip documents.
     */
    @Override
    public JSONArray findSortLimit(String collection, String type, String sort, Integer limit, Integer skip,
            String db) {
        return toArray(collection(collection, db).find(filter(parse(type))).sort(parse(sort)).skip(skip)
                .limit(limit));
    }

    /**
     * As above, with only the listed fields.
     */
    @Override
    public JSONArray findSortLimit(String collection, String type, String sort, Integer limit, Integer skip,
            String db, List<String> fields) {
        return toArray(collection(collection, db).find(filter(parse(type))).sort(parse(sort)).skip(skip)
                .limit(limit).projection(Projections.include(fields)));
    }

    @Override
    public String[] insert(String collection, JSONArray docs, String db) {
        MongoCollection<Document> target = collection(collection, db);
        String[] ids = new String[docs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = save(target, new Document((Map<String, Object>) docs.get(i)));
        }
        return ids;
    }

    /**
     * Deletes every document and answers how many there were.
     */
    @Override
    public String deleteAll(String collection, String db) {
        return String.valueOf(collection(collection, db).deleteMany(new Document()).getDeletedCount());
    }

    @Override
    public JSONObject deleteAll(String collection, List<String> ids, String db) {
        return outcome(() -> deleted(collection(collection, db).deleteMany(Filters.or(idFilters(ids)))));
    }

    @Override
    public boolean existsById(String collection, String id, String db) {
        return collection(collection, db).countDocuments(idFilter(id)) > 0;
    }

    /**
     * Sets the fields on the document of this id and answers the id, or null when none has it.
     */
    @Override
    public String update(String collection, String id, JSONObject fields, String db) {
        UpdateResult result = collection(collection, db).updateOne(idFilter(id), new Document("$set", new Document(fields)));
        return result.getMatchedCount() > 0 ? id : null;
    }

    /**
     * Sets the fields of docs[i] on the document of ids[i]; answers how many matched.
     */
    @Override
    public String update(String collection, String[] ids, JSONArray docs, String db) {
        MongoCollection<Document> target = collection(collection, db);
        long matched = 0;
        for (int i = 0; i < ids.length; i++) {
            matched += target.updateOne(idFilter(ids[i]),
                    new Document("$set", new Document((Map<String, Object>) docs.get(i)))).getMatchedCount();
        }
        return String.valueOf(matched);
    }

    /**
     * Sets the fields of the JSON docs[i] on the document of ids[i]; answers how many matched.
     */
    @Override
    public String update(String collection, String[] ids, String[] docs, String db) {
        MongoCollection<Document> target = collection(collection, db);
        long matched = 0;
        for (int i = 0; i < ids.length; i++) {
            matched += target.updateOne(idFilter(ids[i]), new Document("$set", parse(docs[i]))).getMatchedCount();
        }
        return String.valueOf(matched);
    }

    /**
     * Runs a pipeline given as a JSON array of stages.
     */
    @Override
    public JSONArray aggregate(String collection, String pipeline, String db) {
        return aggregate(collection, Document.parse("{\"p\":" + pipeline + "}").getList("p", Document.class), db);
    }

    @Override
    public JSONArray aggregate(String collection, List<Document> pipeline, String db) {
        return toArray(collection(collection, db).aggregate(pipeline));
    }

    /**
     * Sets fieldName to value on the documents of these ids.
     */
    @Override
    public JSONObject updateFieldWithEntityIds(String collection, String fieldName, List<String> ids, String value,
            String db) {
        return outcome(() -> updated(collection(collection, db).updateMany(Filters.or(idFilters(ids)),
                Updates.set(fieldName, value))));
    }

    /**
     * Pulls the id out of arrayField in every document.
     */
    @Override
    public JSONObject removeObjectIdFromArrayFieldInAllDocuments(String collection, String arrayField, String id,
            String db) {
        return outcome(() -> updated(collection(collection, db).updateMany(new Document(),
                Updates.pull(arrayField, ObjectId.isValid(id) ? new Document("$in", List.of(id, new ObjectId(id))) : id))));
    }

    /**
     * Every document as a JSON string.
     */
    @Override
    public String[] findAll(String collection, String db) {
        List<String> all = new ArrayList<>();
        for (Object doc : find(collection, db)) {
            all.add(((JSONObject) doc).toJSONString());
        }
        return all.toArray(new String[0]);
    }

    @Override
    public JSONArray findAllByID(String collection, List<String> ids, String db) {
        return toArray(collection(collection, db).find(Filters.or(idFilters(ids))));
    }

    /**
     * Drops the collection.
     */
    @Override
    public JSONObject deleteAndDrop(String collection, String db) {
        return outcome(() -> {
            collection(collection, db).drop();
            return status(true, "dropped", collection);
        });
    }

    /**
     * The id of the first document the filter matches, or null.
     */
    @Override
    public String getDocumentId(String collection, String query, String db) {
        Document doc = collection(collection, db).find(filter(parse(query))).projection(Projections.include("_id")).first();
        return doc == null ? null : idString(doc.get("_id"));
    }

    @Override
    public void bulkWrite(String collection, List<WriteModel<Document>> writes, String db)
            throws MongoBulkWriteException, Exception {
        collection(collection, db).bulkWrite(writes);
    }

    @Override
    public JSONObject insertManyDocuments(String collection, List<Document> docs, String db) {
        return outcome(() -> insertMany(collection(collection, db), docs));
    }

    @Override
    public JSONObject insertManyDocumentsTimeSeries(String collection, List<Document> docs, String db,
            String timeField, String metaField) {
        return outcome(() -> {
            MongoDatabase database = DBManagerFactory.getDBManagerInstance(db).getDBConnection();
            if (!database.listCollectionNames().into(new ArrayList<>()).contains(collection)) {
                try {
                    database.createCollection(collection, new CreateCollectionOptions()
                            .timeSeriesOptions(new TimeSeriesOptions(timeField).metaField(metaField)));
                } catch (MongoCommandException e) {
                    // another caller created it in between
                    if (e.getErrorCode() != 48) {
                        throw e;
                    }
                }
            }
            return insertMany(database.getCollection(collection), docs);
        });
    }

    @Override
    public JSONObject createCollection(String collection, String db) throws Exception {
        DBManagerFactory.getDBManagerInstance(db).getDBConnection().createCollection(collection);
        return status(true, "created", collection);
    }

    private static MongoCollection<Document> collection(String collection, String db) {
        return DBManagerFactory.getDBManagerInstance(db).getDBConnection().getCollection(collection);
    }

    /**
     * Inserts a document without _id, or one whose _id is new; a document whose _id is stored
     * already (in either form) replaces the stored one. Answers the id.
     */
    private static String save(MongoCollection<Document> target, Document doc) {
        Object id = doc.get("_id");
        if (id != null) {
            Document stored = target.find(idFilter(id)).projection(Projections.include("_id")).first();
            if (stored != null) {
                doc.put("_id", stored.get("_id"));
                target.replaceOne(Filters.eq("_id", stored.get("_id")), doc);
                return idString(stored.get("_id"));
            }
        }
        target.insertOne(doc);
        return idString(doc.get("_id"));
    }

    private static JSONObject insertMany(MongoCollection<Document> target, List<Document> docs) {
        if (!docs.isEmpty()) {
            target.insertMany(docs);
        }
        return status(true, "insertedCount", docs.size());
    }

    private static Document parse(String json) {
        return json == null || json.isBlank() ? new Document() : Document.parse(json);
    }

    /**
     * The filter as given, except that a string _id matches both forms of the id.
     */
    private static Bson filter(Document filter) {
        if (!(filter.get("_id") instanceof String)) {
            return filter;
        }
        Bson byId = idFilter(filter.remove("_id"));
        return filter.isEmpty() ? byId : Filters.and(filter, byId);
    }

    private static Bson idFilter(Object id) {
        if (id instanceof String && ObjectId.isValid((String) id)) {
            return Filters.in("_id", id, new ObjectId((String) id));
        }
        return Filters.eq("_id", id);
    }

    private static List<Bson> idFilters(List<String> ids) {
        List<Bson> filters = new ArrayList<>();
        ids.forEach(id -> filters.add(idFilter(id)));
        return filters;
    }

    /**
     * An update of bare fields becomes a $set of them; one that starts with an operator stays.
     */
    private static Document asUpdate(Document update) {
        return !update.isEmpty() && update.keySet().iterator().next().startsWith("$") ? update
                : new Document("$set", update);
    }

    private static String idString(Object id) {
        return id instanceof ObjectId ? ((ObjectId) id).toHexString() : String.valueOf(id);
    }

    private static JSONArray toArray(Iterable<Document> docs) {
        JSONArray array = new JSONArray();
        for (Document doc : docs) {
            array.add(toJson(doc));
        }
        return array;
    }

    /**
     * The json-simple form of a stored value (see the class comment).
     */
    static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            ((Map<?, ?>) value).forEach((key, field) -> object.put(String.valueOf(key), toJson(field)));
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof ObjectId) {
            return ((ObjectId) value).toHexString();
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant().toString();
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    private static JSONObject updated(UpdateResult result) {
        JSONObject answer = status(result.getMatchedCount() > 0 || result.getUpsertedId() != null, "matchedCount",
                result.getMatchedCount());
        answer.put("modifiedCount", result.getModifiedCount());
        return answer;
    }

    private static JSONObject deleted(DeleteResult result) {
        return status(true, "deletedCount", result.getDeletedCount());
    }

    private static JSONObject status(boolean status, String key, Object value) {
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        answer.put(key, value);
        return answer;
    }

    private static JSONObject outcome(Supplier<JSONObject> operation) {
        try {
            return operation.get();
        } catch (MongoException e) {
            return status(false, "message", e.getMessage());
        }
    }
}
