/*
 * Asks the application's KeyguardManager whether the keyguard is locked. If it isn't, the callback
 * runs at once; otherwise the system is asked to exit the keyguard, and the callback runs only on
 * success. A failed or cancelled exit drops it silently.
 */
package com.RalsaRio.popup;

import android.app.KeyguardManager;
import android.content.Context;

import com.RalsaRio.FFMApp;

/**
 * Runs an action that needs the phone unlocked: at once when the keyguard is not locked,
 * otherwise once the user has left it.
 */
public class ManageKeyguard {

	public interface LaunchOnKeyguardExit {
		public void LaunchOnKeyguardExitSuccess();
	}

	public static synchronized void exitKeyguardSecurely(final LaunchOnKeyguardExit callback) {
		KeyguardManager km = (KeyguardManager) FFMApp.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		if (!km.isKeyguardLocked()) {
			callback.LaunchOnKeyguardExitSuccess();
			return;
		}
		km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
			public void onKeyguardExitResult(boolean success) {
				if (success)
					callback.LaunchOnKeyguardExitSuccess();
			}
		});
	}
}
