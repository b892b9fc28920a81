package unnamed;

/**
 * The shared CurrencyHelper behind CurrencyHelper.DEFAULT.
 */
public class DefaultCurrencyHelper implements CurrencyHelper {
}
