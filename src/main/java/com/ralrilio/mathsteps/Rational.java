/*
 * Exact rational arithmetic on long numerators and denominators. Every result is built through the
 * constructor, which moves the sign to the numerator and divides out the gcd, so values stay in
 * lowest terms with a positive denominator. The arithmetic uses Math's exact methods, so overflow
 * throws ArithmeticException instead of wrapping. Decimal strings parse to exact fractions, and
 * k-th roots are returned only when they are exact.
 */
package com.ralrilio.mathsteps;

/** Immutable rational number over longs. Kept in lowest terms with den > 0. */
public final class Rational implements Comparable<Rational> {
    public static final Rational ZERO = new Rational(0, 1);
    public static final Rational ONE = new Rational(1, 1);
    public static final Rational MINUS_ONE = new Rational(-1, 1);
    public static final Rational HALF = new Rational(1, 2);
    public static final Rational TWO = new Rational(2, 1);

    public final long num;
    public final long den;

    public Rational(long n, long d) {
        if (d == 0) throw new ArithmeticException("division by zero");
        // Putting the sign on the numerator keeps den positive, which compareTo relies on; for
        // example (3, -6) becomes (-3, 6) and then -1/2.
        if (d < 0) { n = Math.negateExact(n); d = Math.negateExact(d); }
        // When n is 0, g equals d, so every zero normalizes to 0/1.
        long g = gcd(Math.abs(n), d);
        if (g > 1) { n /= g; d /= g; }
        this.num = n;
        this.den = d;
    }

    public static Rational of(long n) {
        return new Rational(n, 1);
    }

    /** Parse integer or decimal literals exactly (e.g. "1.5" -> 3/2). */
    public static Rational parse(String s) {
        int dot = s.indexOf('.');
        if (dot < 0) return Rational.of(Long.parseLong(s));
        String frac = s.substring(dot + 1);
        long scale = 1;
        // scale becomes 10 raised to the number of fractional digits, for example 100 for "2.25".
        // multiplyExact throws once there are more than 18 digits.
        for (int i = 0; i < frac.length(); i++) scale = Math.multiplyExact(scale, 10);
        String intPart = s.substring(0, dot);
        // An empty integer part, as in ".5" or "-.5", counts as 0.
        long whole = intPart.isEmpty() || intPart.equals("-") ? 0 : Long.parseLong(intPart);
        long fr = frac.isEmpty() ? 0 : Long.parseLong(frac);
        // The fractional digits carry the sign of the integer part (e.g. "-1.5", "-0.5").
        boolean negative = intPart.startsWith("-");
        // For "-1.5": whole = -1, scale = 10 and fr = 5, so n = -10 - 5 = -15, and -15/10 reduces
        // to -3/2. For "-.5": whole = 0 and negative is true, so n = -5, giving -1/2.
        long n = negative
                ? Math.subtractExact(Math.multiplyExact(whole, scale), fr)
                : Math.addExact(Math.multiplyExact(whole, scale), fr);
        return new Rational(n, scale);
    }

    static long gcd(long a, long b) {
        while (b != 0) { long t = a % b; a = b; b = t; }
        // Zero is returned only when both inputs are zero, and mapping it to 1 keeps the
        // constructor's divisions defined.
        return a == 0 ? 1 : a;
    }

    public Rational add(Rational o) {
        return new Rational(Math.addExact(Math.multiplyExact(num, o.den), Math.multiplyExact(o.num, den)),
                Math.multiplyExact(den, o.den));
    }

    public Rational sub(Rational o) {
        return add(o.neg());
    }

    public Rational mul(Rational o) {
        return new Rational(Math.multiplyExact(num, o.num), Math.multiplyExact(den, o.den));
    }

    public Rational div(Rational o) {
        // A zero divisor makes the new denominator 0, so the constructor throws. A negative
        // divisor's sign is moved to the numerator there.
        return new Rational(Math.multiplyExact(num, o.den), Math.multiplyExact(den, o.num));
    }

    public Rational neg() {
        return new Rational(-num, den);
    }

    public Rational abs() {
        return num < 0 ? neg() : this;
    }

    public Rational pow(int k) {
        Rational r = ONE;
        // A negative exponent inverts the value first, so (2/3).pow(-2) multiplies 3/2 twice and
        // gives 9/4. pow(0) returns ONE.
        Rational base = k < 0 ? ONE.div(this) : this;
        for (int i = 0; i < Math.abs(k); i++) r = r.mul(base);
        return r;
    }

    public boolean isZero() { return num == 0; }
    public boolean isOne() { return num == 1 && den == 1; }
    public boolean isInteger() { return den == 1; }
    public boolean isNegative() { return num < 0; }

    public double toDouble() {
        return (double) num / den;
    }

    /** Exact k-th root when both derived values are perfect powers; otherwise null. */
    public Rational root(int k) {
        if (num < 0 && k % 2 == 0) return null;
        // The numerator magnitude and the denominator are rooted separately. For example, root(2)
        // of 9/4 gives 3/2, but 2/1 gives null.
        Long n = iroot(Math.abs(num), k);
        Long d = iroot(den, k);
        if (n == null || d == null) return null;
        long signedN = num < 0 ? -n : n;
        return new Rational(signedN, d);
    }

    /** Exact integer k-th root of x, searched near the floating-point estimate; null if none. */
    private static Long iroot(long x, int k) {
        // The floating-point estimate can be off by rounding, so every candidate within 2 of it is
        // checked with exact integer powers.
        long guess = Math.round(Math.pow(x, 1.0 / k));
        for (long g = Math.max(0, guess - 2); g <= guess + 2; g++) {
            long p = 1; boolean ok = true;
            for (int i = 0; i < k; i++) {
                // The product stops before it would overflow, because such a candidate already
                // exceeds x and cannot match.
                if (g != 0 && p > Long.MAX_VALUE / g) { ok = false; break; }
                p *= g;
            }
            if (ok && p == x) return g;
        }
        return null;
    }

    /** Exact comparison via cross multiplication (denominators are positive). */
    @Override
    public int compareTo(Rational o) {
        return Long.compare(Math.multiplyExact(num, o.den), Math.multiplyExact(o.num, den));
    }

    @Override
    public boolean equals(Object obj) {
        // Because every value is normalized, comparing fields gives value equality, so new
        // Rational(2, 4) equals HALF.
        return obj instanceof Rational r && r.num == num && r.den == den;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(num) * 31 + Long.hashCode(den);
    }

    @Override
    public String toString() {
        // Integers print without a "/1" suffix.
        return den == 1 ? Long.toString(num) : num + "/" + den;
    }
}
