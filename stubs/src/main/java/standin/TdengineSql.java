// SQL reader of the TDengine stand-in: turns the statements SDS sends into parts that TdengineStandIn runs.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small hand-written reader for the statement shapes of SDS's TDengine mapper: USE, CREATE
 * DATABASE/STABLE/TABLE, DROP TABLE, INSERT (with USING ... TAGS, several tables in one statement),
 * SHOW and SELECT (DISTINCT, functions, sub query in FROM, WHERE, INTERVAL, ORDER BY, LIMIT/OFFSET).
 * Unquoted names are lower-cased, back-quoted names keep their case, as TDengine does.
 */
final class TdengineSql {

    static final int CODE_SYNTAX_ERROR = 0x2600;

    /** An error with TDengine's code and text. */
    static final class SqlError extends RuntimeException {
        final int code;

        SqlError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- statements

    interface Stmt {
    }

    static final class Use implements Stmt {
        String db;
    }

    static final class CreateDatabase implements Stmt {
        String db;
        boolean ifNotExists;
    }

    static final class ColumnDef {
        String name;
        String type;
        int length;
    }

    static final class CreateStable implements Stmt {
        Name name;
        boolean ifNotExists;
        List<ColumnDef> columns = new ArrayList<>();
        List<ColumnDef> tags = new ArrayList<>();
    }

    /** One "[IF NOT EXISTS] name USING stable [(tag names)] TAGS (values)" clause. */
    static final class SubTable {
        Name name;
        boolean ifNotExists;
        Name stable;
        List<String> tagNames;
        List<Object> tagValues = new ArrayList<>();
    }

    static final class CreateTables implements Stmt {
        List<SubTable> tables = new ArrayList<>();
    }

    static final class DropTables implements Stmt {
        List<Name> names = new ArrayList<>();
        List<Boolean> ifExists = new ArrayList<>();
    }

    static final class InsertPart {
        Name table;
        SubTable using;
        List<String> columns;
        List<List<Object>> rows = new ArrayList<>();
    }

    static final class Insert implements Stmt {
        List<InsertPart> parts = new ArrayList<>();
    }

    static final class Show implements Stmt {
        String what;
        String db;
    }

    static final class Select implements Stmt {
        boolean distinct;
        List<Item> items = new ArrayList<>();
        Name from;
        Select subquery;
        Expr where;
        Long intervalMs;
        List<Order> orderBy = new ArrayList<>();
        Long limit;
        long offset;
    }

    static final class Item {
        boolean star;
        Expr expr;
        /** The alias, or the expression as written. */
        String label;
    }

    static final class Order {
        Expr expr;
        boolean desc;
    }

    static final class Name {
        String db;
        String name;

        @Override
        public String toString() {
            return db == null ? name : db + "." + name;
        }
    }

    // ---------------------------------------------------------------- expressions

    interface Expr {
    }

    static final class Literal implements Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }
    }

    static final class ColumnRef implements Expr {
        final String name;

        ColumnRef(String name) {
            this.name = name;
        }
    }

    static final class Call implements Expr {
        final String function;
        final List<Expr> args;
        final boolean star;

        Call(String function, List<Expr> args, boolean star) {
            this.function = function;
            this.args = args;
            this.star = star;
        }
    }

    /** Comparison (=, !=, <, <=, >, >=) or AND / OR. */
    static final class Binary implements Expr {
        final String op;
        final Expr left;
        final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }
    }

    static final class Not implements Expr {
        final Expr expr;

        Not(Expr expr) {
            this.expr = expr;
        }
    }

    static final class InList implements Expr {
        final Expr expr;
        final List<Expr> values;
        final boolean not;

        InList(Expr expr, List<Expr> values, boolean not) {
            this.expr = expr;
            this.values = values;
            this.not = not;
        }
    }

    // ---------------------------------------------------------------- tokens

    private enum Kind { WORD, QUOTED, STRING, NUMBER, DURATION, SYMBOL, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final int start;
        final int end;

        Token(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final String sql;
    private final List<Token> tokens;
    private int pos;

    private TdengineSql(String sql) {
        this.sql = sql;
        this.tokens = tokenize(sql);
    }

    /** Reads one statement (a trailing ';' is allowed). */
    static Stmt parse(String sql) {
        TdengineSql parser = new TdengineSql(sql);
        Stmt stmt = parser.statement();
        parser.acceptSymbol(";");
        if (parser.peek().kind != Kind.END) {
            throw parser.syntaxError();
        }
        return stmt;
    }

    private static List<Token> tokenize(String s) {
        List<Token> list = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int start = i++;
                StringBuilder sb = new StringBuilder();
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        char e = s.charAt(i + 1);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case '\\': case '\'': case '"': sb.append(e); break;
                            default: sb.append('\\').append(e);
                        }
                        i += 2;
                    } else if (d == c) {
                        // a doubled quote stands for one
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        sb.append(d);
                        i++;
                    }
                }
                if (!closed) {
                    throw new SqlError(CODE_SYNTAX_ERROR, "Unterminated string near \"" + s.substring(start) + "\"");
                }
                list.add(new Token(Kind.STRING, sb.toString(), start, i));
            } else if (c == '`') {
                int start = i++;
                int close = s.indexOf('`', i);
                if (close < 0) {
                    throw new SqlError(CODE_SYNTAX_ERROR, "syntax error near \"" + s.substring(start) + "\"");
                }
                list.add(new Token(Kind.QUOTED, s.substring(i, close), start, close + 1));
                i = close + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                boolean integral = true;
                if (i < n && s.charAt(i) == '.') {
                    integral = false;
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        integral = false;
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                if (integral && i < n && Character.isLetter(s.charAt(i))) {
                    // a duration such as 60000a or 1d
                    while (i < n && Character.isLetter(s.charAt(i))) {
                        i++;
                    }
                    list.add(new Token(Kind.DURATION, s.substring(start, i), start, i));
                } else {
                    list.add(new Token(Kind.NUMBER, s.substring(start, i), start, i));
                }
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                list.add(new Token(Kind.WORD, s.substring(start, i), start, i));
            } else {
                int start = i;
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")) {
                    i += 2;
                    list.add(new Token(Kind.SYMBOL, two, start, i));
                } else if ("(),.*=<>;+-".indexOf(c) >= 0) {
                    i++;
                    list.add(new Token(Kind.SYMBOL, String.valueOf(c), start, i));
                } else {
                    // Characters that TDengine uses as operators, such as / and %, are not tokens
                    // here, so any statement containing them fails at once with this syntax error.
                    throw new SqlError(CODE_SYNTAX_ERROR, "syntax error near \"" + s.substring(start) + "\"");
                }
            }
        }
        list.add(new Token(Kind.END, "", n, n));
        return list;
    }

    // ---------------------------------------------------------------- helpers

    private Token peek() {
        return tokens.get(pos);
    }

    private Token peek(int ahead) {
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != Kind.END) {
            pos++;
        }
        return t;
    }

    private static boolean isWord(Token t, String word) {
        return t.kind == Kind.WORD && t.text.equalsIgnoreCase(word);
    }

    private boolean acceptWord(String word) {
        if (isWord(peek(), word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) {
        if (!acceptWord(word)) {
            throw syntaxError();
        }
    }

    private boolean acceptSymbol(String symbol) {
        Token t = peek();
        if (t.kind == Kind.SYMBOL && t.text.equals(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) {
        if (!acceptSymbol(symbol)) {
            throw syntaxError();
        }
    }

    private SqlError syntaxError() {
        Token t = peek();
        return new SqlError(CODE_SYNTAX_ERROR, "syntax error near \"" + sql.substring(Math.min(t.start, sql.length())).trim() + "\"");
    }

    /** A name: unquoted ones are lower-cased, back-quoted ones are kept. */
    private String identifier() {
        Token t = next();
        if (t.kind == Kind.WORD) {
            return t.text.toLowerCase(Locale.ROOT);
        }
        if (t.kind == Kind.QUOTED) {
            return t.text;
        }
        pos--;
        throw syntaxError();
    }

    private Name name() {
        Name name = new Name();
        name.name = identifier();
        if (acceptSymbol(".")) {
            name.db = name.name;
            name.name = identifier();
        }
        return name;
    }

    private List<String> identifierList() {
        List<String> list = new ArrayList<>();
        expectSymbol("(");
        do {
            list.add(identifier());
        } while (acceptSymbol(","));
        expectSymbol(")");
        return list;
    }

    // ---------------------------------------------------------------- statements

    private Stmt statement() {
        Token t = peek();
        if (acceptWord("use")) {
            Use use = new Use();
            use.db = identifier();
            return use;
        }
        if (acceptWord("create")) {
            if (acceptWord("database")) {
                CreateDatabase create = new CreateDatabase();
                create.ifNotExists = ifNotExists();
                create.db = identifier();
                // options (KEEP, DURATION, PRECISION ...) are taken as they come
                while (peek().kind != Kind.END && !(peek().kind == Kind.SYMBOL && peek().text.equals(";"))) {
                    next();
                }
                return create;
            }
            if (acceptWord("stable")) {
                return createStable();
            }
            if (acceptWord("table")) {
                return createTables();
            }
            throw syntaxError();
        }
        if (acceptWord("drop")) {
            // Only DROP TABLE is read. TDengine's DROP DATABASE and DROP STABLE end in a syntax
            // error here.
            expectWord("table");
            DropTables drop = new DropTables();
            do {
                boolean ifExists = false;
                if (acceptWord("if")) {
                    expectWord("exists");
                    ifExists = true;
                }
                drop.ifExists.add(ifExists);
                drop.names.add(name());
            } while (acceptSymbol(","));
            return drop;
        }
        if (acceptWord("insert")) {
            return insert();
        }
        if (acceptWord("show")) {
            Show show = new Show();
            Token what = next();
            if (what.kind != Kind.WORD) {
                throw syntaxError();
            }
            if (peek().kind == Kind.SYMBOL && peek().text.equals(".")) {
                show.db = what.text.toLowerCase(Locale.ROOT);
                next();
                what = next();
            }
            show.what = what.text.toLowerCase(Locale.ROOT);
            // TDengine has many more SHOW forms, such as SHOW VGROUPS or SHOW CREATE TABLE, and
            // each of them ends in this syntax error.
            if (!show.what.equals("tables") && !show.what.equals("stables") && !show.what.equals("databases")) {
                throw syntaxError();
            }
            return show;
        }
        if (isWord(t, "select")) {
            return select();
        }
        throw syntaxError();
    }

    private boolean ifNotExists() {
        if (acceptWord("if")) {
            expectWord("not");
            expectWord("exists");
            return true;
        }
        return false;
    }

    private CreateStable createStable() {
        CreateStable create = new CreateStable();
        create.ifNotExists = ifNotExists();
        create.name = name();
        create.columns = columnDefs();
        expectWord("tags");
        create.tags = columnDefs();
        return create;
    }

    private List<ColumnDef> columnDefs() {
        List<ColumnDef> list = new ArrayList<>();
        expectSymbol("(");
        do {
            ColumnDef def = new ColumnDef();
            def.name = identifier();
            Token type = next();
            if (type.kind != Kind.WORD) {
                throw syntaxError();
            }
            def.type = type.text.toUpperCase(Locale.ROOT);
            if (def.type.equals("BINARY")) {
                def.type = "VARCHAR";
            } else if (def.type.equals("INTEGER")) {
                def.type = "INT";
            }
            if (acceptSymbol("(")) {
                Token length = next();
                if (length.kind != Kind.NUMBER) {
                    throw syntaxError();
                }
                def.length = Integer.parseInt(length.text);
                expectSymbol(")");
            }
            list.add(def);
        } while (acceptSymbol(","));
        expectSymbol(")");
        return list;
    }

    private CreateTables createTables() {
        CreateTables create = new CreateTables();
        do {
            SubTable sub = new SubTable();
            sub.ifNotExists = ifNotExists();
            sub.name = name();
            // Every table created here needs USING a super table. TDengine's CREATE TABLE with its
            // own column list, which makes a normal table, ends in a syntax error here.
            expectWord("using");
            usingClause(sub);
            create.tables.add(sub);
        } while (peek().kind == Kind.WORD || peek().kind == Kind.QUOTED);
        return create;
    }

    /** "stable [(tag names)] TAGS (values)", after USING. */
    private void usingClause(SubTable sub) {
        sub.stable = name();
        if (peek().kind == Kind.SYMBOL && peek().text.equals("(")) {
            sub.tagNames = identifierList();
        }
        expectWord("tags");
        expectSymbol("(");
        do {
            sub.tagValues.add(literal());
        } while (acceptSymbol(","));
        expectSymbol(")");
    }

    private Insert insert() {
        expectWord("into");
        Insert insert = new Insert();
        do {
            InsertPart part = new InsertPart();
            part.table = name();
            if (acceptWord("using")) {
                part.using = new SubTable();
                part.using.name = part.table;
                part.using.ifNotExists = true;
                usingClause(part.using);
            }
            if (peek().kind == Kind.SYMBOL && peek().text.equals("(")) {
                part.columns = identifierList();
            }
            expectWord("values");
            do {
                expectSymbol("(");
                List<Object> row = new ArrayList<>();
                do {
                    row.add(literal());
                } while (acceptSymbol(","));
                expectSymbol(")");
                part.rows.add(row);
                acceptSymbol(",");
            } while (peek().kind == Kind.SYMBOL && peek().text.equals("("));
            insert.parts.add(part);
        } while (peek().kind == Kind.WORD || peek().kind == Kind.QUOTED);
        return insert;
    }

    /** A constant: number (with sign), string, NULL, TRUE or FALSE. */
    private Object literal() {
        Token t = next();
        if (t.kind == Kind.SYMBOL && (t.text.equals("-") || t.text.equals("+"))) {
            Token number = next();
            if (number.kind != Kind.NUMBER) {
                throw syntaxError();
            }
            Object value = number(number.text);
            if (t.text.equals("+")) {
                return value;
            }
            return value instanceof Long ? (Object) (-(Long) value) : (Object) (-(Double) value);
        }
        if (t.kind == Kind.NUMBER) {
            return number(t.text);
        }
        if (t.kind == Kind.STRING) {
            return t.text;
        }
        if (t.kind == Kind.WORD) {
            String word = t.text.toLowerCase(Locale.ROOT);
            switch (word) {
                case "null":
                    return null;
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                default:
            }
        }
        // TDengine also accepts NOW and time expressions such as now-1d as inserted or tag values.
        // They are not constants here, so the word now reaches this syntax error.
        pos--;
        throw syntaxError();
    }

    private static Object number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Double.parseDouble(text);
        }
    }

    // ---------------------------------------------------------------- select

    private Select select() {
        expectWord("select");
        Select select = new Select();
        select.distinct = acceptWord("distinct");
        do {
            Item item = new Item();
            if (acceptSymbol("*")) {
                item.star = true;
            } else {
                int start = peek().start;
                item.expr = operand();
                item.label = sql.substring(start, tokens.get(pos - 1).end).trim();
                if (acceptWord("as")) {
                    item.label = identifier();
                } else if (peek().kind == Kind.QUOTED || (peek().kind == Kind.WORD && !isWord(peek(), "from"))) {
                    item.label = identifier();
                }
            }
            select.items.add(item);
        } while (acceptSymbol(","));
        // without FROM (e.g. SELECT SERVER_STATUS()) the items are taken once
        if (acceptWord("from")) {
            if (acceptSymbol("(")) {
                select.subquery = select();
                expectSymbol(")");
                // an alias of the sub query may follow
                if (peek().kind == Kind.QUOTED || (peek().kind == Kind.WORD && !isClauseWord(peek()))) {
                    acceptWord("as");
                    identifier();
                }
            } else {
                select.from = name();
            }
        }
        if (acceptWord("where")) {
            select.where = condition();
        }
        if (acceptWord("interval")) {
            expectSymbol("(");
            select.intervalMs = duration(next());
            expectSymbol(")");
        }
        if (acceptWord("order")) {
            expectWord("by");
            do {
                Order order = new Order();
                order.expr = operand();
                if (acceptWord("desc")) {
                    order.desc = true;
                } else {
                    acceptWord("asc");
                }
                select.orderBy.add(order);
            } while (acceptSymbol(","));
        }
        if (acceptWord("limit")) {
            select.limit = count();
            if (acceptWord("offset")) {
                select.offset = count();
            }
        }
        // The GROUP BY, PARTITION BY, SLIDING, FILL and HAVING clauses that TDengine accepts are
        // not read. Tokens left unread then fail either the END check in parse or, inside a sub
        // query, the closing parenthesis, which gives a syntax error.
        return select;
    }

    private static boolean isClauseWord(Token t) {
        for (String word : new String[]{"where", "interval", "order", "limit", "group", "partition"}) {
            if (isWord(t, word)) {
                return true;
            }
        }
        return false;
    }

    private long count() {
        Token t = next();
        if (t.kind != Kind.NUMBER) {
            pos--;
            throw syntaxError();
        }
        return Long.parseLong(t.text);
    }

    /** A duration in milliseconds; units b, u, a, s, m, h, d, w. */
    private long duration(Token t) {
        if (t.kind != Kind.DURATION) {
            pos--;
            throw syntaxError();
        }
        String text = t.text;
        int split = 0;
        while (split < text.length() && Character.isDigit(text.charAt(split))) {
            split++;
        }
        long value = Long.parseLong(text.substring(0, split));
        switch (text.substring(split).toLowerCase(Locale.ROOT)) {
            // Intervals are counted in whole milliseconds, so nanosecond and microsecond durations
            // are rounded down with a floor of 1: 1500u gives 1 and 10b gives 1. TDengine keeps
            // them exact in databases of finer precision.
            case "b": return Math.max(1, value / 1_000_000);
            case "u": return Math.max(1, value / 1_000);
            case "a": return value;
            case "s": return value * 1000L;
            case "m": return value * 60_000L;
            case "h": return value * 3_600_000L;
            case "d": return value * 86_400_000L;
            case "w": return value * 7 * 86_400_000L;
            default:
                // TDengine also accepts the calendar units n (month) and y (year) in INTERVAL, but
                // here they fall through to this error.
                throw new SqlError(CODE_SYNTAX_ERROR, "Invalid interval value: " + text);
        }
    }

    // condition := and (OR and)*
    private Expr condition() {
        Expr left = conjunction();
        while (acceptWord("or")) {
            left = new Binary("or", left, conjunction());
        }
        return left;
    }

    private Expr conjunction() {
        Expr left = negation();
        while (acceptWord("and")) {
            left = new Binary("and", left, negation());
        }
        return left;
    }

    private Expr negation() {
        if (acceptWord("not")) {
            return new Not(negation());
        }
        return predicate();
    }

    private Expr predicate() {
        if (acceptSymbol("(")) {
            // a parenthesised condition
            Expr inner = condition();
            expectSymbol(")");
            return inner;
        }
        Expr left = operand();
        Token t = peek();
        if (t.kind == Kind.SYMBOL && (t.text.equals("=") || t.text.equals("<") || t.text.equals(">")
                || t.text.equals("<=") || t.text.equals(">=") || t.text.equals("<>") || t.text.equals("!="))) {
            next();
            String op = t.text.equals("<>") ? "!=" : t.text;
            return new Binary(op, left, operand());
        }
        boolean not = acceptWord("not");
        if (acceptWord("in")) {
            expectSymbol("(");
            List<Expr> values = new ArrayList<>();
            do {
                values.add(operand());
            } while (acceptSymbol(","));
            expectSymbol(")");
            return new InList(left, values, not);
        }
        // LIKE, MATCH, BETWEEN and IS [NOT] NULL, which TDengine accepts in WHERE, are not read
        // and reach this syntax error.
        throw syntaxError();
    }

    /** A column, a function call or a constant. */
    private Expr operand() {
        // No arithmetic is read here. + and - only sign a number literal, and an expression such
        // as val * 2 or ts - 1s, which TDengine allows, leaves the operator unread and ends in a
        // syntax error.
        Token t = peek();
        if (t.kind == Kind.NUMBER || t.kind == Kind.STRING
                || (t.kind == Kind.SYMBOL && (t.text.equals("-") || t.text.equals("+")))) {
            return new Literal(literal());
        }
        if (t.kind == Kind.WORD) {
            String word = t.text.toLowerCase(Locale.ROOT);
            if (word.equals("null") || word.equals("true") || word.equals("false")) {
                return new Literal(literal());
            }
            if (peek(1).kind == Kind.SYMBOL && peek(1).text.equals("(")) {
                next();
                next();
                List<Expr> args = new ArrayList<>();
                boolean star = false;
                if (acceptSymbol("*")) {
                    star = true;
                } else if (!(peek().kind == Kind.SYMBOL && peek().text.equals(")"))) {
                    do {
                        args.add(operand());
                    } while (acceptSymbol(","));
                }
                expectSymbol(")");
                return new Call(word, args, star);
            }
        }
        if (isWord(t, "_wstart") || isWord(t, "_wend")) {
            // window pseudo columns
            next();
            return new Call(t.text.toLowerCase(Locale.ROOT), new ArrayList<>(), false);
        }
        if (t.kind == Kind.WORD || t.kind == Kind.QUOTED) {
            return new ColumnRef(identifier());
        }
        throw syntaxError();
    }
}
