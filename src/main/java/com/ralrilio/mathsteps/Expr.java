/*
 * Represents mathematical expressions as a tree of seven node kinds: rational numbers, named
 * symbols, the constants e and pi, n-ary sums and products, powers, and named single-argument
 * functions. Static helpers build nodes with no simplification; negation, subtraction, division
 * and square root are encoded as products with -1, sums, reciprocal powers and a power of one
 * half. Equality and hashing compare a lazily cached key string built recursively from child keys,
 * while eval computes a double under a variable binding map and substitute rebuilds the tree with
 * matching subtrees replaced.
 */
package com.ralrilio.mathsteps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable symbolic expression tree. Equality and hashing are based on a
 * structural string key.
 */
public abstract class Expr {

    /**
     * Null until the first key() call; each node then keeps its own key.
     */
    private String key; // canonical form used for equality & hashing

    /** Canonical string key, computed once and cached. */
    public final String key() {
        // Child keys are cached too, so building a parent key reuses them rather than walking the
        // whole subtree again.
        if (key == null) key = makeKey();
        return key;
    }

    /**
     * Each kind uses its own prefix, such as N, S, C, A(, M(, P( and F, so different kinds never
     * share a key; the sum of x and y gets the key "A(Sx,Sy,)".
     */
    protected abstract String makeKey();

    /** Numeric evaluation (radians for trig). */
    public abstract double eval(Map<String, Double> env);

    /** True if this expression mentions the given variable anywhere. */
    public abstract boolean contains(String var);

    /** Rebuild with every occurrence of {@code from} replaced by {@code to}. */
    public abstract Expr substitute(Expr from, Expr to);

    @Override
    public boolean equals(Object o) {
        // Structural equality means term order matters: x + y and y + x have different keys and
        // are unequal.
        return o instanceof Expr && ((Expr) o).key().equals(this.key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return Printer.text(this);
    }

    public String toLatex() {
        return Printer.latex(this);
    }

    // ----- node types -------------------------------------------------

    public static final class Num extends Expr {
        public final Rational v;

        Num(Rational v) {
            this.v = v;
        }

        @Override
        protected String makeKey() {
            return "N" + v;
        }

        @Override
        public double eval(Map<String, Double> env) {
            return v.toDouble();
        }

        @Override
        public boolean contains(String var) {
            return false;
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            // A leaf is replaced only when it equals the target; otherwise the same node is
            // returned.
            return equals(from) ? to : this;
        }
    }

    public static final class Sym extends Expr {
        public final String name;

        Sym(String name) {
            this.name = name;
        }

        @Override
        protected String makeKey() {
            return "S" + name;
        }

        @Override
        public double eval(Map<String, Double> env) {
            // An unbound variable yields NaN, which then propagates through the enclosing
            // arithmetic.
            Double d = env.get(name);
            return d == null ? Double.NaN : d;
        }

        @Override
        public boolean contains(String var) {
            return name.equals(var);
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            return equals(from) ? to : this;
        }
    }

    public static final class Const extends Expr {
        public final String name; // "e" or "pi"

        Const(String name) {
            this.name = name;
        }

        @Override
        protected String makeKey() {
            return "C" + name;
        }

        @Override
        public double eval(Map<String, Double> env) {
            // Any name other than "e" evaluates as pi.
            return name.equals("e") ? Math.E : Math.PI;
        }

        @Override
        public boolean contains(String var) {
            return false;
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            return equals(from) ? to : this;
        }
    }

    public static final class Add extends Expr {
        public final List<Expr> terms; // unmodifiable

        Add(List<Expr> t) {
            // The list is copied before wrapping, so later changes to the caller's list do not
            // alter the node.
            this.terms = Collections.unmodifiableList(new ArrayList<>(t));
        }

        @Override
        protected String makeKey() {
            StringBuilder b = new StringBuilder("A(");
            for (Expr t : terms) b.append(t.key()).append(',');
            return b.append(')').toString();
        }

        @Override
        public double eval(Map<String, Double> env) {
            double s = 0;
            // An empty sum evaluates to 0.
            for (Expr t : terms) s += t.eval(env);
            return s;
        }

        @Override
        public boolean contains(String var) {
            for (Expr t : terms) if (t.contains(var)) return true;
            return false;
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            // The whole node is tested first so a composite subtree can be replaced as a unit;
            // otherwise a new node is built from the substituted children even when nothing
            // changed.
            if (this.equals(from)) return to;
            List<Expr> ts = new ArrayList<>();
            for (Expr t : terms) ts.add(t.substitute(from, to));
            return new Add(ts);
        }
    }

    public static final class Mul extends Expr {
        public final List<Expr> factors;

        Mul(List<Expr> f) {
            this.factors = Collections.unmodifiableList(new ArrayList<>(f));
        }

        @Override
        protected String makeKey() {
            StringBuilder b = new StringBuilder("M(");
            for (Expr f : factors) b.append(f.key()).append(',');
            return b.append(')').toString();
        }

        @Override
        public double eval(Map<String, Double> env) {
            // An empty product evaluates to 1.
            double p = 1;
            for (Expr f : factors) p *= f.eval(env);
            return p;
        }

        @Override
        public boolean contains(String var) {
            for (Expr f : factors) if (f.contains(var)) return true;
            return false;
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            if (this.equals(from)) return to;
            List<Expr> fs = new ArrayList<>();
            for (Expr f : factors) fs.add(f.substitute(from, to));
            return new Mul(fs);
        }
    }

    public static final class Pow extends Expr {
        public final Expr base, exp;

        Pow(Expr b, Expr e) {
            this.base = b;
            this.exp = e;
        }

        @Override
        protected String makeKey() {
            return "P(" + base.key() + "," + exp.key() + ")";
        }

        @Override
        public double eval(Map<String, Double> env) {
            // Math.pow returns NaN for a negative base with a non-integer exponent, so
            // odd-denominator rationals take the branch below instead. For (-8)^(1/3) the
            // magnitude is 2 and the odd numerator makes it -2; for (-8)^(2/3) the even numerator
            // keeps 4.
            double b = base.eval(env), e = exp.eval(env);
            // keep real-valued for odd-denominator rationals on negative bases (e.g. cbrt)
            if (b < 0 && exp instanceof Num && !((Num) exp).v.isInteger()
                    && ((Num) exp).v.den % 2 == 1) {
                double mag = Math.pow(-b, e);
                return ((Num) exp).v.num % 2 == 0 ? mag : -mag;
            }
            return Math.pow(b, e);
        }

        @Override
        public boolean contains(String var) {
            return base.contains(var) || exp.contains(var);
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            if (this.equals(from)) return to;
            return new Pow(base.substitute(from, to), exp.substitute(from, to));
        }
    }

    public static final class Fn extends Expr {
        public final String name; // sin,cos,tan,sec,csc,cot,asin,acos,atan,ln,abs
        public final Expr arg;

        Fn(String name, Expr arg) {
            this.name = name;
            this.arg = arg;
        }

        @Override
        protected String makeKey() {
            return "F" + name + "(" + arg.key() + ")";
        }

        @Override
        public double eval(Map<String, Double> env) {
            double a = arg.eval(env);
            switch (name) {
                case "sin": return Math.sin(a);
                case "cos": return Math.cos(a);
                case "tan": return Math.tan(a);
                case "sec": return 1 / Math.cos(a);
                case "csc": return 1 / Math.sin(a);
                case "cot": return 1 / Math.tan(a);
                case "asin": return Math.asin(a);
                case "acos": return Math.acos(a);
                case "atan": return Math.atan(a);
                // The logarithm of a non-positive argument is reported as NaN explicitly rather
                // than passed to Math.log.
                case "ln": return a > 0 ? Math.log(a) : Double.NaN;
                case "abs": return Math.abs(a);
            }
            // Names outside the switch evaluate to NaN.
            return Double.NaN;
        }

        @Override
        public boolean contains(String var) {
            return arg.contains(var);
        }

        @Override
        public Expr substitute(Expr from, Expr to) {
            if (this.equals(from)) return to;
            return new Fn(name, arg.substitute(from, to));
        }
    }

    // ----- construction helpers ---------------------------------------

    public static Num num(long v) {
        return new Num(Rational.of(v));
    }

    public static Num num(Rational r) {
        return new Num(r);
    }

    public static Sym sym(String name) {
        return new Sym(name);
    }

    public static Const E() {
        return new Const("e");
    }

    public static Const PI() {
        return new Const("pi");
    }

    public static Expr add(Expr... ts) {
        return new Add(Arrays.asList(ts));
    }

    public static Expr add(List<Expr> ts) {
        return new Add(ts);
    }

    public static Expr mul(Expr... fs) {
        return new Mul(Arrays.asList(fs));
    }

    public static Expr mul(List<Expr> fs) {
        return new Mul(fs);
    }

    public static Expr pow(Expr b, Expr e) {
        return new Pow(b, e);
    }

    public static Expr pow(Expr b, long e) {
        return new Pow(b, num(e));
    }

    public static Expr fn(String name, Expr arg) {
        return new Fn(name, arg);
    }

    public static Expr neg(Expr e) {
        // Negation is a product with -1, so -x is a Mul node, not a separate kind.
        return mul(num(-1), e);
    }

    public static Expr sub(Expr a, Expr b) {
        return add(a, neg(b));
    }

    public static Expr div(Expr a, Expr b) {
        // Division is stored as a times b^-1; Differentiator.product detects such negative numeric
        // powers to apply the quotient rule.
        return mul(a, pow(b, -1));
    }

    public static Expr sqrt(Expr e) {
        return pow(e, num(Rational.HALF));
    }

    // queries

    public boolean isNum() {
        return this instanceof Num;
    }

    public boolean isNum(long v) {
        // Compares through Rational.equals against the value built by Rational.of, so only a Num
        // node can match.
        return this instanceof Num && ((Num) this).v.equals(Rational.of(v));
    }

    public Rational numValue() {
        // Callers must check isNum first, since the cast throws ClassCastException for any other
        // node.
        return ((Num) this).v;
    }
}
