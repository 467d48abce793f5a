/*
 * Renders Expr trees either as plain text or as LaTeX, with both entry points dispatching on node
 * type in the same order and recursing into children. Sums are reordered by displayOrder, and each
 * later negative term is written as a subtraction of its negation. Products and negative numeric
 * powers go through split, which separates the numeric coefficient, the numerator factors and the
 * denominator factors. The two join helpers then decide where to write multiplication signs and
 * parentheses.
 */
package com.ralrilio.mathsteps;

import com.ralrilio.mathsteps.Expr.Add;
import com.ralrilio.mathsteps.Expr.Const;
import com.ralrilio.mathsteps.Expr.Fn;
import com.ralrilio.mathsteps.Expr.Mul;
import com.ralrilio.mathsteps.Expr.Num;
import com.ralrilio.mathsteps.Expr.Pow;
import com.ralrilio.mathsteps.Expr.Sym;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders {@link Expr} trees as plain text or LaTeX, choosing a display-friendly
 * term order and consistent ×, /, √, and parenthesisation.
 */
public final class Printer {

    private Printer() {}

    /** Plain-text rendering, e.g. {@code 3x^2 + 5}. */
    public static String text(Expr e) {
        // Any node that matches none of these tests is cast to Fn.
        if (e instanceof Num) return ((Num) e).v.toString();
        if (e instanceof Sym) return ((Sym) e).name;
        if (e instanceof Const) return ((Const) e).name;
        if (e instanceof Add) return addText((Add) e);
        // A negative numeric power such as x^-1 is treated as a one-factor product, so it prints
        // as the fraction 1/x.
        if (e instanceof Mul || isNegPow(e)) return mulText(asFactors(e));
        if (e instanceof Pow) return powText((Pow) e);
        Fn f = (Fn) e;
        if (f.name.equals("abs")) return "|" + text(f.arg) + "|";
        if (f.name.equals("ln") && f.arg instanceof Fn && ((Fn) f.arg).name.equals("abs")) {
            return "ln|" + text(((Fn) f.arg).arg) + "|";
        }
        return f.name + "(" + text(f.arg) + ")";
    }

    /**
     * Only numeric negative exponents count; x^(-n) with a symbolic exponent does not.
     */
    static boolean isNegPow(Expr e) {
        return e instanceof Pow && ((Pow) e).exp instanceof Num && ((Num) ((Pow) e).exp).v.isNegative();
    }

    static List<Expr> asFactors(Expr e) {
        List<Expr> f = new ArrayList<>();
        if (e instanceof Mul) f.addAll(((Mul) e).factors);
        else f.add(e);
        return f;
    }

    /**
     * Covers only a negative number or a product led by a negative number; any other form counts
     * as non-negative.
     */
    static boolean isNegative(Expr t) {
        if (t instanceof Num) return ((Num) t).v.isNegative();
        return t instanceof Mul && ((Mul) t).factors.get(0) instanceof Num
                && ((Num) ((Mul) t).factors.get(0)).v.isNegative();
    }

    /** Negate a (non-sum) term symbolically, returning a simplified expression. */
    static Expr negate(Expr t) {
        return Simplifier.simplify(Expr.neg(t));
    }

    /** If the lead term is negative, move the first non-negative term to the front. */
    static List<Expr> displayOrder(Add a) {
        // Works on a copy and moves at most one term. For example, -3 + x becomes [x, -3]; if
        // every term is negative the order is kept.
        List<Expr> terms = new ArrayList<>(a.terms);
        if (isNegative(terms.get(0))) {
            for (int i = 1; i < terms.size(); i++) {
                if (!isNegative(terms.get(i))) {
                    terms.add(0, terms.remove(i));
                    break;
                }
            }
        }
        return terms;
    }

    static String addText(Add a) {
        StringBuilder sb = new StringBuilder();
        List<Expr> terms = displayOrder(a);
        for (int i = 0; i < terms.size(); i++) {
            Expr t = terms.get(i);
            if (i == 0) {
                sb.append(text(t));
            } else if (isNegative(t)) {
                // The negation may come back as a sum, which is wrapped so the minus covers all of
                // it.
                sb.append(" - ").append(wrapIfAdd(negate(t)));
            } else {
                sb.append(" + ").append(text(t));
            }
        }
        return sb.toString();
    }

    static String wrapIfAdd(Expr e) {
        return e instanceof Add ? "(" + text(e) + ")" : text(e);
    }

    /** @return {numericCoeff, nonNumericFactors(numerator list), denominators(list)} */
    static Object[] split(List<Expr> factors) {
        // Numbers are folded into one coefficient, and each negative power goes to the denominator
        // list as its base raised to the negated exponent. So [3, x, y^-2] splits into 3, [x] and
        // [y²].
        Rational c = Rational.ONE;
        List<Expr> num = new ArrayList<>();
        List<Expr> den = new ArrayList<>();
        for (Expr f : factors) {
            if (f instanceof Num) {
                c = c.mul(((Num) f).v);
            } else if (isNegPow(f)) {
                den.add(Simplifier.pow(((Pow) f).base, Expr.num(((Num) ((Pow) f).exp).v.neg())));
            } else {
                num.add(f);
            }
        }
        return new Object[]{c, num, den};
    }

    static String mulText(List<Expr> factors) {
        Object[] sp = split(factors);
        Rational c = (Rational) sp[0];
        @SuppressWarnings("unchecked")
        List<Expr> num = (List<Expr>) sp[1];
        @SuppressWarnings("unchecked")
        List<Expr> den = (List<Expr>) sp[2];

        // The sign is pulled out and the coefficient's magnitude is split across numerator and
        // denominator. For [-3/2, x], numStr is "3x" and denStr is "2", giving -3x/2.
        String sign = c.isNegative() ? "-" : "";
        Rational a = c.abs();

        String numStr = joinText(a.num, num);
        // A lone sum with a unit coefficient is joined without brackets. Without a denominator it
        // is bracketed only when negated, as in -(x + 1); over a denominator it reads (x + 1)/2.
        boolean numParen = num.size() == 1 && num.get(0) instanceof Add && a.num == 1;
        if (den.isEmpty() && a.den == 1) {
            return sign + (numParen && !sign.isEmpty() ? "(" + numStr + ")" : numStr);
        }
        String denStr = joinText(a.den, den);
        // The denominator is parenthesized when it has several items, with a numeric denominator
        // counting as one, or when it is a bare sum, product, fraction or negative power.
        // Example: 3/2·x^-1 prints as 3/(2x), and 1 divided by 2/3 as 1/(2/3).
        boolean denParen = (den.size() + (a.den != 1 ? 1 : 0) > 1) || (den.size() == 1 && (den.get(0) instanceof Add || den.get(0) instanceof Mul
                || isNegPow(den.get(0)) || (den.get(0) instanceof Num && !((Num) den.get(0)).v.isInteger())) && a.den == 1);
        return sign + (numParen ? "(" + numStr + ")" : numStr)
                + "/" + (denParen ? "(" + denStr + ")" : denStr);
    }

    static String joinText(long n, List<Expr> fs) {
        StringBuilder sb = new StringBuilder();
        // The count is omitted when it is 1, unless there is nothing else to print.
        if (n != 1 || fs.isEmpty()) sb.append(n);
        for (int i = 0; i < fs.size(); i++) {
            Expr f = fs.get(i);
            // A sum is bracketed whenever it shares the string with another item.
            String s = f instanceof Add && (fs.size() > 1 || n != 1) ? "(" + text(f) + ")" : text(f);
            if (sb.length() > 0) {
                boolean numberLead = Character.isDigit(sb.charAt(sb.length() - 1)) && i == 0;
                char nxt = s.charAt(0);
                // A leading number is written next to a first factor that starts with a letter or
                // '(', as in 2x, 2(x + 1) or 2sqrt(x). Every other join gets '*', so 2 and 3^x
                // become 2*3^x.
                if (!numberLead || (!Character.isLetter(nxt) && nxt != '(')) {
                    sb.append('*');
                }
            }
            sb.append(s);
        }
        return sb.toString();
    }

    static String powText(Pow p) {
        if (p.exp.isNum() && p.exp.numValue().equals(Rational.HALF)) {
            return "sqrt(" + text(p.base) + ")";
        }
        String b = text(p.base);
        // Compound bases, negative numbers and fractions are bracketed, as in (-2)^x and (1/2)^x.
        // Function bases are not, as in sin(x)^2.
        boolean bp = p.base instanceof Add || p.base instanceof Mul || p.base instanceof Pow ||
                (p.base instanceof Num && (((Num) p.base).v.isNegative() || !((Num) p.base).v.isInteger()));
        String ex = text(p.exp);
        // The exponent stays bare only when it is a non-negative integer, a symbol or a constant;
        // x^(1/3) and x^(n + 1) get brackets.
        boolean atomicExp = (p.exp instanceof Num && ((Num) p.exp).v.isInteger() && !((Num) p.exp).v.isNegative())
                || p.exp instanceof Sym || p.exp instanceof Const;
        return (bp ? "(" + b + ")" : b) + "^" + (atomicExp ? ex : "(" + ex + ")");
    }

    // ---------- LaTeX ----------

    public static String latex(Expr e) {
        if (e instanceof Num) return ratLatex(((Num) e).v);
        if (e instanceof Sym) return ((Sym) e).name;
        if (e instanceof Const) return ((Const) e).name.equals("pi") ? "\\pi" : "e";
        if (e instanceof Add) {
            Add a = (Add) e;
            StringBuilder sb = new StringBuilder();
            List<Expr> terms = displayOrder(a);
            for (int i = 0; i < terms.size(); i++) {
                Expr t = terms.get(i);
                if (i == 0) {
                    sb.append(latex(t));
                } else if (isNegative(t)) {
                    Expr nt = negate(t);
                    // As in addText, a negated sum is bracketed so the subtraction covers all of
                    // it.
                    sb.append(" - ").append(nt instanceof Add ? "\\left(" + latex(nt) + "\\right)" : latex(nt));
                } else {
                    sb.append(" + ").append(latex(t));
                }
            }
            return sb.toString();
        }
        if (e instanceof Mul || isNegPow(e)) return mulLatex(asFactors(e));
        if (e instanceof Pow) return powLatex((Pow) e);
        Fn f = (Fn) e;
        if (f.name.equals("abs")) return "\\left|" + latex(f.arg) + "\\right|";
        if (f.name.equals("ln") && f.arg instanceof Fn && ((Fn) f.arg).name.equals("abs")) {
            return "\\ln\\left|" + latex(((Fn) f.arg).arg) + "\\right|";
        }
        return fnName(f.name) + "\\left(" + latex(f.arg) + "\\right)";
    }

    /**
     * Inverse trig names get their LaTeX forms; any other name is emitted as a backslash command
     * of the same name.
     */
    static String fnName(String n) {
        switch (n) {
            case "asin": return "\\arcsin";
            case "acos": return "\\arccos";
            case "atan": return "\\arctan";
            default: return "\\" + n;
        }
    }

    static String ratLatex(Rational r) {
        // Integers print plainly, while fractions pull the sign outside, so -3/4 becomes
        // -\frac{3}{4}.
        if (r.isInteger()) return Long.toString(r.num);
        String s = r.isNegative() ? "-" : "";
        return s + "\\frac{" + Math.abs(r.num) + "}{" + r.den + "}";
    }

    static String mulLatex(List<Expr> factors) {
        Object[] sp = split(factors);
        Rational c = (Rational) sp[0];
        @SuppressWarnings("unchecked")
        List<Expr> num = (List<Expr>) sp[1];
        @SuppressWarnings("unchecked")
        List<Expr> den = (List<Expr>) sp[2];

        String sign = c.isNegative() ? "-" : "";
        Rational a = c.abs();
        String numStr = joinLatex(a.num, num);
        // Unlike mulText, any denominator becomes \frac, so no bracketing of the denominator is
        // needed. For [-3/2, x] the result is -\frac{3 x}{2}.
        if (den.isEmpty() && a.den == 1) {
            boolean parens = num.size() == 1 && num.get(0) instanceof Add && a.num == 1;
            return sign + (parens && !sign.isEmpty() ? "\\left(" + numStr + "\\right)" : numStr);
        }
        String denStr = joinLatex(a.den, den);
        return sign + "\\frac{" + numStr + "}{" + denStr + "}";
    }

    static String joinLatex(long n, List<Expr> fs) {
        StringBuilder sb = new StringBuilder();
        if (n != 1 || fs.isEmpty()) sb.append(n);
        for (int i = 0; i < fs.size(); i++) {
            Expr f = fs.get(i);
            // As in joinText, the count 1 is omitted and a sum is bracketed when it shares the
            // product with another item.
            String s = f instanceof Add && (fs.size() > 1 || n != 1) ? "\\left(" + latex(f) + "\\right)" : latex(f);
            if (sb.length() > 0) {
                // A leading number is joined by a space (2 x) to a factor that starts with neither a
                // digit nor a minus sign, so 2·(-x) does not read as 2 - x. Other joins use \cdot.
                boolean numberLead = i == 0 && Character.isDigit(sb.charAt(sb.length() - 1)) && !Character.isDigit(s.charAt(0))
                        && s.charAt(0) != '-';
                sb.append(numberLead ? " " : " \\cdot ");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    static String powLatex(Pow p) {
        if (p.exp.isNum() && p.exp.numValue().equals(Rational.HALF)) {
            return "\\sqrt{" + latex(p.base) + "}";
        }
        String ex = latex(p.exp);
        // Integer powers of functions other than abs put the exponent on the function name, as in
        // \sin^{2}\left(x\right).
        if (p.base instanceof Fn && !((Fn) p.base).name.equals("abs") && p.exp instanceof Num && ((Num) p.exp).v.isInteger()) {
            Fn f = (Fn) p.base;
            return fnName(f.name) + "^{" + ex + "}\\left(" + latex(f.arg) + "\\right)";
        }
        String b = latex(p.base);
        // Unlike powText, function bases are bracketed here. The exponent always sits in braces,
        // so it never needs brackets.
        boolean bp = p.base instanceof Add || p.base instanceof Mul || p.base instanceof Pow || p.base instanceof Fn ||
                (p.base instanceof Num && (((Num) p.base).v.isNegative() || !((Num) p.base).v.isInteger()));
        return (bp ? "\\left(" + b + "\\right)" : b) + "^{" + ex + "}";
    }
}
