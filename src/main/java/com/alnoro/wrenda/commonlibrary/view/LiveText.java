/*
 * Renders a configurable text banner from JSON. setData uses selectBanner to pick a block for the
 * device type and orientation, converts the named item into a Banner of Line entries, and rebuilds
 * one centered TextView per line. Lines whose content holds a closing tag go through
 * buildLinkText, which turns <web> and <po> tags into clickable spans that report to the
 * registered OnLinkClickListener. The last JSON and orientation are kept so that repeated
 * identical calls do nothing. BannerFonts is a static font cache that Line.getFont reads on each
 * call.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is used in order to implement live text
 * */
public class LiveText extends LinearLayout {

	/**
	 * Read when a link is tapped rather than when the text is built, so a listener set after
	 * setData still receives clicks.
	 */
	private OnLinkClickListener linkListener;
	/**
	 * Last JSON that produced views, compared by its string form to skip rebuilds; it is only
	 * updated after a Banner with lines has been found.
	 */
	private JSONObject lastData;
	private boolean lastLandscape;

	public LiveText(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setData(JSONObject jsData, String itemName, boolean isLandscape) {
		// Null data hides the view; any other data makes it visible even if no banner is found,
		// leaving earlier children in place.
		if (jsData == null) {
			setVisibility(View.GONE);
			return;
		}

		setVisibility(View.VISIBLE);

		// Two objects count as unchanged only when their serialized strings match exactly; a
		// change of orientation alone forces a rebuild.
		if (lastData != null && lastData.toString().equals(jsData.toString()) && isLandscape == lastLandscape) {
			return;
		} else {
			Banner bannerData = selectBanner(jsData, itemName, isLandscape);
			// Returning before the cache is updated lets a later call with the same data try
			// again.
			if (bannerData == null || bannerData.lines == null) {
				return;
			}
			lastData = jsData;
			lastLandscape = isLandscape;
			removeAllViews();
			// A zero top margin leaves the current top padding as it is instead of resetting it.
			if (bannerData.getTopMargin() != 0) {
				setPadding(getPaddingLeft(), dpToPx(bannerData.getTopMargin()), getPaddingRight(),
						getPaddingBottom());
			}
			if (bannerData.getBannerHeight() > 0) {
				// Needs layout params to be present, so the view must already sit in a parent
				// layout.
				getLayoutParams().height = dpToPx(bannerData.getBannerHeight());
			}
			if (!TextUtils.isEmpty(bannerData.getBackgroundColor())) {
				setBackgroundColor(parseColor(bannerData.getBackgroundColor()));
			}
			for (Line line : bannerData.lines) {
				TextView textView = new TextView(getContext());
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setClickable(true);
				// The link movement method is what lets taps on a ClickableSpan reach its onClick.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				if (line.getFont() != null) {
					textView.setTypeface(line.getFont());
				}
				if (!TextUtils.isEmpty(line.getColor())) {
					textView.setTextColor(parseColor(line.getColor()));
				}
				// Only content containing a closing-tag marker is parsed for links; anything else
				// is set as plain text.
				if (!TextUtils.isEmpty(line.getContent()) && line.getContent().contains("</")) {// hyperlink
					textView.setText(buildLinkText(line.getContent(), line.getLinkColor()));
				} else {
					textView.setText(line.getContent());
				}
				if (line.getSize() > 0) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, line.size);
				}
				if (line.getSpacing() > 0) {
					// Spacing is given in thousandths of an em, so 50 becomes 0.05f.
					textView.setLetterSpacing(line.getSpacing() * 1.0f / 1000);
				}
				if (line.getLineHeight() > 0) {
					// Line height is added as extra dp between lines with multiplier 1, so 4 adds
					// 4dp.
					textView.setLineSpacing(dpToPx(line.getLineHeight()), 1);
				}
				if (line.getTopMargin() > 0) {
					textView.setPadding(textView.getPaddingLeft(), dpToPx(line.getTopMargin()), textView.getPaddingRight(),
							textView.getPaddingBottom());
				}
				addView(textView);
			}
		}
	}

	public void setData(JSONObject jsData, String itemName) {
		setData(jsData, itemName, false);
	}

	/**
	 * A missing landscape key falls back to the portrait key; getJSONObject throws when that
	 * key is missing too, which ends in the catch with a null result.
	 */
	private Banner selectBanner(JSONObject jsData, String itemName, boolean isLandscape) {
		JSONObject result = null;
		try {
			// PAD_3x4 reads android_pad keys, PHONE_1x2 reads android_s8 keys, and any other type
			// reads android_phone keys; the landscape key adds the _l suffix.
			switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
			case PAD_3x4:
				result = jsData.optJSONObject(isLandscape ? "android_pad_l" : "android_pad");
				if (result == null) {
					result = jsData.getJSONObject("android_pad");
				}
				break;
			case PHONE_1x2:
				result = jsData.optJSONObject(isLandscape ? "android_s8_l" : "android_s8");
				if (result == null) {
					result = jsData.getJSONObject("android_s8");
				}
				break;
			default:
				result = jsData.optJSONObject(isLandscape ? "android_phone_l" : "android_phone");
				if (result == null) {
					result = jsData.getJSONObject("android_phone");
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (result != null) {
			// itemName picks the banner inside the device block; a missing item gives null from
			// optJSONObject and then null from convertFromJson.
			result = result.optJSONObject(itemName);
			return Banner.convertFromJson(result);
		} else {
			return null;
		}
	}

	/**
	 * Accepts colors with or without a leading '#', so FF3366 becomes #FF3366. Empty input would
	 * fail at charAt, which is why callers check isEmpty first; a malformed color makes
	 * Color.parseColor throw IllegalArgumentException.
	 */
	private int parseColor(String color) {
		String colorStr = color;
		if (colorStr.charAt(0) != '#') {
			colorStr = '#' + color;
		}
		return Color.parseColor(colorStr);
	}

	/**
	 * Uses the application's display metrics and truncates, so 10dp at density 2.75 gives 27px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				AppConfig.getApplication().getResources().getDisplayMetrics());
	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
		this.linkListener = onLinkClickListener;
	}

	/**
	 * Used to parse the custom tags to the ClickableSpan
	 * */
	private CharSequence buildLinkText(String origin, final String linkColor) {
		String temp = origin;
		try {
			// The first pass splits the text into cap segments and builds show, the visible text.
			// For example, Read <web href="a">terms</web> now gives show "Read terms now" and cap
			// [Read , the whole web tag, now].
			StringBuilder show = new StringBuilder();
			List<String> cap = new ArrayList<>();
			while (temp.length() > 0) {
				if (temp.startsWith("<")) {
					// For <web> and <po> the whole tag goes into cap and only its label goes into
					// show.
					if (temp.startsWith("<web") || temp.startsWith("<po")) {
						if (temp.startsWith("<web")) {
							String add = temp.substring(temp.indexOf(">") + 1, temp.indexOf("</web>"));
							cap.add(temp.substring(0, temp.indexOf("</web>") + 6));
							temp = temp.substring(temp.indexOf("</web>") + 6);
							show.append(add);
						} else {
							String add = temp.substring(temp.indexOf(">") + 1, temp.indexOf("</po>"));
							cap.add(temp.substring(0, temp.indexOf("</po>") + 5));
							temp = temp.substring(temp.indexOf("</po>") + 5);
							show.append(add);
						}
					} else {
						// Any other tag is reduced to its inner text, which the second pass treats
						// as plain text; if no '>' follows the closing marker, the rest of the
						// input is dropped.
						String add = temp.substring(temp.indexOf(">") + 1, temp.indexOf("</"));
						cap.add(add);
						int close = temp.indexOf(">", temp.indexOf("</"));
						temp = close < 0 ? "" : temp.substring(close + 1);
						show.append(add);
					}
				} else {
					// plain text runs up to the next tag, or to the end
					int next = temp.indexOf("<");
					String add = next < 0 ? temp : temp.substring(0, next);
					cap.add(add);
					temp = next < 0 ? "" : temp.substring(next);
					show.append(add);
				}
			}
			SpannableString spannableString = new SpannableString(show);
			// The second pass replays cap while builder mirrors the visible text so far. After a
			// label is appended, its span runs from builder.length() minus the label length to
			// builder.length(), which is 5 to 10 for terms in the example above.
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < cap.size(); i++) {
				String raw = cap.get(i);
				LinkType type;
				if (raw.startsWith("<")) {
					String label;
					if (raw.startsWith("<web")) {
						label = raw.substring(raw.indexOf(">") + 1, raw.indexOf("</web>"));
						type = LinkType.TYPE_WEB;
					} else {
						type = LinkType.TYPE_PO;
						label = raw.substring(raw.indexOf(">") + 1, raw.indexOf("</po>"));
					}
					// Takes the text between the first and last double quote in the segment, which
					// is a for href="a".
					final String url = raw.substring(raw.indexOf("\"") + 1, raw.lastIndexOf("\""));
					builder.append(label);
					final LinkType linkType = type;
					spannableString.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View v) {
							if (linkListener != null) {
								linkListener.onLinkClick(url, linkType);
							}
						}
					}, builder.length() - label.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// An invalid link color is ignored, so the span stays clickable but keeps its
					// default coloring.
					if (!TextUtils.isEmpty(linkColor)) {
						try {
							spannableString.setSpan(new ForegroundColorSpan(parseColor(linkColor)), builder.length() - label.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} catch (IllegalArgumentException ignore) {
						}
					}
				} else {
					builder.append(raw);
				}
			}
			return spannableString;
		} catch (Exception e) {
			e.printStackTrace();
			return new SpannableString(temp);
		}
	}

	public interface OnLinkClickListener {
		void onLinkClick(String url, LinkType type);
	}

	/**
	 * Use to cache this font
	 * */
	public static class BannerFonts {
		private static HashMap<String, Typeface> fonts = new HashMap<>();

		/**
		 * Fills the map on first use, when it is empty; an unknown or null name falls back to
		 * System Regular.
		 */
		public static Typeface getBannerFont(Context context, String fontName) {
			if (fonts != null && fonts.size() == 0) {
				loadFonts(context);
			}
			if (fonts != null && fonts.containsKey(fontName)) {
				return fonts.get(fontName);
			} else {
				return fonts.get("System Regular");
			}
		}

		private static void loadFonts(Context context) {
			fonts.clear();
			fonts.put("Montserrat Bold", Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf"));
			fonts.put("Montserrat Regular",
					Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
			// A null family gives the default family in the requested style, and the Medium names
			// reuse the normal and bold styles.
			fonts.put("System Regular", Typeface.create((String) null, Typeface.NORMAL));
			fonts.put("System Bold", Typeface.create((String) null, Typeface.BOLD));
			fonts.put("System Medium", Typeface.create((String) null, Typeface.NORMAL));
			fonts.put("System Medium Bold", Typeface.create((String) null, Typeface.BOLD));
		}
	}

	/**
	 * One banner line. Fields stay at 0 or null when the JSON omits them, and setData treats zero
	 * or empty values as not set.
	 */
	public static class Line {
		private int size;
		private int topMargin;
		private int spacing;
		private int lineHeight;
		private String font;
		private String content;
		private String color;
		private String linkColor;

		public String getColor() {
			return color;
		}

		public String getLinkColor() {
			return linkColor;
		}

		public int getTopMargin() {
			return topMargin;
		}

		public String getContent() {
			return content;
		}

		/**
		 * Looks the name up in BannerFonts on every call; the typeface itself is never stored in
		 * the Line.
		 */
		public Typeface getFont() {
			return BannerFonts.getBannerFont(AppConfig.getApplication(), font);
		}

		public int getLineHeight() {
			return lineHeight;
		}

		public int getSize() {
			return size;
		}

		public int getSpacing() {
			return spacing;
		}
	}

	public static class Banner {
		private String backgroundColor;
		private int bannerHeight;
		private List<Line> lines;
		private int topMargin;

		public String getBackgroundColor() {
			return backgroundColor;
		}

		public int getBannerHeight() {
			return bannerHeight;
		}

		public int getTopMargin() {
			return topMargin;
		}

		/**
		 * Missing keys keep the defaults. Array entries that are not objects are skipped through
		 * the JSONException catch. lines stays null when the array is missing or empty, which
		 * makes setData ignore the banner.
		 */
		public static Banner convertFromJson(JSONObject jsData) {
			if (jsData == null) {
				return null;
			}
			Banner banner = new Banner();
			if (jsData.opt("background_color") != null) {
				banner.backgroundColor = jsData.optString("background_color");
			}
			if (jsData.opt("banner_height") != null) {
				banner.bannerHeight = jsData.optInt("banner_height");
			}
			JSONArray lineArr = jsData.optJSONArray("lines");
			if (lineArr != null && lineArr.length() > 0) {
				banner.lines = new ArrayList<>();
				for (int i = 0; i < lineArr.length(); i++) {
					Line line = new Line();
					try {
						JSONObject lineObj = lineArr.getJSONObject(i);
						if (lineObj.opt("color") != null) {
							line.color = lineObj.optString("color");
						}
						if (lineObj.opt("linkColor") != null) {
							line.linkColor = lineObj.optString("linkColor");
						}
						if (lineObj.opt("content") != null) {
							line.content = lineObj.optString("content");
						}
						if (lineObj.opt("font") != null) {
							line.font = lineObj.optString("font");
						}
						if (lineObj.opt("line_height") != null) {
							line.lineHeight = lineObj.optInt("line_height");
						}
						if (lineObj.opt("size") != null) {
							line.size = lineObj.optInt("size");
						}
						if (lineObj.opt("spacing") != null) {
							line.spacing = lineObj.optInt("spacing");
						}
						if (lineObj.opt("top_margin") != null) {
							line.topMargin = lineObj.optInt("top_margin");
						}
						banner.lines.add(line);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (jsData.opt("top_margin") != null) {
				banner.topMargin = jsData.optInt("top_margin");
			}
			return banner;
		}
	}

	/**
	 * Tells the listener which tag produced the click: <web> or <po>.
	 */
	public enum LinkType {
		TYPE_WEB, TYPE_PO
	}
}
