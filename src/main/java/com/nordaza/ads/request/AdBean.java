/*
 * Holds one parsed ad's creative, timing and tracking data as public fields, which
 * JsonAdResponse.parseJson fills. The list fields start empty rather than null, and the parser
 * replaces them with the lists it builds.
 */
package com.nordaza.ads.request;

import java.util.ArrayList;
import java.util.List;

public class AdBean extends AdItem{
	/**
	 * Filled from the response key resource; a missing key gives an empty string.
	 */
	public String resourceUrl;
	 /** sdk的展示控制类型 */
	public int controlType;
	//* 落地页跳转地址
	public String deepUrl ;
	/** 广告素材刷新间隔 */
	public int refreshInterval; 
	/** 广告素材展示时长 */
	public int showDuration; 
	/** 跳过时间 */
	public int skipSeconds;
	/** 广告素材过期时间 */
	public int expireTime;
	/** Action 快报的链接地址*/
	public List<String> actionUrls = new ArrayList<String>();   
	/** 曝光快报的链接地址*/
	public List<String> exposureUrls = new ArrayList<String>();
	/** 点击快报的链接地址*/
	public List<String> clickUrls = new ArrayList<String>(); 
	/** 广告图片地址 */
	public List<String> imageUrls = new ArrayList<String>();  
	/** Logo 的展示位置 */
	public int logoPosition = 0;
	/**广告展示的Logo图片*/
	public String logoUrl;
	/**
	 * Filled from the keys title, desc, icon and button; a missing key gives an empty string.
	 */
	public String title;
	public String description;
	public String icon;
	public String buttonText;
	/**广告的视频内容*/
	public List<ResourceInfo> videos = new ArrayList<ResourceInfo>();	
	
	/** 广告素材的获取时刻*/
	public long fetchTime;
}
