/*
 * Looks up a currency code in the application's registry and loads the resources that hold that
 * currency's sign plurals. Those resources come from the app itself for source type 'i', or from a
 * separate installed package named for the currency for type 'a'. The constructor fills code,
 * description, formatter, signResId and version. A failed step leaves -1 or null sentinels, which
 * isInvalid reports. Equality compares code alone.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.security.Security;

public class CurrencyPlural {

	public CurrencyDatabase formatter = null;
	public Context context;
	public int version;

	public String code = null;
	public String description = null;
	public int signResId = -1;

	public CurrencyPlural(MultilingApplication app, String code) {

		context = app.getApplicationContext();

		this.version = -1;

		this.code = null;
		this.description = null;
		this.signResId = -1;

		// find may return null; every field then keeps its sentinel, so isInvalid returns true.
		final CurrencyRegistry.CurrencyEntry entry = app.getPrefs()
				.getRegistry().find(code);

		if (entry != null) {

			this.code = entry.code;
			this.description = entry.description;

			// Any source type other than 'i' or 'a' returns with signResId and version still at
			// -1.
			switch (entry.sourceType) {
			case 'i':

				try {

					this.formatter = new CurrencyDatabase(
							context.getResources());

					this.signResId = context.getResources().getIdentifier(
							"currency_sign_" + this.code, "plurals",
							MultilingApplication.packageName);

					// getIdentifier returns 0 for a missing plural. A signResId of 0 passes
					// isInvalid's < 0 test, but version stays -1, so the object still reads as
					// invalid.
					if (this.signResId <= 0)
						return;

					this.version = Security.getVersionCode(this.context,
							MultilingApplication.packageName);

				} catch (Exception e) {
				}

				break;

			case 'a':

				final String modulePackage = PackageNames.forCurrency(this.code);

				Resources res = null;

				try {

					// A package that is not installed throws here; the catch below returns with
					// version still -1.
					res = context.getPackageManager()
							.getResourcesForApplication(modulePackage);
					if (res == null)
						return;

					res = LocaleHelper.localize(res,
							LocaleHelper.DEFAULT_LOCALE);

					this.formatter = new CurrencyDatabase(res);

					this.signResId = res.getIdentifier("currency_sign",
							"plurals", modulePackage);

					if (this.signResId <= 0)
						return;

					this.version = Security.getVersionCode(this.context,
							modulePackage);

				} catch (Exception pnf) {
					return;
				}

				break;

			default:
				return;
			}
		}
	}

	/**
	 * Valid only when code and description are non-empty, a sign resource id was found, and a
	 * package version was read.
	 */
	public boolean isInvalid() {

		return (this.code == null) || (this.code.isEmpty())
				|| (this.description == null) || (this.description.isEmpty())
				|| (this.signResId < 0) || (this.version < 0);

	}

	@Override
	public boolean equals(Object o) {

		if (o == null)
			return false;

		if (this == o)
			return true;

		// isAssignableFrom also accepts subclasses of CurrencyPlural.
		if (!CurrencyPlural.class.isAssignableFrom(o.getClass()))
			return false;

		final CurrencyPlural cp = (CurrencyPlural) o;

		// Distinct objects whose code is null never compare equal.
		return this.code != null && this.code.equals(cp.code);
	}

	@Override
	public String toString() {

		return StringUtils.newBuilder("Code: ").append(this.code)
				.append(", ").append("Version: ").append(this.version)
				.append(", ").append("Description: ").append(this.description)
				.toString();
	}
}
