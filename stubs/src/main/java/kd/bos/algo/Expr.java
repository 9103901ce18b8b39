// Stand-in of the Kingdee platform (kd.bos): the select expressions of a DataSet ("field", "field as alias", "'text' as alias",
// numbers, + - * / and parentheses over fields and numbers).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class Expr {

    final String name;
    private final List<String> tokens;
    private int pos;
    private Function<String, Object> lookup;

    private Expr(String text) {
        this.tokens = tokenize(text);
        int as = -1;
        for (int i = tokens.size() - 2; i > 0; i--) {
            if ("as".equalsIgnoreCase(tokens.get(i))) {
                as = i;
                break;
            }
        }
        if (as > 0) {
            this.name = tokens.get(as + 1);
            tokens.subList(as, tokens.size()).clear();
        } else {
            this.name = text.trim();
        }
    }

    static List<Expr> parseAll(String[] expressions) {
        List<Expr> list = new ArrayList<>();
        for (String expression : expressions) {
            for (String part : split(expression)) {
                list.add(new Expr(part));
            }
        }
        return list;
    }

    /** Splits a select list at the commas outside quotes and parentheses. */
    static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        if (current.toString().trim().length() > 0) {
            parts.add(current.toString().trim());
        }
        return parts;
    }

    synchronized Object eval(Function<String, Object> lookup) {
        this.lookup = lookup;
        this.pos = 0;
        Object value = sum();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("DataSet expression not understood: " + String.join(" ", tokens));
        }
        return value;
    }

    private Object sum() {
        Object left = product();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            Object right = product();
            left = "+".equals(op) ? number(left).add(number(right)) : number(left).subtract(number(right));
        }
        return left;
    }

    private Object product() {
        Object left = factor();
        while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            Object right = factor();
            left = "*".equals(op) ? number(left).multiply(number(right)) : number(left).divide(number(right), MathContext.DECIMAL64);
        }
        return left;
    }

    private Object factor() {
        String token = tokens.get(pos++);
        if ("-".equals(token)) {
            return number(factor()).negate();
        }
        if ("(".equals(token)) {
            Object value = sum();
            pos++;
            return value;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0))) {
            if (token.contains(".")) {
                return new BigDecimal(token);
            }
            long value = Long.parseLong(token);
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return lookup.apply(token);
    }

    private static BigDecimal number(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if ("+-*/()".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "+-*/()'".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }
}
