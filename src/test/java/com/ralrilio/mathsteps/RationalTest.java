/*
 * Tests exact fractions: lowest terms with the sign on the numerator, addition and integer powers,
 * and exact parsing of decimal strings. It also covers roots, which give null when irrational or
 * an even root of a negative, and comparison by value.
 */
package com.ralrilio.mathsteps;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RationalTest {

    static Rational r(long n, long d) {
        return new Rational(n, d);
    }

    @Test
    void lowestTermsWithSignOnNumerator() {
        // 4/-6 is reduced by the gcd 2, and the sign moves to the numerator: -2/3.
        Rational q = r(4, -6);
        assertEquals(-2, q.num);
        assertEquals(3, q.den);
        assertEquals(r(1, 2), r(1, 3).add(r(1, 6)));
        assertEquals(r(-8, 27), r(-2, 3).pow(3));
        // A negative exponent inverts: (2/3)^-2 = (3/2)^2 = 9/4.
        assertEquals(r(9, 4), r(2, 3).pow(-2));
        assertThrows(ArithmeticException.class, () -> r(1, 0));
    }

    @Test
    void parseIsExact() {
        assertEquals(r(3, 2), Rational.parse("1.5"));
        assertEquals(r(-1, 2), Rational.parse("-0.5"));
        assertEquals(r(1, 4), Rational.parse(".25"));
        assertEquals(r(-1, 2), Rational.parse("-.5"));
        assertEquals(Rational.of(-12), Rational.parse("-12"));
    }

    @Test
    void exactRoots() {
        assertEquals(Rational.of(3), Rational.of(27).root(3));
        assertEquals(r(-3, 2), r(-27, 8).root(3));
        assertNull(Rational.of(2).root(2));
        // sqrt(2) is irrational and sqrt(-4) is not real, so both give null.
        assertNull(Rational.of(-4).root(2));
    }

    @Test
    void compareToOrdersByValue() {
        assertTrue(r(1, 3).compareTo(r(1, 2)) < 0);
        assertTrue(r(-1, 2).compareTo(r(-2, 3)) > 0);
        assertEquals(0, r(2, 4).compareTo(Rational.HALF));
    }
}
