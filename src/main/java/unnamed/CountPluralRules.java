/*
 * Maps a count to a category code: 2 for exactly one, 0 for nonzero counts whose value mod 100
 * lies outside 1 to 19, else 8.
 */
package unnamed;

public class CountPluralRules extends PluralRules {

	@Override
	public int getPluralCategory(int count) {
		int mod100 = count % 100;
		return
				count == 1 ? 2 :
					count != 0 && (mod100 < 1 || mod100 > 19) ? 0 : 8;
	}

}
