/*
 * Collects FormPart objects in insertion order for a multipart upload and sets the method to POST;
 * getParts returns the live list itself.
 */
package com.huawei.tep.component.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data 表单上传请求，默认方法为POST
 */
public class FormRequest extends Request {

    private List<FormPart> mParts = new ArrayList<FormPart>();

    public FormRequest() {
        setRequestMethod("POST");
    }

    public List<FormPart> getParts() {
        return mParts;
    }

    public void addPart(FormPart part) {
        mParts.add(part);
    }
}
