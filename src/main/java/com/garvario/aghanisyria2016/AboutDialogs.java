package com.garvario.aghanisyria2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

	/**
	 * Returns the dialog without showing it. The "About Dialog"/"Shown" event is logged here, when
	 * the dialog is built, whether or not the caller ever shows it.
	 */
	static AlertDialog createAboutDialog(Context context) {
        String appName = context.getString(R.string.app_name);
        String title = context.getString(R.string.about_dialog_title, appName);
        
        // The same themed context is used for inflating the view and for the builder, so the
        // dialog and its contents share the AboutDialog style.
        Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView appVersion = (TextView)view.findViewById(R.id.app_version);
        if (appVersion != null) {
            String version = getAppVersion(context);
            // The result goes through Html.fromHtml so markup in the format string renders; if the
            // package lookup fails, the version is an empty string.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, version)));
        }        

		TextView developedBy = (TextView)view.findViewById(R.id.app_developer);
		if (developedBy != null) {
			// The bold tags around the name only render because the whole string passes through
			// Html.fromHtml.
			developedBy.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
			developedBy.setVisibility(View.VISIBLE);
		}

        TextView buildVersion = (TextView)view.findViewById(R.id.build_version);
        if (buildVersion != null) {
        	buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.0/332"));
        }

        TextView copyright = (TextView)view.findViewById(R.id.copyright);
        if (copyright != null) {
        	copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        View optionalView = view.findViewById(R.id.about_separator);
        if (optionalView != null) {
        	optionalView.setVisibility(View.VISIBLE);
        }

        optionalView = view.findViewById(R.id.about_andromo);
        if (optionalView != null) {
        	optionalView.setVisibility(View.GONE);
        }

        optionalView = view.findViewById(R.id.andromo_logo);
        if (optionalView != null) {
        	optionalView.setVisibility(View.GONE);
        }

        optionalView = view.findViewById(R.id.andromo_banner);
        if (optionalView != null) {
        	optionalView.setVisibility(View.GONE);
        }

        TextView customText = (TextView)view.findViewById(R.id.custom_text);
        if (customText != null) {
        	customText.setVisibility(View.GONE);
        }

        Ads.isEnabled();
        
        // Visibility is decided by Analytics.isNoticeRequired at build time; refreshAboutDialog
        // can change it later.
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
        	analyticsNotice.setVisibility(Analytics.isNoticeRequired(context) ? View.VISIBLE : View.GONE);
        }
        Analytics.logEvent("About Dialog", "Shown");

		// The OK button has a null listener, so clicking it only dismisses the dialog.
		return new AlertDialog.Builder(themedContext)
        				.setTitle(title)
        				.setView(view)
        				.setPositiveButton(android.R.string.ok, null)
        				.setIcon(R.drawable.ic_launcher_icon)
        				.create();
	}

	/**
	 * Does nothing while analytics is disabled, so the notice keeps whatever visibility it had.
	 * The view is looked up through the dialog, so it must already hold the inflated layout.
	 */
	static void refreshAboutDialog(Dialog dialog) {
        if (Analytics.isEnabled()) {
	        View analyticsNotice = dialog.findViewById(R.id.analytics_notice);
	        if (analyticsNotice != null) {
	        	analyticsNotice.setVisibility(Analytics.isNoticeRequired(dialog.getContext()) ? View.VISIBLE : View.GONE);
	        }
        }
	}

	/**
	 * Reads versionName for this app's own package; if NameNotFoundException is thrown it returns
	 * the empty default.
	 */
	private static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
}
