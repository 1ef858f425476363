/*
 * First screen: shows an agree or refuse page until the user agrees, then forwards to the
 * streaming screen chosen from the "data" preferences and finishes itself. Agreement is stored as
 * first_install set to false, and onStart checks it on every start to skip the page.
 */
package com.cyrafen.ltanytalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrafen.ltanytalk.R;

public final class LaunchActivity extends AppCompatActivity implements View.OnClickListener {
	private final String TAG = "LaunchActivity";
	protected Button btn_agree;
	protected Button btn_refuse;
	private AlertDialog mAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		btn_agree = findViewById(R.id.btn_agree);
		btn_agree.setOnClickListener(this);
		btn_refuse = findViewById(R.id.btn_RefuseQuit);
		btn_refuse.setOnClickListener(this);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}
	}

    @Override
	protected void onStart() {
		super.onStart();
        final SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        if(sp != null) {
			final boolean first_install = sp.getBoolean("first_install", true);
			// first_install defaults to true, so a fresh install stays on the page.
			if(first_install == false) {
				// immediatly launch next activity if user was already agreed.
				launch();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * finish removes this screen, so pressing back does not return to the consent page.
	 */
	void launch() {
		startActivity(getLaunchIntent());
		finish();
	}

    /**
     * Below API 18, MainActivity is always chosen. Otherwise the USB camera preference wins, then
     * pref_app_mode "1" selects TallyActivity, and any other value, the default "0" included,
     * selects MainActivity.
     */
    private Intent getLaunchIntent() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Intent(this, MainActivity.class);
        }
        
		//读取参数，判断是直播App还是Tally+直播
		SharedPreferences sharedPref = getSharedPreferences("data", MODE_PRIVATE);
		
		//如果设置启用了外接摄像头
		//进入外接摄像头界面（UsbCameraActivity）
		if(sharedPref != null) {
        	boolean isOpenUSBCamera = sharedPref.getBoolean("pref_usb_camera", false);
        	if(isOpenUSBCamera) {
				return new Intent(this, UsbCameraActivity.class);
			}
		}

		//如果是Tally模式，进入Tally界面
		String appMode = sharedPref.getString("pref_app_mode", "0");
		if(appMode.equals("1"))
			return new Intent(this, TallyActivity.class);
		else
        	return new Intent(this, MainActivity.class);
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_agree:
				SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
				// Written before launch, so the next onStart skips the page.
				editor.putBoolean("first_install", false);
				editor.apply();
				launch();
				break;
			case R.id.btn_RefuseQuit:
				finish();
				break;
		}
	}

    void onDenied() {
	}
}
