package com.transsion.aigallery.data;

/**
 * 媒体条目基类
 **/
public class MediaItemBase {}
