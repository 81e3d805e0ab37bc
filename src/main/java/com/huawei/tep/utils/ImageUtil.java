/*
 * Decodes a Bitmap from a file path and hands bitmaps to an ImageDecorator.
 */
package com.huawei.tep.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.tep.component.image.ImageDecorator;

import java.io.File;

/**
 * 图片工具类
 */
public class ImageUtil {

    /**
     * 从文件解码图片，文件不存在或无法解码时返回null
     */
    public static Bitmap getBitmapFromFile(String path) {
        // Checks for a regular file first, so a missing path or a directory returns null without
        // decoding.
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decorateBitmap(Bitmap bitmap, ImageDecorator decorator) {
        return decorator.decorate(bitmap);
    }
}
