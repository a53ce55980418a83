// Stand-in for the host platform's in-memory data set (kd.bos.algo): the small expression language of
// filter/addField (field names, literals, comparisons, and/or, parentheses), compiled against a row layout.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class Expr {
    abstract Object eval(Object[] row);
    abstract DataType type();

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        if (p.pos < p.tokens.size()) throw p.error("unexpected '" + p.tokens.get(p.pos) + "'");
        return e;
    }

    /** Value equality: numbers by value, dates by time, null equals only null. */
    static boolean eq(Object a, Object b) {
        if (a == null || b == null) return a == b;
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Ordering of two non-null values, or null when they cannot be ordered. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try { return DataType.toDecimal(a).compareTo(DataType.toDecimal(b)); } catch (IllegalArgumentException e) { return null; }
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }

    static final class Const extends Expr {
        final Object v; final DataType t;
        Const(Object v, DataType t) { this.v = v; this.t = t; }
        Object eval(Object[] row) { return v; }
        DataType type() { return t; }
    }

    static final class Col extends Expr {
        final int i; final DataType t;
        Col(int i, DataType t) { this.i = i; this.t = t; }
        Object eval(Object[] row) { return row[i]; }
        DataType type() { return t; }
    }

    static final class Bin extends Expr {
        final String op; final Expr l, r;
        Bin(String op, Expr l, Expr r) { this.op = op; this.l = l; this.r = r; }
        DataType type() { return DataType.BOOLEAN; }
        Object eval(Object[] row) {
            if (op.equals("and")) return truth(l.eval(row)) && truth(r.eval(row));
            if (op.equals("or")) return truth(l.eval(row)) || truth(r.eval(row));
            Object a = l.eval(row), b = r.eval(row);
            switch (op) {
                case "=": return eq(a, b);
                case "!=": return !eq(a, b);
                default:
                    if (a == null || b == null) return false;
                    Integer c = compare(a, b);
                    if (c == null) throw new IllegalArgumentException("Cannot compare " + a + " " + op + " " + b);
                    switch (op) {
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case ">=": return c >= 0;
                        default: return c <= 0;
                    }
            }
        }
        private static boolean truth(Object v) { return Boolean.TRUE.equals(v); }
    }

    private static final class Parser {
        final List<String> tokens = new ArrayList<>();
        final String text; final RowMeta meta;
        int pos;

        Parser(String text, RowMeta meta) {
            this.text = text; this.meta = meta;
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) { i++; continue; }
                int j = i + 1;
                if (c == '\'' || c == '"') {
                    while (j < n && text.charAt(j) != c) j++;
                    if (j >= n) throw error("unclosed string");
                    j++;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$') {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.$".indexOf(text.charAt(j)) >= 0)) j++;
                } else if (c == '-' && j < n && Character.isDigit(text.charAt(j))) {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.')) j++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    if (j < n && (text.charAt(j) == '=' || (c == '<' && text.charAt(j) == '>'))) j++;
                } else if (c != '(' && c != ')') {
                    throw error("unexpected character '" + c + "'");
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }

        RuntimeException error(String msg) { return new IllegalArgumentException("Bad expression \"" + text + "\": " + msg); }
        String peek() { return pos < tokens.size() ? tokens.get(pos) : null; }
        boolean word(String w) {
            if (w.equalsIgnoreCase(peek())) { pos++; return true; }
            return false;
        }

        Expr or() {
            Expr e = and();
            while (word("or")) e = new Bin("or", e, and());
            return e;
        }

        Expr and() {
            Expr e = cmp();
            while (word("and")) e = new Bin("and", e, cmp());
            return e;
        }

        Expr cmp() {
            Expr e = primary();
            String op = peek();
            if (op == null || "=!<>".indexOf(op.charAt(0)) < 0) return e;
            pos++;
            if (op.equals("==")) op = "=";
            if (op.equals("<>")) op = "!=";
            if (!List.of("=", "!=", ">", "<", ">=", "<=").contains(op)) throw error("unknown operator " + op);
            return new Bin(op, e, primary());
        }

        Expr primary() {
            String t = peek();
            if (t == null) throw error("unexpected end");
            pos++;
            if (t.equals("(")) {
                Expr e = or();
                if (!")".equals(peek())) throw error("missing ')'");
                pos++;
                return e;
            }
            char c = t.charAt(0);
            if (c == '\'' || c == '"') return new Const(t.substring(1, t.length() - 1), DataType.STRING);
            if (t.equalsIgnoreCase("null")) return new Const(null, DataType.OBJECT);
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return new Const(Boolean.valueOf(t.toLowerCase()), DataType.BOOLEAN);
            if (Character.isDigit(c) || c == '-') {
                try {
                    if (t.endsWith("L") || t.endsWith("l")) return new Const(Long.parseLong(t.substring(0, t.length() - 1)), DataType.LONG);
                    if (t.indexOf('.') < 0) {
                        long v = Long.parseLong(t);
                        return v == (int) v ? new Const((int) v, DataType.INTEGER) : new Const(v, DataType.LONG);
                    }
                    return new Const(new BigDecimal(t), DataType.BIGDECIMAL);
                } catch (NumberFormatException e) {
                    throw error("bad number " + t);
                }
            }
            int i = meta.getFieldIndex(t);
            if (i < 0) throw error("unknown field " + t);
            return new Col(i, meta.getFields()[i].getDataType());
        }
    }
}
