/*
 * Static helpers shared by the app's screens: they size and assemble photo-book page thumbnails,
 * build non-interactive page previews, route to the cart or the upload screen, scroll lists, parse
 * server timestamps, draw text and foil bitmaps, and show the foil-cover warning dialog. Each
 * page-geometry method first calls updateBGValue on the DimensionHelper singleton and only then
 * reads ratios and drawable ids from it, so that shared state matches the book passed in. Widths
 * become content widths by removing ArrangePageAdapter's spine gap and left margin, and heights
 * come from the page ratio. The browser Accept header and user agent live in static fields that
 * are filled lazily from SecurePreferenceManager.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.EmojiUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.NetworkUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.myprojects.InterceptorEventFrameLayout;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class AppUtils {

	private static final String logTag = AppUtils.class.getSimpleName();

    /**
     * Forwards to StorageUtils; the other deprecated members below delegate to the common library
     * in the same way.
     */
    @Deprecated
	public static File getExternalCacheDir(final Context context) {
		return StorageUtils.getExternalCacheDir(context);
    }

	/**
	 * In-memory copies of the stored browser values. While one is null or empty, its getter goes
	 * back to the preference store on every call.
	 */
	private static String cachedAcceptHeader = null;
	private static String cachedUserAgent = null;

	private AppUtils() {
	}

	/**
	 * Returns the cached Accept header and reads key acceptHeader from SecurePreferenceManager
	 * when the cache is null or empty. It returns null if nothing is stored.
	 */
	public static String getBrowserInfoAcceptHeader() {
		if (cachedAcceptHeader == null || cachedAcceptHeader.isEmpty()) {
    		cachedAcceptHeader = SecurePreferenceManager.instance().getString("acceptHeader", null);
    	}

		return cachedAcceptHeader;
	}

	/**
	 * Replaces only the in-memory value and writes nothing to the preference store, so a new
	 * process loads the stored value again.
	 */
	public static void setBrowserInfoAcceptHeader(String cachedAcceptHeader) {
		AppUtils.cachedAcceptHeader = cachedAcceptHeader;
	}

	/**
	 * Uses the same lazy load as the Accept header, with key userAgent.
	 */
	public static String getBrowserInfoUserAgent() {
		if (cachedUserAgent == null || cachedUserAgent.isEmpty()) {
    		cachedUserAgent = SecurePreferenceManager.instance().getString("userAgent", null);
    	}

		return cachedUserAgent;
	}

	public static void setBrowserInfoUserAgent(String cachedUserAgent) {
		AppUtils.cachedUserAgent = cachedUserAgent;
	}

	/**
	 * Compares two version strings as floats and returns 1 if the first is greater, -1 if it is
	 * smaller, and 0 if they are equal or either one fails to parse. Because the comparison is
	 * numeric, "1.10" equals "1.1" and "1.10" is less than "1.9". A null argument makes parseFloat
	 * throw NullPointerException, which is not caught here, so callers must pass non-null strings.
	 */
	public static int compareBookVersion(String oldData,String lastData){
		int result = 0;
		try{
			float oldversion = Float.parseFloat(oldData);
			float lastversion = Float.parseFloat(lastData);
			if(Float.compare(oldversion, lastversion)>0){
				result = 1;
			}else if(Float.compare(oldversion, lastversion)<0){
				result = -1;
			}
		}catch (NumberFormatException e){
			e.printStackTrace();
		}
		return result;
	}

    @Deprecated
    public static String removeEmoji(String source){
        return EmojiUtils.removeEmoji(source);
	}

    /**
     * filter base on codePoint
     */
    @Deprecated
    public static String filterBaseOnCodePoint(final String source, final String leftMarks, final String rightMarks, final ArrayList<HashMap<String, Integer>> unicodePairs) {
        return EmojiUtils.filterBaseOnCodePoint(source, leftMarks, rightMarks, unicodePairs);
    }

    /**
     * remove character
     */
    @Deprecated
	public static String removeIllegalCharactor(String str) {
	    return EmojiUtils.removeIllegalCharactor(str);
	}


    /**
     * bookHeight = bookWidth*caculateRatio + themeHeight;
     */
	private static float getCurrentBookPageRatio2(String bid){

		return DimensionHelper.getInstance().getCurrentBookPageRatio();
	}

	/**
	 * Updates DimensionHelper for this book, then returns the content width. For baseSize 400,
	 * with a spine gap of 20 and a left margin of 10, it returns 370.
	 */
	public static int caculatePageViewWidth(boolean isSquare,int baseSize,String bid){
		DimensionHelper.getInstance().updateBGValue(isSquare, baseSize,bid);
		return baseSize - ArrangePageAdapter.spineCoverGap - ArrangePageAdapter.spineMarginLeftA;
	}

	/**
	 * Calls updateBGValue before reading the ratio so the ratio belongs to this book. The result
	 * is truncated, so width 370 at ratio 0.75 gives 277.
	 */
	public static int caculatePageViewHeight(boolean isSquare,int baseSize,int pageViewWidth,String bid){

		DimensionHelper.getInstance().updateBGValue(isSquare, baseSize,bid);

		return (int)(pageViewWidth*getCurrentBookPageRatio2(bid));
	}

	/**
	 * Wraps pageframeview in a new frame. The frame holds a stretched cover background of width by
	 * height at the top left, then the page inset by the spine gap on the left and pageMarginTopA
	 * on top. When shownormal is true it also adds a cover overlay that reuses the page's layout
	 * params, so it covers the page exactly. The inner size comes out as contentWidth by pageRatio
	 * times contentWidth, because the outer height adds pageMarginTopA and spineMarginRightA and
	 * the inset removes them again. A null book is treated as not square.
	 */
	public static View getPageViewFrontView(Context context, WDOrder.PurchasedBook oldphotobook,View pageframeview, int width,boolean shownormal,String bid){

		boolean isSquare = (oldphotobook != null && oldphotobook.isSquare());
		DimensionHelper.getInstance().updateBGValue(isSquare, width,bid);

		float pageRatio = DimensionHelper.getInstance().getPageRatio(oldphotobook);

		int contentWidth = width - ArrangePageAdapter.spineCoverGap - ArrangePageAdapter.spineMarginLeftA;

		int height = (int) (pageRatio * contentWidth + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA);

		int paddleft = ArrangePageAdapter.spineCoverGap;
		int paddtop = ArrangePageAdapter.pageMarginTopA;
		int paddright = ArrangePageAdapter.spineMarginLeftA;
		int paddbottom = ArrangePageAdapter.spineMarginRightA;

		InterceptorEventFrameLayout container = new InterceptorEventFrameLayout(context);
		//add cover_bg
		ImageView bgiv = new ImageView(context);
		// This id is how updatePageViewParam finds and resizes the background later.
		bgiv.setId(R.id.bg_cover);
		bgiv.setScaleType(ImageView.ScaleType.FIT_XY);
		bgiv.setImageResource(DimensionHelper.getInstance().getDrawableID(context,"page_cover_front_bg",width,isSquare));
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width,height);
		fl.gravity = (Gravity.TOP|Gravity.LEFT);
		bgiv.setLayoutParams(fl);
		container.addView(bgiv);

		//add pageView and mask
		FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(width-paddleft-paddright,height-paddtop-paddbottom);
		resultParams.gravity =  (Gravity.TOP|Gravity.LEFT);
		resultParams.leftMargin = paddleft ;
		resultParams.topMargin =  paddtop;
		// pageframeview must not already have a parent, because addView throws
		// IllegalStateException for a child attached elsewhere.
		container.addView(pageframeview,resultParams);
		if(shownormal){
			//add cover layer
			ImageView maskiv = new ImageView(context);
			CommonUtils.setBackgroundResource(context,maskiv,DimensionHelper.getInstance().getDrawableID(context,"page_cover_front",width,isSquare));
			container.addView(maskiv,resultParams);
		}
		return container;
	}

	/**
	 * Resizes an existing page view in place with the same geometry as getPageViewFrontView.
	 * pageView must contain an ImageView with id bg_cover and an ImageView with id
	 * page_view_thumbnail whose params are MarginLayoutParams. psp must not be null, because
	 * isSquare is called on it directly.
	 */
	public static void updatePageViewParam(WDOrder.PurchasedBook psp, ViewGroup pageView,int baseWidth,String bid) {
		DimensionHelper.getInstance().updateBGValue(psp.isSquare(), baseWidth,bid);

		ImageView bgview = (ImageView)pageView.findViewById(R.id.bg_cover);
		float pageRatio = DimensionHelper.getInstance().getPageRatio(psp);
		int contentWidth = baseWidth - ArrangePageAdapter.spineCoverGap - ArrangePageAdapter.spineMarginLeftA;
		float caculateHeigth = contentWidth * pageRatio;
		int height = (int) (caculateHeigth + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA);

		int paddleft = ArrangePageAdapter.spineCoverGap;
		int paddtop = ArrangePageAdapter.pageMarginTopA;
		int paddright = ArrangePageAdapter.spineMarginLeftA;
		int paddbottom = ArrangePageAdapter.spineMarginRightA;

		ViewGroup.LayoutParams params2 = bgview.getLayoutParams();
		params2.width = baseWidth;
		params2.height= height;
		bgview.setLayoutParams(params2);

		ImageView pageview = (ImageView)pageView.findViewById(R.id.page_view_thumbnail);
		ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) pageview.getLayoutParams();
		params3.width = contentWidth;
		// The thumbnail height is truncated from the same unrounded float that the outer height
		// adds its margins to.
		params3.height = (int) caculateHeigth;
		params3.leftMargin = paddleft ;
		params3.topMargin =  paddtop;
		pageview.setLayoutParams(params3);
	}

	/**
	 * Builds the same layout as the other overload but centres the page content within fullwidth.
	 * For fullwidth 500 and contentWidth 370, the page sits 65 pixels from the left. With a spine
	 * gap of 20 the background sits 45 pixels in, so its spine edge keeps the same distance to the
	 * left of the page.
	 */
	public static View getPageViewFrontView(Context context, WDOrder.PurchasedBook oldphotobook,View pageframeview, int width,int fullwidth,boolean shownormal,String bid){
		boolean isSquare = (oldphotobook != null && oldphotobook.isSquare());
		DimensionHelper.getInstance().updateBGValue(isSquare, width,bid);

		float pageRatio = DimensionHelper.getInstance().getPageRatio(oldphotobook);

		int contentWidth = width - ArrangePageAdapter.spineCoverGap - ArrangePageAdapter.spineMarginLeftA;

		int height = (int) (pageRatio * contentWidth + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA);

		int paddleft = ArrangePageAdapter.spineCoverGap;
		int paddtop = ArrangePageAdapter.pageMarginTopA;
		int paddright = ArrangePageAdapter.spineMarginLeftA;
		int paddbottom = ArrangePageAdapter.spineMarginRightA;
		int alignleftmargin = (int)((fullwidth-contentWidth)*0.5f);
		InterceptorEventFrameLayout container = new InterceptorEventFrameLayout(context);
		//add cover_bg
		ImageView bgiv = new ImageView(context);
		bgiv.setId(R.id.bg_cover);
		bgiv.setScaleType(ImageView.ScaleType.FIT_XY);
		bgiv.setImageResource(DimensionHelper.getInstance().getDrawableID(context,"page_cover_front_bg",width,isSquare));
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width,height);
		fl.gravity = (Gravity.TOP|Gravity.LEFT);
        fl.leftMargin = alignleftmargin -paddleft;
		bgiv.setLayoutParams(fl);
		container.addView(bgiv);


		//add pageView and mask
		FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(width-paddleft-paddright,height-paddtop-paddbottom);
		resultParams.gravity =  (Gravity.TOP|Gravity.LEFT);
		resultParams.leftMargin = alignleftmargin ;
		resultParams.topMargin =  paddtop;
		container.addView(pageframeview,resultParams);
		if(shownormal){
			//add cover layer
			ImageView maskiv = new ImageView(context);
			CommonUtils.setBackgroundResource(context,maskiv,DimensionHelper.getInstance().getDrawableID(context,"page_cover_front",width,isSquare));
			container.addView(maskiv,resultParams);
		}
		return container;
	}


	/**
	 * Builds a 300 by 300 dp preview of page with clicks, touch and the add control turned off, so
	 * it only displays. It returns null when page is null or getPageView returns null. The pixel
	 * sizes are converted with the app's last instance, not the given context.
	 */
	public static WDPageView getPageViewByWDPage(Context context, WDPage page, WDPageView.ImageLoadingListener imageLoadingListener) {
		WDPageView tempPageView = null;
		if (page != null) {
			tempPageView = page.getPageView(context,
					CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300),
					CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300),
					imageLoadingListener);
			if (tempPageView != null) {
				tempPageView.setClickable(false);
				tempPageView.setEnabled(false);
				tempPageView.enableTouch(false);
				tempPageView.enableShowAdd(false);
				tempPageView.refresh();
			}
		}

		return tempPageView;
	}

    /**
     * Works like getPageViewByWDPage, except that its display options hide the page foreground.
     */
    public static WDPageView getPageViewByWDPageForPCU(Context context, WDPage page, WDPageView.ImageLoadingListener imageLoadingListener) {
        WDPageView tempPageView = null;
        if (page != null) {
            int width = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            int height = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);

            WDPageView.DisplayOptions displayOptions = new WDPageView.DisplayOptions();
            displayOptions.setNeedShowForeground(false);

            tempPageView = page.getPageView(context,
                    width,
                    height,
                    imageLoadingListener,
                    displayOptions
                    );
            if (tempPageView != null) {
                tempPageView.setClickable(false);
                tempPageView.setEnabled(false);
                tempPageView.enableTouch(false);
                tempPageView.enableShowAdd(false);
                tempPageView.refresh();
            }
        }

        return tempPageView;
    }

	/**
	 * While OrderManager reports uploads still running, the upload progress screen opens with a
	 * fade. The cart opens, sliding in from the right, only once all uploads are done.
	 */
	public static void jumpToShoppingCart(AppCompatActivity activity) {
		if(!OrderManager.getInstance().isUploadAllDone()) {
			Intent intent = new Intent();
			intent.setClass(activity, FBYUploadingProgressActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, ShoppingCartActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	/**
	 * Smoothly scrolls the list so position sits at the top, then snaps to it with setSelection
	 * once scrolling stops. It returns -1 without scrolling when the child at position is visible
	 * and either already at top 0 or below the top while the list cannot scroll further down.
	 * Otherwise it returns position. Any current scroll listener is replaced by a temporary one,
	 * and the caller's listener is put back afterwards if it is not null. Both Handlers bind to
	 * the calling thread's Looper, so this must run on the UI thread.
	 */
	public static int smoothScrollToPositionFromTop(final AbsListView view, final int position, final AbsListView.OnScrollListener onScrollListener) {
		View childAtPosition = CommonUtils.getChildAtPosition(view, position);
		// Scrolling is needed when the child is not laid out, sits above the top, or sits below
		// the top while more content remains below.
		if(childAtPosition == null || childAtPosition.getTop() != 0 && (childAtPosition.getTop() <= 0 || view.canScrollVertically(1))) {
			view.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					if(scrollState == SCROLL_STATE_IDLE) {
						// The temporary listener removes itself first so later idle events do not
						// repeat the restore. The restore runs in a posted task, after the current
						// callback returns.
						absListView.setOnScrollListener(null);
						(new Handler()).post(new Runnable() {
							@Override
							public void run() {
								if (null != onScrollListener) {
									absListView.setOnScrollListener(onScrollListener);
								}

								// Position 0 is left as the smooth scroll placed it, with no
								// setSelection call.
								if(position > 0) {
									Logger.d("rotate_restore", "smoothScrollToPositionFromTop--->setSelection " +
											"position = " + position);
									absListView.setSelection(position);
								}
							}
						});
					}

				}

				@Override
				public void onScroll(AbsListView absListView, int i, int i1, int i2) {

				}
			});
			(new Handler()).post(new Runnable() {
				@Override
				public void run() {
					Logger.d("rotate_restore", "smoothScrollToPositionFromTop--->position = " + position);
					view.smoothScrollToPositionFromTop(position, 0);
				}
			});
		} else {
			Logger.d("rotate_restore", "smoothScrollToPositionFromTop--->return!");
			return -1;
		}

		return position;
	}

	/**
	 * Finds the private NumberPicker field mSelectionDivider by reflection and sets it to a
	 * ColorDrawable of spinner_focus. If no field has that name, the loop ends with no change. An
	 * access failure is only printed.
	 */
	public static void setNumberPickerDividerColor(NumberPicker picker, Context context) {
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.spinner_focus));
				try {
					pf.set(picker, colorDrawable);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	}


	/**
	 * Returns the negated screen x of the view when the view starts right of the screen's left
	 * edge, and 0 otherwise; below API 24 it always returns 0. A view at x 120 gives -120.
	 */
	public static int getViewLocation(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return 0;
		}

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		if (location[0] > 0) {
			return location[0] * -1;
		} else {
			return 0;
		}
	}


	/**
	 * Parses newDate with format in the default locale, reading it as UTC, and returns epoch
	 * milliseconds. It returns 0 when parsing throws anything, including for null input. AM/PM
	 * markers in the input must match the device locale.
	 */
	private static long parseDateToMillis(String newDate, String format) {
		long createdTimestamp = 0;
		DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = dateFormat.parse(newDate);
			createdTimestamp = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return createdTimestamp;
	}

	/**
	 * this method is to get timestamp with different format
	 */
	public static long getFormatDateTimeStamp(String createdAtSuper) {
		// The formats are tried in order until one parses to a positive timestamp.
		// parseDateToMillis returns 0 on failure, so an input that is exactly the epoch or earlier
		// also counts as a failure. The input is then handed to the next format, and 0 comes back
		// if every format fails. Because SimpleDateFormat.parse needs only a leading match, the
		// more specific patterns are tried before the shorter ones they begin with. For example,
		// a string with a trailing zone matches "yyyy-MM-dd HH:mm:ss Z" only if a space comes
		// before the zone.
		long createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd hh:mm:ss a Z");
		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd hh:mm:ss a");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd HH:mm:ss a Z");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd HH:mm:ss a");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd HH:mm:ss Z");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd HH:mm:ssZ");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd HH:mm:ss");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd hh:mm:ssZ");
		}

		if (0 >= createdAt) {
			createdAt = parseDateToMillis(createdAtSuper, "yyyy-MM-dd hh:mm:ss");
		}
		return createdAt;
	}

    /**
     * 获得异常发生的位置，用于日志分析。一般是获得发生异常的类和对应的行数。
     */
    @Deprecated
	public static String getExceptionLocationInfo(Exception exception) {
		return com.alnoro.wrenda.commonlibrary.tools.support.ExceptionUtils.getExceptionLocationInfo(exception);
	}

	/**
	 * Draws str centred on a fixed 574 by 64 pixel RGB_565 bitmap filled with bgColor, using w as
	 * the text size. The centre x is 287 and the baseline sits 4 dp above the bottom. Text wider
	 * than the bitmap is clipped, and RGB_565 keeps no alpha, so a translucent bgColor loses its
	 * transparency. It returns null for null or empty str.
	 */
	public static Bitmap getFontBitmap(Context mContext, int w, String str, int bgColor, int textColor) {
		if (TextUtils.isEmpty(str)) {
			Logger.e(logTag,"getFontBitmap--->str==null!");
			return null;
		}
		int strLongPx = 574;
		int strbgHeight = 64;
		Bitmap bmp = Bitmap.createBitmap(strLongPx, strbgHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(bgColor);
		Paint textPaint = new Paint();
		textPaint.setTextSize(w);
		textPaint.setAntiAlias(true);// 去掉锯齿
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(str, strLongPx >> 1, strbgHeight - CommonUtils.dipToPixels(mContext, 4), textPaint);

		return bmp;
	}

    @Deprecated
	public static boolean optBoolean(JSONObject pBookJson, final String key, final boolean defaultValue) {
        return com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils.optBoolean(pBookJson, key, defaultValue);
    }

	@Deprecated
	public static int dipToPixels(final int dips) {
	    return com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils.dp2px(dips);
	}


	/**
	 * Returns the whole number of days between base_time and the start of the reference day. The
	 * reference day is today when settimezero is 0 and otherwise the day of settimezero. It
	 * returns -1 when base_time is 0 or parsing fails. Formatting and then parsing through dd MMMM
	 * yyyy drops the time of day in the default time zone. For base_time two days and 18 hours
	 * after that midnight, the gap is 66 hours and the result is 2. Math.abs makes earlier times
	 * count the same way.
	 */
	public static long calTimeInterval(long base_time, long settimezero) {
		if (base_time == 0) {
			return -1L;
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
		try {
			Date cur_time = new Date(base_time);
			Date reigister_time;

			if (settimezero == 0) {
				reigister_time = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
			} else {
				reigister_time = simpleDateFormat.parse(simpleDateFormat.format(new Date(settimezero)));

			}

			long daysBetween = (Math.abs(cur_time.getTime() - reigister_time.getTime()) / 1000 / 60 / 60 / 24);

			return daysBetween;
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}

	}


	/**
	 * Shows a foil warning only for a photo book with a foil cover. It returns false without a
	 * dialog when the book is missing or its cover is not foil. On the cover page the dialog
	 * offers a new cover as the positive button or a new size as the negative one; elsewhere it
	 * shows a single OK. Each button dismisses the dialog before calling the caller's listener,
	 * which may be null. Any exception inside the try, including one from the book lookup, is
	 * printed and true is still returned.
	 */
	public static boolean showFoilAlertDlg(final Activity context, final String photoBookId, final boolean isCoverPage, final DialogInterface.OnClickListener posClickListener, final DialogInterface.OnClickListener negClickListener) {
		try {
			PhotoBook curPhotoBook = PhotoBookManager.getInstance().getPhotoBook(photoBookId);
			if (curPhotoBook == null) {
				return false;
			}

			if (!curPhotoBook.isFoilCover()) {
				return false;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (isCoverPage) {
				builder.setTitle(R.string.DLG_TITLE_FOIL_ALERT)
						.setMessage(R.string.DLG_TXT_FOIL_ALERT_SELECTCOVER)
						.setPositiveButton(R.string.DLG_BTN_FOIL_SELECTNEWCOVER, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								if (null != posClickListener) {
									posClickListener.onClick(dialog, which);
								}
							}
						})
						.setNegativeButton(R.string.DLG_BTN_FOIL_SELECTNEWSIZE, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								if (null != negClickListener) {
									negClickListener.onClick(dialog, which);
								}
							}
						})
						.show();
			} else {
				builder.setTitle(R.string.DLG_TITLE_FOIL_ALERT)
						.setMessage(R.string.DLG_TXT_FOIL_ALERT_ADDMORESIZE)
						.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (null != posClickListener) {
									posClickListener.onClick(dialog, which);
								}
							}
						})
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

    @Deprecated
	public static String getDomainName(final String url) throws URISyntaxException {
        return NetworkUtils.getDomainName(url);
	}

	@Deprecated
    public static boolean isScreenLandscape(Context context) {
		return com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils.isScreenLandscape(context);
	}

	@Deprecated
	public static SizeF getRealScreenSize() {
		android.util.SizeF size = com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils.getRealScreenSize();
    	return new SizeF(size.getWidth(), size.getHeight());
    }

	@Deprecated
    public static SizeF getScreenSize() {
		android.util.Size size = com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils.getScreenSize(PurpleRainApp.getLastInstance());
		return new SizeF(size.getWidth(), size.getHeight());
    }

    /**
     * Truncates the smaller side of the real screen size to an int.
     */
    public static int getScreenShorterSideSize() {
    	SizeF size = getRealScreenSize();
    	return (int)Math.min(size.width, size.height);
    }

    /**
     * 获得底层视图在指定的祖先视图里相对的位置
     *
     * @param group 祖先视图
     * @param child 底层视图
     * @return 底层视图在指定的祖先视图里相对的位置
     */
    public static Point getLocationInAncestor(ViewGroup group, View child) {
    	if(null == group || null == child) {
    		return new Point(0, 0);
    	}

    	Rect bound = new Rect();
    	child.getDrawingRect(bound);
    	group.offsetDescendantRectToMyCoords(child, bound);

    	return new Point(bound.left, bound.top);
    }


    /**
     * 设置NumberPicker分割线颜色
     */
    @Deprecated
    public static void setDividerColor(NumberPicker numberPicker, Context context) {
        com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils.setDividerColor(numberPicker, context);
    }

    /**
     * 判断设备是否已经安装 FP 应用
     */
    @Deprecated
    public static boolean isFPInstalled(Context context) {
        return com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.isFPInstalled(context);
    }

    /**
     * 判断设备是否已经安装 FCUK 应用
     */
    @Deprecated
    public static boolean isFCUKInstalled(Context context) {
        return com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.isFCUKInstalled(context);
    }

    /**
     * 判断设备是否已经安装 PT 应用
     */
    @Deprecated
    public static boolean isPTInstalled(Context context) {
        return com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.isPTInstalled(context);
    }

    /**
     * 判断设备是否已经安装 InkUS 应用
     */
    @Deprecated
    public static boolean isInkUSInstalled(Context context) {
        return com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.isInkUSInstalled(context);
    }

    /**
     * 判断设备是否已经安装 Gift 应用
     */
    @Deprecated
    public static boolean isGiftInstalled(Context context) {
        return com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.isGiftInstalled(context);
    }

	/**
	 * Scales a copy of foilSrc to the TextView's size, sets it as the paint's tiled shader so text
	 * drawn with paint shows the foil image, then invalidates the view. It does nothing until the
	 * view has a positive width and height, so it must be called after layout.
	 */
	public static void addFoilToPaint(TextView tv,TextPaint paint,Bitmap foilSrc){

		if(tv.getWidth()>0&&tv.getHeight()>0) {
			Bitmap bp1 = Bitmap.createScaledBitmap(foilSrc,tv.getWidth(),tv.getHeight() ,false);
			paint.setShader(new BitmapShader(bp1, Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
			tv.invalidate();
		}
	}

    @Deprecated
    public static boolean isNetworkAvailable(final Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

	/**
	 * Returns a bitmap only when the drawable is a BitmapDrawable, and null for any other drawable
	 * or for none.
	 */
	public static Bitmap getImageViewBitmap(ImageView iv) {
		Bitmap bm = null;
		Drawable dw = iv.getDrawable();
		if (dw instanceof BitmapDrawable) {
			bm = ((BitmapDrawable) dw).getBitmap();
		}
		return bm;
	}

	/**
	 * Returns the text after the last colon, or null when input is null, has no colon, or ends
	 * with a colon. For "a:b:42" the result is "42".
	 */
	public static String extactItemIdFromOnline(String input){
		String result = null;
		if(input!=null&&input.contains(":")&&input.length()>input.lastIndexOf(":")+1){
			result = input.substring(input.lastIndexOf(":")+1);
		}
		return result;
	}

}
