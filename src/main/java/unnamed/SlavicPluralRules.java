/*
 * Chooses a plural category from the last digits: 2 for endings like 21, 8 for endings 2 to 9 like
 * 34, and 0 otherwise, which includes 11 to 19 and 10.
 */
package unnamed;

public class SlavicPluralRules extends PluralRules {

    @Override
    public int getPluralCategory(int number) {
        int mod100 = number % 100;
        int mod10 = number % 10;
        if ((mod10 == 1) && !((mod100 >= 11) && (mod100 <= 19))) {
            return 2;
        } else if (((mod10 >= 2) && (mod10 <= 9)) && !((mod100 >= 11) && (mod100 <= 19))) {
            return 8;
        }
        return 0;
    }
}
