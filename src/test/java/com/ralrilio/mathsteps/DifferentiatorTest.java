/*
 * Checks the differentiator in three ways. First, the exact text and nesting of the steps recorded
 * for one product-rule case. Second, that each symbolic derivative agrees with a
 * central-difference estimate at three points. Third, that a disabled recorder keeps nothing yet
 * gives the same result. An unknown function name must raise IllegalArgumentException.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DifferentiatorTest {

    final Expr x = sym("x");

    /**
     * Binds only x, so any other symbol in e is unbound.
     */
    static double at(Expr e, double v) {
        return e.eval(Map.of("x", v));
    }

    @Test
    void productRuleWorkedSteps() {
        Steps steps = new Steps();
        Expr r = new Differentiator("x", steps).d(mul(pow(x, 2), fn("sin", x)), 0);
        assertEquals("x^2*cos(x) + 2x*sin(x)", r.toString());
        List<Steps.Step> all = steps.all();
        // Four steps: the product-rule header at depth 0, one sub-step per factor at depth 1, then
        // the combined result.
        assertEquals(4, all.size());
        assertTrue(all.get(0).title.startsWith("Product rule"));
        assertEquals(0, all.get(0).depth);
        assertEquals("d/dx [x^2] = 2x", all.get(1).text);
        assertEquals("d/dx [sin(x)] = cos(x)", all.get(2).text);
        assertEquals(1, all.get(1).depth);
        assertEquals(1, all.get(2).depth);
        assertEquals("d/dx [x^2*sin(x)] = x^2*cos(x) + 2x*sin(x)", all.get(3).text);
    }

    @Test
    void rulesAgreeWithCentralDifference() {
        List<Expr> cases = List.of(
                pow(x, 5),                                   // power
                mul(num(3), pow(x, 2)),                      // constant multiple
                div(fn("sin", x), add(x, num(1))),           // quotient
                fn("cos", pow(x, 2)),                        // chain with a trig
                pow(num(2), x),                              // a^x
                pow(E(), mul(num(3), pow(x, 2))),            // e^u
                pow(x, x),                                   // logarithmic differentiation
                fn("asin", x),
                fn("atan", mul(num(2), x)),
                fn("ln", add(pow(x, 2), num(1))),
                fn("abs", sub(x, num(1))),
                fn("sec", x),
                fn("csc", x),
                fn("cot", x));
        // The central difference is (f(v + h) - f(v - h)) / 2h. The points 0.2, 0.4 and 0.6 lie
        // inside the domains of asin and x^x, and away from x = 0 where csc and cot blow up. They
        // also avoid x = 1, where abs(x - 1) has a corner.
        double h = 1e-6;
        for (Expr f : cases) {
            Expr d = Differentiator.quiet(f, "x");
            for (double v : new double[]{0.2, 0.4, 0.6}) {
                double numeric = (at(f, v + h) - at(f, v - h)) / (2 * h);
                assertEquals(numeric, at(d, v), 1e-5, "d/dx " + f + " = " + d + " at " + v);
            }
        }
    }

    @Test
    void disabledRecorderStoresNothing() {
        Expr f = fn("sin", pow(x, 2));
        Steps off = new Steps(false);
        Expr r = new Differentiator("x", off).d(f, 0);
        assertTrue(off.all().isEmpty());
        // Switching recording off must not change the derivative, which must equal the one from
        // quiet.
        assertEquals(r, Differentiator.quiet(f, "x"));
    }

    @Test
    void unknownFunctionThrows() {
        assertThrows(IllegalArgumentException.class, () -> Differentiator.quiet(fn("foo", x), "x"));
    }
}
