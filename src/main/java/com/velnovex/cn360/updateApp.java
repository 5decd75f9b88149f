/*
 * Reads one reply line from the server's last-version address, takes what follows "apkuri=" as the
 * package address and starts a view intent on it. The request runs in onCreate itself, and finish
 * runs whether it worked or threw, so the activity never stays open.
 */
package com.velnovex.cn360;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the latest package ("ver=X;apkuri=address") and hands its address to the
 * system, which downloads and installs it.
 */
public class updateApp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String str_website = getResources().getString(R.string.str_domain);
		String str_model_type = getResources().getString(R.string.str_model_type);
		String strURL = "http://"+str_website+"/"+getResources().getString(R.string.str_app_downloadurl)+"?do=lastver&model="+str_model_type;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(strURL).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
			String lastVer = br.readLine().trim();
			// For "ver=2.0;apkuri=X" the +7 skips the seven characters of "apkuri=" and leaves X.
			String apkuri = lastVer.substring(lastVer.indexOf("apkuri=") + 7);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkuri)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
