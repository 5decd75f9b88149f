/*
 * Shows one deal's detail screen. onCreate takes the item URL from the launching intent,
 * URL-encodes it and passes it to getTuanInfo, which fetches a tagged text response and scrapes it
 * into a twelve-slot array held in itemInfos. onCreate then downloads the picture named in slot 2
 * and fills the text views from the other slots. It also wires clicks that either search the site
 * name in ItemList or open the decoded item URL in a viewer. updateLastTime reads slot 11, so it
 * depends on itemInfos having been filled first.
 */
package com.velnovex.cn360;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ItemInfo extends Activity {
    
	private TextView tuantimeV;
	private WebView adweb1;
	private WebView adweb2;
	private WebView tuanWebView;
	String q = "";
	/**
	 * Twelve-slot result of getTuanInfo, in the order of the tags it scrapes: 0 is the sitename
	 * tag, 2 the itemimg URL, 11 the fend end time.
	 */
	String[] itemInfos;
	/**
	 * Holds the URL-encoded form after onCreate, so openUrl decodes it before use.
	 */
	String itemurl="";
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iteminfo);
        
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();	
		// The launching intent must carry extras with an itemurl string, because a null bundle
		// here throws.
		itemurl = bundle.getString("itemurl");
        try {
            // Encoding lets the whole URL travel as one query parameter in getTuanInfo's request;
            // if encoding fails, the raw value is kept.
            itemurl = URLEncoder.encode(itemurl,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		itemInfos = getTuanInfo(itemurl);
		// Any network or parse failure in getTuanInfo yields null, so the screen closes with a
		// toast instead of indexing a missing array.
		if (itemInfos == null) {
			Toast.makeText(this, "没有您要的团购信息", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
    	ImageView itemimgV = (ImageView)findViewById(R.id.itemimg);
    	
		// Each step runs only if the previous one produced an object, so a bad image URL or a
		// failed connection leaves bm null and the image view blank.
		URL url = null;
		try {
			url = new URL(itemInfos[2]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		URLConnection conn = null;
		if (url != null) try {
			conn = url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (conn != null) try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bm = null;
		if (conn != null) try {
			InputStream in = conn.getInputStream();
			bm = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		itemimgV.setImageBitmap(bm);
		
		TextView iteminfoV = (TextView)findViewById(R.id.iteminfo);
		iteminfoV.setText(itemInfos[1]);
		TextView fpriceV = (TextView)findViewById(R.id.fprice);
		fpriceV.setText("￥"+itemInfos[3]);	
		TextView foriginalV = (TextView)findViewById(R.id.foriginal);
		foriginalV.setText("￥"+itemInfos[5]);	
		
		TextView frebateV = (TextView)findViewById(R.id.frebate);
		frebateV.setText(itemInfos[7]+"折");
		
		// Tapping the site-index title replaces this screen with an ItemList search for the site
		// name, with ftype 0.
		TextView siteIndexTV = (TextView)findViewById(R.id.siteIndexTitle);
		siteIndexTV.setText(itemInfos[0]+"指数");
		TextView siteIndexV = (TextView)findViewById(R.id.siteIndex);
		siteIndexV.setText("人气:"+itemInfos[8]);
		
		TextView forderV = (TextView)findViewById(R.id.forder);
		forderV.setText(itemInfos[4]+"人");
		
		siteIndexTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				q = itemInfos[0];
				Intent searchint = new Intent();
				searchint.setClass(ItemInfo.this, ItemList.class); 
				Bundle bundle = new Bundle(); 
				bundle.putLong("ftype",0); 
				bundle.putString("q",q);
				searchint.putExtras(bundle);
				startActivity(searchint);
				ItemInfo.this.finish();
			}
		});
		
        TextView gotoButton = (TextView) findViewById(R.id.goBtn);
        gotoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openUrl(itemurl);
			}
        });
        
		// Must come after the null check above, since it reads itemInfos[11].
		updateLastTime();
		
		
		
        Button backBtn = (Button)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View b) {
                finish();
            }
        });
	}
    
     
    public void updateLastTime()
    {
		String lastTime = getDelayDate(itemInfos[11]);
		tuantimeV = (TextView)findViewById(R.id.tuantime);
		tuantimeV.setText(lastTime);
    }
    
    private void openUrl(String url) 
    {
        try {
            // Reverses the encoding done in onCreate so the viewer receives the original address.
            url = URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		Uri uri = Uri.parse(url); 
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
    }
    
    /**
     * Turns the fend timestamp into remaining time. Unparseable input is returned as is, a future
     * time becomes its nonzero day, hour, minute and second parts, and a past or current time
     * gives the ended message.
     */
    public String getDelayDate(String fend)
	{
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date now = new Date(); 
	    Date date = null;
		try {
			date = df.parse(fend);
		} catch (ParseException e) {
			e.printStackTrace();
			return fend;
		}
		
		String result = "";
		long l=date.getTime()-now.getTime();
		
		// Each unit subtracts the larger units already counted. For example, l = 90,061,000 ms
		// gives day 1, hour 25-24 = 1, min 1501-1440-60 = 1 and s 90061-86400-3600-60 = 1, so the
		// result is "1天1小时1分1秒".
		long day=l/(24*60*60*1000);
		long hour=(l/(60*60*1000)-day*24);
		long min=((l/(60*1000))-day*24*60-hour*60);
		long s=(l/1000-day*24*60*60-hour*60*60-min*60);
		if (day>0)
		{
			result = result + day + "天";
		}
		if (hour>0)
		{
			result = result + hour + "小时";
		}
		if (min>0)
		{
			result = result + min + "分";
		}
		if (s>0)
		{
			result = result + s + "秒";
		}		
		// Once the end has passed, l is negative and every part is zero or less, so nothing is
		// appended and this branch fires.
		if (result.equals(""))
		{
			result = "本次团购已经于 " + fend + " 结束";
		}
		
		return result;
	}

     /**
      * Fetches the entry document for the encoded item URL and scrapes its fields by plain string
      * search rather than an XML parser. It returns null on any exception, or when the response
      * has no entry.
      */
     private String[] getTuanInfo(String itemurl)
    {
		String strXML = "";
		String[] TI = null;
		
		/*** サーバーのURLを記述 ***/
	    String str_website = getResources().getString(R.string.str_domain);
		String comURL = "http://"+str_website+"/iteminfo.jsp?run=do&itemurl="+itemurl;
		
		try
		{
			URL url = new URL(comURL);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
			String tmp;
			// Lines are joined without separators, so the tag searches below see one continuous
			// string.
			while((tmp = br.readLine()) != null)
			{
				   strXML += tmp;
			}
			br.close();
		
			// Element 0 is whatever precedes the first entry tag, so a response with no entry
			// gives length 1 and TI stays null.
			String[] entryList = strXML.split("<entry>");
			int entrylen = entryList.length;
			if (entrylen>1)
			{
				// each entry overwrites the previous one, so the last entry is returned
				for(int l=1;l<entryList.length;l++)
				{	
					TI = new String[12];
					int sitename_f = entryList[l].indexOf("<sitename>");
					int sitename_e = entryList[l].indexOf("</sitename>");
					// The added offset is the opening tag's length (10 for sitename), which skips
					// past the tag. A missing tag makes indexOf return -1 and substring throw, and
					// the catch turns that into null.
					String sitename = entryList[l].substring(sitename_f+10, sitename_e);
					TI[0] = sitename;
					
					int iteminfo_f = entryList[l].indexOf("<iteminfo>");
					int iteminfo_t = entryList[l].indexOf("</iteminfo>");
					String iteminfo = entryList[l].substring(iteminfo_f+10, iteminfo_t);
					TI[1] = iteminfo;
					
					int itemimg_f = entryList[l].indexOf("<itemimg>");
					int itemimg_t = entryList[l].indexOf("</itemimg>");
					String itemimg = entryList[l].substring(itemimg_f+9, itemimg_t);
					TI[2] = itemimg;
					
					int fprice_f = entryList[l].indexOf("<fprice>");
					int fprice_e = entryList[l].indexOf("</fprice>");
					String fprice = entryList[l].substring(fprice_f+8, fprice_e);
					TI[3] = fprice;
					
					int forder_f = entryList[l].indexOf("<forder>");
					int forder_e = entryList[l].indexOf("</forder>");
					String forder = entryList[l].substring(forder_f+8, forder_e);
					TI[4] = forder;
					
					int foriginal_f = entryList[l].indexOf("<foriginal>");
					int foriginal_e = entryList[l].indexOf("</foriginal>");
					String foriginal = entryList[l].substring(foriginal_f+11, foriginal_e);
					TI[5] = foriginal;
					
					int siteurl_f = entryList[l].indexOf("<siteurl>");
					int siteurl_e = entryList[l].indexOf("</siteurl>");
					String siteurl = entryList[l].substring(siteurl_f+9, siteurl_e);
					TI[6] = siteurl;
					
					int frebate_f = entryList[l].indexOf("<frebate>");
					int frebate_e = entryList[l].indexOf("</frebate>");
					String frebate = entryList[l].substring(frebate_f+9, frebate_e);
					TI[7] = frebate;
					
					int spopular_f = entryList[l].indexOf("<spopular>");
					int spopular_e = entryList[l].indexOf("</spopular>");
					String spopular = entryList[l].substring(spopular_f+10, spopular_e);
					TI[8] = spopular;
					
					int skoubei_f = entryList[l].indexOf("<skoubei>");
					int skoubei_e = entryList[l].indexOf("</skoubei>");
					String skoubei = entryList[l].substring(skoubei_f+9, skoubei_e);
					TI[9] = skoubei;
					
					int fstart_f = entryList[l].indexOf("<fstart>");
					int fstart_e = entryList[l].indexOf("</fstart>");
					String fstart = entryList[l].substring(fstart_f+8, fstart_e);
					TI[10] = fstart;
					
					int fend_f = entryList[l].indexOf("<fend>");
					int fend_e = entryList[l].indexOf("</fend>");
					String fend = entryList[l].substring(fend_f+6, fend_e);
					TI[11] = fend;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including one partway through an entry, discards the whole result
			// rather than returning a half-filled array.
			TI = null;
		}	
		
    	return TI;
    }
    
}
