package com.huawei.tep.component.image;

import android.graphics.Bitmap;

/**
 * 图片装饰器，由使用方实现，在图片显示前对其加工（如圆角、边框）
 */
public interface ImageDecorator {

    /**
     * @param bitmap 原图
     * @return 装饰后显示的图片
     */
    public Bitmap decorate(Bitmap bitmap);
}
