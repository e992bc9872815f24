/*
 * Relative layout that inflates the delete-image item layout into itself and takes every click on
 * its area. The Context constructor does this setup through initView, while the XML constructors
 * call only super.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrolix.wrendait.R;

public class WDDeleteImageView extends RelativeLayout {
    public WDDeleteImageView(Context context) {
        super(context);
        initView(context);
    }

    public WDDeleteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WDDeleteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, inflate returns this view itself, so the layout params and
        // the click listener below apply to this view.
        RelativeLayout parent = (RelativeLayout) inflater.inflate(R.layout.item_delete_image, this, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        parent.setLayoutParams(params);

        // consume clicks so they do not reach views underneath
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
