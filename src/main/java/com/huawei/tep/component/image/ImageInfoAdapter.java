/*
 * Gives IImageInfo neutral defaults, so subclasses override only what they need. With no ID,
 * nothing is cached and nothing is loaded. Resource ID 0 and a null decorator fall through to a
 * plain image. The callback defaults to one ImageViewCallBack shared by every instance.
 */
package com.huawei.tep.component.image;

import android.graphics.Bitmap;

/**
 * IImageInfo适配类，IImageInfo方法提供默认实现
 */
class ImageInfoAdapter implements IImageInfo {

    /**
     * One static instance serves every adapter that never calls setCallBack.
     */
    static ImageViewCallBack DEFAULT_CALLBACK = new  ImageViewCallBack();

    protected IImageCallBack mCallBack = DEFAULT_CALLBACK;

    public ImageInfoAdapter(){
    }

    @Override
    public String getImageID() {
        return null;
    }

    @Override
    public int getDefaultResourceID() {
        // Zero means there is no default image; ImageViewCallBack then leaves the view unchanged.
        return 0;
    }

    @Override
    public Bitmap readFromCache() {
        return null;
    }

    @Override
    public void writeToCache(Bitmap bitmap) {
    }

    @Override
    public Bitmap loadBitmap() {
        return null;
    }

    @Override
    public ImageDecorator getDecorator() {
        return null;
    }

    @Override
    public IImageCallBack getCallback() {
        return mCallBack;
    }

    /**
     * 设置回调类
     * 
     * @param callBack 回调类实例
     */
    public void setCallBack(IImageCallBack callBack) {
        mCallBack = callBack;
    }

    public String getFileName() {    
        return null;
    }

    public String getUrl() {
        return null;
    }

}
