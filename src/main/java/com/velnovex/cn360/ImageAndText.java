/*
 * Holds eight string values that are set once by the constructor and exposed only through getters,
 * so an instance never changes after it is built.
 */
package com.velnovex.cn360;

public class ImageAndText {
	
	private String imageUrl;
	private String iteminfo;
	private String sitename;
	private String delaytime;
	private String fprice;
	private String frebate;
	private String forder;
	private String faddress;
	
	/**
	 * Arguments are stored in the order given with no checks, so null or empty strings pass
	 * straight through to the getters.
	 */
	public ImageAndText(String imageUrl, String iteminfo, String sitename, String delaytime, String fprice, String frebate, String forder, String faddress)
	
	{
		this.imageUrl = imageUrl;
		this.iteminfo = iteminfo;
		this.sitename = sitename;
		this.delaytime = delaytime;
		this.fprice = fprice;
		this.frebate = frebate;
		this.forder = forder;	
		this.faddress = faddress;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	public String getIteminfo()
	{
		return iteminfo;
	}
	public String getSitename()
	{
		return sitename;
	}
	public String getDelaytime()
	{
		return delaytime;
	}
	public String getFprice()
	{
		return fprice;
	}
	public String getFrebate()
	{
		return frebate;
	}
	public String getForder()
	{
		return forder;
	}
	public String getFaddress()
	{
		return faddress;
	}	
	
}
