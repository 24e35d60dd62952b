package com.evrovik.host;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's shadows: Robolectric's fakes of TabActivity, TabHost and TabSpec give tabs no pages,
 * so these empty shadows let the real framework code run; the SDK sandbox check that the real
 * LocalActivityManager makes at sdk 35 can't run in the host and answers "not a sandbox activity".
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
