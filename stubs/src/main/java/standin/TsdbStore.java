// Stand-in of the Baidu TSDB service for SDS's local runs and tests: the in-memory datapoints and the query, aggregation and SQL count engine behind TsdbStandIn.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Datapoints of one TSDB database, kept in memory. A series is a metric plus one set of tags; it
 * holds, per field, its values by timestamp. A row is one series at one timestamp with the values
 * of the requested fields, the unit that limit, order and marker count.
 */
class TsdbStore {

    /** A request the service refuses, with the HTTP status and the BCE error code it answers. */
    static class TsdbException extends RuntimeException {
        final int status;
        final String code;

        TsdbException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final String DEFAULT_FIELD = "value";
    private static final String LONG = "Long";
    private static final String DOUBLE = "Double";
    private static final String STRING = "String";
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern CONDITION = Pattern.compile("^\\s*(>=|<=|!=|=|>|<)\\s*(.*?)\\s*$");
    private static final Pattern SAMPLING = Pattern.compile("^\\s*(\\d+)\\s*([a-zA-Z]+)\\s*$");

    private static final class Series {
        final String key;
        final Map<String, String> tags;
        final Map<String, TreeMap<Long, Object>> fields = new HashMap<>();

        Series(String key, Map<String, String> tags) {
            this.key = key;
            this.tags = tags;
        }

        Object value(String field, long time) {
            TreeMap<Long, Object> values = fields.get(field);
            return values == null ? null : values.get(time);
        }
    }

    /** One output row; aggregated rows have no series and an empty series key. */
    private static final class Row {
        final long time;
        final String seriesKey;
        final Series series;
        final Object[] values;

        Row(long time, String seriesKey, Series series, Object[] values) {
            this.time = time;
            this.seriesKey = seriesKey;
            this.series = series;
            this.values = values;
        }
    }

    private static final Comparator<Row> ASC = Comparator.<Row>comparingLong(r -> r.time).thenComparing(r -> r.seriesKey);

    /** metric → series key → series */
    private final Map<String, Map<String, Series>> metrics = new HashMap<>();
    /** metric → field → type (Long, Double or String) fixed by its first write */
    private final Map<String, Map<String, String>> fieldTypes = new HashMap<>();

    // ---------------------------------------------------------------- write

    /**
     * Writes {"datapoints":[{metric, field, tags, type, values:[[time, value]…]}]}. A later value of
     * the same metric, field, tags and time replaces the earlier one. A datapoint whose type differs
     * from its field's type is refused while the others are written; the answer then names each
     * refused datapoint, as PartialWrite if anything was written and InvalidArgument otherwise.
     */
    synchronized void write(JsonNode body) {
        JsonNode points = body.path("datapoints");
        List<String> conflicts = new ArrayList<>();
        Map<String, String> typesInRequest = new HashMap<>();
        int written = 0;
        for (int i = 0; i < points.size(); i++) {
            JsonNode point = points.get(i);
            String metric = point.path("metric").asText("");
            if (metric.isEmpty()) {
                throw invalid("datapoints[" + i + "].metric is required");
            }
            String field = point.hasNonNull("field") ? point.get("field").asText() : DEFAULT_FIELD;
            JsonNode values = point.path("values");
            if (!values.isArray() || values.size() == 0) {
                throw invalid("datapoints[" + i + "].values is required");
            }
            String type = point.hasNonNull("type") ? point.get("type").asText() : typeOf(values.get(0).get(1));
            if (!LONG.equals(type) && !DOUBLE.equals(type) && !STRING.equals(type)) {
                throw invalid("datapoints[" + i + "].type " + type + " is not supported by this stand-in");
            }

            String earlier = typesInRequest.get(metric + '\u0000' + field);
            if (earlier != null && !earlier.equals(type)) {
                conflicts.add("datapoints[" + i + "].values[0][1] field type conflict with previous field type "
                        + earlier.toUpperCase() + " in the request ");
                continue;
            }
            String stored = fieldTypes.getOrDefault(metric, Collections.emptyMap()).get(field);
            if (stored != null && !stored.equals(type)) {
                conflicts.add("datapoints[" + i + "].values[0][1] field type conflict with metric field type "
                        + stored.toUpperCase());
                continue;
            }
            typesInRequest.put(metric + '\u0000' + field, type);

            Map<String, String> tags = new TreeMap<>();
            point.path("tags").fields().forEachRemaining(e -> tags.put(e.getKey(), e.getValue().asText()));
            String seriesKey = tags.toString();
            Series series = metrics.computeIfAbsent(metric, m -> new HashMap<>())
                    .computeIfAbsent(seriesKey, k -> new Series(k, tags));
            TreeMap<Long, Object> fieldValues = series.fields.computeIfAbsent(field, f -> new TreeMap<>());
            for (JsonNode pair : values) {
                if (pair.size() < 2 || pair.get(1).isNull()) {
                    continue;
                }
                JsonNode value = pair.get(1);
                long time = pair.get(0).asLong();
                // Ten digits or fewer are seconds.
                if (time >= 0 && time < 10_000_000_000L) {
                    time *= 1000;
                }
                fieldValues.put(time, LONG.equals(type) ? (Object) value.asLong()
                        : DOUBLE.equals(type) ? (Object) value.asDouble() : value.asText());
                written++;
            }
            fieldTypes.computeIfAbsent(metric, m -> new HashMap<>()).putIfAbsent(field, type);
        }
        if (!conflicts.isEmpty()) {
            throw new TsdbException(400, written > 0 ? "PartialWrite" : "InvalidArgument", String.join("; ", conflicts));
        }
    }

    private static String typeOf(JsonNode value) {
        if (value == null || value.isTextual()) {
            return STRING;
        }
        return value.isIntegralNumber() ? LONG : DOUBLE;
    }

    // ---------------------------------------------------------------- query

    /** Answers {"queries":[…]} with {"results":[…]}, one result per query in the same order. */
    synchronized JsonNode query(JsonNode body) {
        ObjectNode answer = NODES.objectNode();
        ArrayNode results = answer.putArray("results");
        for (JsonNode query : body.path("queries")) {
            results.add(runQuery(query));
        }
        return answer;
    }

    /**
     * One query: metric; field, fields or the default field "value"; filters with start and end
     * (both inclusive, end defaulting to now), tags (key → accepted values) and field conditions
     * (all must hold on the row); tags to append to each row; at most one aggregator with an
     * optional sampling; order Asc (default) or Desc; limit; marker.
     */
    private ObjectNode runQuery(JsonNode query) {
        refuseUnsupported(query);
        String metric = query.path("metric").asText("");
        if (metric.isEmpty()) {
            throw invalid("metric is required");
        }
        List<String> fields = new ArrayList<>();
        if (query.hasNonNull("fields")) {
            query.get("fields").forEach(f -> fields.add(f.asText()));
        } else {
            fields.add(query.hasNonNull("field") ? query.get("field").asText() : DEFAULT_FIELD);
        }
        JsonNode filters = query.path("filters");
        if (!filters.hasNonNull("start")) {
            throw invalid("filters.start is required");
        }
        long start = filters.get("start").asLong();
        long end = filters.hasNonNull("end") ? filters.get("end").asLong() : System.currentTimeMillis();

        Map<String, Set<String>> tagFilter = new HashMap<>();
        filters.path("tags").fields().forEachRemaining(e -> {
            Set<String> accepted = new LinkedHashSet<>();
            e.getValue().forEach(v -> accepted.add(v.asText()));
            tagFilter.put(e.getKey(), accepted);
        });
        List<String[]> conditions = new ArrayList<>();
        for (JsonNode condition : filters.path("fields")) {
            Matcher m = CONDITION.matcher(condition.path("value").asText(""));
            if (!condition.hasNonNull("field") || !m.matches()) {
                throw invalid("filters.fields: bad condition " + condition);
            }
            conditions.add(new String[] {condition.get("field").asText(), m.group(1), m.group(2)});
        }
        List<String> rowTags = new ArrayList<>();
        query.path("tags").forEach(t -> rowTags.add(t.asText()));

        Set<String> needed = new LinkedHashSet<>(fields);
        conditions.forEach(c -> needed.add(c[0]));
        List<Row> rows = new ArrayList<>();
        long rawCount = 0;
        for (Series series : metrics.getOrDefault(metric, Collections.emptyMap()).values()) {
            if (!tagsMatch(series, tagFilter)) {
                continue;
            }
            TreeSet<Long> times = new TreeSet<>();
            for (String field : needed) {
                TreeMap<Long, Object> values = series.fields.get(field);
                if (values != null && start <= end) {
                    times.addAll(values.subMap(start, true, end, true).keySet());
                }
            }
            for (long time : times) {
                if (!conditionsHold(series, time, conditions)) {
                    continue;
                }
                Object[] values = new Object[fields.size()];
                boolean any = false;
                for (int i = 0; i < values.length; i++) {
                    values[i] = series.value(fields.get(i), time);
                    if (values[i] != null) {
                        any = true;
                        rawCount++;
                    }
                }
                if (any) {
                    rows.add(new Row(time, series.key, series, values));
                }
            }
        }

        JsonNode aggregators = query.path("aggregators");
        if (aggregators.size() > 1) {
            throw invalid("only one aggregator per query is supported by this stand-in");
        }
        if (aggregators.size() == 1) {
            rows = aggregate(rows, aggregators.get(0), start, metric, fields);
        }

        Comparator<Row> order = "desc".equalsIgnoreCase(query.path("order").asText("Asc")) ? ASC.reversed() : ASC;
        rows.sort(order);
        int from = 0;
        String marker = query.path("marker").asText("");
        if (!marker.isEmpty()) {
            Row resume = decodeMarker(marker);
            while (from < rows.size() && order.compare(rows.get(from), resume) < 0) {
                from++;
            }
        }
        int limit = query.path("limit").asInt(0);
        int to = limit > 0 ? (int) Math.min((long) from + limit, rows.size()) : rows.size();
        boolean truncated = to < rows.size();

        ObjectNode result = NODES.objectNode();
        result.put("metric", metric);
        if (query.hasNonNull("fields")) {
            ArrayNode names = result.putArray("fields");
            fields.forEach(names::add);
        } else {
            result.put("field", fields.get(0));
        }
        if (!rowTags.isEmpty()) {
            ArrayNode names = result.putArray("tags");
            rowTags.forEach(names::add);
        }
        result.put("rawCount", rawCount);
        result.put("consumedCount", rawCount);
        ObjectNode group = result.putArray("groups").addObject();
        group.putArray("groupInfos");
        ArrayNode values = group.putArray("values");
        for (Row row : rows.subList(from, to)) {
            ArrayNode line = values.addArray();
            line.add(row.time);
            for (Object value : row.values) {
                addValue(line, value);
            }
            for (String tag : rowTags) {
                line.add(row.series == null ? null : row.series.tags.get(tag));
            }
        }
        result.put("truncated", truncated);
        if (truncated) {
            result.put("nextMarker", encodeMarker(rows.get(to)));
        }
        return result;
    }

    private static void refuseUnsupported(JsonNode query) {
        JsonNode filters = query.path("filters");
        for (String name : new String[] {"groupBy", "fill", "offset"}) {
            if (query.hasNonNull(name)) {
                throw invalid(name + " is not supported by this stand-in");
            }
        }
        for (String name : new String[] {"value", "or"}) {
            if (filters.hasNonNull(name)) {
                throw invalid("filters." + name + " is not supported by this stand-in");
            }
        }
        if (filters.path("tags").isArray()
                || filters.path("start").isTextual() || filters.path("end").isTextual()) {
            throw invalid("tag filter lists and relative times are not supported by this stand-in");
        }
    }

    private static boolean tagsMatch(Series series, Map<String, Set<String>> tagFilter) {
        for (Map.Entry<String, Set<String>> e : tagFilter.entrySet()) {
            if (!e.getValue().contains(series.tags.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean conditionsHold(Series series, long time, List<String[]> conditions) {
        for (String[] condition : conditions) {
            Integer cmp = compare(series.value(condition[0], time), unquote(condition[2]));
            if (cmp == null || !test(condition[1], cmp)) {
                return false;
            }
        }
        return true;
    }

    private static String unquote(String literal) {
        if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
            return literal.substring(1, literal.length() - 1);
        }
        return literal;
    }

    /** Numbers compare as numbers, strings as strings; null when the two cannot be compared. */
    private static Integer compare(Object value, Object other) {
        if (value == null || other == null) {
            return null;
        }
        if (value instanceof Number || other instanceof Number) {
            try {
                double a = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
                double b = other instanceof Number ? ((Number) other).doubleValue() : Double.parseDouble(other.toString());
                return Double.compare(a, b);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value.toString().compareTo(other.toString());
    }

    private static boolean test(String operator, int cmp) {
        switch (operator) {
            case "=":
                return cmp == 0;
            case "!=":
            case "<>":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            default:
                return cmp <= 0;
        }
    }

    // ---------------------------------------------------------------- aggregation

    /**
     * Folds the rows of all matched series into one row per sampling bucket, or one row for the
     * whole range without sampling. Buckets start at the query's start time; a bucket row carries
     * the time of its first point and, per field, the aggregate of that field's values in the
     * bucket (null when it has none). Buckets without any point are left out.
     */
    private List<Row> aggregate(List<Row> rows, JsonNode aggregator, long start, String metric, List<String> fields) {
        String name = aggregator.path("name").asText("");
        boolean anyType = "Count".equals(name) || "First".equals(name) || "Last".equals(name);
        boolean numberOnly = "Max".equals(name) || "Min".equals(name) || "Sum".equals(name) || "Avg".equals(name);
        if (!anyType && !numberOnly) {
            throw invalid("aggregator " + name + " is not supported by this stand-in");
        }
        if (numberOnly) {
            Map<String, String> types = fieldTypes.getOrDefault(metric, Collections.emptyMap());
            for (String field : fields) {
                if (STRING.equals(types.get(field))) {
                    throw invalid("aggregator " + name + " does not support String field " + field);
                }
            }
        }
        long sampling = aggregator.hasNonNull("sampling") ? samplingMillis(aggregator.get("sampling").asText()) : 0;

        TreeMap<Long, List<Row>> buckets = new TreeMap<>();
        for (Row row : rows) {
            long bucket = sampling > 0 ? Math.floorDiv(row.time - start, sampling) : 0;
            buckets.computeIfAbsent(bucket, b -> new ArrayList<>()).add(row);
        }
        List<Row> folded = new ArrayList<>();
        for (List<Row> bucketRows : buckets.values()) {
            bucketRows.sort(ASC);
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                List<Object> fieldValues = new ArrayList<>();
                for (Row row : bucketRows) {
                    if (row.values[i] != null) {
                        fieldValues.add(row.values[i]);
                    }
                }
                values[i] = fold(name, fieldValues);
            }
            folded.add(new Row(bucketRows.get(0).time, "", null, values));
        }
        return folded;
    }

    private static Object fold(String name, List<Object> values) {
        if (values.isEmpty()) {
            return null;
        }
        switch (name) {
            case "Count":
                return (long) values.size();
            case "First":
                return values.get(0);
            case "Last":
                return values.get(values.size() - 1);
            default:
                break;
        }
        boolean allLong = values.stream().allMatch(v -> v instanceof Long);
        double sum = 0;
        long longSum = 0;
        Object best = null;
        for (Object value : values) {
            double d = ((Number) value).doubleValue();
            sum += d;
            if (allLong) {
                longSum += (Long) value;
            }
            if (best == null
                    || ("Max".equals(name) && compare(value, best) > 0)
                    || ("Min".equals(name) && compare(value, best) < 0)) {
                best = value;
            }
        }
        switch (name) {
            case "Sum":
                return allLong ? (Object) longSum : (Object) sum;
            case "Avg":
                return sum / values.size();
            default:
                return allLong ? best : (Object) ((Number) best).doubleValue();
        }
    }

    /** "10 minutes", "1 days", "500 milliseconds"… in milliseconds. */
    private static long samplingMillis(String sampling) {
        Matcher m = SAMPLING.matcher(sampling);
        if (!m.matches()) {
            throw invalid("bad sampling " + sampling);
        }
        long amount = Long.parseLong(m.group(1));
        String unit = m.group(2).toLowerCase();
        if (unit.endsWith("s")) {
            unit = unit.substring(0, unit.length() - 1);
        }
        long millis;
        switch (unit) {
            case "millisecond":
                millis = 1L;
                break;
            case "second":
                millis = 1000L;
                break;
            case "minute":
                millis = 60_000L;
                break;
            case "hour":
                millis = 3_600_000L;
                break;
            case "day":
                millis = 86_400_000L;
                break;
            case "week":
                millis = 604_800_000L;
                break;
            default:
                throw invalid("sampling unit " + m.group(2) + " is not supported by this stand-in");
        }
        if (amount <= 0) {
            throw invalid("bad sampling " + sampling);
        }
        return amount * millis;
    }

    // ---------------------------------------------------------------- marker

    private static String encodeMarker(Row row) {
        String plain = row.time + ":" + row.seriesKey;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    private static Row decodeMarker(String marker) {
        try {
            String plain = new String(Base64.getUrlDecoder().decode(marker), StandardCharsets.UTF_8);
            int colon = plain.indexOf(':');
            return new Row(Long.parseLong(plain.substring(0, colon)), plain.substring(colon + 1), null, null);
        } catch (RuntimeException e) {
            throw invalid("bad marker " + marker);
        }
    }

    private static void addValue(ArrayNode line, Object value) {
        if (value instanceof Long) {
            line.add((Long) value);
        } else if (value instanceof Double) {
            line.add((Double) value);
        } else if (value == null) {
            line.addNull();
        } else {
            line.add(value.toString());
        }
    }

    private static TsdbException invalid(String message) {
        return new TsdbException(400, "InvalidArgument", message);
    }

    // ---------------------------------------------------------------- SQL

    /**
     * Answers "SELECT COUNT(1|*|column) [AS name], … FROM metric [WHERE condition]" with one row of
     * counts. The table has one row per series and timestamp; its columns are the timestamp, the
     * tags and the fields. Conditions: AND, OR, NOT, parentheses, = != <> < <= > >= between
     * columns, LENGTH(column), numbers and quoted strings; a comparison with a missing value is
     * false.
     */
    synchronized JsonNode sql(String sql) {
        SqlParser parser = new SqlParser(sql);
        parser.parse();
        long[] counts = new long[parser.countColumns.size()];
        for (Series series : metrics.getOrDefault(parser.table, Collections.emptyMap()).values()) {
            TreeSet<Long> times = new TreeSet<>();
            series.fields.values().forEach(values -> times.addAll(values.keySet()));
            for (long time : times) {
                Function<String, Object> columns = name -> "timestamp".equals(name) ? (Object) time
                        : series.tags.containsKey(name) ? series.tags.get(name) : series.value(name, time);
                if (parser.where != null && !Boolean.TRUE.equals(parser.where.apply(columns))) {
                    continue;
                }
                for (int i = 0; i < counts.length; i++) {
                    String column = parser.countColumns.get(i);
                    if (column == null || columns.apply(column) != null) {
                        counts[i]++;
                    }
                }
            }
        }
        ObjectNode answer = NODES.objectNode();
        ArrayNode columnNames = answer.putArray("columns");
        parser.names.forEach(n -> columnNames.addObject().put("name", n));
        ArrayNode row = answer.putArray("rows").addArray();
        for (long count : counts) {
            row.add(count);
        }
        return answer;
    }

    /** Recursive-descent parser of the SELECT COUNT statements that {@link #sql} answers. */
    private static final class SqlParser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(>=|<=|!=|<>|[=<>(),*;]))");

        private final List<String> tokens = new ArrayList<>();
        private int pos;
        String table;
        Function<Function<String, Object>, Object> where;
        /** per selected COUNT, its column, or null for COUNT(1) and COUNT(*) */
        final List<String> countColumns = new ArrayList<>();
        final List<String> names = new ArrayList<>();

        SqlParser(String sql) {
            Matcher m = TOKEN.matcher(sql);
            int at = 0;
            while (at < sql.length()) {
                if (sql.substring(at).trim().isEmpty()) {
                    break;
                }
                if (!m.find(at) || m.start() != at) {
                    throw invalid("cannot read SQL at: " + sql.substring(at));
                }
                tokens.add(m.group().trim());
                at = m.end();
            }
        }

        void parse() {
            expect("SELECT");
            do {
                expect("COUNT");
                expect("(");
                String argument = next();
                expect(")");
                countColumns.add("1".equals(argument) || "*".equals(argument) ? null : argument);
                String name = "COUNT(" + argument + ")";
                if (accept("AS")) {
                    name = next();
                }
                names.add(name);
            } while (accept(","));
            expect("FROM");
            table = next();
            if (accept("WHERE")) {
                where = or();
            }
            accept(";");
            if (pos < tokens.size()) {
                throw invalid("not supported by this stand-in: SQL after " + String.join(" ", tokens.subList(0, pos)));
            }
        }

        private Function<Function<String, Object>, Object> or() {
            Function<Function<String, Object>, Object> left = and();
            while (accept("OR")) {
                Function<Function<String, Object>, Object> a = left;
                Function<Function<String, Object>, Object> b = and();
                left = row -> Boolean.TRUE.equals(a.apply(row)) || Boolean.TRUE.equals(b.apply(row));
            }
            return left;
        }

        private Function<Function<String, Object>, Object> and() {
            Function<Function<String, Object>, Object> left = not();
            while (accept("AND")) {
                Function<Function<String, Object>, Object> a = left;
                Function<Function<String, Object>, Object> b = not();
                left = row -> Boolean.TRUE.equals(a.apply(row)) && Boolean.TRUE.equals(b.apply(row));
            }
            return left;
        }

        private Function<Function<String, Object>, Object> not() {
            if (accept("NOT")) {
                Function<Function<String, Object>, Object> inner = not();
                return row -> !Boolean.TRUE.equals(inner.apply(row));
            }
            if (accept("(")) {
                Function<Function<String, Object>, Object> inner = or();
                expect(")");
                return inner;
            }
            Function<Function<String, Object>, Object> left = operand();
            String operator = peek();
            if (operator == null || !operator.matches(">=|<=|!=|<>|=|<|>")) {
                return left;
            }
            pos++;
            Function<Function<String, Object>, Object> right = operand();
            return row -> {
                Integer cmp = compare(left.apply(row), right.apply(row));
                return cmp != null && test(operator, cmp);
            };
        }

        private Function<Function<String, Object>, Object> operand() {
            String token = next();
            if (token.startsWith("'")) {
                String text = token.substring(1, token.length() - 1).replace("''", "'");
                return row -> text;
            }
            if (token.matches("-?\\d+")) {
                long number = Long.parseLong(token);
                return row -> number;
            }
            if (token.matches("-?\\d+\\.\\d+")) {
                double number = Double.parseDouble(token);
                return row -> number;
            }
            if ("LENGTH".equalsIgnoreCase(token) && accept("(")) {
                Function<Function<String, Object>, Object> inner = operand();
                expect(")");
                return row -> {
                    Object value = inner.apply(row);
                    return value == null ? null : (Object) (long) value.toString().length();
                };
            }
            if (!token.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                throw invalid("unexpected SQL token " + token);
            }
            return row -> row.apply(token);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw invalid("SQL ends too early");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String token) {
            if (token.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw invalid("not supported by this stand-in: expected " + token + " but found " + peek());
            }
        }
    }
}
