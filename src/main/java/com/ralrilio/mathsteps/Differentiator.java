/*
 * Differentiates an expression tree symbolically with respect to one named variable, writing each
 * rule it applies to a Steps log as a depth, a rule label, a LaTeX form and a plain-text form. The
 * entry point d simplifies its input, settles constants and the bare variable at once, and
 * otherwise dispatches on node type to sum, product, power or function. Each of those records a
 * step, recurses through d at depth + 1 for the inner derivatives, simplifies the combination and
 * records the result. The log therefore reads parent rule, then child steps, then the combined
 * answer.
 */
package com.ralrilio.mathsteps;

import java.util.ArrayList;
import java.util.List;

/**
 * Step-by-step differentiation. Uses the elementary rules directly on the
 * expression tree (power, product, quotient, chain), recording each
 * sub-expression that gets differentiated as a step of the worked solution.
 */
public final class Differentiator {

    /**
     * Name of the variable being differentiated; used both for the contains tests that pick a rule
     * and for the notation printed in steps.
     */
    final String x;
    /**
     * Shared by every recursive call, so all steps of one derivative land in one log in call
     * order.
     */
    final Steps steps;

    public Differentiator(String var, Steps s) {
        this.x = var;
        this.steps = s;
    }

    /** Differentiation that records no steps. */
    public static Expr quiet(Expr e, String var) {
        // Depth 0 marks the top level; nested rules increase it by one per recursion.
        return new Differentiator(var, new Steps(false)).d(e, 0);
    }

    /**
     * Builds the LaTeX derivative operator applied to e; with x = "t" it prints as d/dt wrapped
     * around e's LaTeX in sized brackets.
     */
    String dL(Expr e) {
        return "\\frac{d}{d" + x + "}\\left[" + e.toLatex() + "\\right]";
    }

    String dT(Expr e) {
        return "d/d" + x + " [" + e + "]";
    }

    void step(int depth, String rule, String latex, String text) {
        steps.add(depth, rule, latex, text);
    }

    /**
     * Records an equation of the form d/dx[lhs] = rhs in both LaTeX and text, which is how each
     * rule reports its final result.
     */
    void eq(int depth, String rule, Expr lhs, Expr rhs) {
        step(depth, rule, dL(lhs) + " = " + rhs.toLatex(), dT(lhs) + " = " + rhs);
    }

    /** Differentiate {@code e} with respect to the current variable, at depth {@code depth}. */
    public Expr d(Expr e, int depth) {
        // Simplifying first lets the contains and equals checks below, and the dispatch, see the
        // canonical shape rather than the raw input.
        e = Simplifier.simplify(e);
        Expr var = Expr.sym(x);
        // Any subtree without the variable is a constant here, including e, pi and other symbols
        // such as y when x is the variable.
        if (!e.contains(x)) {
            eq(depth, "Constant rule: the derivative of a constant is 0", e, Expr.num(0));
            return Expr.num(0);
        }
        // Relies on key-based equality, so any Sym with the same name matches.
        if (e.equals(var)) { eq(depth, "Derivative of " + x, e, Expr.num(1)); return Expr.num(1); }

        if (e instanceof Expr.Add) return sum((Expr.Add) e, depth);
        if (e instanceof Expr.Mul) return product((Expr.Mul) e, depth);
        if (e instanceof Expr.Pow) return power((Expr.Pow) e, depth);
        // Num, Const and Sym nodes all return above, so among Expr's node kinds only Fn reaches
        // this cast.
        return function((Expr.Fn) e, depth);
    }

    // -- sum rule --------------------------------------------------------

    Expr sum(Expr.Add a, int depth) {
        // The expanded form d/dx[t1] + d/dx[t2] + ... is built before any recursion so the sum
        // step is logged ahead of the per-term steps.
        StringBuilder latex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < a.terms.size(); i++) {
            Expr t = a.terms.get(i);
            if (i > 0) { latex.append(" + "); text.append(" + "); }
            latex.append(dL(t));
            text.append(dT(t));
        }
        step(depth, "Sum rule: differentiate each term separately",
                dL(a) + " = " + latex, dT(a) + " = " + text);
        List<Expr> pieces = new ArrayList<>();
        for (Expr t : a.terms) pieces.add(d(t, depth + 1));
        // Simplifying merges the term derivatives, dropping zeros from constant terms.
        Expr r = Simplifier.simplify(Expr.add(pieces));
        eq(depth, "Add the results", a, r);
        return r;
    }

    // -- product / quotient rules ----------------------------------------

    Expr product(Expr.Mul m, int depth) {
        List<Expr> with = new ArrayList<>(), without = new ArrayList<>();
        // Splits factors by whether they mention the variable; x-free factors become the constant
        // coefficient.
        for (Expr f : m.factors) (f.contains(x) ? with : without).add(f);

        if (!without.isEmpty()) {
            // constant * (x-dependent part)
            Expr coef = Simplifier.simplify(Expr.mul(without));
            Expr rest = Simplifier.simplify(Expr.mul(with));
            // Shortcut for c·x: for 3x the coefficient is 3 and the rest is x, so 3 is returned
            // with no recursive step.
            if (rest.equals(Expr.sym(x))) {
                eq(depth, "Constant multiple rule: d/dx [c x] = c", m, coef);
                return coef;
            }
            step(depth, "Constant multiple rule: keep the constant " + coef + " and differentiate the rest",
                    dL(m) + " = " + mulLatex(coef, dL(rest)),
                    dT(m) + " = " + coef + " * " + dT(rest));
            Expr drest = d(rest, depth + 1);
            Expr r = Simplifier.simplify(Expr.mul(coef, drest));
            eq(depth, "Multiply by the constant", m, r);
            return r;
        }

        // every factor depends on x
        List<Expr> numer = new ArrayList<>(), denom = new ArrayList<>();
        // A factor raised to a negative numeric power is moved to the denominator with its
        // exponent negated, e.g. x^-2 becomes x^2, so a product built by Expr.div can be treated
        // as a quotient.
        for (Expr f : with) {
            if (f instanceof Expr.Pow && ((Expr.Pow) f).exp instanceof Expr.Num
                    && ((Expr.Num) ((Expr.Pow) f).exp).v.isNegative()) {
                denom.add(Simplifier.simplify(Expr.pow(((Expr.Pow) f).base,
                        Expr.num(((Expr.Num) ((Expr.Pow) f).exp).v.neg()))));
            } else {
                numer.add(f);
            }
        }

        // The quotient rule needs both a numerator and a denominator; a product made only of
        // negative powers falls through to the product rule.
        if (!numer.isEmpty() && !denom.isEmpty()) {
            // quotient rule
            Expr u = Simplifier.simplify(Expr.mul(numer));
            Expr v = Simplifier.simplify(Expr.mul(denom));
            step(depth, "Quotient rule: (u/v)' = (u'v - uv') / v^2, with u = " + u + " and v = " + v,
                    "\\left(\\frac{u}{v}\\right)' = \\frac{u'v - uv'}{v^{2}},\\quad u = "
                            + u.toLatex() + ",\\; v = " + v.toLatex(),
                    "(u/v)' = (u'v - uv')/v^2, u = " + u + ", v = " + v);
            Expr du = d(u, depth + 1);
            Expr dv = d(v, depth + 1);
            Expr numerExpr = Simplifier.simplify(Expr.sub(
                    Expr.mul(du, v), Expr.mul(u, dv)));
            // When Poly.from reads the numerator as a polynomial in the variable it is rebuilt
            // from that form; a null result leaves the numerator as simplified.
            Poly pn = Poly.from(numerExpr, x);
            if (pn != null) numerExpr = pn.toExpr(x);
            Expr r = Simplifier.simplify(Expr.div(numerExpr, Expr.pow(v, 2)));
            eq(depth, "Put it together and simplify", m, r);
            return r;
        }

        // general product rule: u' v + u v'
        Expr u = with.get(0);
        Expr v = Simplifier.simplify(Expr.mul(with.subList(1, with.size())));
        step(depth, "Product rule: (f g)' = f' g + f g', with f = " + u + " and g = " + v,
                "(fg)' = f'g + fg',\\quad f = " + u.toLatex() + ",\\; g = " + v.toLatex(),
                "(f*g)' = f'*g + f*g', f = " + u + ", g = " + v);
        Expr du = d(u, depth + 1);
        Expr dv = d(v, depth + 1);
        Expr r = Simplifier.simplify(Expr.add(Expr.mul(du, v), Expr.mul(u, dv)));
        eq(depth, "Put it together", m, r);
        return r;
    }

    /**
     * A coefficient of -1 prints as a bare leading minus instead of "-1 \cdot".
     */
    static String mulLatex(Expr coef, String rest) {
        return (coef.isNum(-1) ? "-" : coef.toLatex() + " \\cdot ") + rest;
    }

    // -- power, exponential, logarithmic ---------------------------------

    Expr power(Expr.Pow p, int depth) {
        Expr base = p.base, exp = p.exp;
        Expr var = Expr.sym(x);

        // Power rule for an x-dependent base with an x-free exponent; n - 1 is formed
        // symbolically, so exponents such as pi or 1/2 work too. For x^3, nm1 is 2 and the result
        // is 3x^2.
        if (base.contains(x) && !exp.contains(x)) {
            // u^n
            Expr nm1 = Simplifier.simplify(Expr.sub(exp, Expr.num(1)));
            // A bare variable base needs no chain factor, so no inner derivative is taken.
            if (base.equals(var)) {
                Expr r = Simplifier.simplify(Expr.mul(exp, Expr.pow(var, nm1)));
                step(depth, "Power rule: d/dx [x^n] = n x^(n-1)",
                        dL(p) + " = " + r.toLatex(), dT(p) + " = " + r);
                return r;
            }
            step(depth, "Chain rule with the power rule: d/dx [u^n] = n u^(n-1) * u', where u = " + base,
                    "\\frac{d}{d" + x + "}\\left[u^{n}\\right] = n\\,u^{n-1}\\cdot u',\\quad u = "
                            + base.toLatex(),
                    "d/dx [u^n] = n*u^(n-1)*u', u = " + base);
            Expr du = d(base, depth + 1);
            Expr r = Simplifier.simplify(Expr.mul(exp, Expr.pow(base, nm1), du));
            eq(depth, "Put it together", p, r);
            return r;
        }

        // The base is x-free here, so the exponent must contain the variable, since the whole
        // power does.
        if (!base.contains(x)) {
            // a^u ; special cases e^u and u (a^x -> a^x ln a)
            boolean eBase = Simplifier.isE(base);
            if (exp.equals(var)) {
                // For base e the derivative of e^x is the node itself; otherwise it is multiplied
                // by ln of the base.
                Expr r = Simplifier.simplify(eBase ? p : Expr.mul(p, Expr.fn("ln", base)));
                step(depth, eBase ? "The derivative of e^x is e^x" : "Exponential rule: d/dx [a^x] = a^x ln(a)",
                        dL(p) + " = " + r.toLatex(), dT(p) + " = " + r);
                return r;
            }
            step(depth, eBase ? "Chain rule: d/dx [e^u] = e^u * u', where u = " + exp
                            : "Chain rule: d/dx [a^u] = a^u ln(a) * u', where u = " + exp,
                    (eBase ? "\\frac{d}{d" + x + "}\\left[e^{u}\\right] = e^{u}\\cdot u'" :
                            "\\frac{d}{d" + x + "}\\left[a^{u}\\right] = a^{u}\\ln(a)\\cdot u'")
                            + ",\\quad u = " + exp.toLatex(),
                    (eBase ? "d/dx [e^u] = e^u*u'" : "d/dx [a^u] = a^u*ln(a)*u'") + ", u = " + exp);
            Expr du = d(exp, depth + 1);
            Expr r = eBase ? Simplifier.simplify(Expr.mul(p, du))
                    : Simplifier.simplify(Expr.mul(p, Expr.fn("ln", base), du));
            eq(depth, "Put it together", p, r);
            return r;
        }

        // u^v both x-dependent: logarithmic differentiation
        step(depth, "Logarithmic differentiation: y = f^g gives y' = f^g (g' ln f + g f'/f)",
                "y = f^{g} \\Rightarrow y' = f^{g}\\left(g' \\ln f + g\\frac{f'}{f}\\right),\\quad f = "
                        + base.toLatex() + ",\\; g = " + exp.toLatex(),
                "y = f^g => y' = f^g (g' ln f + g f'/f), f = " + base + ", g = " + exp);
        Expr df = d(base, depth + 1);
        Expr dg = d(exp, depth + 1);
        // f'/f is written as f' times f^-1, matching how Expr.div builds quotients.
        Expr r = Simplifier.simplify(Expr.mul(p, Expr.add(
                Expr.mul(dg, Expr.fn("ln", base)),
                Expr.mul(exp, df, Expr.pow(base, -1)))));
        eq(depth, "Put it together", p, r);
        return r;
    }

    // -- chain rule ------------------------------------------------------

    /** Derivative of the outer function with respect to its own argument. */
    static Expr outer(String name, Expr a) {
        // Returns the derivative in terms of the argument a itself; function calls it with the
        // variable, with the real argument, and with the placeholder symbol u for display.
        switch (name) {
            case "sin": return Expr.fn("cos", a);
            case "cos": return Expr.neg(Expr.fn("sin", a));
            case "tan": return Expr.pow(Expr.fn("sec", a), 2);
            case "sec": return Expr.mul(Expr.fn("sec", a), Expr.fn("tan", a));
            case "csc": return Expr.neg(Expr.mul(Expr.fn("csc", a), Expr.fn("cot", a)));
            case "cot": return Expr.neg(Expr.pow(Expr.fn("csc", a), 2));
            // asin gives (1 - a^2)^(-1/2), the reciprocal square root expressed as a rational
            // power.
            case "asin": return Expr.pow(Expr.sub(Expr.num(1), Expr.pow(a, 2)), Expr.num(new Rational(-1, 2)));
            case "acos": return Expr.neg(Expr.pow(Expr.sub(Expr.num(1), Expr.pow(a, 2)), Expr.num(new Rational(-1, 2))));
            case "atan": return Expr.pow(Expr.add(Expr.num(1), Expr.pow(a, 2)), -1);
            case "ln": return Expr.pow(a, -1);
            // abs gives a/|a|, the sign of the argument.
            case "abs": return Expr.div(a, Expr.fn("abs", a));
            // An unrecognised name throws, and because function calls this before anything else,
            // differentiation of such a node fails immediately.
            default: throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    Expr function(Expr.Fn f, int depth) {
        Expr a = f.arg;
        Expr var = Expr.sym(x);

        // basic function of x: use the standard formula directly
        Expr std = Simplifier.simplify(outer(f.name, var));
        if (a.equals(var)) {
            eq(depth, "Standard derivative of " + f.name + "(" + x + ")", f, std);
            return std;
        }

        // The outer derivative evaluated at the real argument, e.g. cos(x^2) for sin(x^2).
        Expr outerD = Simplifier.simplify(outer(f.name, a));
        // The logged formula uses the placeholder u so the generic chain rule is shown before the
        // concrete argument is substituted.
        step(depth, "Chain rule: d/dx [" + f.name + "(u)] = "
                        + Simplifier.simplify(outer(f.name, Expr.sym("u"))) + " * u', where u = " + a,
                "\\frac{d}{d" + x + "}\\left[" + Printer.latex(Expr.fn(f.name, Expr.sym("u"))) + "\\right] = "
                        + Printer.latex(Simplifier.simplify(outer(f.name, Expr.sym("u")))) + "\\cdot u',\\quad u = "
                        + a.toLatex(),
                "d/dx [" + f.name + "(u)] = " + Simplifier.simplify(outer(f.name, Expr.sym("u"))) + " * u', u = " + a);
        Expr du = d(a, depth + 1);
        // Chain rule: the outer derivative at the argument times the argument's own derivative.
        Expr r = Simplifier.simplify(Expr.mul(outerD, du));
        eq(depth, "Put it together", f, r);
        return r;
    }
}
