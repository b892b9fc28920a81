/*
 * Reacts to a donation change by first restoring the default app title and launcher icon. For a
 * non-empty donation whose suffix-named resources exist, a trial swaps in that title and icon.
 * Otherwise, with license checking on, it shows a warning toast and writes a log entry. It finally
 * pushes the resulting title and icon to the tracked current activity, if there is one.
 */
package unnamed;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.security.Security;

public class DonationUpdater implements DonationManager.Listener {
	
	public final MultilingApplication app;
	
	public DonationUpdater(MultilingApplication application) {
		this.app = application;
	}

	@Override
	public void applyDonation(Donation donation, boolean trial) {
		// Defaults are set first, so a null or empty donation, or missing suffix resources, leaves
		// the standard title and icon in place.
		MultilingApplication.setCurrentTitle(app, app.getString(R.string.app_name));
		MultilingApplication.setIcon(app, IconUtils.load(MultilingApplication.getAppContext(app), R.drawable.ic_launcher));
		
		if(donation != null && !donation.isEmpty()) {
			StringBuilder sb = StringUtils.newBuilder("[Donation]" + "\t");
			sb.append(donation.packageName);
			
			// Resources are found by name: suffix "gold" would look up "app_name_gold" and
			// "ic_launcher_gold". getIdentifier returns 0 when no such resource exists.
			int appName = this.app.getResources()
					.getIdentifier(StringUtils.newBuilder("app_name_").append(donation.suffix).toString(), "string", MultilingApplication.packageName);
			int icon = this.app.getResources()
					.getIdentifier(StringUtils.newBuilder("ic_launcher_").append(donation.suffix).toString(), "drawable", MultilingApplication.packageName);
			
			// Both the title string and the icon must exist; otherwise the branch below handles
			// the donation.
			if(appName > 0 && icon > 0) {
				if(trial) {
					MultilingApplication.setCurrentTitle(app, app.getString(appName));
					MultilingApplication.setIcon(app, IconUtils.load(MultilingApplication.getAppContext(app), icon));
					sb.append("\t(*)");
				} else {
					if(MultilingApplication.isLicenseCheckEnabled(app) && !trial) {
						// This toast names the donation by its app label, while the
						// missing-resource branch below shows the raw package name.
						AppUtils.showToast(MultilingApplication.getAppContext(app), app.getString(R.string.security_donation_not_license,
								Security.getAppLabel(MultilingApplication.getAppContext(app), donation.packageName)));
						sb.append("\t(!)");
						this.app.getSecurity().appendLog(sb.toString());
					}
				}
			} else {
				if(MultilingApplication.isLicenseCheckEnabled(app) && !trial) {
					AppUtils.showToast(MultilingApplication.getAppContext(app), app.getString(R.string.security_donation_not_license, donation.packageName));
					sb.append("\t(!)");
					this.app.getSecurity().appendLog(sb.toString());
				}
			}
		}
		
		// Read after the updates above, so the visible activity gets the new title and icon;
		// nothing is changed when no activity is current.
		MultilingApplication.ActivityTracker titleHolder = MultilingApplication.getActivityTracker(app);
		if(titleHolder.currentActivity != null) titleHolder.currentActivity.setTitle(app.getTitleFor(null));
		
		MultilingApplication.ActivityTracker iconHolder = MultilingApplication.getActivityTracker(app);
		if(iconHolder.currentActivity != null) iconHolder.currentActivity.getSupportActionBar().setIcon(app.getIcon());
	}

}
