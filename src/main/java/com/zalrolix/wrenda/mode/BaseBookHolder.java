/*
 * Holds one PhotoBook for subclasses and maps internal page indexes onto its full page list.
 */
package com.zalrolix.wrenda.mode;

/**
 * 此类主要作用是将一个PhotoBook对象持有
 */
class BaseBookHolder {
    // 定义输出日志是使用的TAG
    private static final String TAG = BaseBookHolder.class.getSimpleName();

    // 传过来的photoBook
    protected PhotoBook pageBook;

    /**
     * 此类的构造方法，传过来一个photoBook作为参数
     */
    public BaseBookHolder(PhotoBook book) {
        super();
        pageBook = book;
    }

    /**
     * 获取所有WDpage中的某一页
     * @param i 当前的index值
     * @return 当前index值对应的wdpage对象
     */
    public WDPage getInternalPage(int i) {
        // Index 0 maps to the third entry of getAllPages, skipping the first two; an index past
        // the end throws from ArrayList.get.
        return pageBook.getAllPages().get(i + 2);
    }
}
