/*
 * Adds two boxed Integer arguments and returns their sum, which wraps on int overflow.
 */
package unnamed;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {
    @Override
    public Object apply(Object left, Object right) {
        int leftValue = (Integer) left;
        int rightValue = (Integer) right;
        return Integer.sum(leftValue, rightValue);
    }
}
