/*
 * Finds an antiderivative of a symbolic expression with respect to one named variable, or returns
 * null, and logs each rule it applies to a shared Steps recorder. The integrate method simplifies
 * its input and stops on excessive depth or on an expression already being integrated further up
 * the call chain. It then tries the techniques in a fixed order through attempt, which rolls back
 * the steps of any technique that fails. Techniques call integrate again at depth + 1.
 * Substitution and the second stage of parts build child Integrators that share the recorder and
 * the active-key set, so the rollback marks and the loop guard work across variables. The first
 * technique that returns a result wins, so the order of the tries decides which derivation is
 * shown.
 */
package com.ralrilio.mathsteps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Symbolic integration by cases: constants, constant multiples, sums, direct
 * tables with linear substitution, trig identities, rational functions (polynomial
 * division and partial fractions, including repeated and irreducible quadratic
 * factors), expansion, substitution by chain-rule inspection and integration by
 * parts.  An input that no technique recognises returns null.
 *
 * Every technique records a rule name, the rule form applied, and the resulting
 * integral.
 */
public final class Integrator {

    /**
     * Name of the integration variable. Every contains(x), Poly.from(e, x) and toExpr(x) call in
     * this class tests or builds against this name.
     */
    final String x;
    /**
     * Symbol form of the variable, compared with equals to spot a bare x and used when results are
     * built, such as c·x for constants.
     */
    final Expr.Sym X;
    /**
     * Recorder shared by reference with child integrators in substitution and in the second stage
     * of parts, so a mark taken here also covers steps those children add.
     */
    final Steps steps;
    /** Guard against re-entrant / infinite recursion on the same expression key. */
    final Set<String> active;
    /** Nesting depth of integration by parts. */
    int partsDepth;

    /**
     * Top-level entry: starts with an empty active-key set and no enclosing integration by parts.
     */
    public Integrator(String variable, Steps steps) {
        this(variable, steps, new HashSet<String>(), 0);
    }

    /**
     * Lets substitution and parts pass on the same active set, so a key added by a child also
     * blocks its ancestors. It also carries the parts nesting count forward.
     */
    private Integrator(String variable, Steps steps, Set<String> active, int partsDepth) {
        this.x = variable;
        this.X = Expr.sym(variable);
        this.steps = steps;
        this.active = active;
        this.partsDepth = partsDepth;
    }

    /** Integrates without recording any steps. */
    public static Expr quiet(Expr e, String variable) {
        // Uses a fresh active set and starts at depth 0, so it shares no loop-guard state with any
        // caller.
        return new Integrator(variable, new Steps(false)).integrate(e, 0);
    }

    // ============================================================
    // Notation helpers
    // ============================================================
    String iL(Expr e) {
        // Wraps sums in \left( \right) so the differential is not read as belonging to the last
        // term only, e.g. x + 1 gives \int \left(x + 1\right)\, dx.
        String body = e instanceof Expr.Add
                ? "\\left(" + e.toLatex() + "\\right)" : e.toLatex();
        return "\\int " + body + "\\, d" + x;
    }

    /**
     * Plain-text counterpart of iL, e.g. x + 1 gives "∫ (x + 1) dx".
     */
    String iT(Expr e) {
        String body = e instanceof Expr.Add ? "(" + e + ")" : e.toString();
        return "\u222b " + body + " d" + x;
    }

    /** Records one step. */
    void step(int depth, String name, String formulaLatex, String formulaText) {
        // depth is passed through to the recorder unchanged; callers use depth + 1 for
        // sub-derivations.
        steps.add(depth, name, formulaLatex, formulaText);
    }

    /** $∫ e dx = result$ - an equation whose left side equals the input integral. */
    void eq(int depth, String name, Expr e, Expr result) {
        // Writes the same equation twice, as LaTeX and as plain text, with the left side rendered
        // by iL and iT.
        step(depth, name,
                iL(e) + " = " + result.toLatex(),
                iT(e) + " = " + result);
    }

    /**
     * Runs {@code thunk} under a steps mark: if it returns null, or exact
     * rational arithmetic throws {@link ArithmeticException}, the recorder is
     * reset to the mark so a failed technique leaves no orphan steps.
     */
    Expr attempt(Attempt thunk) {
        // The mark is taken before the technique runs, so every step it records, including those
        // of nested integrate calls, can be discarded as a unit.
        int mark = steps.mark();
        Expr r;
        try {
            r = thunk.run();
        } catch (ArithmeticException e) {
            r = null;
        }
        // Steps are kept only on success; a non-null result leaves everything the technique
        // recorded in place.
        if (r == null) {
            steps.reset(mark);
        }
        return r;
    }

    /**
     * Implemented by the anonymous classes in integrate, one per technique, so that attempt can
     * wrap each call with the same mark/reset logic.
     */
    interface Attempt {
        Expr run();
    }

    // ============================================================
    // Dispatch
    // ============================================================
    public Expr integrate(Expr e, int depth) {
        // Simplifying first means equivalent inputs produce the same key, so the re-entry guard
        // below matches them.
        Expr cur = Simplifier.simplify(e);
        // Depth grows by one for each nested integrate call across every technique, so at most
        // seventeen levels (0 through 16) are attempted before giving up.
        if (depth > 16) {
            return null;
        }
        // The key identifies this simplified expression in the active set for the duration of this
        // call only.
        String key = cur.key();
        // If the same expression is already being integrated higher in the chain, for instance
        // when parts or an identity leads back to the original integral, this branch fails instead
        // of recursing forever.
        if (active.contains(key)) {
            return null;                       // re-entrant: refuse to loop
        }
        // Added before any technique runs so that every nested call sees it; the finally block
        // removes it on every exit path.
        active.add(key);
        try {

        // ∫ c dx = c x
        if (!cur.contains(x)) {
            // Any expression free of the variable is a constant here, including other symbols: 3
            // gives 3x and a^2 gives a^2·x.
            Expr r = Simplifier.simplify(Expr.mul(cur, X));
            eq(depth, "Integral of a constant: \u222b c dx = c x", cur, r);
            return r;
        }

        // The order matters. Constant factors are pulled out before the table sees a product. Sums
        // are split before the tables are tried. Rational functions are handled before blind
        // expansion. Parts is the last resort because it is the most expensive.
        Expr r;
        if ((r = attempt(new Attempt() { public Expr run() { return constantMultiple(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return sum(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return table(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return identity(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return rational(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return expand(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return substitution(cur, depth); } })) != null) return r;
        if ((r = attempt(new Attempt() { public Expr run() { return parts(cur, depth); } })) != null) return r;
        // No technique applied; attempt has already reset the recorder for each failed try, so
        // nothing from this call remains.
        return null;

        } finally {
            // Removing the key on exit lets a sibling branch integrate the same expression later;
            // the guard only blocks cycles along one call chain.
            active.remove(key);
        }
    }

    // ============================================================
    // Constant multiple / sum
    // ============================================================
    Expr constantMultiple(Expr e, int depth) {
        // Only products can have a constant factor to pull out; other shapes are left to later
        // techniques.
        if (!(e instanceof Expr.Mul)) {
            return null;
        }
        // Splits the factors by whether they mention the variable, e.g. 3·a·x^2 gives consts [3,
        // a] and withX [x^2].
        List<Expr> consts = new ArrayList<Expr>(), withX = new ArrayList<Expr>();
        for (Expr f : ((Expr.Mul) e).factors) {
            (f.contains(x) ? withX : consts).add(f);
        }
        // With no constant factor there is nothing to pull out, so the product falls through to
        // the table, identities and the remaining techniques.
        if (consts.isEmpty()) {
            return null;
        }
        // The constants and the remaining factors are each simplified into one expression, e.g. c
        // = 3a and g = x^2.
        Expr c = Simplifier.simplify(Expr.mul(consts));
        Expr g = Simplifier.simplify(Expr.mul(withX));
        // Recorded before the inner integral is tried; if it fails, attempt in integrate erases
        // this step along with the inner ones.
        step(depth, "Constant multiple rule: take the constant " + c + " outside the integral",
                iL(e) + " = " + Differentiator.mulLatex(c, iL(g)),
                iT(e) + " = " + c + " * " + iT(g));
        // The inner integral is a full dispatch on g, one level deeper.
        Expr inner = integrate(g, depth + 1);
        if (inner == null) {
            return null;
        }
        // Multiplies back, e.g. 3a · x^3/3 simplifies to a·x^3.
        Expr r = Simplifier.simplify(Expr.mul(c, inner));
        eq(depth, "Multiply by the constant", e, r);
        return r;
    }

    /**
     * Sum rule: each term must integrate, otherwise the whole sum fails.
     */
    Expr sum(Expr e, int depth) {
        if (!(e instanceof Expr.Add)) {
            return null;
        }
        List<Expr> terms = ((Expr.Add) e).terms;
        // Builds "∫ t1 + ∫ t2 + …" in both notations for the step that splits the integral.
        StringBuilder latexR = new StringBuilder(), textR = new StringBuilder();
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) { latexR.append(" + "); textR.append(" + "); }
            latexR.append(iL(terms.get(i)));
            textR.append(iT(terms.get(i)));
        }
        // The split is recorded before any term is integrated, so the sub-steps appear beneath it.
        step(depth, "Sum rule: integrate each term separately",
                iL(e) + " = " + latexR, iT(e) + " = " + textR);
        List<Expr> parts = new ArrayList<Expr>();
        for (Expr t : terms) {
            Expr r = integrate(t, depth + 1);
            // One failing term makes the whole sum fail; attempt then discards the steps already
            // recorded for earlier terms.
            if (r == null) {
                return null;
            }
            parts.add(r);
        }
        // The term results are added and simplified, e.g. x + cos(x) gives x^2/2 + sin(x).
        Expr total = Simplifier.simplify(Expr.add(parts));
        eq(depth, "Add the results", e, total);
        return total;
    }

    // ============================================================
    // Standard table
    // ============================================================
    /** Returns [a, b] if e is an exact linear function a·x + b in x; null otherwise. */
    Rational[] linear(Expr e) {
        // Poly.from yields null for non-polynomial expressions. Requiring degree exactly 1 rejects
        // constants and higher powers, so a is never zero.
        Poly p = Poly.from(e, x);
        if (p == null || p.degree() != 1) {
            return null;
        }
        // Returned as [slope, intercept], e.g. 3x − 2 gives [3, −2].
        return new Rational[]{p.coef(1), p.coef(0)};
    }

    /**
     * Records a table result ∫ F(u) dx = G(x).  u must be the variable itself or
     * a linear function of it; du = a dx.  G is given in u with variable {@code x}
     * (as produced by the tables).
     */
    Expr tableHit(Expr e, Expr u, Rational a, Expr G, String rule, String ruleLatex, int depth) {
        // Divides the table antiderivative by the slope because dx = du/a, e.g. cos(3x): G =
        // sin(3x), a = 3, result sin(3x)/3. a is non-zero because it comes from linear, which
        // requires degree 1.
        Expr r = Simplifier.simplify(Expr.mul(Expr.num(Rational.ONE.div(a)), G));
        // Inside a substitution whose variable is already named u, the general rule form would
        // repeat the input verbatim, so only the equation is recorded.
        if (u.equals(X) && x.equals("u")) {
            step(depth, rule, iL(e) + " = " + r.toLatex(), iT(e) + " = " + r);
        } else if (u.equals(X)) {
            step(depth, rule,
                    ruleLatex + "\\quad\\Rightarrow\\quad " + iL(e) + " = " + r.toLatex(),
                    rule + "  =>  " + iT(e) + " = " + r);
        } else {
            // A genuine linear argument: the step names u and du = a dx so the division by a is
            // visible.
            String du = Expr.num(a).toLatex() + "\\, d" + x;
            step(depth, rule + ", with the linear substitution u = " + u + " (du = " + a + " d" + x
                            + ", so divide by " + a + ")",
                    ruleLatex + ",\\quad u = " + u.toLatex() + ",\\; du = " + du
                            + "\\quad\\Rightarrow\\quad " + iL(e) + " = " + r.toLatex(),
                    rule + ", u = " + u + "  =>  " + iT(e) + " = " + r);
        }
        return r;
    }

    /**
     * Table lookup for single standard forms; returns null when no pattern matches, leaving
     * identities, rational functions and the rest to try.
     */
    Expr table(Expr e, int depth) {
        // x itself
        if (e.equals(X)) {
            // A bare x is a Sym, not a Pow, so the power rule is applied here separately: x gives
            // x^2/2.
            Expr r = Simplifier.simplify(Expr.div(Expr.pow(X, 2), Expr.num(2)));
            step(depth, "Power rule: \u222b x^n dx = x^(n+1)/(n+1) with n = 1",
                    "\\int x^{n}\\,dx = \\frac{x^{n+1}}{n+1}"
                            + "\\quad\\Rightarrow\\quad " + iL(e) + " = " + r.toLatex(),
                    "\u222b x^n dx = x^(n+1)/(n+1)  =>  " + iT(e) + " = " + r);
            return r;
        }

        if (e instanceof Expr.Pow) {
            Expr base = ((Expr.Pow) e).base, exp = ((Expr.Pow) e).exp;
            // u^n
            if (exp instanceof Expr.Num && base.contains(x)) {
                Rational n = ((Expr.Num) exp).v;
                Rational[] lin = linear(base);
                if (lin != null) {
                    Rational a = lin[0];
                    // n = −1 would divide by zero in the power rule, so it takes the ln|u| form,
                    // e.g. (2x+1)^−1 gives ln|2x+1|/2.
                    if (n.equals(Rational.MINUS_ONE)) {
                        // tableHit divides the log form by a
                        return tableHit(e, base, a,
                                Expr.fn("ln", Expr.fn("abs", base)),
                                "Standard integral: \u222b 1/u du = ln|u|",
                                "\\int \\frac{1}{u}\\,du = \\ln\\left|u\\right|", depth);
                    }
                    // Example: (2x+1)^3 gives n = 3 and m = 4, G = (2x+1)^4/4, and after the
                    // division by a = 2 the result is (2x+1)^4/8. Fractional n such as 1/2 follows
                    // the same path.
                    Rational m = n.add(Rational.ONE);
                    return tableHit(e, base, a,
                            Expr.div(Expr.pow(base, Expr.num(m)), Expr.num(m)),
                            "Power rule: \u222b u^n du = u^(n+1)/(n+1) with n = " + n,
                            "\\int u^{n}\\,du = \\frac{u^{n+1}}{n+1},\\; n = "
                                    + Expr.num(n).toLatex(), depth);
                }
                // sec^2(u), csc^2(u) and their reciprocal forms cos^-2(u), sin^-2(u)
                if (base instanceof Expr.Fn && n.equals(Rational.TWO)) {
                    Expr.Fn t = (Expr.Fn) base;
                    Rational[] al = linear(t.arg);
                    if (al != null && t.name.equals("sec")) {
                        return tableHit(e, t.arg, al[0], Expr.fn("tan", t.arg),
                                "Standard integral: \u222b sec^2(u) du = tan(u)",
                                "\\int \\sec^{2}(u)\\,du = \\tan(u)", depth);
                    }
                    if (al != null && t.name.equals("csc")) {
                        return tableHit(e, t.arg, al[0], Expr.neg(Expr.fn("cot", t.arg)),
                                "Standard integral: \u222b csc^2(u) du = -cot(u)",
                                "\\int \\csc^{2}(u)\\,du = -\\cot(u)", depth);
                    }
                }
                // The reciprocal forms 1/cos^2 and 1/sin^2 are recognised directly, since they may
                // be written as negative powers rather than sec and csc.
                if (base instanceof Expr.Fn && n.equals(Rational.of(-2))) {
                    Expr.Fn t = (Expr.Fn) base;
                    Rational[] al = linear(t.arg);
                    if (al != null && t.name.equals("cos")) {
                        return tableHit(e, t.arg, al[0], Expr.fn("tan", t.arg),
                                "Since 1/cos^2(u) = sec^2(u): \u222b sec^2(u) du = tan(u)",
                                "\\int \\frac{1}{\\cos^{2}(u)}\\,du = \\tan(u)", depth);
                    }
                    if (al != null && t.name.equals("sin")) {
                        return tableHit(e, t.arg, al[0], Expr.neg(Expr.fn("cot", t.arg)),
                                "Since 1/sin^2(u) = csc^2(u): \u222b csc^2(u) du = -cot(u)",
                                "\\int \\frac{1}{\\sin^{2}(u)}\\,du = -\\cot(u)", depth);
                    }
                }
                // 1/sqrt(a^2 - u^2) and 1/sqrt(u^2 + a^2)
                if (n.equals(new Rational(-1, 2))) {
                    Poly q = Poly.from(base, x);
                    if (q != null && q.degree() == 2 && q.coef(1).isZero()
                            && q.coef(0).compareTo(Rational.ZERO) > 0) {
                        Rational c0 = q.coef(0), c2 = q.coef(2);
                        // Negative leading coefficient, written as c0 − m·x^2, gives the arcsin
                        // form m^(−1/2)·asin(sqrt(m/c0)·x). Example: 4 − 9x^2 gives m = 9 and the
                        // result (1/3)·asin((3/2)x).
                        if (c2.isNegative()) {
                            Rational m = c2.neg();          // base = c0 - m·x^2
                            Expr r = Simplifier.simplify(Expr.mul(
                                    Expr.pow(Expr.num(m), Expr.num(new Rational(-1, 2))),
                                    Expr.fn("asin", Expr.mul(
                                            Expr.sqrt(Expr.num(m.div(c0))), X))));
                            step(depth, "Standard integral: \u222b 1/sqrt(a^2 - u^2) du = arcsin(u/a)",
                                    "\\int \\frac{du}{\\sqrt{a^{2}-u^{2}}} = \\arcsin\\frac{u}{a}"
                                            + "\\quad\\Rightarrow\\quad " + iL(e) + " = "
                                            + r.toLatex(),
                                    "\u222b 1/sqrt(a^2 - u^2) du = arcsin(u/a)  =>  "
                                            + iT(e) + " = " + r);
                            return r;
                        } else {
                            Expr r = Simplifier.simplify(Expr.mul(
                                    Expr.pow(Expr.num(c2), Expr.num(new Rational(-1, 2))),
                                    Expr.fn("ln", Expr.fn("abs", Expr.add(
                                            Expr.mul(Expr.sqrt(Expr.num(c2)), X),
                                            Expr.sqrt(base))))));
                            step(depth, "Standard integral: \u222b 1/sqrt(u^2 + a^2) du = ln|u + sqrt(u^2 + a^2)|",
                                    "\\int \\frac{du}{\\sqrt{u^{2}+a^{2}}} = \\ln\\left|u+\\sqrt{u^{2}+a^{2}}\\right|"
                                            + "\\quad\\Rightarrow\\quad " + iL(e) + " = "
                                            + r.toLatex(),
                                    "\u222b 1/sqrt(u^2 + a^2) du = ln|u + sqrt(u^2 + a^2)|  =>  "
                                            + iT(e) + " = " + r);
                            return r;
                        }
                    }
                }
            }
            // a^u
            if (!base.contains(x) && exp.contains(x)) {
                Rational[] lin = linear(exp);
                if (lin != null) {
                    // For base e the antiderivative is the integrand itself, so e^(2x) gives
                    // e^(2x)/2 after the division by the slope.
                    if (Simplifier.isE(base)) {
                        return tableHit(e, exp, lin[0], e, "Standard integral: \u222b e^u du = e^u",
                                "\\int e^{u}\\,du = e^{u}", depth);
                    }
                    // For any other constant base the log of the base divides, e.g. 2^x gives
                    // 2^x/ln(2).
                    return tableHit(e, exp, lin[0], Expr.div(e, Expr.fn("ln", base)),
                            "Standard integral: \u222b a^u du = a^u / ln(a)",
                            "\\int a^{u}\\,du = \\frac{a^{u}}{\\ln a}", depth);
                }
            }
        }

        // single-function table on a linear argument
        if (e instanceof Expr.Fn) {
            // One function of a linear argument; names outside this switch fall through to the
            // product check, which a single Fn never matches.
            Expr.Fn t = (Expr.Fn) e;
            Rational[] lin = linear(t.arg);
            if (lin != null) {
                Expr u = t.arg;
                switch (t.name) {
                    case "sin":
                        return tableHit(e, u, lin[0], Expr.neg(Expr.fn("cos", u)),
                                "Standard integral: \u222b sin(u) du = -cos(u)",
                                "\\int \\sin(u)\\,du = -\\cos(u)", depth);
                    case "cos":
                        return tableHit(e, u, lin[0], Expr.fn("sin", u),
                                "Standard integral: \u222b cos(u) du = sin(u)",
                                "\\int \\cos(u)\\,du = \\sin(u)", depth);
                    case "tan":
                        return tableHit(e, u, lin[0], Expr.neg(Expr.fn("ln",
                                        Expr.fn("abs", Expr.fn("cos", u)))),
                                "Standard integral: \u222b tan(u) du = -ln|cos(u)|",
                                "\\int \\tan(u)\\,du = -\\ln\\left|\\cos u\\right|", depth);
                    case "cot":
                        return tableHit(e, u, lin[0],
                                Expr.fn("ln", Expr.fn("abs", Expr.fn("sin", u))),
                                "Standard integral: \u222b cot(u) du = ln|sin(u)|",
                                "\\int \\cot(u)\\,du = \\ln\\left|\\sin u\\right|", depth);
                    case "sec":
                        return tableHit(e, u, lin[0], Expr.fn("ln",
                                        Expr.fn("abs", Expr.add(Expr.fn("sec", u), Expr.fn("tan", u)))),
                                "Standard integral: \u222b sec(u) du = ln|sec(u) + tan(u)|",
                                "\\int \\sec(u)\\,du = \\ln\\left|\\sec u + \\tan u\\right|", depth);
                    case "csc":
                        return tableHit(e, u, lin[0], Expr.neg(Expr.fn("ln",
                                        Expr.fn("abs", Expr.add(Expr.fn("csc", u), Expr.fn("cot", u))))),
                                "Standard integral: \u222b csc(u) du = -ln|csc(u) + cot(u)|",
                                "\\int \\csc(u)\\,du = -\\ln\\left|\\csc u + \\cot u\\right|", depth);
                    default:
                        break;
                }
            }
        }

        // two-term sec·tan, csc·cot, e^{pu}·sin/cos
        if (e instanceof Expr.Mul && ((Expr.Mul) e).factors.size() == 2) {
            Expr m0 = ((Expr.Mul) e).factors.get(0), m1 = ((Expr.Mul) e).factors.get(1);
            Expr r = pairTable(e, m0, m1, depth);
            if (r == null) {
                r = pairTable(e, m1, m0, depth);
            }
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** [fn(u)·fn(u)] sec·tan, csc·cot, and e^{pu}·sin(qu)/cos(qu). */
    Expr pairTable(Expr e, Expr f1, Expr f2, int depth) {
        // sec(u)·tan(u) and csc(u)·cot(u)
        if (f1 instanceof Expr.Fn && f2 instanceof Expr.Fn
                && ((Expr.Fn) f1).arg.equals(((Expr.Fn) f2).arg)) {
            // Both functions must share one argument, which must be linear; the slope then goes to
            // tableHit.
            Expr u = ((Expr.Fn) f1).arg;
            Rational[] lin = linear(u);
            // Returning here also skips the exponential branch below, which is harmless because
            // that branch needs f1 to be a power, not a function.
            if (lin == null) {
                return null;
            }
            String n1 = ((Expr.Fn) f1).name, n2 = ((Expr.Fn) f2).name;
            // The names are matched in order (sec then tan, csc then cot); the caller's second,
            // swapped call covers the reverse order.
            if (n1.equals("sec") && n2.equals("tan")) {
                return tableHit(e, u, lin[0], Expr.fn("sec", u),
                        "Standard integral: \u222b sec(u) tan(u) du = sec(u)",
                        "\\int \\sec u\\tan u\\,du = \\sec u", depth);
            }
            if (n1.equals("csc") && n2.equals("cot")) {
                return tableHit(e, u, lin[0], Expr.neg(Expr.fn("csc", u)),
                        "Standard integral: \u222b csc(u) cot(u) du = -csc(u)",
                        "\\int \\csc u\\cot u\\,du = -\\csc u", depth);
            }
        }
        // e^{pu} · sin(qu) or cos(qu)  (by parts twice; brought back to the original)
        if (f1 instanceof Expr.Pow && Simplifier.isE(((Expr.Pow) f1).base)
                && f2 instanceof Expr.Fn
                && (((Expr.Fn) f2).name.equals("sin") || ((Expr.Fn) f2).name.equals("cos"))) {
            // The exponent of e and the argument of sin or cos must each be linear, though their
            // intercepts may differ.
            Rational[] le = linear(((Expr.Pow) f1).exp);
            Rational[] lt = linear(((Expr.Fn) f2).arg);
            if (le == null || lt == null) {
                return null;
            }
            // p and q are the slopes only; the intercepts stay inside f1 and the trig argument and
            // pass unchanged into the result.
            Expr.Num p = Expr.num(le[0]), q = Expr.num(lt[0]);
            Expr sinU = Expr.fn("sin", ((Expr.Fn) f2).arg), cosU = Expr.fn("cos", ((Expr.Fn) f2).arg);
            String kind = ((Expr.Fn) f2).name;
            // The sine case uses p·sin − q·cos and the cosine case p·cos + q·sin, both built on
            // the integrand's own trig argument.
            Expr bracket = kind.equals("sin")
                    ? Expr.sub(Expr.mul(p, sinU), Expr.mul(q, cosU))
                    : Expr.add(Expr.mul(p, cosU), Expr.mul(q, sinU));
            // p is non-zero because linear requires degree 1, so p^2 + q^2 is positive. Example:
            // e^x·sin(x) gives p = q = 1, den = 2, and the result e^x·(sin x − cos x)/2.
            Rational den = le[0].mul(le[0]).add(lt[0].mul(lt[0]));
            Expr r = Simplifier.simplify(Expr.mul(Expr.num(Rational.ONE.div(den)), f1, bracket));
            step(depth, "Integrating by parts twice brings back the original integral; solving for it gives the standard result",
                    "\\int e^{pu}\\" + kind + "(qu)\\,du = \\frac{e^{pu}\\left("
                            + (kind.equals("sin") ? "p\\sin qu - q\\cos qu" : "p\\cos qu + q\\sin qu")
                            + "\\right)}{p^{2}+q^{2}}\\quad\\Rightarrow\\quad "
                            + iL(e) + " = " + r.toLatex(),
                    "\u222b e^(pu) " + kind + "(qu) du = e^(pu) ("
                            + (kind.equals("sin") ? "p sin(qu) - q cos(qu)" : "p cos(qu) + q sin(qu)")
                            + ")/(p^2 + q^2)  =>  " + iT(e) + " = " + r);
            return r;
        }
        return null;
    }

    // ============================================================
    // Trig identities (half-angle, Pythagorean, double-angle)
    // ============================================================
    Expr identity(Expr e, int depth) {
        // Each branch only chooses a rewrite and its rule text; the shared tail below records it
        // and integrates the rewritten form.
        Expr rewritten = null;
        String rule = null, ruleLatex = null;

        // powers of sin, cos, tan, cot on any argument
        if (e instanceof Expr.Pow && ((Expr.Pow) e).base instanceof Expr.Fn
                && ((Expr.Pow) e).exp instanceof Expr.Num) {
            Expr.Fn t = (Expr.Fn) ((Expr.Pow) e).base;
            Rational n = ((Expr.Num) ((Expr.Pow) e).exp).v;
            Expr u = t.arg;
            // Squares are lowered with the half-angle or Pythagorean identities; for tan and cot
            // the result is a sec^2 or csc^2 that the table then handles.
            if (n.equals(Rational.TWO)) {
                switch (t.name) {
                    case "sin":
                        rewritten = Expr.div(Expr.sub(Expr.num(1),
                                Expr.fn("cos", Expr.mul(Expr.num(2), u))), Expr.num(2));
                        rule = "Use the identity sin^2(u) = (1 - cos(2u))/2";
                        ruleLatex = "\\sin^{2}u = \\frac{1-\\cos 2u}{2}";
                        break;
                    case "cos":
                        rewritten = Expr.div(Expr.add(Expr.num(1),
                                Expr.fn("cos", Expr.mul(Expr.num(2), u))), Expr.num(2));
                        rule = "Use the identity cos^2(u) = (1 + cos(2u))/2";
                        ruleLatex = "\\cos^{2}u = \\frac{1+\\cos 2u}{2}";
                        break;
                    case "tan":
                        rewritten = Expr.sub(Expr.pow(Expr.fn("sec", u), 2), Expr.num(1));
                        rule = "Use the identity tan^2(u) = sec^2(u) - 1";
                        ruleLatex = "\\tan^{2}u = \\sec^{2}u - 1";
                        break;
                    case "cot":
                        rewritten = Expr.sub(Expr.pow(Expr.fn("csc", u), 2), Expr.num(1));
                        rule = "Use the identity cot^2(u) = csc^2(u) - 1";
                        ruleLatex = "\\cot^{2}u = \\csc^{2}u - 1";
                        break;
                    default:
                        break;
                }
            } else if (n.isInteger() && n.num >= 3 && n.num % 2 == 1
                    && (t.name.equals("sin") || t.name.equals("cos"))) {
                rewritten = oddPower(t, n.num);
                rule = "Split off one factor and use sin^2(u) + cos^2(u) = 1";
                ruleLatex = "\\sin^{2}u + \\cos^{2}u = 1";
            } else if (n.isInteger() && n.num >= 4 && n.num % 2 == 0
                    && (t.name.equals("sin") || t.name.equals("cos"))) {
                Expr halfForm = t.name.equals("sin")
                        ? Expr.div(Expr.sub(Expr.num(1), Expr.fn("cos", Expr.mul(Expr.num(2), u))), Expr.num(2))
                        : Expr.div(Expr.add(Expr.num(1), Expr.fn("cos", Expr.mul(Expr.num(2), u))), Expr.num(2));
                rewritten = Expr.pow(halfForm, n.num / 2);
                rule = "Write it as a power of " + t.name + "^2 and use the half-angle identity";
                ruleLatex = t.name.equals("sin")
                        ? "\\sin^{2}u = \\frac{1-\\cos 2u}{2}" : "\\cos^{2}u = \\frac{1+\\cos 2u}{2}";
            }
        } else if (e instanceof Expr.Mul) {
            List<Expr> fs = ((Expr.Mul) e).factors;
            // sin(u)·cos(u)
            if (fs.size() == 2 && fs.get(0) instanceof Expr.Fn && fs.get(1) instanceof Expr.Fn
                    && ((Expr.Fn) fs.get(0)).arg.equals(((Expr.Fn) fs.get(1)).arg)) {
                Set<String> names = new HashSet<String>();
                names.add(((Expr.Fn) fs.get(0)).name);
                names.add(((Expr.Fn) fs.get(1)).name);
                if (names.contains("sin") && names.contains("cos")) {
                    Expr u = ((Expr.Fn) fs.get(0)).arg;
                    rewritten = Expr.div(Expr.fn("sin", Expr.mul(Expr.num(2), u)), Expr.num(2));
                    rule = "Use the identity sin(u) cos(u) = sin(2u)/2";
                    ruleLatex = "\\sin u\\cos u = \\frac{\\sin 2u}{2}";
                }
            }
            // Pythagorean inside a product: cos^3(u)·…
            if (rewritten == null) {
                for (int i = 0; i < fs.size() && rewritten == null; i++) {
                    Expr f = fs.get(i);
                    if (f instanceof Expr.Pow && ((Expr.Pow) f).base instanceof Expr.Fn
                            && ((Expr.Pow) f).exp instanceof Expr.Num) {
                        Expr.Fn t = (Expr.Fn) ((Expr.Pow) f).base;
                        Rational n = ((Expr.Num) ((Expr.Pow) f).exp).v;
                        if (n.isInteger() && n.num >= 3 && n.num % 2 == 1
                                && (t.name.equals("sin") || t.name.equals("cos"))) {
                            List<Expr> nf = new ArrayList<Expr>(fs);
                            nf.set(i, oddPower(t, n.num));
                            rewritten = Expr.mul(nf);
                            rule = "Split off one factor and use sin^2(u) + cos^2(u) = 1";
                            ruleLatex = "\\sin^{2}u + \\cos^{2}u = 1";
                        }
                    }
                }
            }
        }

        if (rewritten == null) {
            return null;
        }
        // If simplification turns the rewrite back into the input, the rule made no progress, so
        // null is returned rather than recording a step that changes nothing.
        Expr r2 = Simplifier.simplify(rewritten);
        if (r2.equals(e)) {
            return null;
        }
        step(depth, rule, ruleLatex + "\\quad\\Rightarrow\\quad "
                        + iL(e) + " = " + iL(r2),
                rule + "  =>  " + iT(e) + " = " + iT(r2));
        // The rewritten integrand is dispatched in full, one level deeper; if it fails, attempt
        // discards the identity step as well.
        Expr inner = integrate(r2, depth + 1);
        if (inner == null) {
            return null;
        }
        // Closes the derivation with the original integral equal to the inner result.
        eq(depth, "So", e, inner);
        return inner;
    }

    /** sin^n/cos^n with odd n: pull one factor out, convert the rest to the other. */
    static Expr oddPower(Expr.Fn t, long n) {
        // The other function is raised to 2 inside (1 − other^2)^((n−1)/2), e.g. cos^3 u becomes
        // cos u·(1 − sin^2 u). The leftover single factor is the derivative, up to sign, of that
        // other function.
        String other = t.name.equals("sin") ? "cos" : "sin";
        return Expr.mul(t, Expr.pow(
                Expr.sub(Expr.num(1), Expr.pow(Expr.fn(other, t.arg), 2)), (n - 1) / 2));
    }

    // ============================================================
    // Expansion
    // ============================================================
    /** Expands products and small integer powers of sums into a sum of terms. */
    static Expr expandAll(Expr e) {
        // Sums are expanded term by term and then simplified so that like terms combine.
        if (e instanceof Expr.Add) {
            List<Expr> parts = new ArrayList<Expr>();
            for (Expr t : ((Expr.Add) e).terms) {
                parts.add(expandAll(t));
            }
            return Simplifier.simplify(Expr.add(parts));
        }
        // Only powers of a sum with an integer exponent from 2 to 8 are multiplied out;
        // (x+1)^(1/2) or (x+1)^9 come back unchanged.
        if (e instanceof Expr.Pow && ((Expr.Pow) e).exp instanceof Expr.Num
                && ((Expr.Pow) e).base instanceof Expr.Add) {
            Rational n = ((Expr.Num) ((Expr.Pow) e).exp).v;
            if (!n.isInteger() || n.num < 2 || n.num > 8) {
                return e;
            }
            List<Expr> reps = new ArrayList<Expr>();
            for (int i = 0; i < n.num; i++) {
                reps.add(((Expr.Pow) e).base);
            }
            // n copies of the base form a product, which the product branch below distributes.
            return expandAll(Expr.mul(reps));
        }
        // Each factor is expanded first and then seen as its list of terms, with a non-sum factor
        // counting as one term.
        if (e instanceof Expr.Mul) {
            List<List<Expr>> factors = new ArrayList<List<Expr>>();
            for (Expr f : ((Expr.Mul) e).factors) {
                Expr fe = expandAll(f);
                factors.add(fe instanceof Expr.Add ? ((Expr.Add) fe).terms
                        : Collections.singletonList(fe));
            }
            // product is the number of terms the full distribution would create, e.g.
            // (x+1)(x−1)(x+2) gives 2·2·2 = 8.
            long product = 1;
            for (List<Expr> fs : factors) {
                product *= fs.size();
            }
            // A count of 1 means no factor is a sum, so there is nothing to distribute. Counts
            // above 200 are refused so the term list stays bounded.
            if (product == 1 || product > 200) {
                return e;
            }
            List<Expr> r = new ArrayList<Expr>();
            // Starts from the single term 1 and multiplies every partial term by every term of the
            // next factor.
            r.add(Expr.num(1));
            for (List<Expr> fs : factors) {
                List<Expr> nr = new ArrayList<Expr>();
                for (Expr a : r) {
                    for (Expr b : fs) {
                        nr.add(Expr.mul(a, b));
                    }
                }
                r = nr;
            }
            // Simplifying the sum merges like terms, e.g. (x+1)(x−1) gives x^2 − 1.
            return Simplifier.simplify(Expr.add(r));
        }
        // Any other shape has nothing to distribute.
        return e;
    }

    /**
     * Expands a product or power and integrates the resulting sum; this usually reaches the sum
     * rule.
     */
    Expr expand(Expr e, int depth) {
        if (!(e instanceof Expr.Mul) && !(e instanceof Expr.Pow)) {
            return null;
        }
        Expr big = expandAll(e);
        // Only a real change into a sum is accepted, which also stops the (x+1)^9 and
        // over-200-term cases that expandAll leaves as they are.
        if (!(big instanceof Expr.Add) || big.equals(e)) {
            return null;
        }
        step(depth, "Expand the expression", iL(e) + " = " + iL(big), iT(e) + " = " + iT(big));
        // No closing step is recorded here; the result and its derivation come from the nested
        // integrate.
        return integrate(big, depth + 1);
    }

    // ============================================================
    // Rational functions: polynomial division + partial fractions
    // ============================================================
    Expr rational(Expr e, int depth) {
        // Poly.rational gives numerator and denominator polynomials, or null if the integrand is
        // not a ratio of polynomials in the variable.
        Poly[] nd = Poly.rational(e, x);
        // A constant denominator means this is a plain polynomial, which other techniques handle.
        if (nd == null || nd[1].degree() < 1) {
            return null;     // not a ratio with a non-constant denominator
        }
        Poly N = nd[0], D = nd[1];
        // Common factors are cancelled first, e.g. (x^2 − 1)/(x − 1) leaves a polynomial numerator
        // and a constant denominator.
        Poly g = Poly.gcd(N, D);
        if (g.degree() >= 1) {
            N = N.divmod(g)[0];
            D = D.divmod(g)[0];
            Expr reduced = Simplifier.simplify(Expr.div(N.toExpr(x), D.toExpr(x)));
            step(depth, "Cancel the common factor " + g.toExpr(x),
                    iL(e) + " = " + iL(reduced), iT(e) + " = " + iT(reduced));
            // After cancelling, a constant denominator means the reduced form is a polynomial, so
            // it is integrated directly instead of being divided.
            if (D.degree() < 1) {
                return integrate(reduced, depth + 1);
            }
        }
        // Normalize to monic denominator
        Rational scale = D.lead();
        N = N.scale(Rational.ONE.div(scale));
        D = D.monic();

        List<Expr> results = new ArrayList<Expr>();
        Poly frac = N;

        // Improper fraction: long division splits off a polynomial, e.g. x^2/(x + 1) gives
        // quotient x − 1 and remainder 1.
        if (N.degree() >= D.degree()) {
            Poly[] qr = N.divmod(D);
            frac = qr[1];
            Expr q = qr[0].toExpr(x);
            Expr rem = frac.isZero() ? Expr.num(0)
                    : Simplifier.simplify(Expr.div(frac.toExpr(x), D.toExpr(x)));
            Expr combined = Simplifier.simplify(Expr.add(q, rem));
            step(depth, "Polynomial long division: numerator ÷ denominator = " + q
                            + (frac.isZero() ? "" : " remainder " + frac.toExpr(x)),
                    iL(e) + " = " + iL(combined), iT(e) + " = " + iT(combined));
            // The quotient polynomial is integrated on its own, and its result is the first part
            // of the sum.
            Expr qInt = integrate(q, depth + 1);
            if (qInt == null) {
                return null;
            }
            results.add(qInt);
            // Exact division leaves nothing for partial fractions.
            if (frac.isZero()) {
                return Simplifier.simplify(Expr.add(results));
            }
        }

        // N is still the full numerator, so this introductory step appears only when no long
        // division took place.
        if (N.degree() < D.degree()) {
            step(depth, "The integrand is a ratio of polynomials: use partial fractions",
                    iL(e), iT(e));
        }
        // Only the proper part frac/D goes into partial fractions.
        Expr parts = partialFractions(frac, D, depth);
        if (parts == null) {
            return null;
        }
        results.add(parts);
        // Adds the quotient's integral, if any, to the partial-fraction result.
        Expr total = Simplifier.simplify(Expr.add(results));
        eq(depth, "Combine", e, total);
        return total;
    }

    /**
     * Integrates prop/D where D is monic and deg(prop) < deg(D).  Factors D into
     * rational linear roots (with multiplicity) and what remains after dividing
     * them out, which must be constant or an irreducible quadratic.  Returns null
     * for any other denominator.
     */
    Expr partialFractions(Poly prop, Poly D, int depth) {
        // The rational roots are given with repeats for multiplicity, e.g. (x − 1)^2(x + 2) gives
        // 1, 1, −2, counted as {1: 2, −2: 1} in insertion order.
        List<Rational> rs = D.rationalRoots();
        Poly rest = D;
        Map<Rational, Integer> roots = new LinkedHashMap<Rational, Integer>();
        for (Rational r : rs) {
            roots.put(r, roots.containsKey(r) ? roots.get(r) + 1 : 1);
            // Divides out one factor (x − r) per listed root, leaving the part of D without
            // rational roots.
            rest = rest.divmod(new Poly(new Rational[]{r.neg(), Rational.ONE}))[0];
        }
        // The leftover factor, made monic.
        Poly Q = rest.monic();                          // factor left without rational roots
        // A leftover factor of degree above 2 is beyond this method.
        if (Q.degree() > 2) {
            return null;
        }
        if (Q.degree() == 2) {
            Rational b = Q.coef(1), c = Q.coef(0);
            // A discriminant b^2 − 4c at or above zero means the quadratic has real roots it
            // should have been split by, so the denominator is not handled.
            if (b.mul(b).sub(c.mul(Rational.of(4))).compareTo(Rational.ZERO) >= 0) {
                return null;                            // real roots: not irreducible
            }
        }

        // Build the basis of polynomials whose combination must equal prop.
        List<Poly> basis = new ArrayList<Poly>();
        // kind runs parallel to basis and tags each column of the linear system with the term it
        // stands for.
        List<Object[]> kind = new ArrayList<Object[]>();   // {"lin", root, k} or {"quadB"/"quadC"}
        for (Map.Entry<Rational, Integer> e : roots.entrySet()) {
            Poly linear = new Poly(new Rational[]{e.getKey().neg(), Rational.ONE});
            for (int k = 1; k <= e.getValue(); k++) {
                // D/(x − r)^k is the numerator that A/(x − r)^k contributes once everything is
                // over D. Example: for D = (x − 1)^2(x + 2) the basis is (x − 1)(x + 2), (x + 2)
                // and (x − 1)^2.
                basis.add(D.divmod(linear.pow(k))[0]);
                kind.add(new Object[]{"lin", e.getKey(), k});
            }
        }
        if (Q.degree() == 2) {
            // For (Bx + C)/Q the contributions are B·x·(D/Q) and C·(D/Q), giving two more columns.
            Poly others = D.divmod(Q)[0];
            basis.add(others.mul(Poly.x()));
            kind.add(new Object[]{"quadB"});
            basis.add(others);
            kind.add(new Object[]{"quadC"});
        }
        int n = basis.size();
        // One unknown per degree of D is needed for a square system that solve can handle.
        if (n != D.degree()) {
            return null;
        }
        // Match coefficients → linear system  A·coef = coeffs(prop).
        Rational[] sol = solve(basis, prop, n);
        if (sol == null) {
            return null;
        }

        // Build the decomposition as a single Add.
        List<Expr> fracTerms = new ArrayList<Expr>();
        // Both default to zero so that the quadratic term vanishes when there is no quadratic
        // factor.
        Rational bAdj = Rational.ZERO, cAdj = Rational.ZERO;
        for (int i = 0; i < n; i++) {
            Object[] kd = kind.get(i);
            // Zero coefficients are left out of the displayed decomposition.
            if (kd[0].equals("lin")) {
                if (!sol[i].isZero()) {
                    // x − r is simplified so that a zero root shows as plain x.
                    Expr u = Simplifier.simplify(Expr.sub(X, Expr.num((Rational) kd[1])));
                    fracTerms.add(Expr.mul(Expr.num(sol[i]), Expr.pow(u, -((Integer) kd[2]).intValue())));
                }
            } else if (kd[0].equals("quadB")) {
                bAdj = sol[i];
            } else {
                cAdj = sol[i];
            }
        }
        // The quadratic denominator, or null when D splits into rational linear factors only.
        Expr quadDen = Q.degree() == 2 ? Q.toExpr(x) : null;
        if (quadDen != null) {
            fracTerms.add(Expr.div(Expr.add(Expr.mul(Expr.num(bAdj), X), Expr.num(cAdj)), quadDen));
        }
        // The decomposition as one simplified sum, used only for display.
        Expr fraction = Simplifier.simplify(Expr.add(fracTerms));

        // Record the decomposition itself.
        Expr ratio = Simplifier.simplify(Expr.div(prop.toExpr(x), D.toExpr(x)));
        // A single term equal to the ratio, such as 1/(x − 1), has nothing to split, so no step is
        // shown.
        if (fracTerms.size() > 1 || !fraction.equals(ratio)) {
            step(depth,
                    "Partial fractions: factor the denominator as "
                            + factored(roots, quadDen) + " and split the fraction",
                    ratio.toLatex() + " = " + fraction.toLatex(),
                    ratio + " = " + fraction);
        }

        // Integrate each term.
        List<Expr> results = new ArrayList<Expr>();
        // k = 1 gives A·ln|x − r|. k ≥ 2 gives −A/(k − 1)·(x − r)^−(k − 1), e.g. A = 3 and k = 2
        // give −3·(x − r)^−1.
        for (int i = 0; i < n; i++) {
            Object[] kd = kind.get(i);
            if (kd[0].equals("lin") && !sol[i].isZero()) {
                Expr u = Simplifier.simplify(Expr.sub(X, Expr.num((Rational) kd[1])));
                int k = ((Integer) kd[2]).intValue();
                Expr term = Simplifier.simplify(Expr.mul(Expr.num(sol[i]), Expr.pow(u, -k)));
                Expr t = k == 1
                        ? Simplifier.simplify(Expr.mul(Expr.num(sol[i]), Expr.fn("ln", Expr.fn("abs", u))))
                        : Simplifier.simplify(Expr.mul(
                        Expr.num(sol[i].neg().div(Rational.of(k - 1))), Expr.pow(u, -(k - 1))));
                eq(depth + 1,
                        k == 1 ? "\u222b A/(x - r) dx = A ln|x - r|"
                                : "Power rule: \u222b A (x - r)^(-k) dx = -A/((k-1)(x - r)^(k-1))",
                        term, t);
                results.add(t);
            }
        }
        // Q = x^2 + a·x + b here, with a and b taken from Q's coefficients. h2 = b − a^2/4 is
        // positive because the discriminant was checked to be negative.
        if (quadDen != null && (!bAdj.isZero() || !cAdj.isZero())) {
            Rational a = Q.coef(1), b = Q.coef(0);
            Rational h2 = b.sub(a.mul(a).div(Rational.of(4)));   // positive
            Expr h = Simplifier.simplify(Expr.sqrt(Expr.num(h2)));
            Expr shifted = Simplifier.simplify(Expr.add(X, Expr.num(a.div(Rational.TWO))));
            // Bx + C is written as (B/2)(2x + a) + (C − B·a/2). The first part integrates to
            // (B/2)·ln(Q); Q has no real roots and is monic, so it stays positive and needs no
            // absolute value.
            Expr logPart = Simplifier.simplify(Expr.mul(Expr.num(bAdj.div(Rational.TWO)),
                    Expr.fn("ln", quadDen)));
            // m = C − B·a/2 is the constant numerator left for the arctan part.
            Rational m = cAdj.sub(bAdj.mul(a).div(Rational.TWO));
            // Example: 1/(x^2 + 2x + 5) gives a = 2, b = 5, h2 = 4, h = 2, B = 0, C = 1, m = 1,
            // and the result (1/2)·atan((x + 1)/2).
            Expr atanPart = Simplifier.simplify(Expr.mul(Expr.num(m), Expr.pow(h, -1),
                    Expr.fn("atan", Expr.div(shifted, h))));
            Expr quotient = Simplifier.simplify(Expr.div(
                    Expr.add(Expr.mul(Expr.num(bAdj), X), Expr.num(cAdj)), quadDen));
            Expr quad = Simplifier.simplify(Expr.add(logPart, atanPart));
            Expr completedSquare = Simplifier.simplify(Expr.add(Expr.pow(shifted, 2), Expr.num(h2)));
            // The completed square (x + a/2)^2 + h2 is shown alongside the two general rules that
            // are applied.
            step(depth + 1,
                    "Complete the square: " + quadDen + " = " + completedSquare
                            + ". Split into a part whose numerator is the derivative of the denominator (gives ln) and a constant part (gives arctan)",
                    "\\int\\frac{2u+p}{u^{2}+pu+q}du = \\ln(u^{2}+pu+q),\\quad"
                            + " \\int\\frac{du}{(u+\\frac{p}{2})^{2}+h^{2}} = \\frac{1}{h}\\arctan\\frac{u+\\frac{p}{2}}{h}",
                    "\u222b (2u+p)/(u^2+pu+q) du = ln(u^2+pu+q);  \u222b du/((u+p/2)^2+h^2) = (1/h) arctan((u+p/2)/h)");
            eq(depth + 1, "So", quotient, quad);
            results.add(quad);
        }
        // Sums every linear-factor result and the quadratic result into one antiderivative.
        return Simplifier.simplify(Expr.add(results));
    }

    /**
     * Display string for the factored denominator, e.g. roots {1: 2, −2: 1} give the factor x − 1
     * squared followed by the factor x + 2. A zero root prints as a bare x without parentheses.
     */
    String factored(Map<Rational, Integer> roots, Expr quad) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Rational, Integer> e : roots.entrySet()) {
            Expr f = Simplifier.simplify(Expr.sub(X, Expr.num(e.getKey())));
            sb.append(f instanceof Expr.Sym ? f.toString() : "(" + f + ")");
            if (e.getValue() > 1) {
                sb.append("^").append(e.getValue());
            }
        }
        if (quad != null) {
            sb.append("(").append(quad).append(")");
        }
        return sb.toString();
    }

    /** Gauss-Jordan solve of the coefficient system; null if singular. */
    static Rational[] solve(List<Poly> basis, Poly prop, int n) {
        // Augmented matrix: row i holds the x^i coefficients of each basis polynomial and, in the
        // last column, the x^i coefficient of prop.
        Rational[][] a = new Rational[n][n + 1];
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                a[row][col] = basis.get(col).coef(row);
            }
            a[row][n] = prop.coef(row);
        }
        // Gauss–Jordan: for each column the first non-zero entry at or below the diagonal is the
        // pivot, rows are swapped, and the column is cleared in every other row, above and below.
        for (int col = 0; col < n; col++) {
            int piv = -1;
            for (int row = col; row < n; row++) {
                if (!a[row][col].isZero()) {
                    piv = row;
                    break;
                }
            }
            // No pivot means the columns are linearly dependent, so there is no unique
            // decomposition.
            if (piv < 0) {
                return null;
            }
            Rational[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            for (int row = 0; row < n; row++) {
                if (row != col && !a[row][col].isZero()) {
                    Rational f = a[row][col].div(a[col][col]);
                    // Columns before col are already zero in the pivot row, so elimination starts
                    // at col.
                    for (int j = col; j <= n; j++) {
                        a[row][j] = a[row][j].sub(f.mul(a[col][j]));
                    }
                }
            }
        }
        // The matrix is now diagonal, so each unknown is its right-hand side divided by its
        // diagonal entry.
        Rational[] sol = new Rational[n];
        for (int row = 0; row < n; row++) {
            sol[row] = a[row][n].div(a[row][row]);
        }
        return sol;
    }

    // ============================================================
    // Substitution by chain-rule inspection
    // ============================================================
    /** Collects sub-expressions that involve x (other than x itself), keyed by key. */
    void collect(Expr e, Map<String, Expr> out) {
        // A function contributes itself and its argument, a power contributes its base and
        // exponent, and products and sums are searched through. Numbers and symbols add nothing
        // directly.
        if (e instanceof Expr.Fn) {
            add(out, e);
            add(out, ((Expr.Fn) e).arg);
            collect(((Expr.Fn) e).arg, out);
        } else if (e instanceof Expr.Pow) {
            Expr.Pow p = (Expr.Pow) e;
            add(out, p.base);
            add(out, p.exp);
            // A power with a non-integer exponent, such as sqrt(x^2 + 1), is itself a candidate,
            // so the whole root can be substituted.
            if (p.exp instanceof Expr.Num && !((Expr.Num) p.exp).v.isInteger()) {
                add(out, e);                           // fractional powers, e.g. sqrt(...)
            }
            collect(p.base, out);
            collect(p.exp, out);
        } else if (e instanceof Expr.Mul) {
            for (Expr f : ((Expr.Mul) e).factors) {
                collect(f, out);
            }
        } else if (e instanceof Expr.Add) {
            for (Expr t : ((Expr.Add) e).terms) {
                collect(t, out);
            }
        }
    }

    /**
     * Keys deduplicate candidates. Constants and the bare variable are skipped because
     * substituting them achieves nothing.
     */
    void add(Map<String, Expr> out, Expr e) {
        if (e.contains(x) && !e.equals(X)) {
            out.put(e.key(), e);
        }
    }

    String freshName(Expr e) {
        // Returns the first of these names that is neither the current variable nor a symbol of
        // the integrand, so a constant named u is not mixed up with the new variable.
        for (String c : new String[]{"u", "t", "w", "v", "z"}) {
            if (!c.equals(x) && !e.contains(c)) {
                return c;
            }
        }
        // All five names are taken, so "u" is returned regardless.
        return "u";
    }

    /**
     * Tries each candidate inner expression g as u = g. The first g whose rewritten integral
     * integrates in the new variable gives the result.
     */
    Expr substitution(Expr e, int depth) {
        Map<String, Expr> terms = new LinkedHashMap<String, Expr>();
        collect(e, terms);
        // The integrand itself is not a useful u, since the new integral would be ∫ du-related to
        // the input and gain nothing.
        terms.remove(e.key());
        List<Expr> cands = new ArrayList<Expr>(terms.values());
        // Try the largest (most specific) expressions first.
        Collections.sort(cands, new Comparator<Expr>() {
            public int compare(Expr a, Expr b) {
                return Integer.compare(b.key().length(), a.key().length());
            }
        });
        String uName = freshName(e);
        Expr U = Expr.sym(uName);

        // Candidates that fail to rewrite cleanly or whose new integral fails are skipped, and the
        // next one is tried.
        for (Expr g : cands) {
            Rational[] lin = linear(g);
            Expr rew;
            String defText, defLatex;
            if (lin != null) {
                // g = a x + b ≠ x and the integrand is in terms of g  →  x = (u - b)/a
                if (!insideRoot(e, g)) {
                    continue;                       // only worthwhile inside a root/power
                }
                // Inverse of u = a·x + b: x = (u − b)/a, e.g. (u − 1)/2 for 2x + 1.
                Expr xExpr = Simplifier.simplify(Expr.div(Expr.sub(U, Expr.num(lin[1])), Expr.num(lin[0])));
                // Every x is replaced and the result multiplied by 1/a because dx = du/a.
                rew = Simplifier.simplify(Expr.mul(e.substitute(X, xExpr),
                        Expr.num(Rational.ONE.div(lin[0]))));
                defText = "d" + uName + " = " + lin[0] + " d" + x + ", " + x + " = " + xExpr;
                defLatex = "d" + uName + " = " + Expr.num(lin[0]).toLatex() + "\\,d" + x
                        + ",\\; " + x + " = " + xExpr.toLatex();
            } else {
                // For a non-linear g, du = g' dx, so the integrand divided by g' must become a
                // function of u alone.
                Expr d = Differentiator.quiet(g, x);
                if (d.isNum(0)) {
                    continue;
                }
                // The derivative must divide out: e / g' should be free of x.  The
                // raw simplified form keeps g's own factorisation, so recognise the
                // integrand as written before expanding for the inverse map.
                Expr quotient = Simplifier.simplify(Expr.div(e, d));
                rew = Simplifier.simplify(quotient.substitute(g, U));
                // When the simplified quotient still mentions x, the expanded quotient is tried as
                // well, since g may only appear literally after expansion.
                if (rew.contains(x)) {
                    rew = Simplifier.simplify(expandAll(quotient).substitute(g, U));
                    if (rew.contains(x)) {
                        continue;                   // not a clean function of u
                    }
                }
                defText = "d" + uName + " = " + d + " d" + x;
                defLatex = "d" + uName + " = " + d.toLatex() + "\\,d" + x;
            }
            // Skip a substitution that only renames the variable
            if (rew.equals(e.substitute(X, U))) {
                continue;
            }
            // A per-candidate mark lets one failed candidate be rolled back while the loop goes on
            // to the next; attempt only rolls back the whole technique.
            int mark = steps.mark();
            step(depth, "Substitution: let " + uName + " = " + g,
                    uName + " = " + g.toLatex() + ",\\quad " + defLatex,
                    uName + " = " + g + ", " + defText);
            // The child Integrator works in the new variable and shares the recorder, the active
            // set and the parts count with this one.
            Integrator sub = new Integrator(uName, steps, active, partsDepth);
            step(depth, "The integral becomes", sub.iL(rew), sub.iT(rew));
            // The new integral is dispatched in full, one level deeper, in the new variable.
            Expr inner = sub.integrate(rew, depth + 1);
            if (inner == null) {
                steps.reset(mark);
                continue;
            }
            // Replacing u by g returns the result to the original variable, e.g. sin(u)/2 becomes
            // sin(x^2)/2.
            Expr back = Simplifier.simplify(inner.substitute(U, g));
            step(depth, "Substitute back " + uName + " = " + g,
                    iL(e) + " = " + back.toLatex(), iT(e) + " = " + back);
            return back;
        }
        return null;
    }

    /** True if g appears under a non-integer power somewhere in e. */
    static boolean insideRoot(Expr e, Expr g) {
        // g must be the base itself under a non-integer numeric exponent, e.g. (2x + 1)^(1/2) for
        // g = 2x + 1. Otherwise the base and exponent are searched further down.
        if (e instanceof Expr.Pow) {
            Expr.Pow p = (Expr.Pow) e;
            if (p.base.equals(g) && p.exp instanceof Expr.Num && !((Expr.Num) p.exp).v.isInteger()) {
                return true;
            }
            return insideRoot(p.base, g) || insideRoot(p.exp, g);
        }
        if (e instanceof Expr.Mul) {
            for (Expr f : ((Expr.Mul) e).factors) {
                if (insideRoot(f, g)) return true;
            }
        }
        if (e instanceof Expr.Add) {
            for (Expr t : ((Expr.Add) e).terms) {
                if (insideRoot(t, g)) return true;
            }
        }
        // Function arguments are searched too, so ln(sqrt(2x + 1)) also counts.
        if (e instanceof Expr.Fn) {
            return insideRoot(((Expr.Fn) e).arg, g);
        }
        return false;
    }

    // ============================================================
    // Integration by parts (LIATE)
    // ============================================================
    int liate(Expr f) {
        // Lower rank means a better choice for u: 0 for ln, 1 for the inverse trig functions, 2
        // for polynomials or powers of x, 3 for other functions, 4 for constant bases with
        // exponents that mention x, and 9 for anything else.
        if (f instanceof Expr.Fn && ((Expr.Fn) f).name.equals("ln")) return 0;
        if (f instanceof Expr.Fn && (((Expr.Fn) f).name.equals("atan") || ((Expr.Fn) f).name.equals("asin")
                || ((Expr.Fn) f).name.equals("acos"))) return 1;
        Poly p = Poly.from(f, x);
        if (p != null && p.degree() >= 1) return 2;
        if (f instanceof Expr.Pow && ((Expr.Pow) f).base.equals(X)) return 2;
        if (f instanceof Expr.Fn) return 3;
        if (f instanceof Expr.Pow && !((Expr.Pow) f).base.contains(x)) return 4;
        return 9;                                   // anything else
    }

    /**
     * Bounds nested integration by parts; every level adds one, as in x^n·e^x where each
     * application lowers the power by one.
     */
    static final int MAX_PARTS_DEPTH = 5;

    Expr parts(Expr e, int depth) {
        // The count is carried by the Integrator instances, not by depth, so it limits nesting
        // that passes through substitution too.
        if (partsDepth >= MAX_PARTS_DEPTH) {
            return null;
        }
        Expr u, dv;
        if (e instanceof Expr.Mul) {
            List<Expr> fs = new ArrayList<Expr>(((Expr.Mul) e).factors);
            // The factor with the lowest rank becomes u; on a tie the earlier factor wins.
            int bestIdx = -1, bestRank = 99;
            for (int i = 0; i < fs.size(); i++) {
                int r = liate(fs.get(i));
                if (r < bestRank) {
                    bestRank = r;
                    bestIdx = i;
                }
            }
            // Example: x·e^x gives ranks 2 and 4, so u = x. A product whose factors rank only 4 or
            // 9 has no suitable u.
            if (bestRank > 3) {
                return null;                       // no log, inverse trig, algebraic or trig factor
            }
            u = fs.remove(bestIdx);
            // dv is the product of the other factors, or the single remaining factor after
            // simplification.
            dv = Simplifier.simplify(Expr.mul(fs));
        } else if (liate(e) <= 1) {
            u = e;
            dv = Expr.num(1);                      // ∫ log x dx, ∫ arctan x dx
        } else {
            return null;
        }
        // du is computed quietly; only the summary step below shows it.
        Expr du = Differentiator.quiet(u, x);
        // v is found in a separate quiet Integrator with its own active set, so only the final v
        // appears in the steps. A failure to integrate dv ends the attempt.
        Integrator sub = new Integrator(x, new Steps(false), new HashSet<String>(), partsDepth + 1);
        Expr v = sub.integrate(dv, 0);
        if (v == null) {
            return null;
        }
        // One step lists u, dv, du and v together.
        step(depth, "Integration by parts: \u222b u dv = u v - \u222b v du "
                        + "(choose u by LIATE: logs, inverse trig, algebraic, trig, exponential)",
                "\\int u\\,dv = uv - \\int v\\,du,\\quad u = " + u.toLatex()
                        + ",\\; dv = " + dv.toLatex() + "\\,d" + x
                        + ",\\; du = " + du.toLatex() + "\\,d" + x + ",\\; v = " + v.toLatex(),
                "u = " + u + ", dv = " + dv + " d" + x + ", du = " + du + " d" + x + ", v = " + v);
        // v·du is simplified before it is integrated, e.g. e^x·1 becomes e^x.
        Expr vdu = Simplifier.simplify(Expr.mul(v, du));
        // Unlike the v computation, this child shares the recorder and the active set, so if v·du
        // leads back to an integral already in progress it fails instead of looping.
        Integrator sub2 = new Integrator(x, steps, active, partsDepth + 1);
        step(depth, "Now integrate v du", sub2.iL(vdu), sub2.iT(vdu));
        Expr rest = sub2.integrate(vdu, depth + 1);
        if (rest == null) {
            return null;
        }
        // Applies u·v − ∫ v du, e.g. x·e^x gives x·e^x − e^x.
        Expr result = Simplifier.simplify(Expr.sub(Expr.mul(u, v), rest));
        eq(depth, "So u v - \u222b v du", e, result);
        return result;
    }
}
