package co.renvarel.cdap.data.file;

/**
 * Stand-in for the host platform's read filter; the parts only pass it on.
 */
public class ReadFilter {
}
