/*
 * Builds a title-less dialog with a transparent background from the custom_dialog layout that
 * touches outside it cannot dismiss. showDialog and dissmissDialog post their work onto the owning
 * activity's UI thread, so they can be called from any thread, and the context must be an
 * Activity.
 */
package com.jallatix.incruitview.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.util.Dlog;

public class CustomProgressDialog extends Dialog implements DialogInterface.OnCancelListener {
	private  Context mContext;

	public CustomProgressDialog(Context context) {
		super(context);
		mContext = context;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.custom_dialog);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(this);
	}
	
	public void showDialog(){
    	((Activity)mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// Skips showing when the dialog is already visible or the activity is finishing,
				// so it never shows twice or attaches to an activity that is going away.
				if(!isShowing() && !((Activity)mContext).isFinishing()){
					CustomProgressDialog.this.show();
					Dlog.e(" === showProgressDialog =====");
				}
			}
		});
    }
    
    public void dissmissDialog(){
    	((Activity)mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// Dismisses only when visible, so repeated calls do nothing.
				if(isShowing()){
					CustomProgressDialog.this.dismiss();
					Dlog.e(" === dismissProgressDialog =====");
				}
			}
		});
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		Dlog.e(" CustomProgressDialog onCancel !!! ");
	}

}
