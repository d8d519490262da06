// Stand-in MongoDB backend: mongo-java-server's in-memory backend plus the mapReduce command, run on Nashorn.
package standin;

import com.alibaba.fastjson.JSON;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory MongoDB backend that also answers the mapReduce command: the query selects the
 * documents, map emits per document, reduce runs on each key with more than one value (as MongoDB
 * does), then finalize; the output is inline or replaces the named collection.
 */
public class MapReduceMemoryBackend extends MemoryBackend {

    /** Collects the emits, groups them by key and runs reduce and finalize. */
    private static final String MAP_REDUCE_JS = ""
            + "var emitted;\n"
            + "function emit(key, value) { emitted.push({key: key, value: value}); }\n"
            + "function mapReduce(docs, map, reduce, finalize) {\n"
            + "    emitted = [];\n"
            + "    var input = JSON.parse(docs);\n"
            + "    for (var i = 0; i < input.length; i++) { map.call(input[i]); }\n"
            + "    var groups = {}, ids = [];\n"
            + "    for (var e = 0; e < emitted.length; e++) {\n"
            + "        var id = JSON.stringify(emitted[e].key);\n"
            + "        if (!groups.hasOwnProperty(id)) { groups[id] = {key: emitted[e].key, values: []}; ids.push(id); }\n"
            + "        groups[id].values.push(emitted[e].value);\n"
            + "    }\n"
            + "    var results = [], reduces = 0;\n"
            + "    for (var g = 0; g < ids.length; g++) {\n"
            + "        var group = groups[ids[g]];\n"
            + "        var value = group.values[0];\n"
            + "        if (group.values.length > 1) { value = reduce(group.key, group.values); reduces++; }\n"
            + "        if (finalize) { value = finalize(group.key, value); }\n"
            + "        results.push({_id: group.key, value: value});\n"
            + "    }\n"
            + "    return {results: results, emit: emitted.length, reduce: reduces};\n"
            + "}\n";

    /** One engine, used by one mapReduce at a time. */
    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

    public MapReduceMemoryBackend() {
        try {
            engine.eval(MAP_REDUCE_JS);
        } catch (ScriptException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new MapReduceDatabase(databaseName);
    }

    private class MapReduceDatabase extends MemoryDatabase {

        MapReduceDatabase(String databaseName) {
            super(databaseName, getCursorRegistry());
        }

        @Override
        public Document handleCommand(Channel channel, String command, Document query,
                                      DatabaseResolver databaseResolver, Oplog oplog) {
            if (!"mapReduce".equalsIgnoreCase(command)) {
                return super.handleCommand(channel, command, query, databaseResolver, oplog);
            }
            long start = System.currentTimeMillis();
            MongoCollection<?> collection = resolveCollection((String) query.get(command), false);
            // Only the query option selects the input here. The sort, limit and scope options that
            // MongoDB applies to mapReduce are ignored, as is everything else in the command
            // besides map, reduce, finalize and out.
            Document filter = query.containsKey("query") ? (Document) query.get("query") : new Document();
            List<Document> docs = new ArrayList<>();
            if (collection != null) {
                collection.handleQuery(filter).forEach(docs::add);
            }

            ScriptObjectMirror answer;
            synchronized (engine) {
                try {
                    // The documents reach map as fastjson text read back with JSON.parse. BSON
                    // dates therefore arrive as plain JSON values, never as the JavaScript Date
                    // objects that MongoDB hands to map.
                    answer = (ScriptObjectMirror) ((Invocable) engine).invokeFunction("mapReduce",
                            JSON.toJSONString(docs), function(query.get("map")), function(query.get("reduce")),
                            query.get("finalize") == null ? null : function(query.get("finalize")));
                } catch (ScriptException | NoSuchMethodException e) {
                    throw new MongoServerException("mapReduce failed: " + e.getMessage(), e);
                }
            }
            @SuppressWarnings("unchecked")
            List<Document> results = (List<Document>) toJava(answer.get("results"));

            Document response = new Document();
            Object out = query.get("out");
            if (out instanceof Document && ((Document) out).containsKey("inline")) {
                response.put("results", results);
            } else {
                Object target = out instanceof Document ? ((Document) out).get("replace") : out;
                if (!(target instanceof String)) {
                    // MongoDB accepts the merge and reduce output actions, but here they end in
                    // this error. A db given together with replace is ignored rather than used.
                    throw new MongoServerException("mapReduce: only inline and replace output are supported");
                }
                if (resolveCollection((String) target, false) != null) {
                    dropCollection((String) target, oplog);
                }
                resolveOrCreateCollection((String) target).insertDocuments(results, true);
                response.put("result", target);
            }
            response.put("timeMillis", (int) (System.currentTimeMillis() - start));
            response.put("counts", new Document("input", docs.size())
                    .append("emit", ((Number) answer.get("emit")).intValue())
                    .append("reduce", ((Number) answer.get("reduce")).intValue())
                    .append("output", results.size()));
            response.put("ok", 1.0);
            return response;
        }

        private Object function(Object code) throws ScriptException {
            String text = code instanceof BsonJavaScript ? ((BsonJavaScript) code).getCode() : String.valueOf(code);
            return engine.eval("(" + text + ")");
        }
    }

    /** JavaScript values to BSON values; numbers become doubles, as in MongoDB's JavaScript. */
    private static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>();
                mirror.values().forEach(item -> list.add(toJava(item)));
                return list;
            }
            Document doc = new Document();
            mirror.keySet().forEach(key -> doc.put(key, toJava(mirror.get(key))));
            return doc;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return ScriptObjectMirror.isUndefined(value) ? null : value;
    }
}
