/*
 * Stand-in for AndroSpecter's com.jordansamhi.androspecter.SootUtils (the library is not served by
 * any registry CovRA can reach). CovRA only holds the type; no member of it is called.
 */
package com.jordansamhi.androspecter;

/** Soot helpers of AndroSpecter; CovRA's Summarizer only keeps a reference to one. */
public class SootUtils {
}
