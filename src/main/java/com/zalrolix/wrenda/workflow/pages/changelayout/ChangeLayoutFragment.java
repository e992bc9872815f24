package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrendait.R;

public class ChangeLayoutFragment extends ChangeLayoutBaseFragment {
    private static final String TAG7 = ChangeLayoutFragment.class.getSimpleName();

    private DeskRootView rootView;
    private PageViewFactory pageHelper;
    private int actionBarHeight = 0;

    private int pageIndex = 0;

    public ChangeLayoutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        pageHelper = PageViewFactory.instance();

        activity.setTitle(CountryLocale.getString(R.string.TXT_MENU_CHANGELAYOUT));

        rootView = (DeskRootView) inflater.inflate(R.layout.wd_changelayout_main_fragment, container, false);
        rootView.setSizeChangedObserver(new SizeChangeObserver());

        // Register the context menu for the root view
        this.registerForContextMenu(rootView);

        // The action bar height is read from the theme attribute; 0 is used when the attribute is
        // missing. The TypedArray must be recycled after use.
        TypedArray abStyledAttributes = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) abStyledAttributes.getDimension(0, 0);
        abStyledAttributes.recycle();

        // Set once at creation. After that, only SizeChangeObserver updates it.
        this.portrait = !(isLandscape());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onOrientationChanged() {

    }

    private class SizeChangeObserver implements DeskRootView.SizeChangedObserver {
        public SizeChangeObserver() {
            // NOP
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // While the flag still matches the real orientation, portrait differs from
            // isLandscape. If they become equal, the orientation has changed, so the flag is
            // updated and the change is handled.
            if (portrait != isLandscape()) {
                // set the portrait flag
                portrait = isLandscape();

                // work with the orientation event
                onOrientationChanged();
            }
        }
    }
}
