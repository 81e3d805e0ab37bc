package com.huawei.tep.component.image;

import android.graphics.Bitmap;

/**
 * 图片信息接口。各组件开发方可以根据需要实现IImageInfo接口
 */
public interface IImageInfo {

    /**
     * 返回图片ID
     * 
     * @return 图片ID，如果返回null，不会被缓存
     */
    public String getImageID();

    /**
     * 返回默认显示图片资源id
     * 
     * @return 默认显示图片资源id
     */
    public int getDefaultResourceID();

    /**
     * 从内存缓存中读取图片
     * 
     * @return bitmap 图片
     */
    public Bitmap readFromCache();

    /**
     * 将图片写入内存缓存
     * 
     * @param bitmap 图片
     */
    public void writeToCache(Bitmap bitmap);

    /**
     * 读取图片
     * 
     * @return bitmap 图片
     */
    public Bitmap loadBitmap();

    /**
     * 返回图片装饰器
     * 
     * @return 返回图片装饰器，如果返回null，则直接显示原图
     */
    public ImageDecorator getDecorator();


    /**
     * 获取回调接口
     * 
     * @return 回调接口对象
     */
    public IImageCallBack getCallback();

    /**
     * 返回图片文件名称。
     * 
     * @return 图片文件名称，可含相对路径
     */
    public String getFileName();

    /**
     * 返回图片下载地址
     * 
     * @return 下载地址，如果返回null，则不从网络下载
     */
    public String getUrl();

}
