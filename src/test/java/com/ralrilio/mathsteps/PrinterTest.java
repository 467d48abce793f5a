/*
 * Tests plain-text and LaTeX output: term order and signs, parentheses around a product or lone
 * fraction in a denominator, powers of functions such as sin^2, and absolute value shown as |x|.
 */
package com.ralrilio.mathsteps;

import static com.ralrilio.mathsteps.Expr.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrinterTest {

    final Expr x = sym("x"), y = sym("y");

    static Expr s(Expr e) {
        return Simplifier.simplify(e);
    }

    @Test
    void plainText() {
        assertEquals("3x^2 + 5", s(add(num(5), mul(num(3), pow(x, 2)))).toString());
        // Even without simplify, -3 + x prints as x - 3.
        assertEquals("x - 3", add(num(-3), x).toString());
        assertEquals("-(x + 1)", neg(add(x, num(1))).toString());
        assertEquals("3/(2x)", Printer.text(s(div(num(3), mul(num(2), x)))));
        assertEquals("1/sqrt(x)", s(div(num(1), sqrt(x))).toString());
        assertEquals("ln|x|", fn("ln", fn("abs", x)).toString());
        assertEquals("x^(1/3)", pow(x, num(new Rational(1, 3))).toString());
    }

    @Test
    void productDenominatorKeepsParentheses() {
        Expr a = div(x, mul(num(2), y));
        Expr b = div(num(1), mul(sub(x, num(1)), add(x, num(2))));
        assertEquals("x/(2y)", a.toString());
        // A product denominator keeps its parentheses, since x/2y could read as (x/2)*y.
        // Simplifying must leave the printed form unchanged.
        assertEquals("1/((x - 1)*(x + 2))", b.toString());
        assertEquals(a.toString(), s(a).toString());
        assertEquals(b.toString(), s(b).toString());
        // a lone fraction or negative power under the bar
        assertEquals("1/(2/3)", div(num(1), num(new Rational(2, 3))).toString());
        // A denominator that is itself a fraction or a negative power is also parenthesised,
        // giving 1/(2/3) rather than 1/2/3.
        assertEquals("1/(1/x)", div(num(1), pow(x, -1)).toString());
    }

    @Test
    void latex() {
        assertEquals("\\frac{3}{2 x}", Printer.latex(s(div(num(3), mul(num(2), x)))));
        // In LaTeX a negative factor follows \cdot without parentheses.
        assertEquals("2 \\cdot -x", mul(num(2), neg(x)).toLatex());
        assertEquals("\\sin^{2}\\left(x\\right)", pow(fn("sin", x), 2).toLatex());
        assertEquals("\\arcsin\\left(x\\right)", fn("asin", x).toLatex());
    }
}
