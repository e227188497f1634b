package com.nordaza.ads.request;

/**
 * 资源文件的信息
 *
 */
public class ResourceInfo {

  /**
   * 下载存放到本地的路径
   */
  public String path;

  public String url;

  /**
   * 资源大小 B
   */
  public int size;



}
