/*
 * Adds nothing to ExpenseType, so it stores and compares exactly like it.
 */
package app.base;

public class Project extends ExpenseType {
}
