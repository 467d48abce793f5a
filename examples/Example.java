/*
 * Builds three expressions and runs each through the differentiator or the integrator, giving each
 * run its own fresh Steps recorder. It prints the recorded steps before each result, and reports a
 * null from integrate as no antiderivative found.
 */
import com.ralrilio.mathsteps.Differentiator;
import com.ralrilio.mathsteps.Expr;
import com.ralrilio.mathsteps.Integrator;
import com.ralrilio.mathsteps.Steps;

/** Differentiates and integrates with worked steps, as a caller of the library does. */
public class Example {

    public static void main(String[] args) {
        Expr x = Expr.sym("x");

        Expr f = Expr.mul(Expr.pow(x, 2), Expr.fn("sin", x));
        Steps dSteps = new Steps();
        // dSteps is filled while d runs, so it is printed only after the call returns.
        Expr df = new Differentiator("x", dSteps).d(f, 0);
        System.out.println("d/dx [" + f + "]");
        print(dSteps);
        System.out.println("Result: " + df);
        System.out.println();

        Expr g = Expr.mul(x, Expr.pow(Expr.E(), x));
        Steps iSteps = new Steps();
        Expr ig = new Integrator("x", iSteps).integrate(g, 0);
        System.out.println("\u222b " + g + " dx");
        print(iSteps);
        System.out.println("Result: " + ig + " + C");
        System.out.println("LaTeX: " + ig.toLatex() + " + C");
        System.out.println();

        Expr h = Expr.div(Expr.fn("sin", x), x);
        // sin(x)/x has no elementary antiderivative, so integrate gives null here.
        if (new Integrator("x", new Steps()).integrate(h, 0) == null) {
            System.out.println("\u222b " + h + " dx: no antiderivative found");
        }
    }

    static void print(Steps steps) {
        for (Steps.Step s : steps.all()) {
            // Indentation is two spaces per depth level plus one level, so a depth-0 step gets two
            // spaces and its sub-steps four.
            System.out.println("  ".repeat(s.depth + 1) + s.title + ": " + s.text);
        }
    }
}
