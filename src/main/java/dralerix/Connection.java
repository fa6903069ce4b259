/*
 * Declares an empty public class with no fields or methods.
 */
package dralerix;

public class Connection {}
