/*
 * Runs the start screen. On creation it asks the server whether a newer version exists, fills a
 * flipper with six fixed categories, and loads the saved default city from info.ini. Tapping a
 * category or searching starts ItemList with a Bundle holding ftype, the city and, for searches,
 * the query. The options menu opens a link, shows an about dialog, or fetches cities from the
 * server and saves the chosen one back to info.ini. myCity_value is the shared state: checkConfig
 * fills it before any click can read it, and setDefaultCity replaces it.
 */
package com.velnovex.cn360;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class main extends Activity {

	private NotificationManager NotiManager; 

	private MenuInflater menuInflater;  
	ListView myListView;
	
	/**
	 * Private app file in java.util.Properties key=value format; only the key myCity is read or
	 * written here.
	 */
	public static String fileName = "info.ini";
	/**
	 * Holds the category labels first, then city names after setDefaultCity; the adapter keeps its
	 * own reference to the first array, so reassigning this field leaves the list unchanged.
	 */
	private static String[] array = null;
	private ViewFlipper menuFlipper;
	private List<String[]> li = new ArrayList<String[]>();
    /**
     * Kept as a field so the city dialog's click listener can map the chosen index back to an
     * entry.
     */
    List<String[]> citylist;
	String q = "";	
	int ftype = 0;
	/**
	 * Keeps its initial value if info.ini can't be read, and becomes null if the file has no
	 * myCity key, because Properties.getProperty returns null then.
	 */
	String myCity_value = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// onCreateOptionsMenu uses this inflater. The update check that follows returns false on
		// any network or parse failure, so its dialog appears only when the server reports a
		// higher version.
		menuInflater = new MenuInflater(this);
		//检查是否需要更新应用
		if(checkAppUpdate())		
			new AlertDialog.Builder(this).setIcon(R.drawable.tuanlogo).setTitle("更新提示").setMessage("发现新版本应用，立即更新？")
			.setNegativeButton(R.string.str_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			})
			.setPositiveButton(R.string.str_confirm_quit, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int whichButton) {
					//点击事件处理 更新客户端
					Intent d = new Intent();
					d.setClass(main.this, updateApp.class);
					startActivity(d);
	            }  	
			}).show();	     
		// The list is built in code and added to the flipper with id menu.
		myListView = new ListView(this);
		
		//绑定array对应的Adapter
		array = new String[6];
		array[0] = "餐饮美食";
		array[1] = "休闲娱乐";
		array[2] = "美容健身";
		array[3] = "精品网购";
		array[4] = "优惠券";
		array[5] = "返利专区";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.default_check_list_item,array);		
		myListView.setAdapter(adapter);
		myListView.setFadingEdgeLength(3);
		myListView.setDividerHeight(1);
		menuFlipper = (ViewFlipper) findViewById(R.id.menu);
		menuFlipper.addView(myListView);
		//取配置文件
		checkConfig();
		//设置ListView的选择事件
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {	
				Intent intent = new Intent();
				intent.setClass(main.this, ItemList.class);
				Bundle bundle = new Bundle();
				// Positions start at 0, so ftype runs from 1 to 6: tapping 优惠券 at position 4 sends
				// 5, and the search button sends 0.
				bundle.putLong("ftype", arg2+1);
				bundle.putString("myCity",myCity_value);
				intent.putExtras(bundle);
				startActivity(intent);
			}			
		});
		 
		//绑定searchBtn的Click事件
		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				//转向到ItemList
				EditText searchtext = (EditText) findViewById(R.id.searchtext);
				q = searchtext.getText().toString();
				// Empty input only shows a toast, and no screen opens.
				if(q==null || q.equals("")){
					Toast.makeText(main.this, "请输入搜索词", Toast.LENGTH_SHORT).show();
				}else{
				Intent searchint = new Intent();
				searchint.setClass(main.this, ItemList.class);
				Bundle bundle = new Bundle();
				bundle.putLong("ftype", 0);	
				bundle.putString("q", q);
				bundle.putString("myCity",myCity_value);
				searchint.putExtras(bundle);
				startActivity(searchint);
			}}
		});
	}
	
	//捕获按下的键
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
       boolean result;    
       switch (keyCode) {    
       //如果按下返回键    
       case KeyEvent.KEYCODE_BACK:    
    	   // Back doesn't close the activity; it opens a confirmation, and only the positive
    	   // button calls finish().
    	   new AlertDialog.Builder(this).setIcon(R.drawable.tuanlogo).setTitle(R.string.str_system_info).setMessage(R.string.str_confirm_msg)
    	       .setNegativeButton(R.string.str_confirm_cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {}
    	   		})
    	   		.setPositiveButton(R.string.str_confirm_quit, new DialogInterface.OnClickListener() {  
        	         public void onClick(DialogInterface dialog, int whichButton) {
        	        	 //without finish() current activity can be displayed in stack
        	        	 finish(); 
        	         }  
        	     }).show(); 	  
           // Returning true consumes the key, so the default back handling, which would finish the
           // activity, doesn't run.
           result=true;           
           break;   	   
       default: 
           result=super.onKeyDown(keyCode, event); 
       }    
       return result; 
     } 
	@Override 
    protected void onDestroy() { 
        super.onDestroy(); 
        // Ends the whole process once the activity is destroyed, so static fields such as array
        // start fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid()); 
   } 
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    switch (resultCode) { 
	    case 99: 
	        Bundle bundle = data.getExtras(); 
	        String str = bundle.getString("error"); 
	        break; 
	    } 
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Items are matched by R.id values; the method returns true for every item, handled or
		// not.
		switch (item.getItemId()) {
			case R.id.backBtn:
				String cn360url = "http://shouji.360.cn/partner.and.php?id=YOUR_PARTNER_ID";
				try{
						// The encoding name is fixed, so the catch branch only logs.
						cn360url = java.net.URLDecoder.decode(cn360url,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Uri uri = Uri.parse(cn360url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case R.id.itemCity:
				setDefaultCity();
				break;
			case R.id.aboutus:
				new AlertDialog.Builder(this).setTitle("关于哇哇购")
				.setMessage(R.string.str_about_wawagoo)
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface d, int which) { 
						d.dismiss();
					}
				}).show();
				break;
		}
		return true;
	}

	
	/** 设置默认城市*/
	public void setDefaultCity(){
		//获取城市列表
		citylist = getTuanSiteList("dreall");
		//设置对话框选项
		int citycount = citylist.size();
		// When the server call fails, getTuanSiteList returns an empty list, and the dialog shows
		// only the Cancel button.
		array = new String[citycount];
		for(int c=0;c<citycount;c++)
			array[c] = citylist.get(c)[0];
		new AlertDialog.Builder(this).setTitle("设置默认城市").setItems(array, new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface dialog, int whichcity) {  
	            // whichcity indexes citylist in the same order that the names were copied into
	            // array.
	            String itemCity = citylist.get(whichcity)[0];
	            // The choice is saved to the file and also set in the field, so it applies now and
	            // after a restart.
	            setConfig("myCity",itemCity);
	            myCity_value = itemCity;
	            Toast.makeText(main.this, "默认城市："+itemCity, Toast.LENGTH_SHORT).show();
	        }  
	    }).setNegativeButton(R.string.str_confirm_cancel, new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface d, int which) { }
	     }).show();	
	}
	
	//读取配置文件info.ini
	private void checkConfig(){	
		java.util.Properties p = new java.util.Properties();	
		try {
			// On first launch the file doesn't exist; the exception is only logged.
			java.io.FileInputStream in = this.openFileInput(fileName);
			p.load(in);
			in.close();
			myCity_value = p.getProperty("myCity"); 			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	//设置配置信息
	private void setConfig(String keyname,String keyvalue){
		java.util.Properties p = new java.util.Properties();
		FileOutputStream fos =null;
		try {
			// MODE_APPEND keeps the existing bytes, and the file is read back before writing, so
			// the stored set includes earlier keys plus the new value.
			fos = openFileOutput(fileName,MODE_APPEND);
			java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos);
			java.io.FileInputStream in = this.openFileInput(fileName);
			p.load(in);
			in.close();
			p.setProperty(keyname, keyvalue);
			// Properties.store writes a comment and a timestamp line before the pairs; closing bos
			// flushes its buffer.
			p.store(bos,"");
			bos.close();
			fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();}		
	}
	
	/**
	 * Builds a query from str_domain, q and ftype, reads the whole UTF-8 response into one string,
	 * and returns one {name, count} pair per faddress element.
	 */
	private List<String[]> getTuanSiteList(String q){
		List<String[]> SL = new ArrayList<String[]>();
		//URL
		String str_website = getResources().getString(R.string.str_domain);
		String comURL = "http://"+str_website;
		//ftype > 0 -- 设置条件
		if(this.ftype > 0)
		    comURL += "/taginfo.jsp?run=do&tag=faddress&q="+q+"&ftype="+this.ftype;
		else{
			//ftype = 0 -- 全部条件			
			comURL += "/taginfo.jsp?run=do&tag=faddress&q="+q;
		}
		String tmp;
		HttpURLConnection con;
		String strXML = "";
		try{
			URL myURL = new URL(comURL);		
			con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
			// readLine drops line breaks, so the joined text has none, and a tag split across
			// lines still matches.
			while ((tmp = br.readLine()) != null){
				strXML += tmp;   
			}
			br.close();
		// Text before the first tag lands at index 0, which is why the loop starts at 1.
		String[] entryList = strXML.split("<faddress>");
		String[] slinfo;
		int entrylen = entryList.length;
		if(entrylen > 1){
			String faddress,tuancount;
			for(int l=1; l<entryList.length;l++) {	
				//taginfo
				int faddress_t = entryList[l].indexOf("</faddress>");
				String taginfo = entryList[l].substring(0, faddress_t);
				//faddress
				int tagi = taginfo.indexOf(",");
				faddress = taginfo.substring(0, tagi);
				//tuancount
				tuancount = taginfo.substring(tagi+1);
				slinfo = new String[2];
				slinfo[0] = faddress;
				slinfo[1] = tuancount;
				SL.add(slinfo);	
				}
			}
		}catch(Exception e){}
		// Every exception is swallowed, so a failure returns the entries collected so far,
		// possibly none.
		return SL;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	} 
	
	private boolean checkAppUpdate(){				
		String str_website = getResources().getString(R.string.str_domain);
		String str_ver = getResources().getString(R.string.str_ver);
		String str_model_type = getResources().getString(R.string.str_model_type);
		// The URL is domain, then the str_app_downloadurl path, then the do=lastver and model
		// parameters.
		String strURL = "http://"+str_website+"/"+getResources().getString(R.string.str_app_downloadurl)+"?do=lastver&model="+str_model_type;	
		String lastVer = "";
		HttpURLConnection con;
		try{
			URL url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			// 发送POST请求必须设置如下两行
			con.setDoOutput(true);
			con.setUseCaches(false);
			// 设置请求头信息
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// 获取输入流
			InputStream is = con.getInputStream();
			StringBuffer b = new StringBuffer();
            // Reads byte by byte and casts each byte to char, so only single-byte characters come
            // through unchanged.
            for(int ch;(ch=is.read())!=-1;){            	
            	b.append((char)ch);           	
            }
            is.close();
            lastVer = b.toString().trim();
			}catch(Exception e){return false;}
		//截取版本号
		int i = lastVer.indexOf(";apkuri");
		// With ";apkuri" present, the version is characters 4 up to that marker:
		// "abcd1.5;apkuri=..." gives "1.5". Without the marker, the whole trimmed body is parsed.
		if(i!=-1)
			lastVer = lastVer.substring(4,i);
		float ver;
		try{
			// A body that isn't a number returns false, as a network error does.
			ver = Float.valueOf(lastVer);
		}catch(NumberFormatException e){return false;}
		float old_ver = Float.valueOf(str_ver);
		// The versions are compared as floats: server 1.5 against str_ver 1.2 returns true, and
		// equal versions return false.
		if(ver > old_ver)
			return true;
		else			
			return false; 
	}	

}
