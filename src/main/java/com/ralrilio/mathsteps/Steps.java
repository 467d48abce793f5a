package com.ralrilio.mathsteps;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects solution steps as structured records ({@link Step}):
 * {@code title} (prose label), {@code latex} (display math), and
 * {@code text} (a plain ASCII caption). {@link Step#depth} marks sub-steps
 * that should be indented beneath the preceding step's block.
 *
 * <p>Constructed disabled, every {@link #add} is a no-op.</p>
 */
public final class Steps {

    /**
     * One displayable solution step. {@code depth} 0 is a top-level block;
     * {@code depth} 1 is an indented sub-step under the previous block.
     */
    public static final class Step {
        public final int depth;
        public final String title;
        public final String latex;
        public final String text;
        /**
         * Fields are stored as given. latex may be null or empty.
         */
        Step(int depth, String title, String latex, String text) {
            this.depth = depth; this.title = title; this.latex = latex; this.text = text;
        }
    }

    /**
     * Steps are kept in insertion order, which is the display order.
     */
    private final List<Step> list = new ArrayList<>();
    private final boolean enabled;

    public Steps() { this(true); }

    public Steps(boolean enabled) { this.enabled = enabled; }

    /**
     * @param depth 0 = top-level block, 1 = indented sub-step
     * @param title prose label (e.g. {@code "Difference of logs"})
     * @param latex display TeX ({@code "\\ln\\frac{3}{2}=\\ln 3-\\ln 2"}), or null/empty
     * @param text  plain ASCII caption ({@code "log(3/2) = log(3) - log(2)"})
     */
    public void add(int depth, String title, String latex, String text) {
        // When disabled, nothing is stored, so mark() stays 0.
        if (enabled) list.add(new Step(depth, title, latex, text));
    }

    /** Current number of recorded steps. */
    public int mark() { return list.size(); }

    /** Truncate back to {@code mark()}. */
    public void reset(int mark) { while (list.size() > mark) list.remove(list.size() - 1); }

    /**
     * This returns the internal list itself, so changes to it alter the recorded steps.
     */
    public List<Step> all() { return list; }

    public boolean enabled() { return enabled; }
}
