/*
 * Abstract base whose subclasses return the plural category for a given count.
 */
package unnamed;

/**
 * A language's rule that maps a count to its plural category.
 */
public abstract class PluralRules {

    public abstract int getPluralCategory(int count);
}
