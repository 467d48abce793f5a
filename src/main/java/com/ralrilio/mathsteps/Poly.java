/*
 * Stores polynomials with Rational coefficients, lowest degree first, and does exact arithmetic on
 * them. Every operation builds a new instance through the trimming constructor, so the degree can
 * always be read from the array length. Long division in divmod drives both gcd and the root
 * deflation in rationalRoots. The from and rational methods turn Expr trees into a polynomial or
 * an unreduced numerator/denominator pair, returning null for any node they cannot handle, and
 * toExpr converts back through Simplifier.
 */
package com.ralrilio.mathsteps;

import java.util.ArrayList;
import java.util.List;

/**
 * Dense univariate polynomial over {@link Rational}, lowest degree first:
 * {@code c[0] + c[1]x + c[2]x² + …}. Immutable; the zero polynomial is
 * {@code [0]}. Supplies gcd and rational-root helpers, plus conversion to and
 * from {@link Expr} trees.
 */
public final class Poly {

    /**
     * Only the constructor fills this array, so c.length - 1 is the degree except for the zero
     * polynomial, which has length 1.
     */
    final Rational[] c; // trimmed: last coeff non-zero (or the zero poly = [0])

    /**
     * Copies into a fresh array, dropping trailing zeros but keeping at least one slot. For
     * example, [1, 2, 0, 0] becomes [1, 2], and [0, 0] or an empty array becomes [0].
     */
    Poly(Rational[] raw) {
        int hi = raw.length;
        while (hi > 1 && raw[hi - 1].isZero()) hi--;
        this.c = new Rational[Math.max(hi, 1)];
        for (int i = 0; i < this.c.length; i++) {
            this.c[i] = i < raw.length ? raw[i] : Rational.ZERO;
        }
    }

    static Poly constant(Rational v) { return new Poly(new Rational[]{v}); }

    static Poly x() { return new Poly(new Rational[]{Rational.ZERO, Rational.ONE}); }

    /**
     * The zero polynomial reports -1 rather than 0, so it sorts below every constant in degree
     * comparisons such as the loop test in divmod.
     */
    int degree() { return (c.length == 1 && c[0].isZero()) ? -1 : c.length - 1; }

    boolean isZero() { return degree() < 0; }

    /**
     * For the zero polynomial this returns 0.
     */
    Rational lead() { return c[c.length - 1]; }

    /**
     * Indices past the end read as zero, which lets add combine operands of different lengths
     * without padding them first.
     */
    Rational coef(int i) { return i < c.length ? c[i] : Rational.ZERO; }

    Poly add(Poly o) {
        Rational[] r = new Rational[Math.max(c.length, o.c.length)];
        for (int i = 0; i < r.length; i++) r[i] = coef(i).add(o.coef(i));
        return new Poly(r);
    }

    Poly neg() { return scale(Rational.MINUS_ONE); }

    Poly sub(Poly o) { return add(o.neg()); }

    Poly scale(Rational s) {
        Rational[] r = new Rational[c.length];
        for (int i = 0; i < r.length; i++) r[i] = c[i].mul(s);
        return new Poly(r);
    }

    Poly mul(Poly o) {
        // Operands of lengths m and n give a product of length m+n-1; any zeros left in the top
        // slots are trimmed by the constructor.
        Rational[] r = new Rational[c.length + o.c.length - 1];
        for (int i = 0; i < r.length; i++) r[i] = Rational.ZERO;
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < o.c.length; j++) {
                r[i + j] = r[i + j].add(c[i].mul(o.c[j]));
            }
        }
        return new Poly(r);
    }

    /**
     * Multiplies n times, so n <= 0 yields the constant 1.
     */
    Poly pow(int n) {
        Poly acc = constant(Rational.ONE);
        for (int i = 0; i < n; i++) acc = acc.mul(this);
        return acc;
    }

    /** @return [quotient, remainder] dividing {@code this} by {@code d}. */
    Poly[] divmod(Poly d) {
        // Each pass subtracts factor·x^k·d, which cancels the remainder's leading term. Trace for
        // (x² - 1)/(x - 1): k=1, factor 1 gives q=x and r=x - 1; then k=0 gives q=x + 1 and r=0.
        Poly r = this;
        Poly q = constant(Rational.ZERO);
        while (!r.isZero() && r.degree() >= d.degree()) {
            int k = r.degree() - d.degree();
            Rational factor = r.lead().div(d.lead());
            Rational[] mc = new Rational[k + 1];
            for (int i = 0; i < k; i++) mc[i] = Rational.ZERO;
            mc[k] = factor;
            Poly mono = new Poly(mc);
            q = q.add(mono);
            r = r.sub(mono.mul(d));
        }
        return new Poly[]{ q, r };
    }

    /** Scale so the leading coefficient is 1. */
    Poly monic() {
        return scale(Rational.ONE.div(lead()));
    }

    /** Euclid gcd; result is monic (or zero if both inputs were zero). */
    static Poly gcd(Poly a, Poly b) {
        // Replaces (a, b) with (b, a mod b) until b is zero. The last nonzero remainder is the gcd
        // up to a constant factor, hence the monic step. For example, gcd(x² - 1, x - 1) ends with
        // a = x - 1.
        while (!b.isZero()) {
            Poly r = a.divmod(b)[1];
            a = b;
            b = r;
        }
        return a.isZero() ? a : a.monic();
    }

    Rational eval(Rational x) {
        Rational acc = Rational.ZERO;
        // Uses Horner's scheme from the top coefficient down. For 2x² + 3 at x=2: acc=2, then 4,
        // then 4·2 + 3 = 11.
        for (int i = c.length - 1; i >= 0; i--) acc = acc.mul(x).add(c[i]);
        return acc;
    }

    Expr toExpr(String var) {
        List<Expr> ts = new ArrayList<>();
        // Emits terms from highest degree down and skips zero coefficients. A unit coefficient
        // still produces num(1)·x^i, and Simplifier is left to tidy it; the zero polynomial yields
        // num(0).
        for (int i = c.length - 1; i >= 0; i--) {
            if (c[i].isZero()) continue;
            Expr term;
            if (i == 0) {
                term = Expr.num(c[i]);
            } else {
                term = Expr.mul(Expr.num(c[i]), Expr.pow(Expr.sym(var), i));
            }
            ts.add(term);
        }
        return ts.isEmpty() ? Expr.num(0) : Simplifier.simplify(Expr.add(ts));
    }

    /** Rational roots via the rational-root theorem, a root listed once per factor found. */
    List<Rational> rationalRoots() {
        List<Rational> roots = new ArrayList<>();
        Poly p = this;
        // strip x^k factor: zero root
        while (p.degree() >= 1 && p.c[0].isZero()) {
            roots.add(Rational.ZERO);
            p = p.divmod(x())[0];
        }
        // A constant remainder cannot have further roots.
        if (p.degree() < 1) return roots;
        // candidate bounds come from the constant and leading terms scaled to integers
        long denLcm = 1;
        for (Rational q : p.c) denLcm = lcm(denLcm, q.den);
        long t0 = Math.abs(p.c[0].mul(Rational.of(denLcm)).num);
        long lc = Math.abs(p.lead().mul(Rational.of(denLcm)).num);
        // When the bound is exceeded, only the zero roots found so far are returned.
        if (t0 > 2_000_000 || lc > 2_000_000) return roots; // bail on huge coeffs
        // The bounds stay those of the undeflated polynomial. Every root of a quotient is also a
        // root of it, so the candidate set still covers them.
        boolean hit = true;
        // Each pass accepts at most one root, divides by (x - cand) and restarts the search, so a
        // repeated root is found again on the next pass: x² - 2x + 1 yields [1, 1]. The loop ends
        // when a pass finds nothing or the degree drops below 1.
        while (hit && p.degree() >= 1) {
            hit = false;
            outer:
            for (long qd : divisors(lc)) {
                for (long pd : divisors(t0)) {
                    for (int sign = 1; sign >= -1; sign -= 2) {
                        // Roots have the form ±p/q, with p a divisor of t0 and q a divisor of lc.
                        Rational cand = new Rational(sign * pd, qd);
                        if (p.eval(cand).isZero()) {
                            roots.add(cand);
                            p = p.divmod(new Poly(new Rational[]{cand.neg(), Rational.ONE}))[0];
                            hit = true;
                            break outer;
                        }
                    }
                }
            }
        }
        return roots;
    }

    /**
     * Dividing before multiplying keeps the intermediate value smaller.
     */
    static long lcm(long a, long b) { return a / Rational.gcd(a, b) * b; }

    /**
     * Trial division up to √n adds each divisor pair together, so the list is unsorted: 12 gives
     * [1, 12, 2, 6, 3, 4]. A square root is added once (9 gives [1, 9, 3]), and 0 gives an empty
     * list.
     */
    static List<Long> divisors(long n) {
        List<Long> out = new ArrayList<>();
        for (long d = 1; d * d <= n; d++) {
            if (n % d == 0) {
                out.add(d);
                if (d != n / d) out.add(n / d);
            }
        }
        return out;
    }

    /** Convert an Expr to a polynomial in {@code var}, or {@code null} if it isn't one. */
    static Poly from(Expr e, String var) {
        // Recurses through the tree: sums are added and products multiplied. Any other symbol, any
        // other node type, or a power that fails the exponent test makes the whole result null.
        if (e instanceof Expr.Num) return constant(((Expr.Num) e).v);
        if (e instanceof Expr.Sym) {
            return ((Expr.Sym) e).name.equals(var) ? x() : null;
        }
        if (e instanceof Expr.Add) {
            Poly acc = constant(Rational.ZERO);
            for (Expr t : ((Expr.Add) e).terms) {
                Poly p = from(t, var);
                if (p == null) return null;
                acc = acc.add(p);
            }
            return acc;
        }
        if (e instanceof Expr.Mul) {
            Poly acc = constant(Rational.ONE);
            for (Expr t : ((Expr.Mul) e).factors) {
                Poly p = from(t, var);
                if (p == null) return null;
                acc = acc.mul(p);
            }
            return acc;
        }
        if (e instanceof Expr.Pow) {
            Expr ex = ((Expr.Pow) e).exp;
            if (ex instanceof Expr.Num) {
                Rational r = ((Expr.Num) ex).v;
                // Only integer exponents from 0 to 30 are expanded. A negative exponent is not
                // polynomial, and the cap limits how far pow multiplies.
                if (r.isInteger() && r.num >= 0 && r.num <= 30) {
                    Poly base = from(((Expr.Pow) e).base, var);
                    return base == null ? null : base.pow((int) r.num);
                }
            }
            return null;
        }
        return null;
    }

    /** Extract a rational function {@code [num, den]} in {@code var}, or {@code null}. */
    static Poly[] rational(Expr e, String var) {
        // The pair is never reduced by a common factor, so denominators grow with each term.
        if (e instanceof Expr.Num || e instanceof Expr.Sym) {
            Poly p = from(e, var);
            return p == null ? null : new Poly[]{p, constant(Rational.ONE)};
        }
        if (e instanceof Expr.Add) {
            Poly n = constant(Rational.ZERO);
            Poly d = constant(Rational.ONE);
            for (Expr t : ((Expr.Add) e).terms) {
                Poly[] nd = rational(t, var);
                if (nd == null) return null;
                // Uses a/b + c/d = (ad + cb)/bd. Trace for x^-1 + 1: after the first term n=1,
                // d=x; after the second n=x + 1, d=x.
                n = n.mul(nd[1]).add(nd[0].mul(d));
                d = d.mul(nd[1]);
            }
            return new Poly[]{n, d};
        }
        if (e instanceof Expr.Mul) {
            Poly n = constant(Rational.ONE);
            Poly d = constant(Rational.ONE);
            for (Expr t : ((Expr.Mul) e).factors) {
                Poly[] nd = rational(t, var);
                if (nd == null) return null;
                n = n.mul(nd[0]);
                d = d.mul(nd[1]);
            }
            return new Poly[]{n, d};
        }
        if (e instanceof Expr.Pow) {
            Expr ex = ((Expr.Pow) e).exp;
            if (ex instanceof Expr.Num) {
                Rational r = ((Expr.Num) ex).v;
                if (r.isInteger() && Math.abs(r.num) <= 30) {
                    Poly[] nd = rational(((Expr.Pow) e).base, var);
                    if (nd == null) return null;
                    int k = (int) Math.abs(r.num);
                    // A negative exponent swaps numerator and denominator, so x^-2 gives [1, x²].
                    return r.num >= 0
                            ? new Poly[]{nd[0].pow(k), nd[1].pow(k)}
                            : new Poly[]{nd[1].pow(k), nd[0].pow(k)};
                }
            }
            return null;
        }
        return null;
    }
}
