/*
 * Callbacks a page-curl component uses to report that a curl starts, that its animation begins, or
 * that the current page index changes or steps by one.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

public interface CurlPageListener {

    public void onCurlPageStartCurl (int direction, int curlIndex);

    public void onCurlPageChanged (int index);
    
    public void onCurlPageStartCurlAnimation (int curlPageLayoutIndex);

    public void onCurlPageIndexMinus();

    public void onCurlPageIndexPlus();
}
