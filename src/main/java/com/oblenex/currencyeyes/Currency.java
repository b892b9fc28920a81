/*
 * Builds a description of one currency from its code, first from this app's own resource arrays
 * and otherwise from a separately installed package, whose resources are reloaded in
 * SettingsActivity.currentLanguage. The result holds a display name, the id of a plurals resource
 * for the sign, a SignResources wrapper and a version code. The version code stays -1 unless both
 * a SignResources and a sign id were obtained. Instances are passed between components as
 * Parcelables, and two currencies are equal when their codes match.
 */
package com.oblenex.currencyeyes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.plurals.signs.res.SignResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The Currency object - contains information about specific Currency type.
 */
public class Currency implements Parcelable {

	private int versionCode;
	private String code;
	private String name;
	private int signId;
	private SignResources signs;
	
	public static final Parcelable.Creator CREATOR = new CurrencyCreator();
	
	public Currency(Context context, String code)
	{
		this.code = null;
		this.name = null;
		this.signs = null;
		// An unknown code leaves these defaults, so code and name stay null, signId stays 0 and
		// versionCode stays -1.
		this.versionCode = -1;
		
		ArrayList<String> currenciesList = new ArrayList<String>();
		currenciesList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.currency_codes)));		
		// The position found here is reused in currency_names, so the two arrays must be parallel:
		// a code at index 3 takes the name at index 3.
		int index = currenciesList.indexOf(code);

		if (index != -1)
		{
			this.code = code;
			this.name = context.getResources().getStringArray(R.array.currency_names)[index];
			// Any failure to build SignResources leaves signs null, which in turn keeps
			// versionCode at -1.
			try {
				this.signs = new SignResources(context.getResources());
			} catch (Throwable e) {
				this.signs = null;
			}	
			// The sign is found by resource name, e.g. code "EUR" looks up plurals
			// "currency_sign_EUR"; getIdentifier returns 0 when it is absent, hence the > 0 test
			// below.
			this.signId = context.getResources().getIdentifier("currency_sign_"+code, "plurals", context.getPackageName());

			try {
				if (this.signs != null && this.signId > 0)
					this.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if (SettingsActivity.hasCurrencyPackage(context, code))
		{
			// currency is provided by a separately installed package
			String originalPackName = SettingsActivity.getCurrencyPackageName(context, code);
			// If the package's resources cannot be loaded, every field keeps its default,
			// including a null code.
			Resources packageResources = null;
			
			try {
				packageResources = context.getPackageManager().getResourcesForApplication(originalPackName);
			} catch (PackageManager.NameNotFoundException e) {}
			
			if (packageResources != null)
			{
		        // A copy of the package's configuration is changed, with only the language set, so
		        // a separate Resources instance serves the localized strings.
		        Configuration tempConfig = new Configuration(packageResources.getConfiguration());
		        tempConfig.locale = new Locale(SettingsActivity.currentLanguage); 
		        Resources localizedResources = new Resources(packageResources.getAssets(), packageResources.getDisplayMetrics(), tempConfig);

				this.code = code;
				int nameId = localizedResources.getIdentifier("currency_name", "string", originalPackName);
				if (nameId > 0)
					this.name = localizedResources.getString(nameId);
				try {
					this.signs = new SignResources(localizedResources);
				} catch (Throwable e) {
					this.signs = null;
				}
				// Inside a currency package the names are fixed ("currency_name", "currency_sign")
				// with no code suffix.
				this.signId = localizedResources.getIdentifier("currency_sign", "plurals", originalPackName);

				try {
					if (this.signs != null && this.signId > 0)
						this.versionCode = context.getPackageManager().getPackageInfo(originalPackName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}					
			}
	  	}
	}
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them.
	 */
	Currency(Parcel in) {
		this.name = in.readString();
		this.code = in.readString();
		this.versionCode = in.readInt();
		this.signId = in.readInt();
		this.signs = (SignResources) in.readValue(getClass().getClassLoader());
	}
	
	public int getVersionCode() {
		return this.versionCode;
	}

	public String getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public int getSignId() {
		return this.signId;
	}
    
    @Override
	public int describeContents() {
		return 0;
	}
    
    public SignResources getSigns() {
		return signs;
	}

	@Override
    public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else if (getCode() == null || !getCode().equals(((Currency) obj).getCode())) {
			return false;
		} else
			return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.code);
		dest.writeInt(this.versionCode);
		dest.writeInt(this.signId);
		dest.writeValue(signs);
	}
}
