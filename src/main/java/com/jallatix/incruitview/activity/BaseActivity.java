/*
 * Gives each screen a preference store and a NetworkManager that reports back to the screen
 * itself, so subclasses override the three listener callbacks to handle answers. The fields stay
 * null until onCreate has run. Here, success and failure are ignored and progress is only logged.
 */
package com.jallatix.incruitview.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jallatix.incruitview.common.network.NetworkManager;
import com.jallatix.incruitview.preference.AppPreference;
import com.jallatix.incruitview.util.Dlog;

/**
 * Base of every screen: context, preferences, and the network manager whose answers come back here.
 */
public class BaseActivity extends Activity implements NetworkManager.OnNetworkListener {

	protected Context mContext;
	protected AppPreference mAppPreference;
	protected NetworkManager mNetworkManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mAppPreference = new AppPreference(mContext);
		// Passing this makes the screen the listener, so answers reach the overriding subclass
		// methods.
		mNetworkManager = new NetworkManager(mContext, this);
	}

	@Override
	public void OnRequestSuccess(int requestCode, String result) {
	}

	@Override
	public void OnRequestFail(int requestCode, int errorCode, String message) {
	}

	@Override
	public void OnProgressPercentage(int percentage) {
		Dlog.e("percentage : " + percentage);
	}
}
