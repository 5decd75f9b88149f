/*
 * Caches the child views of one list row: it holds the row's root view, and the first call to each
 * getter looks the child up by id and stores it, so later calls for that row skip the search. The
 * getters can be called in any order, and each field stays null until its own getter runs.
 */
package com.velnovex.cn360;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
	/**
	 * Root that every lookup searches; the cached children belong to this view only.
	 */
	private View baseView;
	private TextView sitenameView;
	private TextView delaytimeView;
	private TextView fpriceView;
	private TextView frebateView; 
	private TextView iteminfoView;
	private TextView forderView;
	private ImageView imageView;
	/**
	 * 构造函数
	 * 
	 * @param baseView
	 */
	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	/**
	 * 功能：优惠券描述
	 * @return
	 */
	public TextView getIteminfoView() {
		// If findViewById finds nothing, the field stays null and the lookup runs again on the
		// next call.
		if (iteminfoView == null)
			iteminfoView = (TextView) baseView.findViewById(R.id.iteminfo);
		return iteminfoView;
	}

	/**
	 * 功能：站点名称
	 * @return
	 */
	public TextView getSitenameView() {
		if (sitenameView == null)
			sitenameView = (TextView) baseView.findViewById(R.id.sname);
		return sitenameView;
	}

	/**
	 * 功能：还剩多少天
	 * @return
	 */
	public TextView getDelaytimeView() {
		if (delaytimeView == null)
			delaytimeView = (TextView) baseView.findViewById(R.id.delaytime);
		return delaytimeView;

	}

	/**
	 * 功能：购买价格
	 * @return
	 */
	public TextView getFpriceView() {
		if (fpriceView == null)
			fpriceView = (TextView) baseView.findViewById(R.id.fprice);
		return fpriceView;

	}
	
	/**
	 * 功能：优惠额
	 * @return
	 */
	public TextView getFrebateView() {
		if (frebateView == null)
			frebateView = (TextView) baseView.findViewById(R.id.frebate);
		return frebateView;

	}
	
	public TextView getForderView() {
		if (forderView == null)
			forderView = (TextView) baseView.findViewById(R.id.forder);
		return forderView;

	}
	
	/**
	 * Looks up id itemimage, which is a different id from itemimg.
	 */
	public ImageView getImageView() {
		if(imageView == null)
			imageView = (ImageView) baseView.findViewById(R.id.itemimage);
		return imageView;
	}

}
