/*
 * Renders one page of a photo book as a FrameLayout whose children are photo image views, cover
 * graphic image views and caption text views, each kept in a map keyed by slot name. refreshSpine
 * builds or reuses the spine caption view and an optional wrapper layout for a slot. It fills them
 * from the current book's cover spine data and, for spine display, rotates and shifts them onto
 * the spine strip. refreshBackGroundColorPartially picks the page background by page kind, either
 * a solid color or a pattern bitmap loaded asynchronously, reloads cover graphics, and then resets
 * empty photo slots to an add-photo icon. Asynchronous pattern callbacks compare the requested
 * pattern file with the page's current one, so a stale result is dropped.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.wrenda.view.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendait.R;
import java.util.HashMap;
import java.util.Map.Entry;

public class WDPageView extends FrameLayout implements
        ImageTouchView.ImageChangeListener,
        ImageTouchView.ImageTapListener,
        ImageTouchView.PhotoEditListener {
	/**
	 * Tag passed to Logger for every message from this view.
	 */
	protected static final String TAG = WDPageView.class.getSimpleName();
	protected boolean optionFlag = false;
	protected boolean longTapEnabled = true;

	protected PhotoBook photoBook;
	protected WDPage page;
    /**
     * Page height in pixels; refreshSpine multiplies it by the spine ratio to get the spine width
     * and by slot.x to get the caption's vertical offset.
     */
    protected int pageHeight;
	protected DisplayOptions displayOptions; // Specify specific behaviors for each page view.

	protected TextView captionView; // Last created spine caption view

	/**
	 * When true, refreshSpine keeps a wrapper LinearLayout per caption slot and rotates it with
	 * the caption, and refreshTextFocusBorderPartially may draw the normal border on wrappers.
	 */
	protected boolean captionLayoutsEnabled = false;
	/**
	 * Copied onto each spine caption with setEnabled.
	 */
	protected boolean captionEditable = true;
	/**
	 * When false, empty photo slots show no image at all instead of the add-photo icon.
	 */
	protected boolean showAddPhotoIcon = true;
	/**
	 * Overrides the light/dark background choice and always uses the gray add icon.
	 */
	protected boolean useGrayAddIcon = false;
	/**
	 * Together with isMultiPhotoSlot, gives empty slots a gray background and keeps the dark add
	 * icon from being chosen.
	 */
	protected boolean grayPhotoSlotBg = false;
	/**
	 * When true, new and refreshed caption wrappers get the plain text-slot border.
	 */
	protected boolean showCaptionBorder = false;

	// HashMap<SlotName, ImageView>
	protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
	/**
	 * Cover graphic views keyed by slot name; every background refresh reloads each one from its
	 * graphic element's template thumbnail.
	 */
	protected HashMap<String, ImageView> coverViews = new HashMap<String, ImageView>();
	/**
	 * refreshSpine removes an entry here whenever it discards a caption view.
	 */
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected TextView titleView = null;
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();

	// HashMap<SlotName, TextView>
	protected HashMap<String, TextView> captionViews2 = new HashMap<String, TextView>();
	/**
	 * Wrapper layouts around captions, keyed by slot name; present only while
	 * captionLayoutsEnabled is set.
	 */
	protected HashMap<String, LinearLayout> captionLayouts = new HashMap<String, LinearLayout>();

	interface LoadFailedListener {
		void onLoadFailed();
	}

	/**
	 * Value key made of slot name, size, tag and index; all four must match for equals to hold.
	 */
	private static class SlotKey {
		String name = null;
		SizeF size = new SizeF(0, 0);
		private String tag;
		private int index;

		public SlotKey(String name, SizeF size, String tag, int index) {
			this.name = name;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (!(o instanceof SlotKey))
				return false;
			SlotKey k = (SlotKey) o;
			// A key with a null size equals nothing, not even a key with identical fields.
			if (k.size == null)
				return false;
			if (this.size == null)
				return false;
			return k.name.equals(this.name) && k.size.width == this.size.width
					&& k.size.height == this.size.height
                    && TextUtils.equals(k.tag, this.tag)
                    && k.index == this.index;
		}

	}

	/**
	 * Per-view display flags; by default foil and foreground are shown and every other behavior is
	 * off.
	 */
	public static class DisplayOptions {
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;
		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;
		private boolean needShowForeground = true;
		private boolean needShowBorder = false;

		public boolean isNeedShowFoil() {
			return needShowFoil;
		}

		public boolean isMultiPreviewMode() {
			return multiPreviewMode;
		}

		public void setMultiPreviewMode(boolean multiPreview) {
			multiPreviewMode = multiPreview;
		}

		public boolean isNeedShowWarnBtn() {
			return needShowWarnBtn;
		}

		public boolean isNeedShowAdd() {
			return needShowAdd;
		}

		public void setNeedShowAdd(boolean needShowAdd) {
			this.needShowAdd = needShowAdd;
		}

		public boolean isNeedGrayPhotoSlotBg() {
			return needGrayPhotoSlotBg;
		}

		public boolean isSpineView() {
			return spineView;
		}

		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}

		public void setNeedShowForeground(boolean rear) {
			this.needShowForeground = rear;
		}
	}

	/**
	 * Callbacks for image and page loading progress; each hands back this page view and, for
	 * images, the slot involved.
	 */
	public interface PageLoadingListener {
		void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

		void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

		void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

		void onPageLoadingComplete(WDPageView pageView);
	}

    /**
     * Applies caption letter spacing only for books of version 1.6 or later. Earlier books keep
     * the view's current spacing.
     */
    protected void setCaptionTracking(final TextView textView, PhotoSlotBase slot, WDCaption caption) {
        if (AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") >= 0) {
            // Missing view, slot or caption skips the call silently.
            if (textView == null || slot == null || caption == null) {
                return;
            }

            // Base tracking from the fitter for this slot, scaled by the caption's font-specific
            // display factor.
            float tracking = TextFitter.initCaptionTracking(page, slot.name) * caption.getTextTrackingScaleForDisplay(caption.getFont());

            // Dividing by 1000 treats tracking as thousandths of an em, so 50 becomes 0.05 em of
            // letter spacing.
            if (textView instanceof MyTextView) {
                ((MyTextView) textView).setTracking(tracking / 1000f);
            } else {
                textView.setLetterSpacing(tracking / 1000f);
            }
        }
    }

    /**
     * Lays out, styles and fills the spine caption for one slot, then, for spine display, rotates
     * it onto the spine strip.
     */
    protected void refreshSpine(PhotoSlotScaled slot) {
        // A 2 dp border is added around the slot so the caption box is larger than the slot on
        // every side.
        float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

        FrameLayout.LayoutParams params = getLayoutParamsBySpineSlot(slot);
        // Grows the box by the border on each side; with a 4 px border, a 100x20 slot at (10,10)
        // becomes 108x28 at (6,6).
        params.leftMargin -= borderWidth;
        params.topMargin -= borderWidth;
        params.width += borderWidth * 2;
        params.height += borderWidth * 2;
        TextView textView = captionViews2.get(slot.name);
        LinearLayout lineLayout = captionLayouts.get(slot.name);

        // Decides whether the existing caption view can stay. For text-only templates and
        // Comments, Date, Like or Location slots, a MyTextView is dropped. For other slots, any
        // view that is not a MyTextView is dropped, a missing one included.
        if (page.isPageInnerTemplateTextOnly() || (slot.slotTag == PhotoSlotBase.SlotTag.Comments || slot.slotTag == PhotoSlotBase.SlotTag.Date
                || slot.slotTag == PhotoSlotBase.SlotTag.Like || slot.slotTag == PhotoSlotBase.SlotTag.Location)) {
            if (textView != null && textView instanceof MyTextView) {
                captionViews.remove(slot.name);
                removeView(textView);
                textView = null;
                // With wrappers disabled, only the local reference is cleared; with them enabled,
                // the wrapper is also removed from the view and its map.
                if (!captionLayoutsEnabled) {
                    lineLayout = null;
                } else {
                    captionLayouts.remove(slot.name);
                    removeView(lineLayout);
                    lineLayout = null;
                }
            }
        } else {
            if (!(textView instanceof MyTextView)) {
                captionViews.remove(slot.name);
                removeView(textView);
                textView = null;
                if (!captionLayoutsEnabled) {
                    lineLayout = null;
                } else {
                    captionLayouts.remove(slot.name);
                    removeView(lineLayout);
                    lineLayout = null;
                }
            }
        }

        // A kept view is moved to the new bounds; otherwise a plain TextView is added and recorded
        // both here and as the last created caption.
        if (textView != null) {
            updateViewLayout(textView, params);
        } else {
            textView = new TextView(getContext());
            captionView = textView;
            addView(textView, params);
            captionViews2.put(slot.name, textView);
        }

        // The wrapper uses the unexpanded slot bounds, so it sits inside the caption's border
        // area.
        if (captionLayoutsEnabled) {
            if (lineLayout == null) {
                lineLayout = new LinearLayout(getContext());
                lineLayout.setContentDescription("m_captionWraperView");
                lineLayout.setVisibility(View.VISIBLE);
                addView(lineLayout, getLayoutParamsBySpineSlot(slot));
            } else {
                lineLayout.setVisibility(View.VISIBLE);
                updateViewLayout(lineLayout, getLayoutParamsBySpineSlot(slot));
            }

            lineLayout.setGravity(Gravity.TOP | Gravity.LEFT);
            if (showCaptionBorder) {
                lineLayout.setBackgroundResource(R.drawable.border_text_slot);
            }
            // Stores the wrapper in the map even when it was reused, so newly created ones are
            // registered.
            captionLayouts.put(slot.name, lineLayout);
        }

        textView.setEnabled(captionEditable);
        // Cleared background and front ordering let the caption draw over photo views without its
        // own fill.
        textView.setBackground(null);
        textView.bringToFront();

        // Caption content comes from the manager's current book, not the photoBook field; if that
        // book is null, layout is done but no text or style is applied.
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            Logger.error(TAG, "book is null");
            return;
        }

        WDCoverSpine coverSpine = book.getCoverSpine();
        // Without cover spine data, the text, font and color left from earlier calls stay.
        if (coverSpine != null) {
            textView.setText(coverSpine.getText());

            Typeface tf = coverSpine.getFont().getTypeface();
            textView.setTypeface(tf);

            textView.setTextColor(CommonUtils.colorWithHexString(coverSpine.getColor()));
            // Adds a 1 px black shadow offset one pixel right and down.
            textView.setShadowLayer(1.0f, 1f, 1f, Color.parseColor("#000000"));
        }

        // Normal slots get fitted text and a font size in pixels from the fitter.
        if (slot.slotTag == PhotoSlotBase.SlotTag.Normal) {
            TextFitter.FitResult fitResult = refreshCaptionContentAndFontSize(slot, textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);

            String title = coverSpine!=null ? coverSpine.getReferText():null;

            // try to sync caption with title
            if (TextUtils.isEmpty(fitResult.text) || TextUtils.isEmpty(title) || fitResult.text.equalsIgnoreCase(title)) {
                title = fitResult.text;
            }
            textView.setText(title);
        }

        if (displayOptions != null && displayOptions.isSpineView()) {
            // Rotating 90 degrees clockwise about the top-left corner turns the caption's width
            // into a downward run and moves the box to the left of its origin, into the range
            // minus its height to zero.
            textView.setPivotX(0.0f);
            textView.setPivotY(0.0f);
            textView.setRotation(90);

            int height = this.pageHeight;
            float scaleFactor = slot.extraScale;
            float ratio =  BookSpine.getBookSpineRatioDefault(page!=null && page.isSquare());
            // Spine width is the page height times the default spine ratio, chosen by whether the
            // page is square.
            float width = pageHeight * ratio;

            // Vertical shift is slot.x taken as a fraction of the page height, minus the border,
            // plus 2 dp. With height 1000, slot.x 0.1 and 4 px for both the border and 2 dp, it is
            // 100 - 4 + 4 = 100.
            float diff = CommonUtils.mathRound2Int(slot.x*height ) -borderWidth+ CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

            textView.setTranslationY(diff);
            // Shifting right by the box height undoes the leftward swing of the rotation, half the
            // leftover spine width centers it, and 2 dp is added. With width 60, height 28 and 4
            // px for 2 dp, it is 28 + 16 + 4 = 48.
            float x = params.height + (width - params.height)/2.0f+ CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            textView.setTranslationX(x);

            if (captionLayoutsEnabled) {
                lineLayout.setPivotX(0.0f);
                lineLayout.setPivotY(0.0f);
                lineLayout.setRotation(90);
                FrameLayout.LayoutParams layoutParams = getLayoutParamsBySpineSlot(slot);
                // The wrapper uses the unexpanded slot bounds and omits the extra 2 dp, so its
                // offsets differ slightly from the caption's.
                diff = CommonUtils.mathRound2Int(height*slot.x) - borderWidth;
                lineLayout.setTranslationY(diff);
                float xx = layoutParams.height + (width - layoutParams.height)/2.0f;
                lineLayout.setTranslationX(xx);
            }
        }
    }

    /**
     * Gives the wrapper whose key matches slotName, ignoring case, a dashed focus border. Every
     * other wrapper gets the plain border when wrappers and borders are enabled, or a transparent
     * background otherwise. An empty or null slotName just resets all wrappers, and an empty map
     * only logs an error.
     */
    public void refreshTextFocusBorderPartially(String slotName) {
        if (captionLayouts != null && captionLayouts.size() > 0) {
            for (String key : captionLayouts.keySet()) {
                LinearLayout captionLayout = captionLayouts.get(key);
					if (!TextUtils.isEmpty(slotName) && key.equalsIgnoreCase(slotName)) {
						captionLayout.setBackgroundResource(R.drawable.border_dash_text_slot);
					} else if (captionLayoutsEnabled && showCaptionBorder) {
						captionLayout.setBackgroundResource(R.drawable.border_text_slot);
					} else {
						captionLayout.setBackgroundResource(android.R.color.transparent);
					}
            }
        } else {
            Logger.error(TAG, "refreshTextFocusBorderPartially--->captionWraperViews == null!");
        }
    }

    /**
	 * Refreshes the caption of the given slot, not treating it as the current page.
	 */
	protected void refreshCaption(PhotoSlotBase slot) {
		refreshCaption(slot, false);
	}



	/**
	 * Uses this view's own page and treats it as not the current page.
	 */
	public void refreshBackGroundColorPartially() {
		refreshBackGroundColorPartially(page, false);
	}
	/**
	 * Chooses the background by page kind in this order: cover, mask-template page, inside cover,
	 * then any other page with a parent. Afterwards it resets each empty photo slot.
	 */
	public void refreshBackGroundColorPartially(final WDPage page, boolean isCurrentPage) {
		if (page.isCover()) {
			// Rear covers also get their logo refreshed.
			if (page.isCoverRear()) {
				refreshCoverLogo();
			}

			// Set cover background
			if (page.getParent() != null) {
				// A cover background is applied only when the page has a parent.
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					// The pattern is loaded with no target view; only the listener uses the
					// bitmap.
					loadImage(patternFile, null, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Drops a late result. If pattern A is requested and the user then
							// picks B, A's completion is ignored because the page now reports B.
							if (!TextUtils.equals(patternFile, page.getPatternFile())) {
								Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							setBackgroundColor(page.getBgColor());

							BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
							setBackground(drawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

					// Each cover graphic is reloaded from its element's template thumbnail path.
					// applyBackground reads the page's pattern state when the load completes, not
					// when it starts.
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						final ImageLoadingListener bgListener = new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedImage, photoElement, imageView);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
									}
								};

						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
				} else {
					// With a solid color, cover graphics show their bitmaps as loaded, and the
					// same page color sets the view background and tints the cover PNGs.
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						ImageLoadingListener bgListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						};

						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
					setBackgroundColor(page.getBgColor());

                    setCoverPngColor(page.getBgColor());
				}
			}
		} else if (page.getPageType() == WDPage.PageType.Page && this.page.getLayoutTemplate().isMask()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					// Same stale-result guard as for covers: the requested pattern file is
					// captured here.
					final String patternFile = page.getPatternFile();
					ImageLoadingListener bgListener = new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (!TextUtils.equals(patternFile, page.getPatternFile())) {
								Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
							setBackground(drawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					};

                    // Pattern background for mask pages is loaded with no target view and applied
                    // only by the listener.
                    loadImage(page.getPatternFile(), null, bgListener);

                    // Reset the cover png color to white
                    setCoverPngColor(Color.WHITE);

					// Cover graphics are reloaded and blended with the pattern through
					// applyBackground once each finishes loading.
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
                        final ImageView imageView = entry.getValue();
                        final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						bgListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Logger.debug(TAG, "onLoadingComplete: png image = " + imageUri);
                                applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedImage, photoElement, imageView);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}
						};
						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());

                    }
				} else {
					// Solid-color mask pages show cover graphics directly and tint the cover PNGs
					// with the page color.
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						ImageLoadingListener bgListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}
						};


						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
					setBackgroundColor(page.getBgColor());

                    setCoverPngColor(page.getBgColor());
				}
			}
		} else if (page.isCoverBack()) {
			// Inside cover uses a fixed color
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		} else if (page.getParent() != null) {
			if (page.isBgPattern()) {
				// image
				final String patternFile = page.getPatternFile();
				ImageLoadingListener bgListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                }

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (!TextUtils.equals(patternFile, page.getPatternFile())) {
							Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}

						BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
						setBackground(drawable);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				};
				// A new detached ImageView is the load target; only the bitmap handed to the
				// listener is used.
				loadImage(page.getPatternFile(), new ImageView(getContext()), bgListener);
			} else {
				setBackgroundColor(page.getBgColor());
			}
		}
		
		// After the background, every photo slot view is refreshed against the chosen page's
		// photos.
		if (photoViews == null) {
			return;
		}
		
		for (Entry<String, ImageView> entry : photoViews.entrySet()) {
			// Entries without a slot name are skipped.
			if (entry == null || TextUtils.isEmpty(entry.getKey())) {
				continue;
			}

			final String slotName = entry.getKey();
			PhotoSlot slot = getPhotoSlotBySlotName(slotName);
			ImageView v = entry.getValue();
			// Only ImageTouchView entries are updated; other image views keep their content.
			if (v instanceof ImageTouchView) {
				ImageTouchView iv = (ImageTouchView) v;
				// For the current page, photos come from this view's page; otherwise they come
				// from the page passed in.
				WDPhoto myPhoto = isCurrentPage ? this.page.getPhoto(slotName) : page.getPhoto(slotName);
				// A slot with no photo, or with no selected photo, is treated as empty.
				if (myPhoto == null || myPhoto.getSelectedPhoto() == null) {
					if (showAddPhotoIcon) {
						// Spine views never show the add icon; their empty slots are cleared.
						if (displayOptions==null || !displayOptions.spineView) {
						FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(slot);

						BitmapDrawable bmpDraw = null;
						if (useGrayAddIcon) {
							bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
						} else {
							// The dark icon is used on light backgrounds unless the slot has the
							// gray multi-slot background; otherwise the white icon is used.
							if ((this.page.isBgLight()) && (!(grayPhotoSlotBg && isMultiPhotoSlot()))) {
								bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
							} else {
								bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
							}
						}

						// The icon is sized to half the slot height, capped at its intrinsic
						// width, keeping its aspect ratio in integer math. With a 96x96 icon, a
						// 300 px slot gives 96x96 and a 100 px slot gives 50x50.
						Rect r = new Rect();
						r.right = layoutParams.height/2;
						// Cap the icon width at its intrinsic width and keep its aspect ratio
						r.right = r.right > bmpDraw.getIntrinsicWidth()?bmpDraw.getIntrinsicWidth():r.right;
						r.bottom = r.right*bmpDraw.getIntrinsicHeight()/bmpDraw.getIntrinsicWidth();
						bmpDraw.setBounds(r);

						iv.setImageDrawable(bmpDraw);
						} else {
							iv.setImageDrawable(null);
						}
					} else {
						iv.setImageDrawable(null);
					}
					
					// Empty slots get a 2 dp padding on every side.
					int borderWidthPixels = AppUtils.dipToPixels(2);
					iv.setPadding(borderWidthPixels, borderWidthPixels, borderWidthPixels, borderWidthPixels);
							
					// Multi-photo slots with gray backgrounds enabled get the gray color; all
					// others get the slot's computed background color.
					if (grayPhotoSlotBg && isMultiPhotoSlot()) {
						iv.setBackgroundColor(getGrayBg());
					} else {
						updatePhotoSlotBackgroundColor(iv);
					}
				} else {
					// Slots holding a photo keep their image and only have their background color
					// updated.
					updatePhotoSlotBackgroundColor(iv);
				}
			}
		}
	}
}
