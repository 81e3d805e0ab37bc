/*
 * Draws into an ImageView. A loaded bitmap goes through the info's decorator when one is given.
 * The default image comes from the info's resource ID.
 */
package com.huawei.tep.component.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.huawei.tep.utils.ImageUtil;

/**
 *对ImageView操作的回调类
 */
public class ImageViewCallBack implements IImageCallBack {

    @Override
    public void showImage(Object widget, IImageInfo imageInfo, Bitmap bitmap) {
        // A null bitmap, such as from a failed load, leaves whatever image is showing, usually the
        // default.
        if (bitmap != null) {
            ImageDecorator decorator = imageInfo.getDecorator();
            Bitmap image = (decorator == null) ? bitmap : ImageUtil.decorateBitmap(bitmap, decorator);
            // The widget must be an ImageView, or the cast throws ClassCastException.
            ImageView imageView = (ImageView)widget;
            imageView.setImageBitmap(image);
        }
    }

    @Override
    public void showDefaultImage(Object widget, IImageInfo imageInfo) {
        // Resource ID 0 means no default, so the view keeps its current content.
        if (imageInfo.getDefaultResourceID() != 0) {
            ImageView imageView = (ImageView)widget;
            imageView.setImageResource(imageInfo.getDefaultResourceID());
        }
    }

}
