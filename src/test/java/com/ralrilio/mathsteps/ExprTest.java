/*
 * Tests evaluation under a variable binding, replacement of a whole subtree, and structural
 * equality, under which operand order matters until both sides are simplified.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import org.junit.jupiter.api.Test;

class ExprTest {

    final Expr x = sym("x"), y = sym("y");

    @Test
    void evalWithBindings() {
        Map<String, Double> env = Map.of("x", 2.0);
        assertEquals(7.0, add(mul(num(3), x), num(1)).eval(env), 1e-12);
        // eval reports an unbound symbol, or an argument outside ln's domain, as NaN rather than
        // throwing.
        assertTrue(Double.isNaN(add(x, y).eval(env)), "unbound symbol");
        assertTrue(Double.isNaN(fn("ln", num(0)).eval(env)));
        assertTrue(Double.isNaN(fn("ln", num(-1)).eval(env)));
        // odd roots of a negative base stay real
        assertEquals(-2.0, pow(num(-8), num(new Rational(1, 3))).eval(env), 1e-12);
        // (-8)^(2/3) = ((-8)^(1/3))^2 = (-2)^2 = 4.
        assertEquals(4.0, pow(num(-8), num(new Rational(2, 3))).eval(env), 1e-12);
    }

    @Test
    void substituteReplacesSubtreeAsUnit() {
        Expr e = add(pow(add(x, num(1)), 2), add(x, num(1)));
        // Both occurrences of x + 1 become y, leaving no x in r, while e is left unchanged.
        Expr r = e.substitute(add(x, num(1)), y);
        assertEquals(add(pow(y, 2), y), r);
        assertTrue(e.contains("x"));
        assertFalse(r.contains("x"));
    }

    @Test
    void equalityIsStructural() {
        assertEquals(add(x, num(1)), add(sym("x"), num(1)));
        assertNotEquals(add(x, num(1)), add(num(1), x));
        assertEquals(Simplifier.simplify(add(x, num(1))), Simplifier.simplify(add(num(1), x)));
    }
}
