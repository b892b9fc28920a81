/*
 * Gives callers one shared DEFAULT instance, created when the interface initializes.
 */
package unnamed;

public interface CurrencyHelper {

	CurrencyHelper DEFAULT = new DefaultCurrencyHelper();
}//CurrencyHelper
