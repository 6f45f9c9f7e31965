/*
 * Holds a style expression that prints as its JSON array; only get, eq and rgba exist here, unlike
 * SDK 9's full operator set.
 */
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

/** Stand-in for Mapbox Maps SDK 9's Expression: an operator and its arguments, printed as the style JSON. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression rgba(Number red, Number green, Number blue, Number alpha) {
        return new Expression("rgba", red, green, blue, alpha);
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            json.append(", ").append(argument instanceof String ? "\"" + argument + "\"" : argument);
        }
        return json.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Expression && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(arguments) * 31 + operator.hashCode();
    }
}
