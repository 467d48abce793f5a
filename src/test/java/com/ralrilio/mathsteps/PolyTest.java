/*
 * Tests conversion of an expression in x to a polynomial, rational roots listed with multiplicity,
 * and a monic greatest common divisor.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class PolyTest {

    final Expr x = sym("x");

    Poly p(Expr e) {
        return Poly.from(e, "x");
    }

    @Test
    void rationalRootsListRepeatedRootOncePerFactor() {
        // (x - 1)^2 (x + 2) gives root 1 twice and -2 once. 2x^2 - 3x + 1 = (x - 1)(2x - 1) gives
        // 1 and 1/2, in that order.
        List<Rational> roots = p(mul(pow(sub(x, num(1)), 2), add(x, num(2)))).rationalRoots();
        assertEquals(List.of(Rational.ONE, Rational.ONE, Rational.of(-2)), roots);
        List<Rational> r2 = p(add(mul(num(2), pow(x, 2)), mul(num(-3), x), num(1))).rationalRoots();
        assertEquals(List.of(Rational.ONE, Rational.HALF), r2);
    }

    @Test
    void gcdIsMonic() {
        // The gcd of x^2 - 1 and 3(x - 1) is x - 1, with leading coefficient 1 rather than 3.
        Poly g = Poly.gcd(p(sub(pow(x, 2), num(1))), p(mul(num(3), sub(x, num(1)))));
        assertEquals(sub(x, num(1)).toString(), g.toExpr("x").toString());
    }
}
