package com.huawei.tep.component.image;

import android.graphics.Bitmap;

/**
 * 图片回调接口类
 */
public interface IImageCallBack  {

    /**
     * 显示图片
     * 
     * @param widget 显示图片的widget对象
     * @param imageInfo 图片信息
     * @param bitmap 已经解码的图片
     */
    public void showImage(Object widget, IImageInfo imageInfo, Bitmap bitmap);

    /**
     * 显示默认图片
     * 
     * @param widget 显示图片的widget对象
     * @param imageInfo 图片信息
     */
    public void showDefaultImage(Object widget, IImageInfo imageInfo);

}
