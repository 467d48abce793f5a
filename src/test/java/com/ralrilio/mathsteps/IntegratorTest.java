/*
 * Tests the integrator in two ways. It checks the recorded steps for x^2 sin(x), which takes
 * integration by parts twice. It also differentiates each technique's result back and compares it
 * with the integrand at three points, so any equivalent form or constant passes. It further checks
 * that a symbol named u survives substitution, and that a failed integration returns null and
 * keeps no steps.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IntegratorTest {

    final Expr x = sym("x");

    /**
     * Builds a*x + b, the linear-argument shape used by several table cases.
     */
    static Expr linear(long a, long b) {
        return add(mul(num(a), sym("x")), num(b));
    }

    @Test
    void byPartsTwiceWorkedSteps() {
        Steps steps = new Steps();
        Expr r = new Integrator("x", steps).integrate(mul(pow(x, 2), fn("sin", x)), 0);
        assertEquals("2x*sin(x) - x^2*cos(x) + 2cos(x)", r.toString());
        List<Steps.Step> all = steps.all();
        assertTrue(all.get(0).title.startsWith("Integration by parts"));
        assertEquals("u = x^2, dv = sin(x) dx, du = 2x dx, v = -cos(x)", all.get(0).text);
        // The first parts step leaves the integral of 2x*cos(x), which needs a second parts step.
        assertEquals(2, all.stream().filter(s -> s.title.startsWith("Integration by parts")).count());
        Steps.Step last = all.get(all.size() - 1);
        // The closing summary of the whole integral sits at depth 0, after the nested steps.
        assertEquals(0, last.depth);
        assertEquals("\u222b x^2*sin(x) dx = 2x*sin(x) - x^2*cos(x) + 2cos(x)", last.text);
    }

    @Test
    void eachTechniqueDifferentiatesBackToIntegrand() {
        List<Expr> cases = List.of(
                num(5),                                                    // constant
                fn("cos", linear(3, 1)),                                   // table, linear argument
                pow(linear(2, 1), 3),
                div(num(1), linear(2, 1)),
                pow(E(), mul(num(3), x)),
                pow(num(2), x),
                pow(fn("sec", x), 2),
                div(num(1), sqrt(sub(num(4), mul(num(9), pow(x, 2))))),
                div(num(1), sqrt(add(pow(x, 2), num(4)))),
                mul(fn("sec", x), fn("tan", x)),
                mul(pow(E(), x), fn("sin", x)),
                pow(fn("sin", x), 2),                                      // trig identities
                pow(fn("cos", x), 3),
                mul(fn("sin", x), fn("cos", x)),
                pow(fn("tan", x), 2),
                pow(fn("sin", x), 4),
                div(add(x, num(1)), sub(x, num(1))),                       // rational functions
                div(num(1), mul(pow(sub(x, num(1)), 2), add(x, num(2)))),
                div(add(x, num(3)), add(pow(x, 2), mul(num(2), x), num(5))),
                div(sub(pow(x, 2), num(1)), sub(x, num(1))),
                mul(x, pow(add(x, num(1)), 2)),                            // expansion
                mul(num(2), x, fn("cos", pow(x, 2))),                      // substitution
                mul(x, sqrt(linear(2, 1))),
                mul(x, pow(E(), x)),                                       // by parts
                fn("ln", x),
                fn("atan", x));
        // Checking dF against f avoids depending on which of several equal forms the integrator
        // returns. No numeric differencing is involved, so the tolerance can be 1e-9.
        for (Expr f : cases) {
            Expr F = Integrator.quiet(f, "x");
            assertNotNull(F, "no antiderivative for " + f);
            Expr dF = Differentiator.quiet(F, "x");
            // 0.2 to 0.6 stay positive for ln(x), and below 2/3 so 4 - 9x^2 stays positive. They
            // also keep clear of x = 1, where the rational cases have poles.
            for (double v : new double[]{0.2, 0.4, 0.6}) {
                Map<String, Double> env = Map.of("x", v);
                assertEquals(f.eval(env), dF.eval(env), 1e-9, "\u222b " + f + " = " + F + " at " + v);
            }
        }
    }

    @Test
    void substitutionKeepsAParameterNamedU() {
        Expr u = sym("u");
        // cos*sin/(sin + u) invites substituting for sin(x). The result must still carry the
        // parameter u, which is bound to 0.9 when evaluating.
        Expr f = div(mul(fn("cos", x), fn("sin", x)), add(fn("sin", x), u));
        Expr dF = Differentiator.quiet(Integrator.quiet(f, "x"), "x");
        for (double v : new double[]{0.2, 0.4, 0.6}) {
            Map<String, Double> env = Map.of("x", v, "u", 0.9);
            assertEquals(f.eval(env), dF.eval(env), 1e-9, "d/dx \u222b " + f + " at " + v);
        }
    }

    @Test
    void noTechniqueGivesNullAndLeavesNoSteps() {
        Steps steps = new Steps();
        assertNull(new Integrator("x", steps).integrate(div(fn("sin", x), x), 0));
        // A mark of 0 shows that no steps were kept from the failed attempt.
        assertEquals(0, steps.mark());
    }
}
