/*
 * Declares a public class with no fields, constructors or methods.
 */
package co.renvarel.cdap.ampool;

public class AmpoolClientCache {
}
