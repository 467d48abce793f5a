/*
 * Tests the simplifier on collecting like terms, power rules, exp/log cancellation, exact trig
 * values at rational multiples of pi, parity of trig functions and absolute values. It also tests
 * splitting a term into coefficient and rest. Most checks compare printed text, so they depend on
 * the printer as well.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SimplifierTest {

    final Expr x = sym("x"), y = sym("y");

    static String s(Expr e) {
        return Simplifier.simplify(e).toString();
    }

    /**
     * Builds (n/d)*pi, the argument form used for the exact trig-value checks.
     */
    static Expr piTimes(long n, long d) {
        return mul(num(new Rational(n, d)), PI());
    }

    @Test
    void arithmeticAndPowers() {
        assertEquals("5x + 3", s(add(mul(num(2), x), num(1), mul(num(3), x), num(2))));
        assertEquals("0", s(sub(add(x, num(1)), add(num(1), x))));
        assertEquals("x^3", s(mul(x, pow(x, 2))));
        assertEquals("8x^3", s(pow(mul(num(2), x), 3)));
        // 72 = 36*2, so a factor of 6 comes out of the root.
        assertEquals("6sqrt(2)", s(sqrt(num(72))));
        assertEquals("x", s(pow(pow(x, 3), num(new Rational(1, 3)))));
        // (x^3)^(1/3) above reduces to x, but sqrt(x^2) equals |x|, so it is left as written.
        assertEquals("sqrt(x^2)", s(sqrt(pow(x, 2))), "(x^2)^(1/2) is |x|, not x");
    }

    @Test
    void expAndLog() {
        assertEquals("x", s(pow(E(), fn("ln", x))));
        assertEquals("x^2", s(pow(E(), mul(num(2), fn("ln", x)))));
        assertEquals("3x", s(fn("ln", pow(E(), mul(num(3), x)))));
    }

    @Test
    void exactTrigValues() {
        assertEquals("1/2", s(fn("sin", piTimes(1, 6))));
        assertEquals("-sqrt(2)/2", s(fn("cos", piTimes(5, 4))));
        assertEquals("sqrt(3)", s(fn("tan", piTimes(1, 3))));
        // sin(-7pi/6) = -sin(7pi/6) = -(-1/2) = 1/2.
        assertEquals("1/2", s(fn("sin", piTimes(-7, 6))));
        // tan is undefined at pi/2, and sin(pi/12) is not given an exact value, so both stay
        // unevaluated.
        assertEquals("tan(pi/2)", s(fn("tan", piTimes(1, 2))));
        assertEquals("sin(pi/12)", s(fn("sin", piTimes(1, 12))));
    }

    @Test
    void parityAndAbsoluteValues() {
        assertEquals("-sin(x)", s(fn("sin", neg(x))));
        // cos is even, so the sign of the -2 is dropped.
        assertEquals("cos(2x)", s(fn("cos", mul(num(-2), x))));
        assertEquals("3", s(fn("abs", num(-3))));
        // e^x is always positive, so abs is removed, whereas for plain x it stays.
        assertEquals("e^x", s(fn("abs", pow(E(), x))));
        assertEquals("x^2", s(pow(fn("abs", x), 2)));
        assertEquals("|x|", s(fn("abs", x)));
    }

    @Test
    void tidyCoefAndRest() {
        assertEquals("2(x + y)", s(mul(num(2), add(x, y))));
        // simplify keeps the factored form 2(x + y), while tidy distributes the coefficient.
        assertEquals("2x + 2y", Simplifier.tidy(mul(num(2), add(x, y))).toString());
        Expr t = Simplifier.simplify(mul(fn("ln", num(3)), num(4)));
        // coef takes the rational factor 4 from the product, and rest returns what is left, ln(3).
        assertEquals(Rational.of(4), Simplifier.coef(t));
        assertEquals(fn("ln", num(3)), Simplifier.rest(t));
    }
}
