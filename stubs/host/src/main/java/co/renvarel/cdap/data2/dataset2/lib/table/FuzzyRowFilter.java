package co.renvarel.cdap.data2.dataset2.lib.table;

/**
 * Stand-in for the host platform's fuzzy row filter; the parts only pass it on.
 */
public class FuzzyRowFilter {
}
