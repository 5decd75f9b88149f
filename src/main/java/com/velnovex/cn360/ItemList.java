/*
 * Shows a paged list of group-buying deals fetched from a server whose host comes from a string
 * resource, filtered by a search term, an optional category number and an optional city. The
 * search term and city are kept URL-encoded in fields and pasted into query strings. Each new
 * search, category or city first refreshes total through getTuanPageCount, while paging does not;
 * all of them then call gotoPage, which goes through pageView to getTuanList and rebuilds the
 * adapter. Each deal travels as a ten-slot String array parsed from tag-delimited text, becomes an
 * ImageAndText row, and is drawn by the inner adapter, which loads images through
 * AsyncImageLoader. The itemtuan list must stay aligned with list positions, because a row tap
 * reads the item URL from it.
 */
package com.velnovex.cn360;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemList extends ListActivity {
	private final static String TAG="MainActivity";
	
	/**
	 * Rebuilt on every page load by pageView; the list shows whatever adapter was set last.
	 */
	private ArrayAdapter adapter;
	/**
	 * Labels for the city dialog, rebuilt each time that dialog opens, one per citylist entry at
	 * the same index.
	 */
	private static String[] array=null;
	public static final AsyncImageLoader.ImageCallback imageCallback=null;
	/**
	 * Number of pages for the current query, not number of deals; a value of 0 makes gotoPage
	 * leave for the main screen.
	 */
	int total=0;
	int citycount;
	/**
	 * Category filter: 0 means none, and the ftype parameter is then left out of every URL; the
	 * category dialog sets 1 to 6.
	 */
	long ftype=0;
	/**
	 * Page size, used both for the start offset of a page and for the page count.
	 */
	int count=5;
	/**
	 * One-based current page, kept within 1..total by the paging buttons.
	 */
	int pageNum=1;
	/**
	 * Both hold URL-encoded text ready for query strings; q falls back to the sentinel "dreall",
	 * which also decides whether the search box is prefilled.
	 */
	String q="",city="";
	TextView pageNumV;
	/**
	 * Rows of the page on screen in list order, laid out as in getTuanList; row clicks index into
	 * it by position.
	 */
	List<String[]> itemtuan;
	/**
	 * Pairs of region name and deal count from getTuanSiteList, in the same order as the city
	 * dialog labels.
	 */
	List<String[]> citylist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemlist);
        Intent intent=getIntent();  
        Bundle bundle=intent.getExtras();   
        // getLong yields 0 when the extra is absent, and negative values are folded to 0 too, so
        // anything below 1 means no category.
        ftype=bundle.getLong("ftype");
        if(ftype<1){
        	ftype=0;
        }
        city=bundle.getString("myCity");
        if(city==null){
        	city="";
        }else{
        	try {
				city=URLEncoder.encode(city, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        q=bundle.getString("q");
    	if(q==null){
    		q="dreall";
    	}
    	try{
    		q=URLEncoder.encode(q, "utf-8");
	    }catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        // total must be known before gotoPage, which checks it to decide between showing the page
        // and going back.
        total=getTuanPageCount(q,city);
        gotoPage(q,city,pageNum);
        pageNumV = (TextView) findViewById(R.id.pageNum);
        pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
		
        Button prePageBtn=(Button)this.findViewById(R.id.prePageBtn);
        prePageBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The page is clamped at 1, but the list is reloaded and relabelled even when the
				// page did not change.
				if(pageNum>1){
					pageNum--;
				}
				pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
				gotoPage(q,city,pageNum);
			}
        });
        Button nextPageBtn=(Button)this.findViewById(R.id.nextPageBtn);
        nextPageBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(pageNum<total){
					pageNum++;
				}
				pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
				gotoPage(q,city,pageNum);
			}
        });
        
        EditText searchtext = (EditText) findViewById(R.id.searchtext);
        // Only a real search term is shown; it is decoded from its encoded form for display.
        if(!q.equals("dreall")){
        	String tmpQ="";
        	try {
        		tmpQ=URLDecoder.decode(q,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	searchtext.setText(tmpQ);
    	}	
        Button searchBtn=(Button)this.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EditText searchtext = (EditText) findViewById(R.id.searchtext);
				q=searchtext.getText().toString();
				try{
					q=URLEncoder.encode(q, "utf-8");
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The emptiness check runs on the encoded text; encoding leaves an empty string
				// empty, so an empty box shows the prompt and keeps the current list.
				if(q==null||q.equals("")){
					Toast.makeText(ItemList.this,"请输入搜索词", Toast.LENGTH_SHORT).show();
				}else{
					// A new search starts again at page 1 with a fresh page count for the same
					// city and category.
					pageNum=1;
					total=getTuanPageCount(q,city);
					gotoPage(q,city,pageNum);
					pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
				}
			}
        });
        
        Button classBtn=(Button)this.findViewById(R.id.classBtn);
        classBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String[] classarr=new String[]{
						"餐饮美食","休闲娱乐","美容健身","精品网购","优惠券","返利专区"
				};
				new AlertDialog.Builder(ItemList.this)
				.setTitle("分类")
				.setItems(classarr, new DialogInterface.OnClickListener(

				) {
					public void onClick(DialogInterface dialog, int toType) {
						// Dialog indexes start at 0, so the first category becomes ftype 1; q and
						// city are kept.
						ftype=toType+1;
						pageNum=1;
						total=getTuanPageCount(q,city);
						gotoPage(q,city,pageNum);
						pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
						
					}
				})
				.show();
			}
        });
        ImageView cityCheckBtn=(ImageView)this.findViewById(R.id.citycheckBtn);
        cityCheckBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The region list is fetched for the current query and category, not narrowed by
				// the current city.
				citylist=getTuanSiteList(q);
				citycount=citylist.size();
				
				array=new String[citycount];
				// Count of the nationwide entry, added to each other region's label. Example:
				// nationwide 10 and a region with 24 shows 34. With no such entry the offset stays
				// 0.
				int toChinaCount=0;
	    		for(int c=0;c<citycount;c++){
	    			if (citylist.get(c)[0].equals("全国")) {
	    				toChinaCount=Integer.valueOf(citylist.get(c)[1]);
	    				break;
					}
	    		}
				for(int c1=0;c1<citycount;c1++){
	    			int itemCitycount=Integer.valueOf(citylist.get(c1)[1]); 
	    			if(!citylist.get(c1)[0].equals("全国")){
	    				array[c1]=citylist.get(c1)[0]+"("+(itemCitycount+toChinaCount)+")";
	    			}else{
	    				array[c1]=citylist.get(c1)[0]+"("+itemCitycount+")";	
	    			}
	    		}
				new AlertDialog.Builder(ItemList.this)
				.setTitle("选择城市")
				.setItems(array, new DialogInterface.OnClickListener(

				) {
					public void onClick(DialogInterface dialog, int whichcity) {
    					// citylist and array share indexes, so the dialog index picks the raw name
    					// rather than the label with its count.
    					String itemCity=citylist.get(whichcity)[0];
    					pageNum=1;
    					try {
    						city=URLEncoder.encode(itemCity,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
    					total=getTuanPageCount(q,city);
						gotoPage(q,city,pageNum);
						pageNumV.setText(String.valueOf(pageNum)+"/"+String.valueOf(total));
					}
				})
				.setNegativeButton(R.string.str_confirm_cancel,
      				new DialogInterface.OnClickListener() {
      					public void onClick(DialogInterface d, int which){
      						
      					}
				}).show();
			}
        });
        
        ListView tuanlv = (ListView)findViewById(android.R.id.list);
    	tuanlv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Slot 3 of a row is the item URL, handed to ItemInfo under the key "itemurl".
				String itemurl=itemtuan.get(position)[3];
				Intent itemint=new Intent();
				itemint.setClass(ItemList.this, ItemInfo.class);
        		Bundle bundle=new Bundle();    
        		bundle.putString("itemurl", itemurl); 
        		itemint.putExtras(bundle);
				startActivity(itemint); 
			}
        });
	}
	
	/**
	 * Any orientation other than portrait counts as landscape, since the flag starts true.
	 */
	public boolean isLandscape(){
		boolean landscape=true;
		Configuration config=getResources().getConfiguration();
		if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
			landscape=true;
	    }else if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
	    	landscape=false;
	    }
		return landscape;	
	}
	
	public void gotoPage(String q,String city,int p){
		// With no pages the user gets a toast and the main screen is started; this activity is not
		// finished here.
		if(total<1){
			Toast.makeText(ItemList.this,"没有您要的团购信息", Toast.LENGTH_SHORT).show();
			Intent backint=new Intent();
			backint.setClass(ItemList.this, main.class);
			startActivity(backint);
		}else{
			pageView(q,city,p,(int)ftype);
		}
		
	}
	
	public void pageView(String q,String city,int p,int type){
		List<ImageAndText> items =new ArrayList<ImageAndText>();
		// The offset is one-based: page 3 with count 5 asks for items from 11.
		itemtuan=getTuanList(q,city,(p-1)*count+1,count,type);
        for(int k=0;k<itemtuan.size();k++){
        	String sitename=itemtuan.get(k)[0];
        	String iteminfo=itemtuan.get(k)[1];
        	String itemimg=itemtuan.get(k)[2];
        	// Slots 5 to 9 carry price, order count, rebate, end time and address, wrapped here in
        	// display text.
        	String fprice="￥"+itemtuan.get(k)[5];
        	String forder="已有"+itemtuan.get(k)[6]+"人购买";
        	String frebate=itemtuan.get(k)[7]+"折";
        	String fend=itemtuan.get(k)[8];
        	String faddress=itemtuan.get(k)[9];
        	int infoln=iteminfo.length();
        	// The description is cut to 28 characters in portrait or 60 otherwise, plus an
        	// ellipsis.
        	if(!isLandscape()){
        		if(infoln>28){
        			iteminfo=iteminfo.substring(0, 28)+"...";
        		}
        	}else{
        		if(infoln>60){
        			iteminfo=iteminfo.substring(0, 60)+"...";
        		}
        	}
        	String delaytime=getDelayDate(fend);
            items.add(new ImageAndText(itemimg, iteminfo, sitename, delaytime, fprice, frebate+" "+forder, "", faddress));
        }
        // A new ListView, not the one on screen, is passed to the adapter.
        ListView lv = new ListView(ItemList.this);
        adapter=new ImageAndTextListAdapter(this, items, lv);
        setListAdapter(adapter); 
	}
	
	/**
	 * Turns an end time in "yyyy-MM-dd HH:mm:ss" into a remaining-time phrase; input that fails to
	 * parse is returned unchanged.
	 */
	public String getDelayDate(String fend) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		Date date = null;
		try {
			date = df.parse(fend);
		} catch (ParseException e) {
			e.printStackTrace();
			return fend;
		}
		String result = "剩余";
		// Each unit is what remains after the larger ones are removed: 93784000 ms gives 1 day, 2
		// hours, 3 minutes, 4 seconds. Zero units are skipped, so exactly one day prints only the
		// days; a past end makes every part zero or negative.
		long l = date.getTime() - now.getTime();
		long day = l / (24 * 60 * 60 * 1000);
		long hour = (l /( 60 * 60 * 1000) - day * 24);
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		if (day > 0) {
			result += day + "天";		
		}
		if (hour > 0) {
			result += hour + "小时";
		}
		if (min > 0) {
			result += min + "分";
		}
		if (s > 0) {
			result += s + "秒";
		}
		// nothing was appended: the deal has already ended
		if(result.equals("剩余")){
			result="本次团购已经于 "+fend+" 结束";
		}
		return result;
	}
	
	/**
	 * Asks the server for the number of matching deals and turns it into a page count.
	 */
	private int getTuanPageCount(String q,String city) {
		int size = 0;
		String strXML="";
		String str_website=getResources().getString(R.string.str_domain);
		String comURL = "http://"+str_website+"/";
		// Uses the ftype field, not a parameter; q and city must already be encoded.
		if(ftype>0){
			comURL += "search.jsp?run=getSize&q="+q+"&ftype="+ftype+"&city="+city;
		}else{
			comURL += "search.jsp?run=getSize&q="+q+"&city="+city;
		}
		try{
			URL url = new URL(comURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			con.setDoOutput(true);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is, "utf-8"));
			String tmp = null;
			while ((tmp = br.readLine()) != null) {
				strXML += tmp;
			 }
			br.close();
			int size_f=strXML.indexOf("<numtuans>");
			int size_t=strXML.indexOf("</numtuans>");
			// The +10 skips the opening numtuans tag. A network failure, missing tag or non-number
			// is swallowed and leaves size 0, so the result is 0 pages.
			size=Integer.valueOf(strXML.substring(size_f+10, size_t));
		}catch(Exception e){
			
		}
		// Ceiling division by count: 12 deals give 3 pages, 10 give 2 and 3 give 1.
		int pageNum = 0;
		if (size <= 0) {
			pageNum=0;
		} else if (size < count) {
			pageNum=1;
		} else if ((size % count) == 0) {
			pageNum=size / count;
		} else {
			pageNum=(size-(size % count))/ count + 1;
		}
		return pageNum;
	}
	
	
	/**
	 * Fetches one page of deals; start is one-based and type is the category, with 0 for none.
	 */
	private List<String[]> getTuanList(String q,String city,int start,int pageSize,int type) {
		String strXML="";
		List<String[]> list = new ArrayList<String[]>();
		List<String[]> TL = new ArrayList<String[]>();
		String str_website=getResources().getString(R.string.str_domain);
		String comURL = "http://"+str_website;
		if(type>0){
			comURL += "/search.jsp?run=do&q="+q+"&ftype="+type+"&start="+start+"&pageSize="+pageSize+"&city="+city;
		}else{
			comURL += "/search.jsp?run=do&q="+q+"&start="+start+"&pageSize="+pageSize+"&city="+city;
		}
		try{
			HttpURLConnection con = (HttpURLConnection) new URL(comURL).openConnection();
			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is, "utf-8"));
			String tmp = null;
			while ((tmp = br.readLine()) != null) {
				strXML += tmp;
			}
			br.close();
			// Piece 0 is the text before the first entry tag and is skipped; each later piece
			// holds one deal.
			String[] entryList = strXML.split("<entry>");
			int entrylen=entryList.length;
			if(entrylen>1){
				for(int l=1;l<entryList.length;l++){
					// Each added offset is the length of the opening tag (10 for sitename, 9 for
					// itemimg, 11 for itemprice, 6 for fend); a missing tag makes indexOf return
					// -1 and substring throw.
					int sitename_f=entryList[l].indexOf("<sitename>");
					int sitename_t=entryList[l].indexOf("</sitename>");
					String sitename=entryList[l].substring(sitename_f+10, sitename_t);
					
					int iteminfo_f=entryList[l].indexOf("<iteminfo>");
					int iteminfo_t=entryList[l].indexOf("</iteminfo>");
					String iteminfo=entryList[l].substring(iteminfo_f+10, iteminfo_t);

					int itemimg_f=entryList[l].indexOf("<itemimg>");
					int itemimg_t=entryList[l].indexOf("</itemimg>");
					String itemimg=entryList[l].substring(itemimg_f+9, itemimg_t);
					
					int itemurl_f=entryList[l].indexOf("<itemurl>");
					int itemurl_e=entryList[l].indexOf("</itemurl>");
					String itemurl=entryList[l].substring(itemurl_f+9, itemurl_e);
					
					int siteurl_f=entryList[l].indexOf("<siteurl>");
					int siteurl_e=entryList[l].indexOf("</siteurl>");
					String siteurl=entryList[l].substring(siteurl_f+9, siteurl_e);

					int fprice_f=entryList[l].indexOf("<itemprice>");
					int fprice_e=entryList[l].indexOf("</itemprice>");
					String fprice=entryList[l].substring(fprice_f+11, fprice_e);
					
					int forder_f=entryList[l].indexOf("<itemorder>");
					int forder_e=entryList[l].indexOf("</itemorder>");
					String forder=entryList[l].substring(forder_f+11, forder_e);

					int frebate_f=entryList[l].indexOf("<frebate>");
					int frebate_e=entryList[l].indexOf("</frebate>");
					String frebate=entryList[l].substring(frebate_f+9, frebate_e);

					int fend_f=entryList[l].indexOf("<fend>");
					int fend_e=entryList[l].indexOf("</fend>");
					String fend=entryList[l].substring(fend_f+6, fend_e);
					
					int faddress_f=entryList[l].indexOf("<faddress>");
					int faddress_e=entryList[l].indexOf("</faddress>");
					String faddress=entryList[l].substring(faddress_f+10,faddress_e);
					
					// pageView and the row click handler rely on this slot order.
					String[] tlinfo=new String[10];
					tlinfo[0]=sitename;
					tlinfo[1]=iteminfo;
					tlinfo[2]=itemimg;
					tlinfo[3]=itemurl;
					tlinfo[4]=siteurl;
					tlinfo[5]=fprice;
					tlinfo[6]=forder;
					tlinfo[7]=frebate;
					tlinfo[8]=fend;
					tlinfo[9]=faddress;
					TL.add(tlinfo);
				}
			}
			return TL;
		}catch(Exception e){
			
		}
		// Any failure in the request or in parsing returns an empty list, not a partial list.
		return list;
	}
	/**
	 * Lists regions with deal counts for the query and category, from text where each faddress
	 * element reads a name, a comma and a count.
	 */
	private List<String[]> getTuanSiteList(String q) {
		String strXML="";
		List<String[]> list = new ArrayList<String[]>();
		List<String[]> SL = new ArrayList<String[]>();
		String str_website=getResources().getString(R.string.str_domain);
		String comURL = "http://"+str_website;
		if(ftype>0){
			comURL += "/taginfo.jsp?run=do&tag=faddress&q="+q+"&ftype="+ftype;
		}else{
			comURL += "/taginfo.jsp?run=do&tag=faddress&q="+q;
		}
		try{
			HttpURLConnection con = (HttpURLConnection) new URL(comURL).openConnection();
			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is, "utf-8"));
			String tmp = null;
			while ((tmp = br.readLine()) != null) {
				strXML += tmp;
			 }
			br.close();
			// Piece 0 comes before the first tag and is skipped.
			String[] entryList = strXML.split("<faddress>");
			int entrylen=entryList.length;
			if(entrylen>1){
				for(int l=1;l<entryList.length;l++){
					int faddress_t=entryList[l].indexOf("</faddress>");
					String taginfo=entryList[l].substring(0, faddress_t);//浙江,24
					// Everything after the first comma becomes the count, which the city dialog
					// parses with Integer.valueOf.
					int tagi=taginfo.indexOf(",");
					String faddress=taginfo.substring(0, tagi);
					String tuancount=taginfo.substring(tagi+1);
					String[] slinfo=new String[2];
					slinfo[0]=faddress;
					slinfo[1]=tuancount;
					SL.add(slinfo);
				}
			}
			return SL;
		}catch(Exception e){
			
		}
		return list;
	}

	/**
	 * Adapter whose rows each show one ImageAndText; getView reuses recycled row views.
	 */
	public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
		
		private ListView listView;
		
		private AsyncImageLoader imageLoader;

		public ImageAndTextListAdapter(Activity activity,
				List<ImageAndText> imageAndTexts, ListView listView) {
			super(activity, 0, imageAndTexts);
			this.listView = listView;
			// Each adapter gets its own loader, and pageView makes a new adapter for every page.
			imageLoader = new AsyncImageLoader();
		}
		@Override  
        public long getItemId(int position) {  
			// The id is just the position.
			return position;  
        }  

		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = (Activity) getContext();

			View rowView = convertView;
			ViewCache viewCache;

			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(
						R.layout.image_and_text_row, null);
				// The ViewCache is kept as the row's tag, so a recycled row reuses it instead of
				// looking its views up again.
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) rowView.getTag();
			}

			ImageAndText imageAndText = getItem(position);
			String imageUrl = imageAndText.getImageUrl();
			final ImageView imageView = viewCache.getImageView();
			// The image view is tagged with this row's image URL before the load starts.
			imageView.setTag(imageUrl);
			imageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					imageView.setImageDrawable(imageDrawable);
				}
			});
			
			TextView iteminfoView=viewCache.getIteminfoView();
			iteminfoView.setText(imageAndText.getIteminfo());
			
			TextView sitenameView=viewCache.getSitenameView();
			// The site name is shown with the address in square brackets.
			sitenameView.setText(imageAndText.getSitename()+"["+imageAndText.getFaddress()+"]");
			
			TextView delaytimeView=viewCache.getDelaytimeView();
			delaytimeView.setText(imageAndText.getDelaytime());

			TextView fpriceView=viewCache.getFpriceView();
			fpriceView.setText(imageAndText.getFprice());
			
			TextView frebateView=viewCache.getFrebateView();
			frebateView.setText(imageAndText.getFrebate());
			
			return rowView;
		}

	}

}
