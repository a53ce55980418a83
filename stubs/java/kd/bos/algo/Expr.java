// Stand-in for the host platform's in-memory data set (kd.bos.algo): the small expression language of
// filter/addField (a field name, a whole number such as 0 or 0L, null, "=" and "!=" between two of them,
// and "and" between comparisons; words are apart by spaces), compiled against a row layout.
package kd.bos.algo;

/**
 * Parses whitespace-split tokens left to right into a tree of Const, Col, Bin and And nodes,
 * binding each field name to its column index in the given RowMeta. For example, "a = 0 and b !=
 * null" gives And(Bin(=, Col a, 0), Bin(!=, Col b, null)). Numbers compare by value, so Long 0
 * equals Integer 0.
 */
abstract class Expr {
    abstract Object eval(Object[] row);
    abstract DataType type();

    static Expr parse(String text, RowMeta meta) {
        String[] t = text.trim().split("\\s+");
        Expr e = null;
        for (int i = 0; i < t.length; i++) {
            Expr c = operand(t[i], meta, text);
            if (i + 2 < t.length && (t[i + 1].equals("=") || t[i + 1].equals("!="))) {
                c = new Bin(t[i + 1].equals("="), c, operand(t[i + 2], meta, text));
                i += 2;
            }
            e = e == null ? c : new And(e, c);
            if (i + 1 < t.length && !t[++i].equalsIgnoreCase("and")) throw error(text, "unexpected '" + t[i] + "'");
        }
        return e;
    }

    private static Expr operand(String t, RowMeta meta, String text) {
        if (t.equalsIgnoreCase("null")) return new Const(null, DataType.OBJECT);
        if (Character.isDigit(t.charAt(0))) {
            if (t.endsWith("L")) return new Const(Long.parseLong(t.substring(0, t.length() - 1)), DataType.LONG);
            return new Const(Integer.parseInt(t), DataType.INTEGER);
        }
        int i = meta.getFieldIndex(t);
        if (i < 0) throw error(text, "unknown field " + t);
        return new Col(i, meta.getFields()[i].getDataType());
    }

    private static RuntimeException error(String text, String msg) {
        return new IllegalArgumentException("Bad expression \"" + text + "\": " + msg);
    }

    /** Value equality: numbers by value, null equals only null. */
    static boolean eq(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return DataType.toDecimal(a).compareTo(DataType.toDecimal(b)) == 0;
        return a.equals(b);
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

    /** "=" (equal true) or "!=". */
    static final class Bin extends Expr {
        final boolean equal; final Expr l, r;
        Bin(boolean equal, Expr l, Expr r) { this.equal = equal; this.l = l; this.r = r; }
        DataType type() { return DataType.BOOLEAN; }
        Object eval(Object[] row) { return eq(l.eval(row), r.eval(row)) == equal; }
    }

    static final class And extends Expr {
        final Expr l, r;
        And(Expr l, Expr r) { this.l = l; this.r = r; }
        DataType type() { return DataType.BOOLEAN; }
        Object eval(Object[] row) { return Boolean.TRUE.equals(l.eval(row)) && Boolean.TRUE.equals(r.eval(row)); }
    }
}
