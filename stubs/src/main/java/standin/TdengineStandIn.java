// Stand-in for TDengine's RESTful SQL endpoint (taosAdapter /rest/sql), answering SDS's TDengine statements from tables kept in memory.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.TdengineSql.Binary;
import standin.TdengineSql.Call;
import standin.TdengineSql.ColumnDef;
import standin.TdengineSql.ColumnRef;
import standin.TdengineSql.CreateDatabase;
import standin.TdengineSql.CreateStable;
import standin.TdengineSql.CreateTables;
import standin.TdengineSql.DropTables;
import standin.TdengineSql.Expr;
import standin.TdengineSql.InList;
import standin.TdengineSql.Insert;
import standin.TdengineSql.InsertPart;
import standin.TdengineSql.Item;
import standin.TdengineSql.Literal;
import standin.TdengineSql.Name;
import standin.TdengineSql.Not;
import standin.TdengineSql.Order;
import standin.TdengineSql.Select;
import standin.TdengineSql.Show;
import standin.TdengineSql.SqlError;
import standin.TdengineSql.Stmt;
import standin.TdengineSql.SubTable;
import standin.TdengineSql.Use;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Answers the POSTs of taos-jdbcdriver's RESTful connection (jdbc:TAOS-RS://): path
 * /rest/sql[/db], Basic auth root:taosdata, the statement as the body (prepared statements arrive
 * with their values written in). Replies as taosAdapter does, with HTTP 200:
 * {"code":0,"column_meta":[[name,type,length],...],"data":[[...],...],"rows":n}; a statement that
 * changes data answers a single affected_rows column; an error answers {"code":c,"desc":text} with
 * the last four hex digits of TDengine's code, e.g. 0x2662 "Table does not exist". Timestamps go
 * out as RFC 3339 with milliseconds. The database "sds" exists from the start.
 * <p>
 * The driver only posts here when the connection property batchfetch is false (true makes it use
 * the WebSocket endpoint instead), so the JDBC URL carries ?batchfetch=false.
 */
public class TdengineStandIn {

    private static final Logger logger = LoggerFactory.getLogger(TdengineStandIn.class);

    private static final String USER = "root";
    private static final String PASSWORD = "taosdata";
    /**
     * server_version() always answers this fixed text in this stub, whereas TDengine reports the
     * version of the server that is actually running.
     */
    private static final String SERVER_VERSION = "3.2.3.0";

    private static final int CODE_AUTH_FAILURE = 0x0357;
    private static final int CODE_DB_NOT_EXIST = 0x0388;
    private static final int CODE_DB_ALREADY_EXIST = 0x0386;
    private static final int CODE_TABLE_ALREADY_EXIST = 0x0362;
    private static final int CODE_DB_NOT_SPECIFIED = 0x2616;
    private static final int CODE_INVALID_COLUMN = 0x2602;
    private static final int CODE_TABLE_NOT_EXIST = 0x2662;
    private static final int CODE_VALUE_TOO_LONG = 0x2653;
    private static final int CODE_INVALID_VALUE = 0x2600;
    private static final int CODE_UNKNOWN = 0xFFFF;

    private static final String TBNAME = "tbname";
    private static final Set<String> AGGREGATES = Set.of("count", "avg", "sum", "max", "min", "first", "last");

    private static final DateTimeFormatter OUT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter IN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

    /**
     * Databases, super tables, sub tables and rows live only in these maps and are gone when the
     * process ends, unlike TDengine, which keeps them on disk across restarts.
     */
    private final Map<String, Database> databases = new HashMap<>();

    private TdengineStandIn() {
        // A fresh TDengine server has no user database, only its system ones, so this pre-made
        // database is something only the stub provides.
        databases.put("sds", new Database("sds"));
    }

    /**
     * Listens on 127.0.0.1:port.
     */
    public static TdengineStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TdengineStandIn standIn = new TdengineStandIn();
        server.createContext("/rest/sql", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        logger.info("TDengine stand-in listening on 127.0.0.1:{}", port);
        return standIn;
    }

    // ---------------------------------------------------------------- store

    private static final class Column {
        final String name;
        final String type;
        final int length;

        Column(String name, String type, int length) {
            this.name = name;
            this.type = type;
            this.length = length;
        }
    }

    private static final class Stable {
        final String name;
        final List<Column> columns = new ArrayList<>();
        final List<Column> tags = new ArrayList<>();

        Stable(String name) {
            this.name = name;
        }
    }

    private static final class Table {
        final String name;
        final Stable stable;
        final Object[] tags;
        /** Rows by timestamp: a row with a timestamp already there replaces it. */
        final TreeMap<Long, Object[]> rows = new TreeMap<>();

        Table(String name, Stable stable, Object[] tags) {
            this.name = name;
            this.stable = stable;
            this.tags = tags;
        }
    }

    private static final class Database {
        final String name;
        final Map<String, Stable> stables = new TreeMap<>();
        final Map<String, Table> tables = new TreeMap<>();

        Database(String name) {
            this.name = name;
        }
    }

    /** A statement's answer: columns and rows. */
    private static final class Result {
        final List<Column> columns;
        final List<Object[]> rows;

        Result(List<Column> columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    /** Rows to select from: the columns, and each row by lower-case column name. */
    private static final class Relation {
        final List<Column> columns = new ArrayList<>();
        /** The columns that * stands for. */
        final List<Column> star = new ArrayList<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
    }

    // ---------------------------------------------------------------- http

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject answer;
            int status = 200;
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = error(CODE_AUTH_FAILURE, "Authentication failure");
            } else {
                String path = exchange.getRequestURI().getPath();
                String db = path.length() > "/rest/sql/".length() ? path.substring("/rest/sql/".length()) : null;
                String sql = readBody(exchange);
                answer = execute(sql, db == null || db.isEmpty() ? null : db.toLowerCase(Locale.ROOT));
            }
            byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            // Only this one fixed user and password are accepted here, while TDengine checks
            // against its own user accounts, which can be added and whose passwords can be
            // changed.
            return decoded.equals(USER + ":" + PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject execute(String sql, String db) {
        try {
            Stmt stmt = TdengineSql.parse(sql);
            Result result;
            synchronized (this) {
                result = run(stmt, db);
            }
            logger.debug("{} -> {} rows", sql, result.rows.size());
            return answer(result);
        } catch (SqlError e) {
            logger.info("TDengine stand-in error 0x{} {} for: {}", Integer.toHexString(e.code), e.getMessage(), sql);
            return error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            logger.warn("TDengine stand-in failed on: {}", sql, e);
            return error(CODE_UNKNOWN, e.toString());
        }
    }

    private static JSONObject error(int code, String desc) {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("desc", desc);
        return json;
    }

    private static JSONObject answer(Result result) {
        JSONObject json = new JSONObject(true);
        json.put("code", 0);
        JSONArray meta = new JSONArray();
        for (Column column : result.columns) {
            meta.add(new JSONArray(Arrays.asList(column.name, column.type, column.length)));
        }
        json.put("column_meta", meta);
        JSONArray data = new JSONArray();
        for (Object[] row : result.rows) {
            JSONArray jsonRow = new JSONArray();
            for (int i = 0; i < row.length; i++) {
                Object value = row[i];
                if (value != null && "TIMESTAMP".equals(result.columns.get(i).type)) {
                    value = OUT_FORMAT.format(Instant.ofEpochMilli(((Number) value).longValue()).atZone(ZoneId.systemDefault()));
                }
                jsonRow.add(value);
            }
            data.add(jsonRow);
        }
        json.put("data", data);
        json.put("rows", result.rows.size());
        return json;
    }

    private static Result affected(int rows) {
        List<Object[]> data = new ArrayList<>();
        data.add(new Object[]{rows});
        return new Result(List.of(new Column("affected_rows", "INT", 4)), data);
    }

    // ---------------------------------------------------------------- statements

    private Result run(Stmt stmt, String currentDb) {
        if (stmt instanceof Use) {
            database(((Use) stmt).db);
            return affected(0);
        }
        if (stmt instanceof CreateDatabase) {
            CreateDatabase create = (CreateDatabase) stmt;
            if (databases.containsKey(create.db)) {
                if (!create.ifNotExists) {
                    throw new SqlError(CODE_DB_ALREADY_EXIST, "Database already exists");
                }
            } else {
                databases.put(create.db, new Database(create.db));
            }
            return affected(0);
        }
        if (stmt instanceof CreateStable) {
            return createStable((CreateStable) stmt, currentDb);
        }
        if (stmt instanceof CreateTables) {
            for (SubTable sub : ((CreateTables) stmt).tables) {
                createSubTable(sub, currentDb);
            }
            return affected(0);
        }
        if (stmt instanceof DropTables) {
            DropTables drop = (DropTables) stmt;
            for (int i = 0; i < drop.names.size(); i++) {
                Name name = drop.names.get(i);
                Database database = database(name, currentDb);
                if (database.tables.remove(name.name) == null && !drop.ifExists.get(i)) {
                    throw new SqlError(CODE_TABLE_NOT_EXIST, "Table does not exist");
                }
            }
            return affected(0);
        }
        if (stmt instanceof Insert) {
            return insert((Insert) stmt, currentDb);
        }
        if (stmt instanceof Show) {
            return show((Show) stmt, currentDb);
        }
        return select((Select) stmt, currentDb);
    }

    private Database database(String name) {
        Database database = databases.get(name);
        if (database == null) {
            throw new SqlError(CODE_DB_NOT_EXIST, "Database not exist");
        }
        return database;
    }

    private Database database(Name name, String currentDb) {
        String db = name.db != null ? name.db : currentDb;
        if (db == null) {
            throw new SqlError(CODE_DB_NOT_SPECIFIED, "Database not specified");
        }
        return database(db);
    }

    private Result createStable(CreateStable create, String currentDb) {
        Database database = database(create.name, currentDb);
        if (database.stables.containsKey(create.name.name) || database.tables.containsKey(create.name.name)) {
            if (create.ifNotExists) {
                return affected(0);
            }
            throw new SqlError(CODE_TABLE_ALREADY_EXIST, "STable already exists");
        }
        if (create.columns.isEmpty() || !"TIMESTAMP".equals(create.columns.get(0).type)) {
            throw new SqlError(CODE_INVALID_VALUE, "The first column must be timestamp");
        }
        Stable stable = new Stable(create.name.name);
        for (ColumnDef def : create.columns) {
            stable.columns.add(column(def));
        }
        for (ColumnDef def : create.tags) {
            stable.tags.add(column(def));
        }
        database.stables.put(stable.name, stable);
        return affected(0);
    }

    private static Column column(ColumnDef def) {
        int length;
        switch (def.type) {
            case "TIMESTAMP": case "BIGINT": case "DOUBLE": length = 8; break;
            case "INT": case "FLOAT": length = 4; break;
            case "SMALLINT": length = 2; break;
            case "TINYINT": case "BOOL": length = 1; break;
            case "NCHAR": case "VARCHAR":
                if (def.length <= 0) {
                    throw new SqlError(CODE_INVALID_VALUE, "Invalid binary/nchar column length");
                }
                length = def.length;
                break;
            // Any type not in this switch, such as BINARY or the unsigned integer types like INT
            // UNSIGNED, and JSON tags, is refused here as an invalid data type, although TDengine
            // accepts them.
            default:
                throw new SqlError(CODE_INVALID_VALUE, "Invalid data type: " + def.type);
        }
        return new Column(def.name.toLowerCase(Locale.ROOT), def.type, length);
    }

    /** Creates a sub table unless it exists; returns it. */
    private Table createSubTable(SubTable sub, String currentDb) {
        Database database = database(sub.name, currentDb);
        Table existing = database.tables.get(sub.name.name);
        if (existing != null || database.stables.containsKey(sub.name.name)) {
            if (sub.ifNotExists && existing != null) {
                return existing;
            }
            throw new SqlError(CODE_TABLE_ALREADY_EXIST, "Table already exists");
        }
        Stable stable = database(sub.stable, currentDb).stables.get(sub.stable.name);
        if (stable == null) {
            throw new SqlError(CODE_TABLE_NOT_EXIST, "Table does not exist");
        }
        List<String> tagNames = sub.tagNames;
        if (tagNames == null) {
            tagNames = new ArrayList<>();
            for (Column tag : stable.tags) {
                tagNames.add(tag.name);
            }
        }
        if (tagNames.size() != sub.tagValues.size()) {
            throw new SqlError(CODE_INVALID_VALUE, "Illegal number of tags");
        }
        Object[] tags = new Object[stable.tags.size()];
        for (int i = 0; i < tagNames.size(); i++) {
            int index = indexOf(stable.tags, tagNames.get(i));
            tags[index] = toColumnValue(stable.tags.get(index), sub.tagValues.get(i));
        }
        Table table = new Table(sub.name.name, stable, tags);
        database.tables.put(table.name, table);
        return table;
    }

    private static int indexOf(List<Column> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new SqlError(CODE_INVALID_COLUMN, "Invalid column name: " + name);
    }

    private Result insert(Insert insert, String currentDb) {
        int count = 0;
        for (InsertPart part : insert.parts) {
            Database database = database(part.table, currentDb);
            Table table = database.tables.get(part.table.name);
            if (table == null) {
                if (part.using == null) {
                    throw new SqlError(CODE_TABLE_NOT_EXIST, "Table does not exist");
                }
                table = createSubTable(part.using, currentDb);
            }
            List<Column> columns = table.stable.columns;
            int[] targets;
            if (part.columns == null) {
                targets = new int[columns.size()];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = i;
                }
            } else {
                targets = new int[part.columns.size()];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = indexOf(columns, part.columns.get(i));
                }
            }
            for (List<Object> values : part.rows) {
                if (values.size() != targets.length) {
                    throw new SqlError(CODE_INVALID_VALUE, "Illegal number of columns");
                }
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < targets.length; i++) {
                    row[targets[i]] = toColumnValue(columns.get(targets[i]), values.get(i));
                }
                if (row[0] == null) {
                    throw new SqlError(CODE_INVALID_VALUE, "Primary timestamp column can not be null");
                }
                table.rows.put((Long) row[0], row);
                count++;
            }
        }
        return affected(count);
    }

    private Result show(Show show, String currentDb) {
        List<Object[]> rows = new ArrayList<>();
        // Here SHOW DATABASES lists only the databases made in this process plus sds, with a
        // single name column, whereas TDengine also lists information_schema and
        // performance_schema and answers many more columns for each database.
        if (show.what.equals("databases")) {
            for (String name : new TreeSet<>(databases.keySet())) {
                rows.add(new Object[]{name});
            }
            return new Result(List.of(new Column("name", "VARCHAR", 64)), rows);
        }
        Name name = new Name();
        name.db = show.db;
        Database database = database(name, currentDb);
        if (show.what.equals("stables")) {
            for (String stable : database.stables.keySet()) {
                rows.add(new Object[]{stable});
            }
            return new Result(List.of(new Column("stable_name", "VARCHAR", 192)), rows);
        }
        for (String table : database.tables.keySet()) {
            rows.add(new Object[]{table});
        }
        return new Result(List.of(new Column("table_name", "VARCHAR", 192)), rows);
    }

    // ---------------------------------------------------------------- select

    private Result select(Select select, String currentDb) {
        Relation source = source(select, currentDb);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : source.rows) {
            if (select.where == null || truth(eval(select.where, row, source))) {
                rows.add(row);
            }
        }

        // output columns
        List<Expr> exprs = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        for (Item item : select.items) {
            if (item.star) {
                for (Column column : source.star) {
                    exprs.add(new ColumnRef(column.name));
                    columns.add(column);
                }
            } else {
                exprs.add(item.expr);
                Column type = typeOf(item.expr, source);
                columns.add(new Column(item.label, type.type, type.length));
            }
        }

        boolean aggregate = select.intervalMs != null;
        for (Expr expr : exprs) {
            aggregate |= hasAggregate(expr);
        }

        // each output row keeps what ORDER BY may look at: its source row, or its window
        List<Object[]> out = new ArrayList<>();
        List<Map<String, Object>> contexts = new ArrayList<>();
        if (aggregate) {
            TreeMap<Long, List<Map<String, Object>>> groups = new TreeMap<>();
            if (select.intervalMs != null) {
                long interval = select.intervalMs;
                for (Map<String, Object> row : rows) {
                    long ts = ((Number) row.get("ts")).longValue();
                    groups.computeIfAbsent(Math.floorDiv(ts, interval) * interval, k -> new ArrayList<>()).add(row);
                }
            } else {
                groups.put(Long.MIN_VALUE, rows);
            }
            for (Map.Entry<Long, List<Map<String, Object>>> group : groups.entrySet()) {
                List<Map<String, Object>> groupRows = new ArrayList<>(group.getValue());
                if (groupRows.size() > 1 && groupRows.get(0).containsKey("ts")) {
                    groupRows.sort(Comparator.comparingLong(r -> ((Number) r.get("ts")).longValue()));
                }
                Map<String, Object> context = new HashMap<>();
                if (select.intervalMs != null) {
                    context.put("_wstart", group.getKey());
                    context.put("_wend", group.getKey() + select.intervalMs);
                }
                Object[] values = new Object[exprs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = evalGroup(exprs.get(i), groupRows, context, source);
                }
                out.add(values);
                contexts.add(context);
            }
        } else {
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[exprs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = eval(exprs.get(i), row, source);
                }
                out.add(values);
                contexts.add(row);
            }
        }

        if (select.distinct) {
            Set<List<Object>> seen = new LinkedHashSet<>();
            List<Object[]> distinctOut = new ArrayList<>();
            List<Map<String, Object>> distinctContexts = new ArrayList<>();
            for (int i = 0; i < out.size(); i++) {
                if (seen.add(Arrays.asList(out.get(i)))) {
                    distinctOut.add(out.get(i));
                    distinctContexts.add(contexts.get(i));
                }
            }
            out = distinctOut;
            contexts = distinctContexts;
        }

        if (!select.orderBy.isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < out.size(); i++) {
                order.add(i);
            }
            List<Object[]> finalOut = out;
            List<Map<String, Object>> finalContexts = contexts;
            boolean outputOnly = select.distinct || aggregate;
            order.sort((a, b) -> {
                for (Order o : select.orderBy) {
                    Object ka = orderKey(o.expr, finalOut.get(a), finalContexts.get(a), columns, source, outputOnly);
                    Object kb = orderKey(o.expr, finalOut.get(b), finalContexts.get(b), columns, source, outputOnly);
                    int c = compareForOrder(ka, kb);
                    if (c != 0) {
                        return o.desc ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (int i : order) {
                sorted.add(out.get(i));
            }
            out = sorted;
        }

        int from = (int) Math.min(select.offset, out.size());
        int to = select.limit == null ? out.size() : (int) Math.min(out.size(), from + select.limit);
        return new Result(columns, new ArrayList<>(out.subList(from, to)));
    }

    /** The rows a SELECT reads: a table, a super table (all its sub tables), a sub query, or one empty row. */
    private Relation source(Select select, String currentDb) {
        Relation relation = new Relation();
        if (select.subquery != null) {
            Result inner = select(select.subquery, currentDb);
            for (Column column : inner.columns) {
                relation.columns.add(new Column(column.name.toLowerCase(Locale.ROOT), column.type, column.length));
            }
            relation.star.addAll(relation.columns);
            for (Object[] values : inner.rows) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < values.length; i++) {
                    row.put(relation.columns.get(i).name, values[i]);
                }
                relation.rows.add(row);
            }
            return relation;
        }
        if (select.from == null) {
            relation.rows.add(new HashMap<>());
            return relation;
        }
        Database database = database(select.from, currentDb);
        Stable stable = database.stables.get(select.from.name);
        List<Table> tables = new ArrayList<>();
        if (stable != null) {
            for (Table table : database.tables.values()) {
                if (table.stable == stable) {
                    tables.add(table);
                }
            }
        } else {
            Table table = database.tables.get(select.from.name);
            if (table == null) {
                throw new SqlError(CODE_TABLE_NOT_EXIST, "Table does not exist");
            }
            stable = table.stable;
            tables.add(table);
        }
        relation.columns.addAll(stable.columns);
        relation.columns.addAll(stable.tags);
        relation.columns.add(new Column(TBNAME, "VARCHAR", 192));
        // * is the data columns of a table, and the tags too for a super table
        relation.star.addAll(stable.columns);
        if (database.stables.containsKey(select.from.name)) {
            relation.star.addAll(stable.tags);
        }
        // SELECT DISTINCT of tags and TBNAME only reads the tables, one row each, data or not
        boolean tagScan = select.distinct;
        for (Item item : select.items) {
            tagScan &= item.expr instanceof ColumnRef && isTag(stable, ((ColumnRef) item.expr).name);
        }
        for (Table table : tables) {
            if (tagScan) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < table.tags.length; i++) {
                    row.put(stable.tags.get(i).name, table.tags[i]);
                }
                row.put(TBNAME, table.name);
                relation.rows.add(row);
                continue;
            }
            for (Object[] values : table.rows.values()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < values.length; i++) {
                    row.put(stable.columns.get(i).name, values[i]);
                }
                for (int i = 0; i < table.tags.length; i++) {
                    row.put(stable.tags.get(i).name, table.tags[i]);
                }
                row.put(TBNAME, table.name);
                relation.rows.add(row);
            }
        }
        return relation;
    }

    /** Whether the name is TBNAME or a tag. */
    private static boolean isTag(Stable stable, String name) {
        if (name.equalsIgnoreCase(TBNAME)) {
            return true;
        }
        for (Column tag : stable.tags) {
            if (tag.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAggregate(Expr expr) {
        if (expr instanceof Call) {
            Call call = (Call) expr;
            if (AGGREGATES.contains(call.function) || call.function.equals("_wstart") || call.function.equals("_wend")) {
                return true;
            }
            for (Expr arg : call.args) {
                if (hasAggregate(arg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Column typeOf(Expr expr, Relation source) {
        if (expr instanceof ColumnRef) {
            return sourceColumn(((ColumnRef) expr).name, source);
        }
        if (expr instanceof Literal) {
            Object value = ((Literal) expr).value;
            if (value instanceof Long) {
                return new Column("", "BIGINT", 8);
            }
            if (value instanceof Double) {
                return new Column("", "DOUBLE", 8);
            }
            if (value instanceof Boolean) {
                return new Column("", "BOOL", 1);
            }
            return new Column("", "VARCHAR", value == null ? 0 : value.toString().length());
        }
        if (expr instanceof Call) {
            Call call = (Call) expr;
            switch (call.function) {
                case "count":
                    return new Column("", "BIGINT", 8);
                case "avg":
                    return new Column("", "DOUBLE", 8);
                case "sum": {
                    String type = typeOf(argument(call), source).type;
                    return type.equals("DOUBLE") || type.equals("FLOAT") ? new Column("", "DOUBLE", 8) : new Column("", "BIGINT", 8);
                }
                case "max":
                case "min":
                case "first":
                case "last":
                    return typeOf(argument(call), source);
                case "_wstart":
                case "_wend":
                    return new Column("", "TIMESTAMP", 8);
                case "server_status":
                    return new Column("", "INT", 4);
                case "server_version":
                    return new Column("", "VARCHAR", 64);
                // Only the functions named in this switch are known to the stub, so others that
                // TDengine supports, such as now(), stddev() or spread(), fail here as invalid
                // function names.
                default:
                    throw new SqlError(CODE_INVALID_VALUE, "Invalid function name: " + call.function);
            }
        }
        return new Column("", "BOOL", 1);
    }

    private static Expr argument(Call call) {
        if (call.args.size() != 1) {
            throw new SqlError(CODE_INVALID_VALUE, "Invalid number of parameters : " + call.function);
        }
        return call.args.get(0);
    }

    private static Column sourceColumn(String name, Relation source) {
        for (Column column : source.columns) {
            if (column.name.equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new SqlError(CODE_INVALID_COLUMN, "Invalid column name: " + name);
    }

    /** The value of an expression for one row. */
    private Object eval(Expr expr, Map<String, Object> row, Relation source) {
        if (expr instanceof Literal) {
            return ((Literal) expr).value;
        }
        if (expr instanceof ColumnRef) {
            String name = ((ColumnRef) expr).name.toLowerCase(Locale.ROOT);
            if (!row.containsKey(name)) {
                sourceColumn(name, source);
            }
            return row.get(name);
        }
        if (expr instanceof Call) {
            Call call = (Call) expr;
            switch (call.function) {
                case "server_status":
                    return 1;
                case "server_version":
                    return SERVER_VERSION;
                default:
                    throw new SqlError(CODE_INVALID_VALUE, "Invalid function in this place: " + call.function);
            }
        }
        if (expr instanceof Not) {
            Object value = eval(((Not) expr).expr, row, source);
            return value == null ? null : !truth(value);
        }
        if (expr instanceof Binary) {
            Binary binary = (Binary) expr;
            if (binary.op.equals("and")) {
                return truth(eval(binary.left, row, source)) && truth(eval(binary.right, row, source));
            }
            if (binary.op.equals("or")) {
                return truth(eval(binary.left, row, source)) || truth(eval(binary.right, row, source));
            }
            Integer c = compare(eval(binary.left, row, source), eval(binary.right, row, source));
            if (c == null) {
                return null;
            }
            switch (binary.op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
        InList in = (InList) expr;
        Object value = eval(in.expr, row, source);
        if (value == null) {
            return null;
        }
        boolean found = false;
        for (Expr candidate : in.values) {
            Integer c = compare(value, eval(candidate, row, source));
            if (c != null && c == 0) {
                found = true;
                break;
            }
        }
        return found != in.not;
    }

    /** The value of an output expression for one group of rows (one window, or all rows). */
    private Object evalGroup(Expr expr, List<Map<String, Object>> rows, Map<String, Object> context, Relation source) {
        if (!(expr instanceof Call)) {
            // a plain column next to aggregates: the first row's value
            return rows.isEmpty() ? (expr instanceof Literal ? ((Literal) expr).value : null) : eval(expr, rows.get(0), source);
        }
        Call call = (Call) expr;
        if (call.function.equals("_wstart") || call.function.equals("_wend")) {
            if (!context.containsKey(call.function)) {
                throw new SqlError(CODE_INVALID_VALUE, call.function + " is only allowed with a window");
            }
            return context.get(call.function);
        }
        if (!AGGREGATES.contains(call.function)) {
            return eval(expr, rows.isEmpty() ? new HashMap<>() : rows.get(0), source);
        }
        if (call.function.equals("count") && call.star) {
            return (long) rows.size();
        }
        Expr arg = argument(call);
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object value = eval(arg, row, source);
            if (value != null) {
                values.add(value);
            }
        }
        switch (call.function) {
            case "count":
                return (long) values.size();
            case "first":
                return values.isEmpty() ? null : values.get(0);
            case "last":
                return values.isEmpty() ? null : values.get(values.size() - 1);
            case "max":
            case "min": {
                Object best = null;
                for (Object value : values) {
                    Integer c = best == null ? null : compare(value, best);
                    if (best == null || (call.function.equals("max") ? c > 0 : c < 0)) {
                        best = value;
                    }
                }
                return best;
            }
            default:
        }
        if (values.isEmpty()) {
            return null;
        }
        double sum = 0;
        boolean integral = true;
        long longSum = 0;
        for (Object value : values) {
            if (!(value instanceof Number)) {
                throw new SqlError(CODE_INVALID_VALUE, "Invalid parameter data type : " + call.function);
            }
            double d = ((Number) value).doubleValue();
            sum += d;
            if (value instanceof Long || value instanceof Integer) {
                longSum += ((Number) value).longValue();
            } else {
                integral = false;
            }
        }
        if (call.function.equals("sum")) {
            return integral ? (Object) longSum : (Object) sum;
        }
        return sum / values.size();
    }

    private Object orderKey(Expr expr, Object[] values, Map<String, Object> context, List<Column> columns,
                            Relation source, boolean outputOnly) {
        if (expr instanceof ColumnRef) {
            String name = ((ColumnRef) expr).name;
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).name.equalsIgnoreCase(name)) {
                    return values[i];
                }
            }
        }
        if (expr instanceof Call && context.containsKey(((Call) expr).function)) {
            return context.get(((Call) expr).function);
        }
        if (outputOnly) {
            throw new SqlError(CODE_INVALID_COLUMN, "Invalid column name in ORDER BY");
        }
        return eval(expr, context, source);
    }

    /** NULL sorts last in ascending order, first in descending order. */
    private static int compareForOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return false;
    }

    /** Compares two values as TDengine does; null when either is NULL. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof String) {
            b = stringAsNumber((String) b);
        } else if (a instanceof String && b instanceof Number) {
            a = stringAsNumber((String) a);
        }
        if (a instanceof Number && b instanceof Number) {
            if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A string next to a number: a time written as text, or a number written as text. */
    private static Number stringAsNumber(String s) {
        try {
            return parseTime(s);
        } catch (SqlError e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException ignored) {
                throw new SqlError(CODE_INVALID_VALUE, "Invalid value: " + s);
            }
        }
    }

    // ---------------------------------------------------------------- values

    private static Object toColumnValue(Column column, Object value) {
        if (value == null) {
            return null;
        }
        switch (column.type) {
            case "TIMESTAMP":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return parseTime(value.toString());
            case "DOUBLE":
            case "FLOAT":
                return toNumber(column, value).doubleValue();
            case "BIGINT":
            case "INT":
            case "SMALLINT":
            case "TINYINT":
                // No range check is made here, so a value such as 300 given to a TINYINT column is
                // stored as is, and a fraction like 3.7 is cut to 3, while TDengine checks integer
                // values against the range of the column type.
                return toNumber(column, value).longValue();
            case "BOOL":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).doubleValue() != 0;
                }
                return Boolean.parseBoolean(value.toString());
            default:
                String text = value.toString();
                int length = column.type.equals("NCHAR") ? text.codePointCount(0, text.length())
                        : text.getBytes(StandardCharsets.UTF_8).length;
                if (length > column.length) {
                    throw new SqlError(CODE_VALUE_TOO_LONG, "Value too long for column/tag: " + column.name);
                }
                return text;
        }
    }

    private static Number toNumber(Column column, Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            throw new SqlError(CODE_INVALID_VALUE, "Invalid value for column " + column.name + ": " + value);
        }
    }

    /** A time written as text, e.g. '2024-01-02 03:04:05.678' (this machine's zone) or RFC 3339. */
    private static long parseTime(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text, IN_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                throw new SqlError(CODE_INVALID_VALUE, "Invalid timestamp format: " + text);
            }
        }
    }
}
