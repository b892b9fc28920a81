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
		// Defaults go first, so a null, empty or unmatched donation keeps the stock name and icon.
		MultilingApplication.setAppName(app, app.getString(R.string.app_name));
		MultilingApplication.setAppIcon(app, IconUtils.load(MultilingApplication.getContext(app), R.drawable.ic_launcher));
		
		if(donation != null && !donation.isEmpty()) {
			StringBuilder sb = StringUtils.builder("[Donation]" + "\t");
			sb.append(donation.packageName);
			
			int apk = this.app.getResources()
					.getIdentifier(StringUtils.builder("app_name_").append(donation.suffix).toString(), "string", MultilingApplication.PACKAGE_NAME);
			int icon = this.app.getResources()
					.getIdentifier(StringUtils.builder("ic_launcher_").append(donation.suffix).toString(), "drawable", MultilingApplication.PACKAGE_NAME);
			
			// getIdentifier returns 0 for missing names, so both resources must exist.
			if(apk > 0 && icon > 0) {
				// Only trial mode swaps in the donation branding, marked with (*).
				if(trial) {
					MultilingApplication.setAppName(app, app.getString(apk));
					MultilingApplication.setAppIcon(app, IconUtils.load(MultilingApplication.getContext(app), icon));
					sb.append("\t(*)");
				} else {
					// Outside trial, with license checks on, the user is warned and (!) is logged.
					if(MultilingApplication.isLicenseCheckEnabled(app) && !trial) {
						AppUtils.showToast(MultilingApplication.getContext(app), app.getString(R.string.security_donation_not_license,
								Security.getAppLabel(MultilingApplication.getContext(app), donation.packageName)));
						sb.append("\t(!)");
						this.app.getLog().log(sb.toString());
					}
				}
			} else {
				if(MultilingApplication.isLicenseCheckEnabled(app) && !trial) {
					AppUtils.showToast(MultilingApplication.getContext(app), app.getString(R.string.security_donation_not_license, donation.packageName));
					sb.append("\t(!)");
					this.app.getLog().log(sb.toString());
				}
			}
		}
		
		// Skipped when no activity is tracked.
		MultilingApplication.ActivityTracker titleHolder = MultilingApplication.getActivityTracker(app);
		if(titleHolder.activity != null) titleHolder.activity.setTitle(app.getAppTitle((String)null));
		
		MultilingApplication.ActivityTracker iconHolder = MultilingApplication.getActivityTracker(app);
		if(iconHolder.activity != null) iconHolder.activity.getActionBarHelper().setIcon(app.getAppIcon());
	}

}
