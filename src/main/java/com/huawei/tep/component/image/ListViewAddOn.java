package com.huawei.tep.component.image;

/**
 * 列表的附加接口，通常由列表的Adapter实现。列表滚动时ImageOnScrollListener设置仅从缓存加载，
 * 实现方在绑定视图时将该标志传给ImageLoader.displayImage(view, info, cacheOnly)。
 */
public interface ListViewAddOn {

    /**
     * @param cacheOnly 若为true，则仅显示缓存中的图片
     */
    public void setCacheOnly(boolean cacheOnly);
}
