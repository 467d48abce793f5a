package com.ralrilio.mathsteps;

import com.ralrilio.mathsteps.Expr.Add;
import com.ralrilio.mathsteps.Expr.Const;
import com.ralrilio.mathsteps.Expr.Fn;
import com.ralrilio.mathsteps.Expr.Mul;
import com.ralrilio.mathsteps.Expr.Num;
import com.ralrilio.mathsteps.Expr.Pow;
import com.ralrilio.mathsteps.Expr.Sym;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Normalising engine backed by the {@link Expr} tree.
 *
 * <p>The normal form is a canonical sum of products with numeric
 * coefficients, sorted terms, sorted factors and exact {@link Rational}
 * arithmetic.</p>
 */
public final class Simplifier {

    /**
     * Static-only utility; no instances.
     */
    private Simplifier() {}

    /** Full structural simplification: rebuild and iterate to a fixed point. */
    public static Expr simplify(Expr e) {
        Expr cur = e;
        // At most 20 passes. If the result still changes after that, the last pass is returned,
        // not a fixed point.
        for (int i = 0; i < 20; i++) {
            Expr nxt = once(cur);
            // Stops at the first pass that leaves the tree equal to its input.
            if (nxt.equals(cur)) return nxt;
            cur = nxt;
        }
        return cur;
    }

    /**
     * One constructor pass: recursively rebuild {@code e} through the smart
     * constructors ({@link #add(java.util.List)}, {@link #mul(java.util.List)},
     * {@link #pow(Expr, Expr)}, {@link #fn(String, Expr)}), which fold numbers,
     * combine like terms, and apply log / trig identities. The result is not
     * fully canonical, hence the fixed-point iteration in {@link #simplify(Expr)}.
     */
    static Expr once(Expr e) {
        // Leaves are already canonical and are returned unchanged.
        if (e instanceof Num || e instanceof Sym || e instanceof Const) return e;
        if (e instanceof Fn f) return fn(f.name, once(f.arg));
        if (e instanceof Pow p) return pow(once(p.base), once(p.exp));
        if (e instanceof Add a) {
            List<Expr> ts = new ArrayList<>();
            for (Expr t : a.terms) ts.add(once(t));
            return add(ts);
        }
        // Any node not matched above is treated as a Mul; any other subtype fails this cast.
        Mul m = (Mul) e;
        List<Expr> fs = new ArrayList<>();
        for (Expr f : m.factors) fs.add(once(f));
        return mul(fs);
    }

    // ------------------------------------------------------------------
    //  Linear / coefficient views
    // ------------------------------------------------------------------
    /**
     * Numeric coefficient of a term: the leading {@link Rational} of a product
     * like {@code 4*ln 3}, or 1 when there is none. Together with
     * {@link #rest(Expr)} this splits a term into {@code coef * rest}.
     */
    public static Rational coef(Expr term) {
        // A bare number is its own coefficient, and rest() then gives 1, so coef*rest still equals
        // the term.
        if (term instanceof Num) return ((Num) term).v;
        // Only the first factor is checked, because mul() always puts the folded number first. For
        // 4*ln 3 this gives 4.
        if (term instanceof Mul && ((Mul) term).factors.get(0) instanceof Num n)
            return n.v;
        return Rational.ONE;
    }

    /** The term with its leading numeric coefficient stripped (see {@link #coef}). */
    public static Expr rest(Expr term) {
        if (term instanceof Num) return Expr.num(1);
        if (term instanceof Mul && ((Mul) term).factors.get(0) instanceof Num) {
            List<Expr> fs = ((Mul) term).factors;
            // A three-factor product such as 3*x*y leaves rest x*y, built directly rather than
            // through mul().
            return fs.size() == 2 ? fs.get(1) : new Mul(fs.subList(1, fs.size()));
        }
        return term;
    }

    // ------------------------------------------------------------------
    //  Function application + identities
    // ------------------------------------------------------------------
    /**
     * Build {@code name(arg)} with the parity / identity rewrites applied:
     * {@code cos(-x) -> cos x}, {@code sin(-x) -> -sin x}, {@code ln 1 -> 0},
     * {@code ln e -> 1}, {@code ln(e^x) -> x}, {@code |x| -> x} when
     * provably positive, and the exact-value table for
     * {@code sin}/{@code cos}/{@code tan} at multiples of {@code pi/6} and {@code pi/4}.
     */
    static Expr fn(String name, Expr arg) {
        // parity: peel a negative numeric coefficient
        Rational c = coef(arg);
        // A bare negative number is skipped here and goes to the numeric rules below. For
        // sin(-2x), c is -2 and inner is 2x.
        if (c.isNegative() && !(arg instanceof Num)) {
            Expr inner = mul(listOf(Expr.num(c.neg()), rest(arg)));
            switch (name) {
                // Even functions drop the sign.
                case "cos": case "sec": case "abs": return fn(name, inner);
                case "sin": case "tan": case "csc": case "cot": case "asin": case "atan":
                    // Odd functions pull the sign outside, so sin(-2x) becomes -1*sin(2x). Names
                    // not listed keep the original negative argument.
                    return mul(listOf(Expr.num(-1), fn(name, inner)));
            }
        }
        if (arg instanceof Num) {
            Rational v = ((Num) arg).v;
            if (v.isZero()) {
                switch (name) {
                    case "sin": case "tan": case "asin": case "atan": return Expr.num(0);
                    case "cos": case "sec": return Expr.num(1);
                    // acos(0) gives pi/2, in the same coefficient-times-pi form that isPiMultiple
                    // recognises.
                    case "acos": return mul(listOf(Expr.num(Rational.HALF), Expr.PI()));
                }
            }
            if (name.equals("ln") && v.isOne()) return Expr.num(0);
            if (name.equals("abs")) return Expr.num(v.abs());
            if (name.equals("atan") && v.isOne()) return mul(listOf(Expr.num(new Rational(1, 4)), Expr.PI()));
            if (name.equals("asin") && v.isOne()) return mul(listOf(Expr.num(Rational.HALF), Expr.PI()));
        }
        if (name.equals("ln") && arg instanceof Const && ((Const) arg).name.equals("e")) return Expr.num(1);
        if (name.equals("ln") && arg instanceof Pow && isE(((Pow) arg).base)) return ((Pow) arg).exp;
        if (name.equals("abs") && arg instanceof Fn && ((Fn) arg).name.equals("abs")) return arg;
        // Only fires when isPositive proves it. Otherwise |x| stays as written.
        if (name.equals("abs") && isPositive(arg)) return arg;
        // e^anything is positive, even when the exponent contains symbols.
        if (name.equals("abs") && arg instanceof Pow && isE(((Pow) arg).base)) return arg;
        if ((name.equals("sin") || name.equals("cos") || name.equals("tan")) && isPiMultiple(arg)) {
            Rational n = piMultiple(arg);
            Expr exact = trigAtPi(name, n);
            // A null means the angle has no tabled exact value, so the Fn node is kept.
            if (exact != null) return exact;
        }
        return new Fn(name, arg);
    }

    /**
     * Conservative positivity test used to discharge {@code |x| -> x}: only
     * patterns provably positive are accepted (positive numbers, {@code e}
     * and {@code e^c}, positive-base powers with a constant exponent, and products
     * / sums built only from such factors). Anything uncertain returns false,
     * so {@code |x|} is left intact.
     */
    static boolean isPositive(Expr e) {
        if (e instanceof Num) return ((Num) e).v.compareTo(Rational.ZERO) > 0;
        // Every Const counts as positive.
        if (e instanceof Const) return true;             // pi, e
        if (e instanceof Pow) {
            Pow p = (Pow) e;
            // A positive base needs a constant exponent. A base of e is accepted with any
            // exponent.
            return (isPositive(p.base) && isConstant(p.exp)) || isE(p.base);
        }
        if (e instanceof Mul) {
            for (Expr f : ((Mul) e).factors) if (!isPositive(f)) return false;
            return true;
        }
        if (e instanceof Add) {
            for (Expr t : ((Add) e).terms) if (!isPositive(t)) return false;
            return true;
        }
        return false;
    }

    /** True when every leaf of {@code e} is a number or constant (no free symbols). */
    static boolean isConstant(Expr e) {
        if (e instanceof Num || e instanceof Const) return true;
        if (e instanceof Sym) return false;
        if (e instanceof Pow) return isConstant(((Pow) e).base) && isConstant(((Pow) e).exp);
        if (e instanceof Mul) { for (Expr f : ((Mul) e).factors) if (!isConstant(f)) return false; return true; }
        if (e instanceof Add) { for (Expr t : ((Add) e).terms) if (!isConstant(t)) return false; return true; }
        // Only Fn is left at this point, so its argument decides.
        return isConstant(((Fn) e).arg);
    }

    // ------------------------------------------------------------------
    //  Display flattening: distribute a numeric factor over a sum
    //  so a final answer reads  2cos2x - ...
    // ------------------------------------------------------------------
    /**
     * Display-level tidy: {@code simplify} plus, when the result is
     * {@code c * (A + B + ...)}, distribute the constant so a final answer
     * reads {@code 2cos2x - ...} rather than {@code 2(cos2x - ...)}.
     */
    public static Expr tidy(Expr e) {
        Expr s = simplify(e);
        // Only the exact shape number*(sum) is distributed. Longer products stay factored.
        if (s instanceof Mul m && m.factors.size() == 2
                && m.factors.get(0) instanceof Num
                && m.factors.get(1) instanceof Add a) {
            List<Expr> ts = new ArrayList<>();
            for (Expr t : a.terms) ts.add(Expr.mul(m.factors.get(0), t));
            // Simplifying again recombines like terms made by the distribution.
            return simplify(Expr.add(ts));
        }
        return s;
    }

    // ---- trig at pi multiples ----
    static boolean isE(Expr e) { return e instanceof Const && ((Const) e).name.equals("e"); }

    static boolean isPiMultiple(Expr e) {
        if (e instanceof Const && ((Const) e).name.equals("pi")) return true;
        // Matches the two-factor c*pi shape that mul() produces, with the number first and pi
        // second.
        if (e instanceof Mul && ((Mul) e).factors.size() == 2
                && ((Mul) e).factors.get(0) instanceof Num
                && ((Mul) e).factors.get(1) instanceof Const
                && ((Const) ((Mul) e).factors.get(1)).name.equals("pi")) return true;
        return false;
    }

    static Rational piMultiple(Expr e) {
        return e instanceof Const ? Rational.ONE : ((Num) ((Mul) e).factors.get(0)).v;
    }

    /** Exact value of sin/cos/tan at a pi multiple, or null if not a nice angle. */
    static Expr trigAtPi(String name, Rational nFrac) {
        // reduce nFrac mod 2 to [0,2)
        // modulo: nFrac - 2*floor(nFrac/2)
        Rational r = nFrac.sub(Rational.of(2L * (long) Math.floor(nFrac.toDouble() / 2.0)));
        // Guards against rounding in floor() leaving a slightly negative remainder. For 7/3 the
        // result is 1/3, and for -1/2 it is 3/2.
        if (r.compareTo(Rational.ZERO) < 0) r = r.add(Rational.TWO);
        // angle in degrees
        double degd = r.toDouble() * 180.0;
        // The multiple is converted to whole degrees: 1/3 gives 60 and 3/2 gives 270.
        long deg = Math.round(degd);
        // Angles off the 15-degree grid are rejected here. Multiples of 15 that are not of 30 or
        // 45, such as 15 or 75, fall out as null in sinDeg.
        if (Math.abs(degd - deg) > 1e-9 || deg % 15 != 0) return null;
        // sin/cos from base exact values via angle reduction to [0,90]
        Expr sinE = sinDeg(deg);
        // cos(d) = sin(90 - d). Adding 360 keeps the modulus non-negative, so 300 degrees maps to
        // sinDeg(150) and gives 1/2.
        Expr cosE = sinDeg((90 - deg + 360) % 360);
        if (sinE == null || cosE == null) return null;
        switch (name) {
            case "sin": return sinE;
            case "cos": return cosE;
            case "tan": {
                // if cos == 0 (angle at 90 mod 180) -> undefined; we don't handle
                if (cosE.isNum(0)) return null;
                return simplify(Expr.div(sinE, cosE));
            }
        }
        return null;
    }

    static Expr sinDeg(long deg) {
        // Normalises into [0,360) for any sign of deg.
        long d = ((deg % 360) + 360) % 360;
        int sign = 1;
        // For 210 degrees, d becomes 30 with sign -1, giving -1/2.
        if (d > 180) { d -= 180; sign = -1; }   // sin(180+x) = -sin(x)
        // For 135 degrees, d becomes 45.
        if (d > 90) d = 180 - d;                // reduce to [0,90]
        Expr base;
        switch ((int) d) {
            case 0:  return Expr.num(0);
            case 30: base = Expr.num(Rational.HALF); break;                              // 1/2
            case 45: base = Expr.mul(Expr.num(Rational.HALF), Expr.sqrt(Expr.num(2))); break;
            case 60: base = Expr.mul(Expr.num(Rational.HALF), Expr.sqrt(Expr.num(3))); break;
            case 90: base = Expr.num(1); break;
            default: return null;
        }
        return simplify(sign < 0 ? Expr.neg(base) : base);
    }

    // ------------------------------------------------------------------
    //  Smart power construction
    // ------------------------------------------------------------------
    /**
     * Build {@code base^exp} with the cheap identities folded at construction
     * time: {@code b^0 -> 1}, {@code b^1 -> b}, {@code 1^e -> 1},
     * {@code 0^e -> 0} for positive numeric exponents, integer powers of
     * numeric bases, {@code (b^m)^n -> b^(mn)} when exact, {@code e^(ln x) -> x},
     * {@code e^(c ln x) -> x^c}, {@code (|x|)^even -> x^even}, and
     * distributing powers over products.
     */
    static Expr pow(Expr base, Expr exp) {
        // This check comes before the zero-base test, so 0^0 gives 1.
        if (exp.isNum(0)) return Expr.num(1);
        if (exp.isNum(1)) return base;
        if (base.isNum(1)) return Expr.num(1);
        // A negative exponent on zero is left as a symbolic power.
        if (base.isNum(0) && exp instanceof Num && !((Num) exp).v.isNegative()) return Expr.num(0);
        if (base instanceof Num && exp instanceof Num) {
            Rational bv = ((Num) base).v, ev = ((Num) exp).v;
            try {
                // Integer exponents are evaluated only up to magnitude 64, to bound the size of
                // the exact result.
                if (ev.isInteger() && Math.abs(ev.num) <= 64) return Expr.num(bv.pow((int) ev.num));
                if (!ev.isInteger() && ev.den <= 12) {
                    // exact rational root pattern; if not exact, keep symbolic
                    Rational r = bv.root((int) ev.den);
                    if (r != null && Math.abs(ev.num) <= 64) return Expr.num(r.pow((int) ev.num));
                    // The 1e8 bound keeps the trial loop below 10^4 iterations.
                    if (ev.den == 2 && bv.isInteger() && bv.num > 0 && bv.num < 100_000_000L) {
                        // simplify sqrt(n) by extracting largest square factor
                        long n = bv.num, out = 1, in = n;
                        // k counts down, so the first divisor found is the largest square. For 72,
                        // k=6 gives out=6, in=2, and the result is 6*sqrt(2).
                        for (long k = (long) Math.sqrt(in); k >= 2; k--)
                            if (in % (k * k) == 0) { out = k; in = in / (k * k); break; }
                        if (out > 1) {
                            Expr radical = new Pow(Expr.num(in), Expr.num(Rational.HALF));
                            Rational coefR = Rational.of(out).pow((int) ev.num);
                            // For 72^(3/2) the coefficient is 6^3=216, and the radical sqrt(2) is
                            // raised to 3 recursively.
                            Expr withCoef = ev.num == 1 ? radical : pow(radical, Expr.num(Rational.of(ev.num)));
                            return mul(listOf(Expr.num(coefR), withCoef));
                        }
                    }
                }
            } catch (ArithmeticException ignored) {}
        }
        // (b^m)^n -> b^(m*n) for integer n
        if (base instanceof Pow && exp instanceof Num && ((Num) exp).v.isInteger())
            return pow(((Pow) base).base, simplify(Expr.mul(((Pow) base).exp, exp)));
        // (b^m)^n -> b^(m*n) when m is an odd positive integer, or n has odd numerator and denominator
        if (base instanceof Pow && exp instanceof Num && ((Pow) base).exp instanceof Num) {
            Rational m = ((Num) ((Pow) base).exp).v, nn = ((Num) exp).v;
            boolean oddM = m.isInteger() && m.num % 2 == 1;
            boolean oddN = nn.num % 2 == 1 && nn.den % 2 == 1;
            // Other rational n merge only under these parity rules. So (x^2)^(1/2), which equals
            // |x|, is not reduced to x.
            if (oddM || oddN) return pow(((Pow) base).base, Expr.num(m.mul(nn)));
        }
        // distribute product into power when integer exponent
        if (base instanceof Mul && exp instanceof Num && ((Num) exp).v.isInteger()) {
            List<Expr> fs = new ArrayList<>();
            for (Expr f : ((Mul) base).factors) fs.add(pow(f, exp));
            // (2x)^3 becomes 8*x^3, because mul() folds the numeric powers into the coefficient.
            return mul(fs);
        }
        // e^(ln x) = x ; e^(c ln x) = x^c
        if (isE(base)) {
            if (exp instanceof Fn && ((Fn) exp).name.equals("ln")) return ((Fn) exp).arg;
            Rational c = coef(exp);
            Expr r = rest(exp);
            // The test for c != 1 leaves the plain e^(ln x) case to the rule above it.
            if (!c.isOne() && r instanceof Fn && ((Fn) r).name.equals("ln"))
                return pow(((Fn) r).arg, Expr.num(c));
        }
        // |x|^even = x^even  (always true)
        if (base instanceof Fn && ((Fn) base).name.equals("abs")
                && exp instanceof Num && ((Num) exp).v.isInteger()
                && ((Num) exp).v.num % 2 == 0)
            return pow(((Fn) base).arg, exp);
        return new Pow(base, exp);
    }

    static Expr mul(List<Expr> items) {
        // flatten + collect numeric coefficient
        List<Expr> flat = new ArrayList<>();
        for (Expr it : items) {
            // Flattens only one level. Nested products are assumed already built by mul().
            if (it instanceof Mul) flat.addAll(((Mul) it).factors);
            else flat.add(it);
        }
        Rational coef = Rational.ONE;
        // group base -> exponent
        Map<String, Expr> bases = new LinkedHashMap<>();
        Map<String, List<Expr>> exps = new LinkedHashMap<>();
        for (Expr f : flat) {
            if (f instanceof Num) { coef = coef.mul(((Num) f).v); continue; }
            Expr b = f instanceof Pow ? ((Pow) f).base : f;
            // A factor without a power counts as exponent 1, so x*x^2 groups under key x with
            // exponents [1, 2] and gives x^3.
            Expr ex = f instanceof Pow ? ((Pow) f).exp : Expr.num(1);
            String k = b.key();
            if (!bases.containsKey(k)) { bases.put(k, b); exps.put(k, new ArrayList<>()); }
            exps.get(k).add(ex);
        }
        // A zero coefficient ends early, before any powers are built.
        if (coef.isZero()) return Expr.num(0);
        List<Expr> factors = new ArrayList<>();
        for (String k : bases.keySet()) {
            List<Expr> exList = exps.get(k);
            // The exponents of a base are summed through add(). For example, 2^(1/2)*2^(1/2) sums
            // to exponent 1 and pow() returns 2.
            Expr total = exList.size() == 1 ? exList.get(0) : add(exList);
            Expr made = pow(bases.get(k), total);
            // pow() can return a number, or a product such as 6*sqrt(2). Numeric parts join the
            // coefficient so only one number remains.
            if (made instanceof Num) coef = coef.mul(((Num) made).v);
            else if (made instanceof Mul) {
                for (Expr mf : ((Mul) made).factors) {
                    if (mf instanceof Num) coef = coef.mul(((Num) mf).v);
                    else factors.add(mf);
                }
            } else factors.add(made);
        }
        if (coef.isZero()) return Expr.num(0);
        Collections.sort(factors, FACTOR_ORDER);
        if (factors.isEmpty()) return Expr.num(coef);
        if (coef.isOne() && factors.size() == 1) return factors.get(0);
        // The number is always placed first. coef(), rest(), isPiMultiple and add() rely on this
        // position.
        if (!coef.isOne()) factors.add(0, Expr.num(coef));
        return new Mul(factors);
    }

    // Canonical factor order: numbers < pi and powers of numbers < symbols < sums
    // in parentheses < functions (sqrt/sin/cos/tan/ln) < e^x.
    static int rank(Expr e) {
        // A power is ranked by its base, so x^2 sits with x.
        Expr b = e instanceof Pow ? ((Pow) e).base : e;
        if (e instanceof Num) return 0;                 // pure number (not inside a power)
        if (b instanceof Const && ((Const) b).name.equals("pi")) return 1;
        if (b instanceof Num) return 1;                 // e.g. sqrt(6) -> plain number slot
        if (b instanceof Sym) return 2;
        if (b instanceof Add) return 3;                 // (sum) bracket
        if (b instanceof Fn) return 4;                  // sqrt / sin / cos / tan / ln
        if (isE(b)) return 5;                           // e^x
        return 6;
    }

    static final Comparator<Expr> FACTOR_ORDER = new Comparator<Expr>() {
        public int compare(Expr x, Expr y) {
            int rx = rank(x), ry = rank(y);
            if (rx != ry) return Integer.compare(rx, ry);
            Expr bx = x instanceof Pow ? ((Pow) x).base : x;
            Expr by = y instanceof Pow ? ((Pow) y).base : y;
            int c = bx.key().compareTo(by.key());
            // Ties on base are broken by the full key, so x comes before x^2 consistently.
            return c != 0 ? c : x.key().compareTo(y.key());
        }
    };

    static Expr add(List<Expr> items) {
        List<Expr> flat = new ArrayList<>();
        for (Expr it : items) {
            // Flattens one level of nested sums.
            if (it instanceof Add) flat.addAll(((Add) it).terms);
            // distribute a numeric coefficient over a sum so its terms
            // combine with like terms outside it
            else if (it instanceof Mul && ((Mul) it).factors.size() == 2
                    && ((Mul) it).factors.get(0) instanceof Num
                    && ((Mul) it).factors.get(1) instanceof Add) {
                Expr coef = ((Mul) it).factors.get(0);
                for (Expr t : ((Add) ((Mul) it).factors.get(1)).terms)
                    flat.add(mul(listOf(coef, t)));
            } else flat.add(it);
        }
        Rational konst = Rational.ZERO;
        Map<String, Expr> restOf = new LinkedHashMap<>();
        Map<String, Rational> coefOf = new LinkedHashMap<>();
        for (Expr t : flat) {
            if (t instanceof Num) { konst = konst.add(((Num) t).v); continue; }
            Rational c = coef(t);
            Expr r = rest(t);
            // Terms are grouped by what remains after the coefficient. For example, 2x + 3x gives
            // 5x.
            String k = r.key();
            if (!restOf.containsKey(k)) { restOf.put(k, r); coefOf.put(k, Rational.ZERO); }
            coefOf.put(k, coefOf.get(k).add(c));
        }
        List<Expr> terms = new ArrayList<>();
        for (String k : restOf.keySet()) {
            Rational c = coefOf.get(k);
            // Terms whose coefficients cancel to zero are dropped.
            if (c.isZero()) continue;
            terms.add(c.isOne() ? restOf.get(k) : mul(listOf(Expr.num(c), restOf.get(k))));
        }
        Collections.sort(terms, TERM_ORDER);
        // The constant is added after sorting, so it always ends the sum.
        if (!konst.isZero()) terms.add(Expr.num(konst));
        if (terms.isEmpty()) return Expr.num(0);
        if (terms.size() == 1) return terms.get(0);
        return new Add(terms);
    }

    /**
     * Sort key for the terms of a sum: the combined power of the symbols a
     * term contains. Opaque heads (functions, powers with a non-numeric
     * exponent) count as 0.5; numbers and constants (pi, sqrt(2)) count 0.
     */
    static double degree(Expr t) {
        if (t instanceof Num || t instanceof Const) return 0;
        if (t instanceof Sym) return 1;
        if (t instanceof Pow) {
            Pow p = (Pow) t;
            // Degrees multiply through numeric exponents: x^2 counts 2 and x^2*y counts 3.
            return (p.exp instanceof Num) ? degree(p.base) * ((Num) p.exp).v.toDouble() : 0.5;
        }
        if (t instanceof Mul) {
            double d = 0;
            for (Expr f : ((Mul) t).factors) d += degree(f);
            return d;
        }
        if (t instanceof Add) {
            double d = 0;
            // A bracketed sum takes the degree of its largest term.
            for (Expr s : ((Add) t).terms) d = Math.max(d, degree(s));
            return d;
        }
        return 0.5;     // opaque heads (trig/ln/log of a symbol): between
                        // constants and x^1
    }

    static final Comparator<Expr> TERM_ORDER = new Comparator<Expr>() {
        public int compare(Expr a, Expr b) {
            double da = degree(a), db = degree(b);
            int c = Double.compare(db, da);   // higher degree first
            if (c != 0) return c;
            // Ties compare rest(), so the coefficient has no effect on term order.
            return rest(a).key().compareTo(rest(b).key());
        }
    };

    /** Build a list succinctly. */
    static List<Expr> listOf(Expr... xs) {
        // Returns a fresh, mutable ArrayList.
        List<Expr> l = new ArrayList<>();
        Collections.addAll(l, xs);
        return l;
    }
}
