/*
 * Lets the user edit one photo-book page at a time inside WDDesignPhotoBookActivity, with the
 * previous and next pages kept ready in three sliding background containers. When the root view
 * reports its size, updateLayout runs: updateLayoutValues derives the page size and margins, and
 * setupPageContainers / refreshPageViews place the backgrounds, spines and WDPageViews into the
 * left, center and right containers. Each container's Integer tag indexes slideOffsets, and the
 * container tagged 1 supplies pageView, the view most actions work on. Menu callbacks from the
 * host activity switch modes (delete, photo edit, cover color, caption editing) or start child
 * activities with request codes. onActivityResult then reloads the page from PhotoBookManager and
 * lays it out again. The originalPage and pageBeforeDelete copies let those modes be reverted.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Size;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectShapeActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.LinkedThemesHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel.PhotobookPageViewModel;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDEditPageFragment extends BaseDesignPhotoBookFragment implements WDLayoutMenuTabView.LayoutChangedListener, WDBackgroundColorAndPatternMenuView.BackgroundColorSelectedListener, WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.ImageChangeListener {
	public static final String TAG = WDEditPageFragment.class.getSimpleName();
	/**
	 * Side margin as a fraction of content height in portrait: pageWidth = rootW - contentHeight *
	 * ratio * 2, minus 30dp. For example, a content height of 1600 px takes about 73 px from each
	 * side.
	 */
	public static float sideMarginRatio = 0.0456621f;
	/**
	 * Fixed gap below the page, added when updateCaptionMargin places the caption container and
	 * when onClickFont computes the caption editor's maximum height.
	 */
	final static int captionGapPx = AppUtils.dipToPixels(15);

	private ImageView animationView;
	private FrameLayout pageViewCenterContainer;
	private RelativeLayout imageViewContainer;
	private ImageView previousButton;
	private ImageView nextButton;
	private LinearLayout directionText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private FrameLayout captionContainer;
	private boolean isPortrait = false;
	private LinearLayout deleteContainer;
	private DeskRootView rootView;
	private DeskRootView contentRootView;
	private EditPageScrollView scrollView;

	private FrameLayout bgLeftContainer;
	private FrameLayout bgCenterContainer;
	private FrameLayout bgRightContainer;
	private FrameLayout spineLeftContainer;
	private FrameLayout spineCenterContainer;
	private FrameLayout spineRightContainer;
	private FrameLayout pageLeftContainer;
	private FrameLayout pageRightContainer;
	private FrameLayout editMenuContainer;

	/**
	 * Indexed by a background container's tag (0, 1 or 2). The value multiplied by rootW gives
	 * that container's resting left margin, and it picks the page it shows: -1 the swipe-previous
	 * target, 0 the current page, +1 the swipe-next target. The container tagged 1 is the one on
	 * screen.
	 */
	private int[] slideOffsets = new int[] {-1,0,1};

	private ImageView leftBgImageView;
	private ImageView centerBgImageView;
	private ImageView rightBgImageView;
	private WDPageView leftPageView;

	/**
	 * Page view in the container tagged 1. It is set to null before a relayout whenever a fresh
	 * view must be built instead of reusing the one in the container.
	 */
	private WDPageView pageView;
	/**
	 * Separate spine view built only for front-cover pages. It lives in a spine container and is
	 * linked to pageView through setSyncPageView.
	 */
	private WDPageView fakePageView;
	private WDPageView rightPageView;
	
	/**
	 * Put on every front-cover spine container by updateSpineLayout. It opens the caption editor
	 * for "spine_slot" unless caption editing is already active.
	 */
	private View.OnClickListener spineClickListener;
	private View.OnTouchListener rootTouchListener;
	/**
	 * Created once and kept across view re-creations, so release() can remove the same instance
	 * from the delete container's observer.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener deleteLayoutListener;
	private EditCaptionFragment captionFragment;

	private PhotobookPageViewModel viewModel;

	private BackgroundFill pageBgColor;	
	private WDDesignPhotoBookActivity photoBookActivity;
	private Album latestAlbum;
	private Source latestSource;
	private View headerView;

	private GestureDetector gestureDetector;
	/**
	 * Index the fragment opened on. backFromEditPage compares against it to tell the host whether
	 * the user moved to another page.
	 */
	private int initialPageIndex = -1;
	/**
	 * Page shown now. Swipes, onPhotoBookChanged and onCreate set it, and every relayout builds
	 * the three containers around it.
	 */
	private int currentPageIndex = -1;
	/**
	 * Mode selector that drives the title, the options menu and the navigation arrows. The shown
	 * code sets 0 for normal editing, 2 in delete mode, 4 in photo-edit mode, and 5 or 6 in cover
	 * or page background mode.
	 */
	private int actionType = 0;
	/**
	 * whether zoom the page view for easier edit
	 */
	private boolean zoomed;
	private PageViewFactory pageViewFactory;
	/**
	 * Measured height of the delete bar in portrait. The global layout listener caches it, and
	 * updateLayoutValues uses it to centre the bar below the page. It stays 0 until measured,
	 * which skips that centring.
	 */
	private float deleteLayoutHeight;


	/**
	 * Forwards to the host activity. It does nothing when the fragment is not attached to a design
	 * activity, since photoBookActivity is then null.
	 */
	private void markDirty(boolean dirty) {
		if(photoBookActivity != null) {
			photoBookActivity.setDirty(dirty);
		}
	}

	/**
	 * Sets the host's separate dirty flag for deletions, which resetDeletePhotos clears on its own
	 * without touching the general dirty flag.
	 */
	private void markDirtyAfterDelete(boolean dirty) {
		if(photoBookActivity != null) {
			photoBookActivity.setDirtyAfterDelete(dirty);
		}		
	}

	@Override
	public void onRotatePhoto() {
		if(getGestureImageView() != null) {
			getGestureImageView().rotateRCCW90();
			pageView.saveEditInfoToPhoto();
			markDirty(true);
		}		
	}

	/**
	 *  Opens the photo picker for replacing the selected photo.
	 */
	@Override
	public void onReplacePhoto() {
		// Starts the replace-photo picker. The result comes back under request code 1005, which
		// onActivityResult sends to handleReplacePhotoResult.
		if(pageView == null) {
			Logger.e(TAG, "onReplacePhoto: m_pageview == null");
			return;
		}
		// Refreshed just before launch so the picker receives the newest album and source from the
		// gallery provider.
		refreshLatestAlbum();
		// Seeds the shared provider with this page and its index for the started activity to read.
		LayoutPageProvider.instance().InitPageViewProvider(pageView.getWDPage(), pageView.getPageIndex());
		Intent intent = new Intent(getActivity(), WDReplacePhotoActivity.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("singlemode", true);
		intent.putExtra("halfscreenmode", true);
		intent.putExtra("selectedphotoname", getSelectedSlotName());
		intent.putExtra("page_index", pageView.getPageIndex());
		intent.putExtra("layoutmode", pageView.getWDPage().getLayout().getValue());
		intent.putExtra("latestAlbum", latestAlbum);
		intent.putExtra("latestSource", latestSource);
		getActivity().startActivityForResult(intent, 1005);
		getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
	}

	@Override
	public void onFlipHorizontal() {
		if(getGestureImageView() != null) {
			getGestureImageView().flipBitmapH();
			pageView.saveEditInfoToPhoto();
			markDirty(true);
		}		
	}

	@Override
	public void onFlipVerical() {
		if(getGestureImageView() != null) {
			getGestureImageView().flipBitmapV();
			pageView.saveEditInfoToPhoto();
			markDirty(true);
		}		
	}

	@Override
	public void onFilterEffectPhoto() {
		if(getGestureImageView() != null) {
			getGestureImageView().filterEffectBitmap();
			pageView.saveEditInfoToPhoto();
			markDirty(true);
		}		
	}

	/**
	 * Currently selected photo's touch view inside pageView, or null when there is no page view or
	 * nothing is selected.
	 */
	private ImageTouchView getGestureImageView() {
		if(pageView != null) {
			return pageView.getM_gesture_imageView();
		}
		else {
			return null;
		}
	}

	/**
	 * Slot names are stored as the ImageTouchView's tag, the same lookup onPageClicked uses.
	 */
	private String getSelectedSlotName() {
		ImageTouchView imageView = getGestureImageView();
		if(imageView != null) {
		  String slotName = (String)imageView.getTag();
		  return slotName;
		}
		return null;
	}
	
	@Override
	public void imageChanged() {
		if(pageView != null) {
		    if(!pageView.isSwapPhoto()){
			    markDirty(true);
		    }		
		}
	}

	/**
	 * Height factors for what sits around the page: spineScale places the landscape direction text
	 * below the page, and captionScale places the caption container and the portrait delete bar.
	 */
	private final float spineScale = 1.0299625f;
	private final float captionScale = 1.0425f;
	private float pageHeight;
	private float pageWidth;

	/**
	 * Read lazily from CommonUtils on the first measured layout, then kept, because the value
	 * stays above zero once set.
	 */
	private int statusBarHeight = 0;
	private FrameLayout bgCenterFrame = null;

	private boolean deleteMode = false;
	private boolean coverScreenHidden = false;
	private boolean photoEditMode = false;

    private boolean coverColorMode = false;

	private boolean templateChanged = false;

	/**
	 * Stores the shown page index so onCreate can restore it. The saved value takes priority over
	 * the "page_index" argument.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) { 
		// save instance data 
		super.onSaveInstanceState(outState);
		if(pageView != null) {
			outState.putInt("page_index", pageView.getPageIndex());
		}
	}


	public WDEditPageFragment() {
		super();
		// Built in the constructor so it already exists when updateSpineLayout attaches it to
		// spine containers during the first layout.
		spineClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "onSpineClicked!");
				if (!isEditingCaption()) {
					onClickFont("spine_slot");
				}
			}
		};
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach(context);
		// designActivity comes from the base fragment. The caption auto-open arguments are read
		// here and read again in onCreate.
		photoBookActivity = designActivity;
		if (getArguments() != null) {
			autoShowEditCaption = getArguments().getBoolean("auto_show_edit_caption");
			autoShowSlotName = getArguments().getString("auto_show_slot_name", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            // Uses the activity-scoped view model, shared with EditCaptionFragment. Every observer
            // uses the activity as lifecycle owner, so it can fire while this fragment has no
            // views, which is why each callback checks its views for null first.
            viewModel = new ViewModelProvider(getActivity()).get(PhotobookPageViewModel.class);
            viewModel.removeAllObservers(getActivity());
            // scroll the focused text above the keyboard when the caption fragment height changes
            viewModel.getEditCaptionFragmentHeight().observe(getActivity(), new Observer<Integer>() {
                @Override
                public void onChanged(Integer keyboardHeight) {
                    if (captionContainer == null || captionFragment == null || getActivity() == null)
                        return;
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus instanceof EditText) {
                        // For the spine text field, the spine description view is used as the
                        // scroll target when it exists, so that view is scrolled into sight
                        // instead of the bare edit text.
                        if (currentFocus instanceof SpineEditText) {
                            View titleTv = currentFocus.getRootView().findViewById(R.id.tv_spine_desc);
                            if (titleTv != null) {
                                currentFocus = titleTv;
                            }
                        }
                        Rect bounds = new Rect();
                        try {
                            // Throws when the focused view is not under contentRootView. The
                            // exception is caught and bounds stays all zeros, so the scroll falls
                            // back to the field's own height and offsets.
                            contentRootView.offsetDescendantRectToMyCoords(currentFocus, bounds);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int caretOffset = 0;
                        if (currentFocus instanceof EditText) {
                            // the part of the edit text that is scrolled away
                            caretOffset = ((EditText) currentFocus).getScrollY();
                        }
                        caretOffset += 0;
                        if (scrollView != null) {
                            // Scrolls just far enough that the field's bottom, plus the caption
                            // menu and keyboard, fits in the root view. Example: top 900, height
                            // 100, text scroll 0, menu 150, keyboard 600, root 1600 gives
                            // 900+100+0+150+600-1600 = 150.
                            int scrollY = bounds.top + currentFocus.getHeight() + caretOffset + captionFragment.getMenuContainerHeight() + captionFragment.getKeyboardHeight() - rootView.getHeight();
                            scrollView.scrollTo(0, scrollY);
                        }
                    }
                    // adjust the bottom margin of the view that anchors to window bottom according to keyboardHeight
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) editMenuContainer.getLayoutParams();
                    params.bottomMargin = captionFragment.getKeyboardHeight();
                    editMenuContainer.setLayoutParams(params);
                    updateCaptionMargin();

                }
            });
            // update observer for caption updated event
            viewModel.getCaptionUpdated().observe(getActivity(), new Observer<Void>() {
                // Text may have changed in any caption. Each caption slot is repainted, the
                // dedication slot too when the page has one, and then the graphics layer, without
                // rebuilding the whole page view.
                @Override
                public void onChanged(Void unused) {
                    if (pageView == null || pageView.getWDPage() == null)
                        return;
                    List<WDCaption> captions = pageView.getWDPage().getAllCaptions();
                    for (WDCaption caption : captions) {
                        pageView.refreshSlotPartially(caption.getSlotName());
                    }
                    // check if dedication caption exist or not
                    if (pageView.getWDPage().getDedicationCaption() != null)
                        pageView.refreshSlotPartially("dedication");
                    pageView.refreshGraphicsPartially();
                }
            });
            // update observer for spine caption updated event
            viewModel.getSpineCaptionUpdated().observe(getActivity(), new Observer<Void>() {
                @Override
                public void onChanged(Void unused) {
                    if (fakePageView != null)
                        fakePageView.refresh();
                }
            });
			viewModel.getSentimentUpdated().observe(getActivity(), new Observer<Void>() {
				@Override
				public void onChanged(Void v) {
					if (pageView != null)
						pageView.refreshGraphicsPartially();
				}
			});
            viewModel.getOnPopEditCaption().observe(getActivity(), new Observer<Void>() {
                @Override
                public void onChanged(Void unused) {
                    popEditCaptionFragment();
                }
            });
            // observer Enter keyBoard DONE Default Event
            viewModel.getKeyboardActionDoneEvent().observe(getActivity(), new Observer<Void>() {
                @Override
                public void onChanged(Void unused) {
                    if(scrollView != null) {
                        scrollView.scrollTo(0, 0);
                    }
                }
            });
            //observer Current Editing Slot TextViewFocusBorder Refresh Event
            viewModel.getCurrentEditingSlotChangedEvent().observe(getActivity(), new Observer<String>() {
                @Override
                public void onChanged(String slotName) {
                    setTextFocusBorder(slotName);
                }
            });
        }

		// The start index is 0 unless the arguments give "page_index" of at least 0, and a saved
		// instance state overrides both. Example: argument 4 and saved 6 give 6.
		int index = 0;
		if(getArguments() != null && getArguments().getInt("page_index", -1) >  -1) {
			index = getArguments().getInt("page_index");
		}
		if(savedInstanceState != null && savedInstanceState.getInt("page_index", -1) >  -1) {
			index = savedInstanceState.getInt("page_index");
		}		
		
		currentPageIndex = index;
		initialPageIndex = index;
		
		if(getArguments() != null) {
            latestAlbum = (Album)getArguments().getSerializable("latest_album");
            latestSource = (Source)getArguments().getSerializable("latest_source");
            autoShowEditCaption = getArguments().getBoolean("auto_show_edit_caption");
        }
        // Publishes the initial page to the shared view model so the caption editor can read it
        // before any layout has run.
        if (viewModel != null && PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            viewModel.getPage().setValue(PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(initialPageIndex));
        }
        // A background left pending in LinkedThemesHelper is applied once: first pushed to every
        // fragment of the host, then applied here, then cleared together with the book's cover
        // background so a later onCreate or result does not apply it again.
        if (LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase() != null) {
            if (getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity)getActivity()).updateBackgroundColorInAllFragment(LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase());
            }
            onBackgroundColorSelected(LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase());
            LinkedThemesHelper.INSTANCE.setLinkedWDBackgroundBase(null);
            PhotoBookManager.getInstance().getCurrentPhotoBook().clearCoverBg();
        }
	}

	/**
	 * Changes mode. Only mode 0 passes false as the second argument of setHomeAsUp, and then the
	 * options menu and the title are rebuilt to match the new mode.
	 */
	public void setActionType(int actionType) {
		this.actionType = actionType;
		if( headerView!=null ) {
			if(this.actionType == 0) {
				if(getActivity() != null) {
					((BaseActivity)getActivity()).setHomeAsUp(R.drawable.headeractionbar_btn_back, false);
				}				
			}
			else {
				if(getActivity() != null) {
					((BaseActivity)getActivity()).setHomeAsUp(R.drawable.headeractionbar_btn_back, true);
				}				
			}
		}
		//refresh menu when executing setActionType
		this.invalidateOptionMenu();
		setTitleByActionType(actionType);
	}
	public int getActionType() {
		return this.actionType;	
	}

	/**
	 * Picks the toolbar title for the mode. Mode 1 depends on whether the shown page is the front
	 * cover, modes 4 to 6 have fixed titles, and any other mode shows the page title that
	 * PageViewFactory gives for currentPageIndex.
	 */
	public void setTitleByActionType(int actionType) {
		if( activity==null ) {
			Logger.e(TAG, "setTitleByActionType--->m_context==null!");
			return;
		}
		if (actionType == 1) {
			activity.setTitle(CountryLocale.getString(pageView.getPageType() == WDPage.PageType.CoverFront ? R.string.TXT_CAPTION_COVER_ADD : R.string.TXT_CAPTION_EDIT));
		} else if(actionType == 4) {
			activity.setTitle(CountryLocale.getString(R.string.TITLE_CORP_ORIENTATION));
		} else if(actionType == 5) {
			activity.setTitle(R.string.TXT_COVER_COLOR);
		} else if(actionType == 6) {
			activity.setTitle(R.string.TXT_BACKGROUND_COLOR);
		}
		else {
			if (pageViewFactory == null) pageViewFactory = PageViewFactory.instance();
			activity.setTitle(pageViewFactory.getEditPageTitleByIndex(currentPageIndex));
		}
	}

	@Override
	protected void release(){
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (deleteContainer != null && deleteLayoutListener != null)
			deleteContainer.getViewTreeObserver().removeOnGlobalLayoutListener(deleteLayoutListener);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.activity = getActivity();
		headerView = ((BaseActivity) activity).getmToolbar();
		// Cleared so the first updateLayout builds new page views for the freshly inflated
		// containers instead of reusing views from an old hierarchy.
		pageView = null;
		fakePageView = null;
		pageViewFactory = PageViewFactory.instance();
		if( activity != null ) {
			activity.setTitle(pageViewFactory.getEditPageTitleByIndex(currentPageIndex));
		}
		rootView = (DeskRootView)inflater.inflate(R.layout.wd_editpage_fragment, container, false);
		scrollView = rootView.findViewById(R.id.scroll_view);
		contentRootView = rootView.findViewById(R.id.content);
		editMenuContainer = rootView.findViewById(R.id.container_edit_page_menu);

		// Layout is driven by size changes. DeskRootView calls SizeChangedObserver once it has a
		// size, and that observer posts updateLayout.
		rootView.setSizeChangedObserver(new SizeChangedObserver());

		directionText = (LinearLayout) rootView.findViewById(R.id.direction_txt);
		leftArrow = (ImageView) rootView.findViewById(R.id.left_arrow);
		rightArrow = (ImageView) rootView.findViewById(R.id.right_arrow);
		// Landscape arrows and portrait buttons both call swipePage. Passing true moves to the
		// previous page, false to the next.
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipePage(true);
			}
		});

		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipePage(false);

			}
		});

		previousButton = (ImageView) rootView.findViewById(R.id.imageview_previous);
		nextButton = (ImageView) rootView.findViewById(R.id.imageview_next);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipePage(true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipePage(false);
			}
		});

		imageViewContainer = (RelativeLayout) rootView.findViewById(R.id.imageview_container);
		captionContainer = rootView.findViewById(R.id.container_edit_caption);


		isPortrait = !isLandscape(); 

		bgCenterFrame = (FrameLayout) rootView.findViewById(R.id.bg_center_container);
		pageViewCenterContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
		animationView = (ImageView) rootView.findViewById(R.id.animationview);
		animationView.setVisibility(View.GONE);


		// Handles gestures on the content background. In delete mode a single tap leaves delete
		// mode. onDown returns false in delete mode, so the detector follows no gesture there and
		// flings are ignored.
		gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {   
				if(!deleteMode)
					return false;   

				photoBookActivity.showHomeAsUp();
				enterDeleteMode(false);		
				return true;   
			}   

			@Override
			public boolean onDown(MotionEvent e) {

				return !deleteMode;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if(deleteMode)
					return false;

				if(isLandscape()){
					handleFling(e1, e2, velocityX);
				}else{
					int headerViewHeight = 0;
					if (headerView != null)
						headerViewHeight = headerView.getHeight();
					// In portrait only flings that start below the page (below its height, the
					// toolbar, the top margin and the status bar) turn pages, leaving touches on
					// the page to the page view. Example: 900 + 150 + 50 + 60 means a fling must
					// start below raw y 1160.
					if (e1 != null && e1.getRawY() > (pageHeight + headerViewHeight + pageMarginTop) + statusBarHeight)
						handleFling(e1, e2, velocityX);
				}

				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
		rootTouchListener = new View.OnTouchListener() {  
			@Override  
			public boolean onTouch(View v, MotionEvent event) { 
				Logger.d("test touch rootView onTouch"," onTouch = " + event);
				return gestureDetector.onTouchEvent(event);  
			}  
		};  
		contentRootView.setOnTouchListener(rootTouchListener);
		deleteContainer = (LinearLayout)rootView.findViewById(R.id.editpage_delete);
		if (deleteLayoutListener == null) {
			// Runs on layout passes while delete mode is active and removes itself on the first
			// such pass. It decides whether the delete bar is shown and caches its portrait
			// height.
			deleteLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() { //require the delete container height
				@Override
				public void onGlobalLayout() {
					if (!deleteMode)
						return;

					deleteContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					int showDeleteFlag =0;
					int pages = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount();
					// Inner pages can be deleted only while the book has more internal pages than
					// the developer minimum.
					if( pages>DeveloperPreferences.pageMinNum() ) showDeleteFlag=1;
					deleteMenuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
					deleteContainer.setVisibility(View.VISIBLE);
					// On covers the bar is shown only for a single photo slot that is filled.
					// Multi-slot or empty covers hide it and give it no height.
					if (pageView != null && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
						if (!pageView.isMultiPhotoSlot() && pageView.isAllPhotoSlotAdded()) {
							showDeleteFlag=1;
						}else {
							deleteMenuHeight =0;
							deleteContainer.setVisibility(View.GONE);
						}
					}
					else {
						if (pageView != null && pageView.getPageType() == WDPage.PageType.Page && (showDeleteFlag == 0)) {
							deleteMenuHeight =0;
							deleteContainer.setVisibility(View.GONE);
						}						
					}

					if( showDeleteFlag==0 )return;
					
					boolean landscape = isLandscape();
					
					if (deleteContainer != null) {
						int parentheight = deleteContainer.getHeight();
						// Runs updateLayout again only when a new, positive portrait height
						// differs from the cached one, so the relayout it triggers does not loop.
						if (!landscape && parentheight > 0 && deleteLayoutHeight != parentheight) {
							deleteLayoutHeight = parentheight;
							Logger.d(TAG, "getViewTreeObserver--->vertical height of page = (" + deleteLayoutHeight + ")");
							updateLayout();
						}
					}
				}
			};
		}

		deleteContainer.getViewTreeObserver().addOnGlobalLayoutListener(deleteLayoutListener);
		updateHomeAsOk(rootView);

		// These keep containers from an earlier view if set. setupPageContainers looks all of them
		// up again from the current rootView on every layout.
		if(bgLeftContainer == null) bgLeftContainer = (FrameLayout) rootView.findViewById(R.id.bg_left_container);
		if(bgCenterContainer == null) bgCenterContainer = bgCenterFrame;
		if(bgRightContainer == null) bgRightContainer = (FrameLayout) rootView.findViewById(R.id.bg_right_container);
		pageLeftContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
		pageViewCenterContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
		pageRightContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);
		spineLeftContainer = (FrameLayout) rootView.findViewById(R.id.spineview_left_container);
		spineCenterContainer = (FrameLayout) rootView.findViewById(R.id.spineview_center_container);		
		spineRightContainer = (FrameLayout) rootView.findViewById(R.id.spineview_right_container);
		layoutAnchorViews(rootView);
		return rootView;
	}
	
	/**
	 * Places the invisible anchor views that the logo and profile popups attach to. This runs once
	 * before measuring (width 0) and again with the real width on size and configuration changes.
	 */
	private void layoutAnchorViews(View rootView) {
		if (rootView == null)
			return;
		
		View logo = rootView.findViewById(R.id.logo_anchor_view);
		View profile = rootView.findViewById(R.id.profile_anchor_view);
        View logo_centerView = rootView.findViewById(R.id.logo_anchor_center_view);
		
		FrameLayout.LayoutParams logoLp = (FrameLayout.LayoutParams) logo.getLayoutParams();	
		float rootW = rootView.getWidth();
		double quarterW = 0.25 * rootW;
		// Example at 2x density (196dp = 392 px) with rootW 1200: quarterW 300 gives padding
		// (300-392)*0.5+300 = 254, and with a 20 px anchor offset the logo sits at 234, the
		// profile at 600-46-20 = 534, and the centre anchor at (1200-392)*0.5-20 = 384.
		int padding = (int) ((quarterW - CommonUtils.dipToPixels(getActivity(), 196)) * 0.5 + quarterW);
		int margin = CommonUtils.dipToPixels(getActivity(), 4);
		int anchorOffset = CommonUtils.dipToPixels(getActivity(), 10);
		logoLp.leftMargin = padding - anchorOffset;
		// All three anchors share this bottom margin: 48dp plus one common menu line plus 4dp.
		logoLp.bottomMargin = CommonUtils.dipToPixels(getActivity(), 48) + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4) + margin;
		logo.setLayoutParams(logoLp);
		
		FrameLayout.LayoutParams profileLp = (FrameLayout.LayoutParams) profile.getLayoutParams();
		profileLp.leftMargin = (int) (rootW*0.5 + (quarterW - CommonUtils.dipToPixels(getActivity(), 196)) * 0.5) - anchorOffset;
		profileLp.bottomMargin = logoLp.bottomMargin;
		profile.setLayoutParams(profileLp);

		FrameLayout.LayoutParams logo_anchorLp = (FrameLayout.LayoutParams) logo_centerView.getLayoutParams();
		logo_anchorLp.leftMargin = (int) ((rootW - CommonUtils.dipToPixels(getActivity(), 196)) * 0.5) - anchorOffset;
        logo_anchorLp.bottomMargin = logoLp.bottomMargin;
		logo_centerView.setLayoutParams(logo_anchorLp);
	}
	@Override 
	public void onDestroyView(){
		super.onDestroyView();
		unregisterForContextMenu(rootView);
	}

	/**
	 * A fling turns a page only if its vertical drift is at most 250 px, its horizontal travel is
	 * over 120 px and its horizontal speed is over 200 px/s. Example: x from 600 to 400, y drift
	 * 30, velocity -900 gives the next page. Exceptions, such as from a null first event, are
	 * caught.
	 */
	private void handleFling(MotionEvent e1, MotionEvent e2, float velocityX) {
		Logger.i(TAG, "onFling has been called!");
		final int SWIPE_MIN_DISTANCE = 120;
		final int SWIPE_MAX_OFF_PATH = 250;
		final int SWIPE_THRESHOLD_VELOCITY = 200;
		try {	
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return;
			// right to left swipe
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Logger.i(TAG, "Right to Left");
				swipePage(false);

			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Logger.i(TAG, "Left to Right");
				swipePage(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override 
	public void onStart() {
		super.onStart();
		// Screen-shown and screen-hidden events are reported for the cover screen or the page
		// screen, depending on coverColorMode and coverScreenHidden.
		if(coverColorMode)
			AmplitudeValueHelper.editCoverScreenDisplayed();
		else
			AmplitudeValueHelper.editPageScreenDisplayed();
	}

	@Override 
	public void onStop() {
		super.onStop();
		if(coverScreenHidden)
			AmplitudeValueHelper.editCoverScreenHidden();
		else
			AmplitudeValueHelper.editPageScreenHidden();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Turns off the home fragment's cart flag while a page is being edited, then rebuilds the
		// options menu for the current mode.
		HomeFragment.cartEnabled = false;
		this.invalidateOptionMenu();
	}

	/**
	 * Shows the OK button as home button in the photo book activity.
	 * @param v  the view on which user click.
	 */
	private void updateHomeAsOk(View v) {
		photoBookActivity.showHomeAsOK();
	}

	/**
	 * deal with the returned value from replace photo, layout, caption and crop
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routes child-activity results by request code. A cancelled crop (1009) or layout change
		// (1003) reloads the page from the book and lays it out again, so changes the child left
		// on the model are shown. Navigation views are refreshed after every result.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_CANCELED && (requestCode == 1009 || requestCode == 1003) && pageView != null) {
			WDPage wdPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(currentPageIndex);
			if (wdPage != null) {
				pageView.setWDPage(wdPage);
			}
			pageView.refresh();
			updateLayout();
		}

		if(requestCode == 1002){
			if(resultCode == Activity.RESULT_OK){
				if (pageView != null)
					pageView.notifyPhotoBookUpdated();
			}
		}
		// 1005 is the replace-photo request started by onReplacePhoto.
		if(requestCode == 1005) {
			if(resultCode == Activity.RESULT_OK){
				markDirty(true);
				handleReplacePhotoResult(data);
			}
		}

		// 1003 (change layout), 1006 (select cover or shape) and 1007 (text editor) all go through
		// handleLayoutResult. A pending linked background is then applied once, as in onCreate.
		if(resultCode == Activity.RESULT_OK && (requestCode == 1003 || requestCode == 1006 || requestCode == 1007)) {	
			handleLayoutResult(data, requestCode);
			markDirty(true);
            if (LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase() != null) {
                if (getActivity() instanceof WDDesignPhotoBookActivity) {
                    ((WDDesignPhotoBookActivity)getActivity()).updateBackgroundColorInAllFragment(LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase());
                }
                onBackgroundColorSelected(LinkedThemesHelper.INSTANCE.getLinkedWDBackgroundBase());
                LinkedThemesHelper.INSTANCE.setLinkedWDBackgroundBase(null);
                PhotoBookManager.getInstance().getCurrentPhotoBook().clearCoverBg();
            }
		}else if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
			handleCropResult(data);
			markDirty(true);
		}

		updateNavigationViews();

	}

	/**
	 * replace photo is finished
	 * @param data
	 */
	private void handleReplacePhotoResult(Intent data) {
		// Reloads the page at currentPageIndex from the book, because the picker changed the
		// model, and shows it. How the view is refreshed depends on what changed.
		if(data == null) return;

		String slotName = data.getStringExtra("slot_name");
		refreshLatestAlbum();

		if(pageView != null) {
			WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(currentPageIndex);
			WDPhoto photo = page.getPhoto(slotName);
			pageView.setWDPage(page);
			if(data.getBooleanExtra("noCaption", false)) {
				page.changeToNoCaptionLayoutMode();
			}

			LayoutTemplate layout = page.getLayoutTemplate();
			// A front cover whose layout or slot overlaps needs caption and raster colours taken
			// from the new photo. The thumbnail is loaded first, and the colours are computed and
			// the page refreshed only once the bitmap is ready.
			if (page.getPageType() == WDPage.PageType.CoverFront
					&& layout != null
					&& (layout.isLayoutOverlap() || page.isPhotoSlotOverlaped(slotName))) {
			  // A thumbnail URI with the file scheme selects the display options passed to the
			  // image loader.
			  boolean isServiceImage = ImageDownloader.Scheme.ofUri(photo.getSelectedPhoto().getThumbnail()) == ImageDownloader.Scheme.FILE;
			  ImageLoader.getInstance().loadImage(photo.getSelectedPhoto().getThumbnail(), PurpleRainApp.getThumbnailDisplayOptions(isServiceImage), new SimpleImageLoadingListener() {
		
				@Override      
				public void onLoadingStarted(String imageUri, View view) { 
				}      

				@Override      
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {    
					WDPageView.getProperCaptionColorForCover(pageView, page);
					WDPageView.getProperRasterColorForCoverPage(pageView, page);
					pageView.refresh();
				 
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}

			  });

			} else if (data.getBooleanExtra("has_changed_template", false)) {
				// A new template cannot reuse the old view. Clearing both views and setting
				// templateChanged makes updatePageView build new ones, and the new pageView gets
				// the book-updated notice.
				pageView = null;
				fakePageView = null;
				templateChanged = true;
				updateLayout();
				pageView.notifyPhotoBookUpdated();
			} else {
				pageView.refresh();
			}


		}
	}

	/**
	 * Takes the latest album's source even when the album has no id. In that case only the album
	 * is dropped, so activities receive the source and a null album.
	 */
	private void refreshLatestAlbum() {
		latestAlbum = BaseGalleryProvider.getLatestAlbum();
		if (latestAlbum != null) {
			latestSource = latestAlbum.from;
			if (latestAlbum.id == null) {
				latestAlbum = null;
			}
		}
	}

	/**
	 * Applies a result from the layout, cover, shape or text-editor activities. The page is
	 * reloaded from the book, an optional template id is applied, and the photo that was selected
	 * is selected again.
	 */
	private void handleLayoutResult(Intent data, int requestCode) {
		if(data != null) {
			refreshLatestAlbum();
			if (pageView != null) {
				WDPage newPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(currentPageIndex);
				if (data.getBooleanExtra("noCaption", false)) {
					newPage.changeToNoCaptionLayoutMode();
				}
				// setWDPage returns the page the view now shows. The checks below use that page
				// rather than newPage.
				WDPage shownPage = pageView.setWDPage(newPage);
				// The focus border setting is read before updateLayout, which can rebuild the
				// view, and restored afterwards.
				boolean showFocusBorder = pageView.isDrawFocusBorder();
				if (shownPage.getLayoutTemplate() != null && shownPage.getLayoutTemplate().isHidePhotoSlotBorder()) {
					pageView.invalidate();
				}
				// Every request except the text editor (1007) needs a full relayout. Text edits
				// only need caption line breaks recomputed.
				if (requestCode != 1007) {
					updateLayout();
					if (data.getBooleanExtra("auto_show_edit_caption", false)) {
						autoShowEditCaption = true;
					}
					if (pageView != null) pageView.setIsDrawFocusBorder(showFocusBorder);
				}
				else{
					// Social pages recompute the comment line breaks after the relayout. The
					// caption's parent is set first when missing, since the recompute works from
					// the page.
					if(shownPage.isSocialMode()){ // refresh the line breaks of the social comments
						updateLayout();

						WDCaption socialComments = shownPage.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
						if( socialComments!=null ){
							if (socialComments.getParent() ==null)
								socialComments.setParent(shownPage);
							socialComments.refreshSocialCommentsLinebreaks(true, null, false);
						}
					}
					else {
                        // On other pages only multi-line captions get new line breaks, again with
                        // the parent set first when it is missing.
                        List<WDCaption> captionList = shownPage.getAllCaptions();
                        for(WDCaption caption : captionList) {
                            if (shownPage.isCaptionMultiLine(caption.getSlotName())) {
                                if (caption.getParent() ==null)
                                    caption.setParent(shownPage);
                                caption.refreshSocialCommentsLinebreaks(true, null, true);
                            }
                        }
					}
				}
				Bundle extras = data.getExtras();
				if (extras != null) {
					String layoutUID = extras.getString("templateID", null);

					if (layoutUID != null && !layoutUID.isEmpty()) {
						LayoutTemplate newLayoutInfo = LayoutTemplateManager.getInstance().getLayoutTemplate(layoutUID);

						// the rear cover got an inner page: fall back to the default back cover layout
						if (pageView.getPageType() == WDPage.PageType.CoverRear && newPage.getPageType() == WDPage.PageType.Page) {
							try{
								newLayoutInfo = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout(PhotoBookManager.getInstance().getCurrentPhotoBook().isSquare());

								TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!",
										"template=" + newPage.getLayoutTemplate().getTemplateUID() + "." + newPage.getLayoutTemplate().getCurrentVersion()
												+ ", book=" + PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID()
												+ ", " +Preference.getInstallID(),
										1L);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						onLayoutChanged(newLayoutInfo);

					}
				}
			}
		}
		// data is checked for null before it is used here.
		if(data != null && pageView != null) {
			// The child activity returns the slot that was selected, and its image view becomes
			// the gesture target again.
			String slotName = data.getStringExtra("selectedPhotoSlotName");
			ImageTouchView gestureImageView = (ImageTouchView) pageView.getImageViewByPhotoSlotName(slotName);
			pageView.setM_gesture_imageView(gestureImageView);

			pageView.notifyPhotoBookUpdated();
			pageView.refresh();
		}

	}

	/**
	 * Deal with the returned value from edit photo by self.
	 * @param data
	 */
	private void handleCropResult(Intent data) {
		// A crop result may have replaced the photo, and that case reuses the replace path.
		// Otherwise the page is reloaded. Any returned edit metadata is then stored on the slot's
		// photo and marked as edited.
		if(data == null) return;
		Bundle extras = data.getExtras();
		if( extras == null ) {
			return;
		}
		if(extras.getBoolean("has_replacephoto")) {
			handleReplacePhotoResult(data);
		}else
		{
			WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(currentPageIndex);
			pageView.setWDPage(page);	
		}

		PhotoEditHelperBase.ImageMeta photoEditInfo = (PhotoEditHelperBase.ImageMeta)extras.getParcelable("photoeditinfo");
		String slotName = extras.getString("slot_name");

		if( photoEditInfo!=null && !TextUtils.isEmpty(slotName) ) {
			if (pageView != null) {
				WDPhoto photo = pageView.getWDPage().getPhoto(slotName);
				if (photo != null) { 
					photo.setImageEdited(true);
					photo.setEditInfo(photoEditInfo);
				}
			}
		}

		if(pageView != null)
			pageView.refresh();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// For modes 0 to 6 the menu is cleared and only the live-chat item is added. Any other
		// mode leaves the menu empty.
		if(getActionType() == 1 ||
				getActionType() == 2 ||
				getActionType() == 3 ||
				getActionType() == 4 ||
				getActionType() == 5 ||
				getActionType() == 6 ||
				getActionType() == 0){
			menu.clear();		
			super.addLiveChatToOptionMenu(menu);
		}
		else{
			menu.clear();	
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (captionFragment != null && captionFragment.isAdded()) {
			return super.onOptionsItemSelected(item);
		}
		if(getActionType() == 1){
			if (item.getItemId() == R.string.orderconfirm_done
				|| item.getItemId() == android.R.id.home) {
				photoBookActivity.performBackPressedByDone();
				updateHomeAsOk(null);
				return true;
			}
			
			if (item.getItemId() == 10001) 
				super.startLiveChatActivity("WDEditPageFragment");
		}
		else if(getActionType() == 2 ||
			getActionType() == 3 ||
			getActionType() == 4 ||
			getActionType() == 5 ||
			getActionType() == 6 ||
			getActionType() == 0){
			// Done or home in modes 0 and 2 to 6 saves the book, reports the layout mode ("Fill"
			// for anything but the two default modes, "Fit" otherwise), clears the dirty flag and
			// leaves through the host's done path.
			if (item.getItemId() == R.string.orderconfirm_done
				|| item.getItemId() == android.R.id.home) {

				if(getActionType() == 0)
					AmplitudeValueHelper.editPageScreenDoneButtonTapped();

				if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null)
					PhotoBookManager.getInstance().getCurrentPhotoBook().save();

				if(pageView != null && pageView.getWDPage() != null)
				{
					if(pageView.getWDPage().getLayout() != WDPage.LayoutMode.ModeDefault &&
						pageView.getWDPage().getLayout() != WDPage.LayoutMode.ModeDefaultCP) {
						AmplitudeValueHelper.editPageScreenCustomizationConfirmed("Fill");
					}
					else {
						AmplitudeValueHelper.editPageScreenCustomizationConfirmed("Fit");
					}
				}
				photoBookActivity.setDirty(false);

				photoBookActivity.performBackPressedByDone();
				if(getActionType() != 0) {
					updateHomeAsOk(null);
				}
				return true;
			}			
			
			// 10001 is the live-chat item id checked here.
			if (item.getItemId() == 10001) 
				super.startLiveChatActivity("WDEditPageFragment");
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		layoutAnchorViews(getView());

		updateEditMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Group 2 holds the items onCreateContextMenu adds, with each item id set to a MenuAction
        // ordinal, so the id maps straight back to show or hide logo or profile.
        if(item.getGroupId() == 2) {//see onCreateContextMenu function

        	if( pageView == null ) return super.onContextItemSelected(item);

    		if(BookSpine.MenuAction.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
    			Logger.d(TAG, "onContextItemSelected--->==========MENU_REAR_LOGO_SHOW");
    	    	pageView.doShowLogo(true);
    			return true;
    		}
    		else if(BookSpine.MenuAction.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
    			Logger.d(TAG, "onContextItemSelected--->========MENU_REAR_LOGO_HIDE");
    	    	pageView.doShowLogo(false);
    			return true;
    		}
    		else if(BookSpine.MenuAction.MENU_REAR_PROFILE_SHOW.ordinal() == item.getItemId()) {
    			Logger.d(TAG, "onContextItemSelected--->=========MENU_REAR_PROFILE_SHOW");
    	    	pageView.doShowProfile(true);
    			return true;
    		}
    		else if(BookSpine.MenuAction.MENU_REAR_PROFILE_HIDE.ordinal() == item.getItemId()) {
    			Logger.d(TAG, "onContextItemSelected--->=============MENU_REAR_PROFILE_HIDE");
    			pageView.doShowProfile(false);
    			return true;
    		}
        }
        
		return false;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(pageView==null){
			Logger.e(TAG, "onClickLogo--->m_pageview==null!");
		    return;
		}
		WDPage page = pageView.getWDPage();
		if( page==null ){
			Logger.e(TAG, "onClickLogo--->page==null!");
		    return;
		}
		if(page.getPageType() != WDPage.PageType.CoverRear) return;

		BookSpine.MenuAction menuAction = (BookSpine.MenuAction)v.getTag();
		if(menuAction == null) return;

		String title = CountryLocale.getString(R.string.TXT_MENU_SHOWLOGO);
		if(BookSpine.MenuAction.MENU_REAR_LOGO_SHOW == menuAction) 
			title = CountryLocale.getString(R.string.TXT_MENU_SHOWLOGO);
		else if(BookSpine.MenuAction.MENU_REAR_LOGO_HIDE == menuAction) 
			title = CountryLocale.getString(R.string.TXT_MENU_HIDELOGO);
		else if(BookSpine.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction) 
			title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
		else if(BookSpine.MenuAction.MENU_REAR_PROFILE_HIDE == menuAction) 
			title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);

		menu.add(2, menuAction.ordinal(), 0, title);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

    public boolean getDeleteMode() {
        return deleteMode;
    }
	/**
	 * Recomputes the sizes and refreshes the page views.
	 */
	public void updateLayout() {
		updateLayoutValues();
		setupPageContainers();
		updateCaptionMargin();
        updateCaptionHeight();
		zoomPageView(zoomed);

		if ((pageView != null) && (photoBookActivity != null)) {
			photoBookActivity.resetEditMenu(pageView.getWDPage());
		}
	}

    /**
     * Publishes the height left for the caption editor: the whole root height in landscape, and in
     * portrait the root height below the top margin that updateCaptionMargin just set.
     */
    private void updateCaptionHeight() {
		int height = bgLeftContainer.getLayoutParams().height;
		ViewGroup container = rootView.findViewById(R.id.container_edit_caption);

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
		if (isLandscape()) {
            viewModel.getCaptionContainerHeight().setValue((int) rootH);
		} else {
            viewModel.getCaptionContainerHeight().setValue((int) (rootH - mlp.topMargin));
		}
		container.setLayoutParams(mlp);
	}

	/**
	 * In portrait the caption container starts below the page background plus a scaled page height
	 * and a fixed gap. Example: offset 40, background 1000, page 900, gap 30 gives
	 * 40+1000+938.25+30, which truncates to 2008. In landscape the margin is 0.
	 */
	private void updateCaptionMargin() {
		ViewGroup.LayoutParams params = bgLeftContainer.getLayoutParams();
		int bgHeight = (int) (pageTopOffset + params.height);
		ViewGroup container = rootView.findViewById(R.id.container_edit_caption);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
		if (isLandscape()) {
			mlp.topMargin = 0;	
		} else {
			mlp.topMargin = (int)(bgHeight + pageHeight * captionScale + captionGapPx);			
		}
		container.setLayoutParams(mlp);
	}

	private float rootH, rootW, pageMarginTop, pageTopOffset, contentHeight, rootWidthCopy;
	private float deleteMenuHeight;

	/**
	 * Derives the page size and margins from the measured root. It does nothing until the root has
	 * a positive size and a book is loaded. Landscape fits the page to the height, portrait fits
	 * it to the width. The ratio from DimensionHelper is height over width.
	 */
	private void updateLayoutValues() {
		int menuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.menuLineHeightDp);
		if (photoBookActivity != null)
			menuHeight = photoBookActivity.getEditMenuHeight();

		if( activity==null ) return;

		if (rootView == null) {
			Logger.e(TAG, "updateLayoutValues: root view is null");
			return;
		}

		if (rootView.getWidth() > 0 && rootView.getHeight() > 0) {

			rootW = rootView.getWidth();
			rootH = rootView.getHeight();
			rootWidthCopy = rootW;

			contentHeight = 0;
			pageWidth = 0;
			pageHeight = 0;
			pageMarginTop = 0;

			if( statusBarHeight<=0 ){
				statusBarHeight = CommonUtils.getStatusHeight(getActivity());
			}
			PurpleRainApp.setHeightStatusBar(statusBarHeight);

			PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
			int pageIndex = getCurPageIndex();

			if(photoBook == null) return;

			// The delete bar takes layout space when the book has more UI pages than the minimum,
			// when the page is the front cover, or at index 0.
			int showDeleteFlag =0;
			if( photoBook.getAllUIPageCount()>DeveloperPreferences.pageMinNum() ){
				showDeleteFlag = 1;
			}
			else{
				if( pageView!=null && pageView.getPageType() == WDPage.PageType.CoverFront ){
					showDeleteFlag = 1;
				}
				else if( pageIndex==0 ){
					showDeleteFlag = 1;
				}
			}
			float pageRatio = getCurrentPageRatio(photoBook.getDimensionVersion());
			if (rootW > rootH) {
				if( getActivity() instanceof WDDesignPhotoBookActivity ){
					WDDesignPhotoBookActivity bookActivity = (WDDesignPhotoBookActivity) getActivity();
					// In landscape, when the host's current menu type is not 1, the default
					// edit-menu line height is used instead of the host's menu height.
					if( bookActivity.getMenuManager().getCurMenuType() != 1 ){
						menuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.menuLineHeightDp);
					}
				}

				float delHeight = deleteMenuHeight;
				if( showDeleteFlag==0 ){
					delHeight =0;
				}
				// Example in landscape: root height 1200, menu 200, delete bar 160 give content
				// 840, a top margin of about 47.9, a page height of about 744.1, and with ratio 1
				// the same width.
				contentHeight = rootH - menuHeight - delHeight;
				pageMarginTop = 0.057077624f * contentHeight;
				pageHeight = contentHeight - pageMarginTop * 2;
				pageWidth = pageHeight / pageRatio;

				DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), (int)pageWidth, null);

				// Offset of the background art above the page. It is the page margin minus the
				// art's top inset, scaled from the reference page width to the real one.
				pageTopOffset = photoBook.isSquare() ? pageMarginTop - ArrangePageAdapter.squareSpineCoverTopInset * ((pageWidth-1.0f)/ArrangePageAdapter.squareSpineCoverPageWidth) : pageMarginTop - ArrangePageAdapter.coverFrontBgTop * (pageWidth/ArrangePageAdapter.coverFrontPageWidth);

				if( showDeleteFlag!=0 ){
					FrameLayout.LayoutParams deleteMenuMarginParams = (FrameLayout.LayoutParams) deleteContainer.getLayoutParams();
					Logger.d(TAG, "updateLayoutValues--->height of content_height = (" + contentHeight + ")"); 
					Logger.d(TAG, "updateLayoutValues--->height of page_height = (" + pageHeight + ")");
					Logger.d(TAG, "updateLayoutValues--->height of margin_top = (" + pageMarginTop + ")");
					Logger.d(TAG, "updateLayoutValues--->top margin = (" + (int)contentHeight + ")");

					//need add something betwen pageview and delet bar
					deleteMenuMarginParams.setMargins(0, (int)(contentHeight + 3.0f), 0, 0);
					deleteMenuMarginParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					deleteContainer.setLayoutParams(deleteMenuMarginParams);
				}
			} 
			else {
				float menuHeightValue = menuHeight;
				contentHeight = rootH - menuHeightValue;

				// Example in portrait: root 1080x1800, menu 200 give content 1600. Side margins
				// remove about 146.1 px and 30dp (90 px at 3x) more, leaving about 843.9 for
				// width, with a top margin of about 87.1. Square books take a further 7 % off, and
				// 150dp on 3x4 tablets.
				pageWidth = rootW - contentHeight * sideMarginRatio * 2;
				pageWidth -= AppUtils.dipToPixels(30); //for shelf

				if( photoBook.isSquare()){
					pageWidth *= 0.93f;
					if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4){
						pageWidth -= (float) CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 150);
					}
				}

				pageHeight = pageWidth * pageRatio;

				pageMarginTop = contentHeight * 0.054421768f;

				DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), (int)pageWidth, null);

				float pageHeight_ToWidth = pageWidth / ArrangePageAdapter.coverFrontPageWidth;

				pageTopOffset = photoBook.isSquare() ? pageMarginTop - ArrangePageAdapter.squareSpineCoverTopInset *( (pageWidth - 1.0f)/ArrangePageAdapter.squareSpineCoverPageWidth) : pageMarginTop - ArrangePageAdapter.spineCoverTopInset * ((pageWidth - 1.0f)/ArrangePageAdapter.spineCoverPageWidth);

				//set layout delete
				float delHeight = deleteLayoutHeight; 
				if( showDeleteFlag==0 ){
					delHeight =0;
				}
				if( showDeleteFlag!=0 ){
					if( deleteLayoutHeight>0 ){
						float bottom_margin = 0;
						// Index 0 measures the bar's top from the front-cover art height, and
						// other pages from the scaled page height plus the background offset.
						if (pageIndex == 0){ 
							bottom_margin = (int)(ArrangePageAdapter.coverFrontBgHeight * pageHeight_ToWidth);
							bottom_margin += CommonUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.coverFrontBgTop * pageHeight_ToWidth);
						}
						else{
							bottom_margin = (int)(pageHeight * captionScale);
							bottom_margin += CommonUtils.mathRound2Int(pageTopOffset);
						}

						// The bar is centred in the space between the page bottom and the menu.
						// Example: root 1800, page bottom 1000, menu 200, bar 160 give 220, so the
						// bar's top margin is 1220.
						double center_add = (rootH - bottom_margin - menuHeightValue - delHeight)/2.0;
						FrameLayout.LayoutParams deleteMenuMarginParams = (FrameLayout.LayoutParams) deleteContainer.getLayoutParams();
						Logger.d(TAG, "updateLayoutValues--->top margin of delete page = (" + (int)bottom_margin + ")");
						Logger.d(TAG, "updateLayoutValues--->center_add of delete page = (" + (int)center_add + ")");
						Logger.d(TAG, "updateLayoutValues--->nheight_remove_page = (" + (int)delHeight + ")");
						deleteMenuMarginParams.setMargins(0, (int)(bottom_margin + (delHeight == 0 ? 0 : center_add)), 0, 0);
						deleteMenuMarginParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
						deleteContainer.setLayoutParams(deleteMenuMarginParams);
					}
				}
			}
		}
	}

	/**
	 * Creates the background image view lazily and returns it for the caller to keep. The drawable
	 * depends on page type and book shape, and the size and position come from the reference art
	 * insets scaled to pageWidth. The view is added on first use and only updated afterwards.
	 */
	private ImageView updateBackgroundView(ImageView bgView, FrameLayout bgContainer, int pageIndex) {
		if (getContext() == null) {
			Logger.e(TAG, "context is null");
			return null;
		}

		if(bgView == null) {
			bgView = new ImageView(getContext());
		}
		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		if (photoBook == null) {
			return bgView;
		}
		WDPage page = photoBook.getPage(pageIndex);
		boolean isPageCoverFront = isCoverFrontPage(page);
		DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), (int)pageWidth, photoBook.getDimensionVersion());
		float pageRatio = getCurrentPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());

		bgView.setScaleType(ImageView.ScaleType.FIT_XY);

		if (page != null && page.getPageType() == WDPage.PageType.CoverFront) {
		    if(isPageCoverFront) {
					int id = 0;
					if(photoBook.isSquare()) id = R.drawable.page_cover_front_bg_withspine_square;
					else id = R.drawable.page_cover_front_bg_withspine;
					bgView.setImageResource(id);
			}else {
				int id = DimensionHelper.getInstance().getDrawableID(getContext(),  "page_cover_front_bg", (int)pageWidth, photoBook.isSquare() );
				bgView.setImageResource(id);
			}					
		} else if (page != null && page.getPageType() == WDPage.PageType.CoverRear) {
			int id = DimensionHelper.getInstance().getDrawableID(getContext(),  "page_cover_rear_bg", (int)pageWidth, photoBook.isSquare() );
			bgView.setImageResource(id);
		} else {
			int id = DimensionHelper.getInstance().getDrawableID(getContext(),  "page_edit_bg", (int)pageWidth, photoBook.isSquare() );
			bgView.setImageResource(id);
		}			

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(pageWidth), FrameLayout.LayoutParams.WRAP_CONTENT); 
		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;

		// Index 0 and covers use the cover art insets. A front cover's art also holds the spine,
		// so its left margin centres page, spine and gap together and then moves left by the art's
		// left inset.
		if(pageIndex == 0 || (page != null && (page.getPageType() == WDPage.PageType.CoverFront ||  page.getPageType() == WDPage.PageType.CoverRear))) {

				if (isPageCoverFront) {
						if(photoBook.isSquare()) {
							float scaleValue = (pageWidth-1.0f)/ArrangePageAdapter.squareSpineCoverPageWidth;
							layoutParam.width = (int)(ArrangePageAdapter.squareSpineCoverBgWidth * scaleValue);
							layoutParam.height = (int)(ArrangePageAdapter.squareSpineCoverBgHeight * scaleValue) - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
							if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
								layoutParam.height = layoutParam.height - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3);
							}
							layoutParam.topMargin = (int) (pageTopOffset);
							layoutParam.leftMargin = (int)((rootW - (pageWidth + ArrangePageAdapter.squareSpineWidth * scaleValue + ArrangePageAdapter.squareSpineGap * scaleValue))/2.0f  - ArrangePageAdapter.squareSpineCoverBgLeft * scaleValue);
						} else {
							// The scale comes from the page width minus 2, rounded. Example: a
							// page width of 802 scales the reference art by 800 /
							// spineCoverPageWidth.
							float scaleValue = (float) CommonUtils.mathRound2Int(pageWidth - 2.0f)/ArrangePageAdapter.spineCoverPageWidth;
							layoutParam.width = (int)(ArrangePageAdapter.spineCoverBgWidth * scaleValue);
							layoutParam.height = (int)(ArrangePageAdapter.spineCoverBgHeight * scaleValue - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
							layoutParam.topMargin = (int) (pageTopOffset);
							layoutParam.leftMargin = CommonUtils.mathRound2Int((rootW - (pageWidth + ArrangePageAdapter.spineWidth * scaleValue + ArrangePageAdapter.spineGap * scaleValue))/2.0f  - ArrangePageAdapter.spineCoverBgLeft * scaleValue);
						}
				}
				else {				
					if (page.isCoverFront()) {
							layoutParam.width = (int) (pageWidth + ArrangePageAdapter.coverFrontBgLeft + ArrangePageAdapter.coverFrontBgRight);
							layoutParam.height = (int) (pageWidth * pageRatio + ArrangePageAdapter.coverFrontBgTop + ArrangePageAdapter.coverFrontBgBottom);
							layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.coverFrontBgTop);
							layoutParam.leftMargin = (int)((rootW - pageWidth)/2.0f  - ArrangePageAdapter.coverFrontBgLeft);
					}else {
							layoutParam.width = (int) (pageWidth + ArrangePageAdapter.coverRearBgLeft + ArrangePageAdapter.coverRearBgRight);
							layoutParam.height = (int) (pageWidth * pageRatio + ArrangePageAdapter.coverRearBgTop +ArrangePageAdapter.coverRearBgBottom);
							layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.coverRearBgTop);
							layoutParam.leftMargin = (int)((rootW - pageWidth)/2.0f  - ArrangePageAdapter.coverRearBgLeft);
					}
				}
			} else {
				// Inner pages centre the page horizontally and wrap the page art's insets around
				// it.
				layoutParam.width = (int) (pageWidth + ArrangePageAdapter.pageBgLeft + ArrangePageAdapter.pageBgRight);
				layoutParam.height = (int) (pageWidth * pageRatio + ArrangePageAdapter.pageBgTop + ArrangePageAdapter.pageBgBottom);
				layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.pageBgTop);
				layoutParam.leftMargin = (int) ((rootW - pageWidth)/2.0f  - ArrangePageAdapter.pageBgLeft);
			}

		if(bgView.getParent() == null) {
			bgContainer.addView(bgView, layoutParam);
		}
		else {
			// Updating a view that belongs to another parent can throw. The exception is caught
			// and the background keeps its old layout.
			try{
				bgContainer.updateViewLayout(bgView, layoutParam);
			} catch (Exception e){
				e.printStackTrace();
			}
		}  
		Logger.d(TAG, "updateBackgroundView: rootview_width = " + rootW + "  page_width = " + pageWidth + "  leftMargin = " + layoutParam.leftMargin + " layoutParam.width = " + layoutParam.width);
		return bgView;
	}

	/**
	 * Returns currentPageIndex.
	 */
	public int getCurPageIndex(){
		if( pageView!=null ){
			pageView.getPageIndex();
		}
		return currentPageIndex;
	}
	
	/**
	 * Looks up every container from the current rootView again before placing pages, because
	 * onCreateView may have inflated a new hierarchy.
	 */
	private void setupPageContainers() {
		int curPageIndex = getCurPageIndex();

		if(currentPageIndex != curPageIndex) {
			pageView = null;
			fakePageView = null;
			curPageIndex = currentPageIndex;		
		}

		FrameLayout editPageContainer = (FrameLayout) rootView.findViewById(R.id.all_page_container);
		bgLeftContainer = (FrameLayout) editPageContainer.findViewById(R.id.bg_left_container);
		bgCenterContainer = (FrameLayout) editPageContainer.findViewById(R.id.bg_center_container);
		bgRightContainer = (FrameLayout) editPageContainer.findViewById(R.id.bg_right_container);


		pageLeftContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
		pageViewCenterContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
		pageRightContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);

		spineLeftContainer = (FrameLayout) rootView.findViewById(R.id.spineview_left_container);
		spineCenterContainer = (FrameLayout) rootView.findViewById(R.id.spineview_center_container);
		spineRightContainer = (FrameLayout) rootView.findViewById(R.id.spineview_right_container);

		refreshPageViews(curPageIndex, true, false);
		if (pageView != null) {
			// Keeps the shared view model's page in step with the page the centre view now shows.
			viewModel.getPage().setValue(pageView.getWDPage());
		}

		// Runs after the current layout pass. It refreshes navigation and, when the container
		// tagged 1 is the centre one and the page uses a text-only template, resets the three
		// containers to -rootW, 0 and rootW.
		pageViewCenterContainer.postDelayed(new Runnable() {
				private int runCount = 0;
				@Override
				public void run() {
					updateNavigationViews();
					if (pageView != null && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.Page)
						&& pageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate() && (int)bgCenterContainer.getTag() ==1 ){
						updateBgContainerLocation(bgLeftContainer, (int)(rootW*-1));
						updateBgContainerLocation(bgCenterContainer, 0);
						updateBgContainerLocation(bgRightContainer, (int)(rootW));
					}
				}
			}, 0);

	}

	/**
	 * Places all three containers around curPageIndex. A reset gives untagged containers tags 0, 1
	 * and 2 by position. After a swipe the tags rotate instead: going to the next page turns tags
	 * 0, 1, 2 into 2, 0, 1, so the former right container becomes tag 1. The container tagged 1
	 * supplies the returned pageView.
	 */
	private void refreshPageViews(final int curPageIndex, boolean reset, final boolean swipingLeft) {
		if (reset) {
			initBgContainer(bgLeftContainer, 0);
			initBgContainer(bgCenterContainer, 1);
			initBgContainer(bgRightContainer, 2);
		}
		else {
			updateBgContainerIndex(bgLeftContainer, swipingLeft);
			updateBgContainerIndex(bgCenterContainer, swipingLeft);
			updateBgContainerIndex(bgRightContainer, swipingLeft);
		}


		updatePageContainerLayout(pageLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer));
		updatePageContainerLayout(pageViewCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer));
		updatePageContainerLayout(pageRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer));
		updateSpineLayout(spineLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer));
		updateSpineLayout(spineCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer));
		updateSpineLayout(spineRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer));
		
		leftBgImageView = updateBackgroundView(leftBgImageView, bgLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer));
		rightBgImageView = updateBackgroundView(rightBgImageView, bgRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer));
		centerBgImageView = updateBackgroundView(centerBgImageView, bgCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer));
		if ((int)(bgLeftContainer.getTag()) == 1) {
			pageView = updatePageView(leftPageView, pageLeftContainer, spineLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer), leftBgImageView, bgLeftContainer, reset);
			updatePageView(pageView, pageViewCenterContainer, spineCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer), centerBgImageView, bgCenterContainer, reset);
			updatePageView(rightPageView, pageRightContainer, spineRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer), rightBgImageView, bgRightContainer, reset);
		}
		else if ((int)(bgCenterContainer.getTag()) == 1) {
			updatePageView(leftPageView, pageLeftContainer, spineLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer), leftBgImageView, bgLeftContainer, reset);
			pageView = updatePageView(pageView, pageViewCenterContainer, spineCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer), centerBgImageView, bgCenterContainer, reset);
			updatePageView(rightPageView, pageRightContainer, spineRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer), rightBgImageView, bgRightContainer, reset);
			
		}
		else if ((int)(bgRightContainer.getTag()) == 1) {

			updatePageView(leftPageView, pageLeftContainer, spineLeftContainer, getPageIndexForLayout(curPageIndex, bgLeftContainer), leftBgImageView, bgLeftContainer, reset);
			updatePageView(pageView, pageViewCenterContainer, spineCenterContainer, getPageIndexForLayout(curPageIndex, bgCenterContainer), centerBgImageView, bgCenterContainer, reset);
			pageView = updatePageView(rightPageView, pageRightContainer, spineRightContainer, getPageIndexForLayout(curPageIndex, bgRightContainer), rightBgImageView, bgRightContainer, reset);
		
		}

		// A full reset puts the visible page into crop orientation mode and enables its touch
		// handling straight away.
		if (reset && (pageView != null)) {
			pageView.enterCropOrientationMode();
			enableTouchForPage(true);
		}

		// templateChanged has already forced new views in updatePageView during this pass, so it
		// is cleared here.
		if (templateChanged) {
			templateChanged = false;
		}

		updatePageListeners();


		if (!photoEditMode)
			enableTouchForPage(true);
		
		updateEditMenu();
		
		//edit-caption automatically.
		if(autoShowEditCaption) {
			onClickFont(autoShowSlotName);
			autoShowEditCaption = false;//reset
		}
	}

	/**
	 * Takes a new reset snapshot when none exists or the shown page index changed. It then
	 * attaches a new PhotoBookListener, plus a SpineListener when the snapshot is a front cover.
	 * Gesture listeners are added unless coverScreenHidden is set.
	 */
	private void updatePageListeners() {
		if (pageView == null) {
			Logger.e(TAG, "updatePageViewDataAndListener: m_pageview == null");
			return;
		}
		if(originalPage == null) {
			prepareOriginalData();
		} else if (pageView.getPageIndex() != originalPageIndex) {
			prepareOriginalData();
		}
		if(!coverScreenHidden) {
			pageView.addGestureListener(true);
			if (isCoverFrontPage(originalPage) && fakePageView != null)
				fakePageView.addGestureListener(true);
		}
		pageView.setPhotoBookListener(new PhotoBookListener());
		if (isCoverFrontPage(originalPage)) {
			if (fakePageView != null)
				fakePageView.setPhotoBookListener(new SpineListener());
			
		}

	}
	
	/**
	 * Clearing the tags makes the next initBgContainer give positions 0, 1 and 2 again. Clearing
	 * the views forces a rebuild.
	 */
	public void resetSwipeView() {
		bgLeftContainer.setTag(null);
		bgCenterContainer.setTag(null);
		bgRightContainer.setTag(null);
		
		pageView = null;
		fakePageView = null;
		
		leftBgImageView = null;
		centerBgImageView = null;
		rightBgImageView = null;		
	}
	
	
	// Allow list out of range and roll back to begin
	private int getWrappedIndex(int index, boolean plus) {

		if (plus) {
			index++;
			while(index < 0) {
				index += 3;
			}
			return index % 3;
		}
		else {
			index--;
			while(index < 0) {
				index += 3;
			}
			return index % 3;
		}
	}

	/**
	 * Offset 0 gives the current index. Offsets -1 and +1 give the swipe-previous and swipe-next
	 * targets, which can be -1 at the ends of the book.
	 */
	private int getPageIndexForLayout(int index, FrameLayout container) {
		if (slideOffsets[(int)(container.getTag())] == 0) {
			return index;
		}
		else {
			return getSwipeTargetIndex(slideOffsets[(int)(container.getTag())] == -1, index);
		}
	}
	
	/**
	 * Page after a swipe, or -1 beyond either end. Moving forward, 0 jumps to 2, and the index
	 * just before the add-page index jumps 3 when that index is odd, 2 when it is even. Example:
	 * add index 7 takes 6 to 9. Moving back mirrors this: 2 goes to 0, and the last index drops by
	 * 3 or 2.
	 */
	private int getSwipeTargetIndex(boolean swipingToLeft, int index){
		if (swipingToLeft) {
			if (index <= 0) {
				Logger.e(TAG, "swipePreviousPage--->index<=0");
				return -1;
			} else if (index == pageViewFactory.getPageCount() - 1) {
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1)
					index = index - 3;
				else
					index = index - 2;
			} else if (index == 2)
				index = index - 2;
			else
				index--;
		} else {
			if (index >= pageViewFactory.getPageCount() - 1) {
				Logger.e(TAG, "swipeNextPage--->index>maxcount");
				return -1;
			} else if (index == PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() - 1) {
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1)
					index = index + 3;
				else
					index = index + 2;
			}else if (index == 0)
				index = index + 2;
			else
				index++;
		}
		return index;
	}

    /**
     * Shows a spine only for front-cover pages, placed left of the page so that spine, gap and
     * page are centred together at the page's top margin. Other pages hide the container.
     */
    private void updateSpineLayout(FrameLayout container, int index) {
    	PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
    	WDPage page = (photoBook != null) ? photoBook.getPage(index) : null;
    	boolean isPageCoverFront = isCoverFrontPage(page);
    	if (isPageCoverFront) {
				
				container.setVisibility(View.VISIBLE);
				container.setOnClickListener(spineClickListener);
				FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); 
				layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
				
				if (photoBook.isSquare()) {
					float scaleValue = pageWidth/ArrangePageAdapter.squareSpineCoverPageWidth;
					layoutParam.leftMargin = (int)((rootW - (pageWidth + ArrangePageAdapter.squareSpineWidth * scaleValue + ArrangePageAdapter.squareSpineGap * scaleValue))/2.0f);
					layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop);	
				}
				else {
					float scaleValue = pageWidth/ArrangePageAdapter.spineCoverPageWidth;
					layoutParam.leftMargin = (int)((rootW - (pageWidth + ArrangePageAdapter.spineWidth * scaleValue + ArrangePageAdapter.spineGap * scaleValue))/2.0f);
					layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop);	
				}
				container.setLayoutParams(layoutParam);
		} else {
			container.setVisibility(View.GONE);
		}
    }

    /**
     * Centres inner pages horizontally. Front covers move right by the scaled spine width and gap.
     * Example: root 1080, page 800, spine plus gap 60 give (1080-860)/2+60 = 170 instead of 140.
     */
    private void updatePageContainerLayout(FrameLayout container, int index) {
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); 
		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
		final PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		if(photoBook == null) return;
		
		if (isCoverFrontPage(photoBook.getPage(index))) {
			if (photoBook.isSquare()) {
				float ratio = pageWidth/ArrangePageAdapter.squareSpineCoverPageWidth;
				layoutParam.leftMargin = (int)((rootW - (pageWidth + ArrangePageAdapter.squareSpineWidth * ratio + ArrangePageAdapter.squareSpineGap * ratio))/2.0f + ArrangePageAdapter.squareSpineWidth * ratio + ArrangePageAdapter.squareSpineGap * ratio);	
			} else {
				float ratio = pageWidth/ArrangePageAdapter.spineCoverPageWidth;
				layoutParam.leftMargin = (int)((rootW - (pageWidth + ArrangePageAdapter.spineWidth * ratio + ArrangePageAdapter.spineGap * ratio))/2.0f + ArrangePageAdapter.spineWidth * ratio + ArrangePageAdapter.spineGap * ratio);
			}
		} else {
			layoutParam.leftMargin = (int)((rootW - pageWidth)/2.0f);
		}
		layoutParam.topMargin = CommonUtils.mathRound2Int(pageMarginTop);	
		
		container.setLayoutParams(layoutParam);
	}

	/**
	 * Places and shows the page-turn controls. Portrait centres the button row on the page, and
	 * landscape puts the direction text below the page once its height is measured. Mode overrides
	 * come next, then the first and last page states, then photo-edit hiding.
	 */
	private void updateNavigationViews() {
		int menuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);
		if (photoBookActivity != null)
			menuHeight = photoBookActivity.getEditMenuHeight();

		if (isPortrait){
			final int buttonWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50);
			final int buttonHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
			float lineRatio =  ((float) ArrangePageAdapter.spineCoverPageLeft - ArrangePageAdapter.spineCoverBgLeft) / ArrangePageAdapter.spineCoverPageWidth;
			int lineWidth = (int)(lineRatio * pageWidth);
			// The row spans both buttons, the page and the art's side lines. The top centres the
			// buttons on the page: margin 87, page 844, button 90 give 87+422-45 = 464.
			int containerWidth = (int)(buttonWidth * 2.0f + pageWidth + lineWidth * 2.0f);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(containerWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
			int topMargin = (int) (pageMarginTop + pageHeight/2.0f - buttonHeight/2.0f);			

			layoutParam.setMargins((int) ((rootW - containerWidth) / 2.0f), topMargin, 0, 0);
			imageViewContainer.setLayoutParams(layoutParam);

			directionText.setVisibility(View.GONE);
			imageViewContainer.setVisibility(View.VISIBLE);
		}
		else {
			final int target_height = menuHeight;
			// Posted because the container's measured height is read only after the next layout.
			imageViewContainer.post(new Runnable(){
				@Override
				public void run()
				{
					FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

					int remain_height = (int)(rootH - imageViewContainer.getMeasuredHeight() - target_height - pageMarginTop - (int)(pageHeight * spineScale));//spine
					remain_height /= 2;
					remain_height  -= CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20)/2;
					remain_height += (int)((int)(pageHeight * spineScale) + pageMarginTop);
					// In photo-edit mode a multi-slot page raises the direction text by another
					// 20dp.
					if(actionType == 4 && pageView!=null && pageView.isMultiPhotoSlot()) {
						remain_height -= CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
					}
				
					setTextViewVisibility();

					layoutParam.setMargins(0, remain_height, 0, 0);
					directionText.setLayoutParams(layoutParam);

					imageViewContainer.setVisibility(View.GONE);
				}
			});
		}
		
		setImageViewContainerVisibility();
		setTextViewVisibility();

		TextView swipeTxt = (TextView)rootView.findViewById(R.id.swipe_txt);
		TextView easyEdit1 = (TextView)rootView.findViewById(R.id.easy_edit_txt1);
		TextView easyEdit2 = (TextView)rootView.findViewById(R.id.easy_edit_txt2);
			if (actionType == 1 || actionType == 2) {
				if(imageViewContainer != null && directionText != null){
					imageViewContainer.setVisibility(View.GONE);
					directionText.setVisibility(View.GONE);
				}
			}
			else if (actionType == 4) {
				if (imageViewContainer != null && directionText != null) {
					imageViewContainer.setVisibility(View.GONE);
					directionText.setVisibility(isPortrait ? View.GONE : View.VISIBLE);

					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
					swipeTxt.setVisibility(View.GONE);
						if(pageView!=null && pageView.isMultiPhotoSlot()){
							easyEdit1.setVisibility(View.VISIBLE);
							easyEdit2.setVisibility(View.VISIBLE);
						}
						else if(pageView!=null && !pageView.isMultiPhotoSlot() ){
							easyEdit1.setVisibility(View.GONE);
							easyEdit2.setVisibility(View.VISIBLE);
						}
				}
			}
			else {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
				swipeTxt.setVisibility(View.VISIBLE);

				easyEdit1.setVisibility(View.GONE);
				easyEdit2.setVisibility(View.GONE);
			}
		
		imageViewContainer.bringToFront();
		imageViewContainer.requestLayout();
		imageViewContainer.invalidate();		
		// hide both buttons while editing the cover color
		if (coverColorMode) {
			nextButton.setVisibility(View.GONE);
			previousButton.setVisibility(View.GONE);
		}
		else if(currentPageIndex <= 0) {
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.VISIBLE);

			if(isPortrait) {
				nextButton.setVisibility(View.VISIBLE);
				previousButton.setVisibility(View.GONE);
			}
		}
		else if(currentPageIndex > (pageViewFactory.getPageCountWithBlankPage() - 4)){
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);

			if(isPortrait) {
				nextButton.setVisibility(View.GONE);
				previousButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			
			if(isPortrait) {
				nextButton.setVisibility(View.VISIBLE);
				previousButton.setVisibility(View.VISIBLE);
			}			
		}

		// Photo-edit mode hides all page-turn controls, whatever the checks above decided.
		if (photoEditMode) {
			imageViewContainer.setVisibility(View.GONE);
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Touch, photo edit and double tap are always turned on. Long tap follows the argument for
	 * inner pages and covers, and swipe only for inner pages.
	 */
	private void enableTouchForPage(boolean able){
		if (pageView != null) {
			boolean LongTapable = false;
			if (pageView.getPageType() == WDPage.PageType.Page || pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)
				LongTapable = able;
			boolean SwipeTapable = false;
			if (pageView.getPageType() == WDPage.PageType.Page)
				SwipeTapable = able;
			pageView.enableTouch(true);
			pageView.enablePhotoEdit(true);
			pageView.enableDoubleTap(true);
			pageView.enableLongTap(LongTapable);
			pageView.enableSwipe(SwipeTapable);
		}
	}
	
	/**
	 * Builds seven enable flags for the host's edit menu, indexed by WDEditMenuView constants.
	 * Covers lose delete and crop when empty or text-only, and lose background when the background
	 * is fixed or disabled. Inner pages depend on content and template support. Delete mode turns
	 * every flag off.
	 */
	private void updateEditMenu() {       
		if(pageView == null || pageView.getWDPage() == null) {
			Logger.e(TAG, "updateMenu--->m_pageview==null || m_pageview.getWDPage()==null");
			return;
		}

		LayoutTemplate layoutTemplate = pageView.getWDPage().getLayoutTemplate();
		boolean[] menuFlags = {true, true, true, true, true, true, true};
		if(pageView.getPageType() == WDPage.PageType.CoverFront) {
			if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || layoutTemplate == null || layoutTemplate.isTextOnlyTemplate()) {
				menuFlags[WDEditMenuView.indexDelete] = false;
			}
			if (pageView.getWDPage().isBgFixed() || (layoutTemplate != null && layoutTemplate.isBgMenuDisable())) {
				menuFlags[WDEditMenuView.indexBackground] = false;
			}
			if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || (layoutTemplate !=null && layoutTemplate.isTextOnlyTemplate())) {
				menuFlags[WDEditMenuView.indexCrop] = false;
			}
			menuFlags[WDEditMenuView.indexEnlarge] = false;
		}
		else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
			if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || layoutTemplate == null || layoutTemplate.isTextOnlyTemplate()) {
				menuFlags[WDEditMenuView.indexDelete] = false;
			}
			if (pageView.getWDPage().isBgFixed() || (layoutTemplate != null && layoutTemplate.isBgMenuDisable())) {
				menuFlags[WDEditMenuView.indexBackground] = false;
			}
			if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || (layoutTemplate !=null && layoutTemplate.isTextOnlyTemplate())) {
				menuFlags[WDEditMenuView.indexCrop] = false;
			}
			menuFlags[WDEditMenuView.indexLayout] = layoutTemplate == null || !layoutTemplate.isHidden();
			menuFlags[WDEditMenuView.indexEnlarge] = false;
			menuFlags[WDEditMenuView.indexLogo] = true;
		}
		else {
			if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {

				// Background is disabled when the template lacks either enlarge or shrink support.
				if ( layoutTemplate !=null && (!layoutTemplate.isSupportEnlargeMode() || !layoutTemplate.isSupportShrinkMode()) ) {
					menuFlags[WDEditMenuView.indexBackground] = false;
				}
				if ( layoutTemplate != null && !layoutTemplate.isSupportCaptionMode() ) {
					menuFlags[WDEditMenuView.indexCaption] = false;
				}
				if ( layoutTemplate !=null && layoutTemplate.isTextOnlyTemplate() ) {
					menuFlags[WDEditMenuView.indexDelete] = false;
					menuFlags[WDEditMenuView.indexCrop] = false;
				}
				PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
				// social books without meta caption can't edit captions of social templates
				if(  photoBook!=null ){
					if( photoBook.isSocialBook() && !photoBook.isSocialMetaCaption() ) {					
						// layoutTemplate may be null here.
						if( layoutTemplate != null && layoutTemplate.isSocialTemplate()==true ){
							menuFlags[WDEditMenuView.indexCaption] = false;							
						}						
					}
				}
				// Enlarge is offered only for single-slot templates.
				menuFlags[WDEditMenuView.indexEnlarge] = layoutTemplate != null && layoutTemplate.getSlotCount() == 1;
			}
			else {
				menuFlags[WDEditMenuView.indexCrop] = false;
				menuFlags[WDEditMenuView.indexBackground] = false;
				menuFlags[WDEditMenuView.indexCaption] = false;
				// An empty inner page cannot be deleted once the book is at the minimum internal
				// page count.
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() == DeveloperPreferences.pageMinNum())
					menuFlags[WDEditMenuView.indexDelete] = false;
				PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
				// self-service books can't delete pages
				if (book!=null && book.isSelfServiceBook() ) {
					menuFlags[WDEditMenuView.indexDelete] = false;	
				}
				menuFlags[WDEditMenuView.indexEnlarge] = false;
				menuFlags[WDEditMenuView.indexEnlarge] = false;
			}
		}
		
		if (deleteMode) {
			menuFlags = new boolean[]{false, false, false, false, false, false, false};
		}
		
		if (photoBookActivity != null) {
			photoBookActivity.updateEditMenu(pageView.getWDPage(), menuFlags);
		}
	}
	
	/**
	 * Turns to the neighbouring page. It does nothing while photos are being swapped, and at
	 * either end the old index is restored. Title and arrows update at once. The views are then
	 * cleared and all three containers slide by rootW over 350 ms, and the tags rotate and the
	 * pages are rebuilt when the animation ends.
	 */
	private void swipePage(boolean swipingLeft) {
		if(pageView==null){
			Logger.e(TAG, "swipePage: pageview == null");
			return;
		}

		if( pageView.isSwapPhoto() ) return;
		
		int oldIndex = pageView.getPageIndex();
		currentPageIndex = getSwipeTargetIndex(swipingLeft, oldIndex);

		if (currentPageIndex < 0) {
			currentPageIndex = oldIndex;
			return;
		}

		activity.setTitle(pageViewFactory.getEditPageTitleByIndex(currentPageIndex));
		if (currentPageIndex <= 0) {		
			if (!isPortrait) {
				leftArrow.setVisibility(View.INVISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.VISIBLE);
			}
		}
		else if(currentPageIndex <= (pageViewFactory.getPageCountWithBlankPage() - 4)){
			if (!isPortrait) {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
			}		
		}
		else
		{
			if (!isPortrait) {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.INVISIBLE);
			} else {		
				previousButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
			}		
		}
		// Cleared so refreshPageViews builds new views for the rotated containers instead of
		// reusing the ones that slid away.
		pageView = null;
		fakePageView = null;
		leftPageView = null;
		rightPageView = null;
		final boolean swipingToLeft = swipingLeft; 
		ValueAnimator animator;
		if (swipingToLeft) {
			animator = ValueAnimator.ofInt(0, (int)rootW);
		}
		else {
			animator = ValueAnimator.ofInt(0, -1* ((int)rootW));
		}


		// Each frame places a container at its resting offset times rootW plus the animated value,
		// so going back moves the left container from -rootW to 0.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				arg0.getAnimatedValue();
				updateBgContainerLocation(bgLeftContainer, (Integer) arg0.getAnimatedValue());
				updateBgContainerLocation(bgCenterContainer, (Integer) arg0.getAnimatedValue());
				updateBgContainerLocation(bgRightContainer, (Integer) arg0.getAnimatedValue());
			}
		});

		animator.setDuration(350);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator anim) {
				Logger.d(TAG, "onAnimationStart: alphaTag = " + bgLeftContainer.getTag() + "  betaTag = " + bgCenterContainer.getTag() + " gammaTag = " + bgRightContainer.getTag());
			}
			@Override
			public void onAnimationEnd(Animator anim)
			{
				Logger.d(TAG, "onAnimationEnd: alphaTag = " + bgLeftContainer.getTag() + "  betaTag = " + bgCenterContainer.getTag() + " gammaTag = " + bgRightContainer.getTag());

				// Tags rotate only here, after the slide, so containers keep their resting offsets
				// during the animation.
				refreshPageViews(currentPageIndex, false, swipingToLeft);
				if (pageView != null) {
					pageView.enterCropOrientationMode();
					enableTouchForPage(true);
				}
				
				if(photoBookActivity != null){
					photoBookActivity.setCurrentPageIndex(currentPageIndex);
				}
			}

			@Override
			public void onAnimationCancel(Animator anim) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {			
			}
		});
		animator.start();

	}

	
	/**
	 * The left margin comes from the existing Integer tag when there is one, otherwise from the
	 * position. The tag is set only when missing, so tags rotated by swipes survive a relayout.
	 */
	private void initBgContainer(FrameLayout bgContainer, int index) {
		int[] pageOffsets = {-1* ((int)rootW), 0, (int)rootW};

		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams)bgContainer.getLayoutParams();		
		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParam.leftMargin = pageOffsets[bgContainer.getTag() == null || !(bgContainer.getTag() instanceof Integer) ? index : (int)(bgContainer.getTag())];
		bgContainer.setLayoutParams(layoutParam);
		if (bgContainer.getTag() == null || !(bgContainer.getTag() instanceof Integer)) 
			bgContainer.setTag(index);
	}
	
	/**
	 * Rotates this container's tag by one step in the swipe direction and moves it to the resting
	 * offset of its new tag.
	 */
	private void updateBgContainerIndex(FrameLayout bgContainer, boolean swipingLeft) {
		int[] pageOffsets = {-1* ((int)rootW), 0, (int)rootW};
		int updatedIndex = getWrappedIndex((int)(bgContainer.getTag()), swipingLeft);
		Logger.d(TAG, "setBgContainerParam: bgContainer.getTag() == " + bgContainer.getTag() + " updated Index == " + updatedIndex);
		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams)bgContainer.getLayoutParams();		
		layoutParam.leftMargin = pageOffsets[updatedIndex];	
		bgContainer.setLayoutParams(layoutParam);
		bgContainer.setTag(updatedIndex);	
	}
	
	/**
	 * Errors such as a missing tag are caught and reported, so one frame cannot stop the
	 * animation.
	 */
	private void updateBgContainerLocation(FrameLayout bgContainer, int offset) {
		try {
			FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams)bgContainer.getLayoutParams();
			layoutParam.leftMargin = (int) (slideOffsets[(int)(bgContainer.getTag())] * rootW + offset);
			Logger.d(TAG, "updateBgContainerLocation: bgContainer updated location " + bgContainer.getTag() + "  == " + layoutParam.leftMargin);
			bgContainer.setLayoutParams(layoutParam);
		}catch(Exception ex){
			ex.printStackTrace();
			PhotoBookLogger.sendExceptionToGA(ex);
		}
	}
	
	/**
	 * Returns null for index -1 (no neighbour). The container tagged 1 reuses its existing child
	 * unless the template changed, and any other case builds a new view and replaces the
	 * container's children. For front covers a new spine view is built each time, keeping its
	 * touch-block state.
	 */
	private WDPageView updatePageView(WDPageView mainPageView, FrameLayout container, FrameLayout spineContainer, int index, ImageView imageView, FrameLayout bgContainer, boolean reset) {
		if (index == -1) {
			return null;
		}

		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
    	WDPage subPage = (photoBook != null) ? photoBook.getPage(index) : null;
    	boolean isPageCoverFront = isCoverFrontPage(subPage);
    	WDPageView pageView;

    	if(isPageCoverFront) {

    		WDPageView.DisplayOptions option = new WDPageView.DisplayOptions();
			option.setNeedShowAdd(true);
			option.setMultiPreviewMode(true);
			option.setSpineView(true);
    		boolean isFakePageForbid = fakePageView == null ? false : fakePageView.isForbidAllTouch();
			fakePageView = (WDPageView)PageViewFactory.instance().getViewByIndex(this.activity, subPage, (int)pageWidth, (int)pageHeight, null, option);
			if (fakePageView != null)
				fakePageView.setForbidAllTouch(isFakePageForbid);
			// A rebuilt spine view keeps the focus border of the slot being edited.
			if (isEditingCaption())
				setTextFocusBorder(viewModel.getCurrentEditingSlotChangedEvent().getValue());
			if (spineContainer.getChildCount() > 0) {
				spineContainer.removeAllViews();
			}
			if (fakePageView != null)
				spineContainer.addView(fakePageView);
    	}
    	
    	boolean isCoverPage = subPage != null && (subPage.getPageType() == WDPage.PageType.CoverFront || subPage.getPageType() == WDPage.PageType.CoverRear);

		if 	((int)(bgContainer.getTag()) == 1 && container.getChildAt(0) != null && !templateChanged) {

    			pageView = (WDPageView)(container.getChildAt(0));
    			pageView.refreshSizeChanged((int)pageWidth, (int)pageHeight, new WDPageView.ImageLoadingListener() {
				@Override
				public void onPageLoadingComplete(WDPageView view) {
					// Once the page has loaded, the cover thumbnail may be uploaded.
					// uploadCoverThumbnail decides whether it actually is.
					uploadCoverThumbnail(index, reset, view);
					Logger.d(TAG, "onImageLoadingComplete: view = " + view + " index = " + index);
				}

				@Override
				public void onImageLoadingComplete(Bitmap loadedImage, WDPageView view, PhotoSlot photoSlot) {
				}

				@Override
				public void onImageLoadingFailed(WDPageView view, PhotoSlot slot) {
				}

				@Override
				public void onImageLoadingStarted(WDPageView view, PhotoSlot slot) {
				}
			});
    			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((int)pageWidth, (int)pageHeight);
    			layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
    			layoutParam.topMargin = 0;
    			container.updateViewLayout(pageView, layoutParam);
    			pageView.bringToFront();
    			pageView.enableGrayPhotoSlotBg(isCoverPage);
    		
    	}
    	else {
    		pageView = (WDPageView)PageViewFactory.instance().getViewByIndex(this.activity, index, (int)pageWidth, (int)pageHeight, new WDPageView.ImageLoadingListener() {
				@Override
				public void onPageLoadingComplete(WDPageView view) {
					uploadCoverThumbnail(index, reset, view);
					Logger.d(TAG, "onImageLoadingComplete: view = " + view + " index = " + index);
				}

				@Override
				public void onImageLoadingComplete(Bitmap loadedImage, WDPageView view, PhotoSlot photoSlot) {
				}

				@Override
				public void onImageLoadingFailed(WDPageView view, PhotoSlot slot) {
				}

				@Override
				public void onImageLoadingStarted(WDPageView view, PhotoSlot slot) {
				}
			}, false, true, isCoverPage);

    		if(pageView == null) {
    			Logger.e(TAG, "updatePageView--->pageView==null");
    			return pageView;
    		}
    		
    		if(container.getChildCount() > 0) {
    			container.removeAllViews(); 
    		}
    		
    		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((int)pageWidth, (int)pageHeight);
    		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
    		pageView.updateViewInEditPageMode();
			container.addView(pageView, layoutParam);
			pageView.bringToFront();
    	}
		// Links the front-cover page and its spine view to each other.
		if (isCoverFrontPage(subPage) && pageView != null && fakePageView != null) {
			fakePageView.setSyncPageView(pageView);
			pageView.setSyncPageView(fakePageView);
		}
		bgContainer.bringChildToFront(container);
    	// On index 0 the background image is raised above the page container.
    	if (index == 0)
    		bgContainer.bringChildToFront(imageView);
    	
    	return pageView;
	}

	private boolean coverThumbnailSent = false;
	/**
	 * At most once per fragment instance, only for index 0 during a reset build. After 500 ms the
	 * page view's cached bitmap is uploaded if the book's temporary cover has not been, and
	 * self-service books also save it locally.
	 */
	private void uploadCoverThumbnail(int index, boolean reset, WDPageView pageView) {
		if (index == 0 && reset && !coverThumbnailSent) {
			new Handler().postDelayed(new Runnable() {
                @Override
   				public void run() {
					PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
					if (photoBook != null && pageView != null) {
						Bitmap coverPage = pageView.getCachedBmpOfView();
						if (!photoBook.isTempCoverUploaded())
							HttpHelper.uploadCoverThumbnail(coverPage, photoBook);
						if(photoBook.isSelfServiceBook()) {
							photoBook.saveCoverThumbnail(coverPage, photoBook.getUUID());
						}
					}
                }
   			},	500);
			coverThumbnailSent = true;
		}
	}

	private Handler handler = new Handler();
	float pivotX = 0;
	float pivotY = 0;
	float zoomScale = 1;
	float zoomTranslationY = 0;

	/**
	 * Zooms the center page view so that the caption edit view fills the screen width.
	 */
	public void zoomPageView(final boolean zoomOn) {
		zoomed = zoomOn;

		pivotX = 0;
		pivotY = 0;
		zoomScale = 1;
		zoomTranslationY = 0;

		if (zoomOn) {
			final TextView editView = pageView.getDefaultOneCaptionEditView();
			if (editView == null) {
				Logger.e(TAG, "zoomPageView--->editView==null");
				return;
			}
			if(getActivity() == null) {
				Logger.e(TAG, "zoomPageView:  activity == null");
				return;
			}
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			final float screenWidth = wm.getDefaultDisplay().getWidth();
			editView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					editView.getViewTreeObserver().removeOnGlobalLayoutListener(this);							 
					float editWidth = editView.getWidth();
					float editHeight = editView.getHeight();
					if (Float.compare(editWidth, 0) == 0) {
						Logger.e(TAG, "zoomPageView--->edit_width==0");
					} else {
						// A zero edit width leaves the identity values, so the container is left
						// unscaled.
						zoomScale = screenWidth / editWidth;
						pivotX = pageViewCenterContainer.getWidth() / 2;
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editView.getLayoutParams();	
						pivotY = layoutParams.topMargin + editHeight / 2;

						// Portrait lifts the view by 160dp, less half the edit view's height.
						// Landscape lifts it by 80dp.
						zoomTranslationY =  isPortrait ? (CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 160) * -1 + editHeight / 2) : (CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80) * -1 );

					}
					pageViewCenterContainer.setPivotX(pivotX);
					pageViewCenterContainer.setPivotY(pivotY);
					pageViewCenterContainer.setScaleX(
							zoomScale);
					pageViewCenterContainer.setScaleY(
							zoomScale);
					pageViewCenterContainer.setTranslationY(zoomTranslationY);
				}
			});
		} else {
			pageViewCenterContainer.setPivotX(0);
			pageViewCenterContainer.setPivotY(pivotY);
			pageViewCenterContainer.setScaleX(zoomScale);
			pageViewCenterContainer.setScaleY(zoomScale);
			pageViewCenterContainer.setTranslationY(zoomTranslationY);
		}
	}

	@Override
	public void onLayoutChanged(LayoutTemplate newLayout) {
		if (pageView != null) {
			PhotoBookManager.getInstance().broadcastBookEdited();
			pageView.changeLayout(newLayout);
			if (pageView.getWDPage() != null)
				pageView.getWDPage().doSave();
		}
	}

	public static class EditPageState {
		public int index;
		public Rect bounds;
		public boolean changed = false;
		public String tag = null;
	}

	public void setRootViewOnTouchListener(){
		contentRootView.setOnTouchListener(rootTouchListener);
	}

	public void setImageViewContainerVisibility(){
		if(imageViewContainer != null) {
			// The portrait button row shows only while no caption is being edited. In landscape it
			// is always hidden.
			imageViewContainer.setVisibility(isPortrait ? (!isEditingCaption() ? View.VISIBLE : View.GONE): View.GONE);
		}
	}
	
	public void setTextViewVisibility(){
		if(directionText != null) {
			// The direction text shows only in landscape outside delete mode.
			if (isPortrait) {
				directionText.setVisibility(View.GONE);
			} else {
				if(getDeleteMode()){
					directionText.setVisibility(View.GONE);
				}
				else{
					directionText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void hideNavigationViews() {
		if (directionText != null) {
			directionText.setVisibility(View.GONE);
		}
		
		if (imageViewContainer != null) {
			imageViewContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickCrop() {
		if(pageView == null) {
			Logger.e(TAG, "onClickCrop--->m_pageview==null!");
			return;
		}
		PhotoSlot currentPhotoSlot = pageView.getSelectedPhotoSlot();
		ImageTouchView performedTargetView = pageView.getM_gesture_imageView();
		if (currentPhotoSlot == null ) {
			Logger.e(TAG, "onClickCrop: selected image view == null");
			return;
		}

		WDPhoto currentPhoto = pageView.getWDPage().getPhoto(currentPhotoSlot.name);
		
		if(performedTargetView != null && currentPhotoSlot != null && currentPhoto != null){
			Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
			intent.putExtra("page_index", currentPageIndex);
			intent.putExtra("slot_name", currentPhotoSlot.name);
			intent.putExtra("imageview_width", performedTargetView.getWidth());
			intent.putExtra("imageview_height", performedTargetView.getHeight());
			intent.putExtra("pageview_width", pageView.getPageWidth());    
			intent.putExtra("pageview_height", pageView.getPageHeight());    
			intent.putExtra("photo", currentPhoto);
			intent.putExtra("bleeding", pageView.generateBleeding(currentPhotoSlot.name));
			getActivity().startActivityForResult(intent, 1009);
			getActivity().overridePendingTransition(R.anim.no_animation,
					R.anim.no_animation);
		}
		else
			Logger.e(TAG, "onClickCrop: selected image view == null");

	}

	@Override
	public void onClickBackground_Cover() {
		enterCoverColorMode(true);
		hideNavigationViews();
	}

	/**
	 * Toggles enlarge and shrink on the page. Crop orientation mode is re-entered on the next
	 * frame, once the view has applied the change.
	 */
	@Override
	public void onClickEnlargeShrink(){
		if (pageView == null) {
			Logger.e(TAG, "onClickEnlargeShrink: m_pageview == null");
			return;
		}
		markDirty(true);
		pageView.doEnlargeShrink();
		pageView.post(new Runnable() {
			@Override
			public void run() {
				if (pageView != null) {
				  pageView.enterCropOrientationMode();
					enableTouchForPage(true);
				}
			}
		});	
		photoBookActivity.resetEditMenu(pageView.getWDPage());
	}

	/**
	 * Needs a back-cover preference and a page view. The badge is marked as clicked. When the
	 * dedication is hidden, a "dedication" caption is created from the preference's slot if none
	 * exists and the caption editor opens on it. Either way the dedication's visibility is
	 * flipped.
	 */
	@Override
	public void onClickDedication(MenuButtonItem item) {
		if (DeveloperPreferences.getBackCoverPreference() == null || pageView == null)
			return;
		boolean bClicked = SecurePreferenceManager.instance().getBoolean(BookSpine.getKeyRearCoverBadgeClicked(), false);
		if(!bClicked) {
			SecurePreferenceManager.instance().putBoolean(BookSpine.getKeyRearCoverBadgeClicked(), true);
		}
		WDPage page = pageView.getWDPage();
		if (page != null){
			page.setBackCoverConfig(DeveloperPreferences.getBackCoverPreference());
			boolean bPoped = page.isShowDediction();
			if (!bPoped) {
				if (page.getDedicationCaption() == null) {
					WDCaption dediction = new WDCaption(page, page.getDedicationSlot());
					try {
					    dediction.setSlotName("dedication");
					  	dediction.setContent(DedicationSlot.getDedicationSlot(DeveloperPreferences.getBackCoverPreference()).itemId);
					  	dediction.setVerticalAlign(page.getDedicationSlot().verticalAlign);
					} catch (Exception e) {
						e.printStackTrace();
					}
				  page.setDedicationCaption(dediction);
				}
				onClickFont("dedication");
			}
			pageView.doShowDedication(!bPoped);
		}

	}

	@Override
	public void onClickFont() {
        onClickFont(null);
    }

	/**
	 * Inner pages, and rear-cover captions other than "dedication", open the text-editor activity
	 * (result 1007). The front cover and the rear dedication open the in-place caption fragment.
	 * It does nothing without a book, a page view or a page.
	 */
	public void onClickFont(final String captionSlotName) {
		if(PhotoBookManager.getInstance().getCurrentPhotoBook() == null) return;
		if(pageView == null) return;
		if( pageView.getWDPage()==null) return;

		final WDPage page = pageView.getWDPage();  

		// inner pages and rear cover captions are edited in the text editor activity
		if ((!page.isCoverFront()) && ((!page.isCoverRear()) || (!TextUtils.equals(captionSlotName, "dedication")))) {
			// Posted so it runs after the current event. A rear cover with no captions opens
			// nothing, and an inner page switches to caption layout mode before launch.
			new Handler().post(new Runnable() {
				@Override
				public void run() {

					if(getActivity() == null) {
						Logger.e(TAG, "run: getActivity() == null");
						return ;
					}

					if(pageView != null && pageView.getWDPage() != null) {
						if(pageView.getWDPage().isCoverRear() && (pageView.getWDPage().getAllCaptions() == null || pageView.getWDPage().getAllCaptions().isEmpty())){
							Logger.e(TAG, "no caption");
							return;
						}

						Intent intent = new Intent(getActivity(), WDEditTextActivity.class);
						if (pageView.getWDPage().getPageType() == WDPage.PageType.Page) {
							pageView.getWDPage().changeToCaptionLayoutMode();
						}
						intent.putExtra("page_index", pageView.getPageIndex());
						intent.putExtra("page_width", pageView.getPageWidth());    
						intent.putExtra("page_Height", pageView.getPageHeight());
						
						intent.putExtra("socialcaption_comments_maxline", pageView.getSocialCaptionCommentsMaxLineCount());
						intent.putExtra("socialcaption_comments_fontsize", pageView.getSocialCaptionCommentsFontSize());
	
						putTextEditorSize(intent);
						getActivity().startActivityForResult(intent, 1007);
						getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
						hideNavigationViews();
					}
					else
					{
						Logger.e(TAG, "page is null");
					}
				}
		  });		
		}		
		// otherwise pop up the caption fragment
		else if (!isEditingCaption()) {
		    // Set before the fragment transaction commits, so isEditingCaption already reports
		    // true for taps arriving meanwhile. The posted runnable clears it once the fragment
		    // counts as added.
		    editingCaption = true;
		    setSpineTextEditMode(true);
		    pageView.setIsEditingCaption(true);
		    setTextFocusBorder(captionSlotName);
			if (getActivity() != null) {
			    int containerHeight = (int) (pageTopOffset + bgLeftContainer.getLayoutParams().height);
                // Height cap for the caption editor: the content plus two menu lines, minus the
                // background bottom, the scaled page and the gap. Example: 1600+300-(900+625.5+45)
                // = 329.5, which truncates to 329.
                int maxContainerHeight = (int) (contentHeight + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.menuLineHeightDp * 2) - (containerHeight + pageHeight * captionScale + captionGapPx));

                if (viewModel != null && pageView != null && pageView.getWDPage() != null) {
                    viewModel.getPage().setValue(pageView.getWDPage());
                }
                captionFragment = EditCaptionFragment.newInstance(maxContainerHeight,captionSlotName, new Size(pageView.getPageWidth(),pageView.getPageHeight()));
                try {
                    // Added to the back stack so popEditCaptionFragment can remove it with
                    // popBackStack. A failing commit is caught, and the page stays in caption
                    // mode.
                    getChildFragmentManager().beginTransaction().replace(R.id.container_edit_caption, captionFragment).addToBackStack(null).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                photoBookActivity.showEditMenu(false, null);
                if (editMenuContainer != null) {
                    editMenuContainer.setVisibility(View.VISIBLE);
                }
		            getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    hideNavigationViews();
		                    rootView.requestLayout();
		                    rootView.invalidate();
		                    if (scrollView != null)
		                        scrollView.setShouldScroll(true);
		                    if (handler != null) {
		                        editingCaption = false;
		                        // While the caption editor is open, the page and spine views take
		                        // no touches. popEditCaptionFragment turns them back on.
		                        if (pageView != null)
		                            pageView.forbidAllTouch(true);
		                        if (fakePageView != null)
		                            fakePageView.forbidAllTouch(true);
		                    }
		                }
		            });

			}
		} 

	}

	@Override
	public void onClickLayout() {
		// An empty inner page opens the layout selector with zoom off, and every other page with
		// zoom on.
		if (pageView != null && pageView.getWDPage() != null && pageView.getWDPage().isInnerPage() && !pageView.getWDPage().hasPhotoOrCaptionAdded()) {
			openLayoutSelector(false);
		}else {
			openLayoutSelector(true);
		}
	}

	/**
	 * A cover with content and a non-text-only template opens the cover selector (1006). Other
	 * covers open the host's photo picker. Inner pages open the change-layout screen (1003),
	 * passing the zoom flag as "changlayout".
	 */
	private void openLayoutSelector(boolean zoom) {
		if (pageView == null) {
			Logger.e(TAG, "_onClickLayout: m_pageview == null");
			return;
		}

		try {

			if ((pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
				if (pageView.getWDPage().hasPhotoOrCaptionAdded() && !pageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
					Intent intent = new Intent(getActivity(), WDSelectCoverActivity.class);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("page_index", pageView.getPageIndex());
					intent.putExtra("FROM_CHANGE_LAYOUT", true); 
					getActivity().startActivityForResult(intent, 1006);
					getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
				}
				else if (photoBookActivity != null)
					photoBookActivity.doPopupSelectPhotoPicker(pageView.getWDPage());
			}
			else {
				refreshLatestAlbum();
				LayoutPageProvider.instance().InitPageViewProvider(pageView.getWDPage(), pageView.getPageIndex());
				Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
				intent.putExtra("halfscreenmode", true);  
				intent.putExtra("singlemode", false);  
				intent.putExtra("page_index", pageView.getPageIndex());
				intent.putExtra("latestAlbum", latestAlbum);
				intent.putExtra("latestSource", latestSource);
				intent.putExtra("changlayout", zoom);
				getActivity().startActivityForResult(intent, 1003);

				getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
			hideNavigationViews();

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	@Override
	public void onClickDelete() {
		if(pageView==null){
			Logger.e(TAG, "onClickDelete--->m_pageview==null!");
		    return;
		}
		
		enterDeleteMode(true);
		hideNavigationViews();
	}
	

	/**
	 * Offers one popup item that flips the rear-cover logo. It is anchored at the left anchor for
	 * social books and the centre anchor otherwise. The tag on rootView is also what
	 * onCreateContextMenu reads. The flip uses the logo state at click time, not when the popup
	 * opened.
	 */
	@Override
	public void onClickLogo() {
		if(pageView==null){
			Logger.e(TAG, "onClickLogo--->m_pageview==null!");
		    return;
		}
		WDPage page = pageView.getWDPage();
		if( page==null ){
			Logger.e(TAG, "onClickLogo--->page==null!");
		    return;
		}

		final WDPage finalPage = page;
		BookSpine.MenuAction menuAction;
		if( page.isLogoShown() ) menuAction = BookSpine.MenuAction.MENU_REAR_LOGO_HIDE;
		else menuAction = BookSpine.MenuAction.MENU_REAR_LOGO_SHOW;
		
		rootView.setTag(menuAction);

		View anchor;
		if(PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook()){
			anchor = getView().findViewById(R.id.logo_anchor_view);
		}
		else {
			anchor = getView().findViewById(R.id.logo_anchor_center_view);
        }
		if (anchor != null) {
			PopupMenu photoPopup = new PopupMenu(getActivity(), anchor);
			photoPopup.setGravity(Gravity.TOP | Gravity.START);
			photoPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem v) {
					finalPage.setBackCoverConfig(DeveloperPreferences.getBackCoverPreference());
					pageView.doShowLogo(!finalPage.isLogoShown());
					return false;
				}
			});
			String title = "";
			if (BookSpine.MenuAction.MENU_REAR_LOGO_SHOW == menuAction)
				title = CountryLocale.getString(R.string.TXT_MENU_SHOWLOGO);
			else if (BookSpine.MenuAction.MENU_REAR_LOGO_HIDE == menuAction)
				title = CountryLocale.getString(R.string.TXT_MENU_HIDELOGO);
			else if (BookSpine.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction)
				title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
			else if (BookSpine.MenuAction.MENU_REAR_PROFILE_HIDE == menuAction)
				title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
			photoPopup.getMenu().add(title);
			photoPopup.show();
		}
	}

	/**
	 * Same as onClickLogo for the profile photo, always anchored at the profile anchor.
	 */
	@Override
	public void onClickProfile() {
		if(pageView==null){
			Logger.e(TAG, "onClickProfile--->m_pageview==null!");
		    return;
		}
		WDPage page = pageView.getWDPage();
		if( page==null ){
			Logger.e(TAG, "onClickProfile--->page==null!");
		    return;
		}

		final WDPage finalPage = page;
		
		BookSpine.MenuAction menuAction;
		if( page.isProfilePhotoShown() ) menuAction = BookSpine.MenuAction.MENU_REAR_PROFILE_HIDE;
		else menuAction = BookSpine.MenuAction.MENU_REAR_PROFILE_SHOW;
		
		rootView.setTag(menuAction);
		View anchor = getView().findViewById(R.id.profile_anchor_view);
		if (anchor != null) {
			PopupMenu photoPopup = new PopupMenu(getActivity(), anchor, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			photoPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem v) {
					pageView.doShowProfile(!finalPage.isProfilePhotoShown());
					return false;
				}
			});
			String title = "";
			if (BookSpine.MenuAction.MENU_REAR_LOGO_SHOW == menuAction)
				title = CountryLocale.getString(R.string.TXT_MENU_SHOWLOGO);
			else if (BookSpine.MenuAction.MENU_REAR_LOGO_HIDE == menuAction)
				title = CountryLocale.getString(R.string.TXT_MENU_HIDELOGO);
			else if (BookSpine.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction)
				title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
			else if (BookSpine.MenuAction.MENU_REAR_PROFILE_HIDE == menuAction)
				title = CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
			photoPopup.getMenu().add(title);
			photoPopup.show();
		}
	}

	/**
	 * Opens the shape selector. Its result shares request code 1006 with the cover selector, so
	 * handleLayoutResult handles it.
	 */
	@Override
	public void onClickChangeShape() {
		if( pageView==null ) return;
		
		Intent intent = new Intent(activity,WDSelectShapeActivity.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(pageView.getWDPage()));
		intent.putExtra("jumptoeditpage", true);
		intent.putExtra("FROM_CHANGE_LAYOUT", true); 
		activity.startActivityForResult(intent, 1006);
		activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);		
	}

	/**
	 * Entering remembers the page's background for reset and picks mode 6 for inner pages, 5 for
	 * covers. It also replaces the content touch listener so any touch-down outside the page
	 * leaves the mode. Leaving restores mode 0, both menus, the clean flag and the root touch
	 * listener.
	 */
	public void enterCoverColorMode(boolean enter) {
		coverColorMode = enter;

		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		if (enter) {
			if (pageView != null && pageView.getPageType() == WDPage.PageType.CoverFront && pageView.isMultiPhotoSlot())
				prepareOriginalData();
            if (pageView != null)
                pageBgColor = pageView.getWDPage().getBgObj();
            if (pageBgColor != null)
                Logger.i("ThemePatternColor", "WDEditPageFragment enterCoverColorMode : " + pageBgColor.getColorName());
            if (pageView != null && pageView.getPageType() == WDPage.PageType.Page) {
                setActionType(6);
            } else
                setActionType(5);

            if (photoBookActivity != null)
                photoBookActivity.showCoverColorMenu(true, (pageView==null) ? originalPage : pageView.getWDPage(), photoBook == null ? false : photoBook.isSquare());

            contentRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        enterCoverColorMode(false);
                    }
                    return false;
                }
            });
		} else {
			setActionType(0);
			if (photoBookActivity != null) {
                photoBookActivity.showCoverColorMenu(false,  (pageView==null) ? originalPage : pageView.getWDPage(), photoBook == null ? false : photoBook.isSquare());
                if (pageView != null)
                  photoBookActivity.showEditMenu(true, pageView.getWDPage());

                photoBookActivity.setDirty(false);
            }
			if (contentRootView != null)
				contentRootView.setOnTouchListener(rootTouchListener);
			if (pageView != null)
				pageView.invalidate();
        }
		enableTouchForPage(!enter);
		// Needed because enableTouchForPage always turns touch on. This second call is what
		// actually disables touch while the mode is active.
		if (pageView != null)
			pageView.enableTouch(!enter);

	}
	
	/**
	 * Leaves cover-colour mode first and does nothing in delete mode. Entering removes the content
	 * touch listener so flings cannot turn pages, and turns on every page gesture. Leaving
	 * restores the listener and turns long tap and swipe off. This fragment is registered as the
	 * image change listener either way.
	 */
	public void enterEditPhotoMode(boolean enter) {
        if(coverColorMode) {
			enterCoverColorMode(false);
		}
		if (deleteMode)
			return;

		photoEditMode = enter;
		if (enter) {
			if (pageView != null && pageView.getPageType() == WDPage.PageType.CoverFront && pageView.isMultiPhotoSlot())
				prepareOriginalData();

			setActionType(4);
			if(photoBookActivity != null)
				photoBookActivity.showEditPhotoMenu(true);
			contentRootView.setOnTouchListener(null);
			if (pageView != null) {
			    pageView.enterCropOrientationMode();
				pageView.enableTouch(true);
				pageView.enablePhotoEdit(true); 
				pageView.enableDoubleTap(true);
				pageView.enableLongTap(true);
				pageView.enableSwipe(true);
			}
		}
		else {
			setActionType(0);
			if(photoBookActivity != null) {
				photoBookActivity.showEditPhotoMenu(false);
				if (pageView != null)
					photoBookActivity.showEditMenu(true, pageView.getWDPage());					
			}
			contentRootView.setOnTouchListener(rootTouchListener);
			if (pageView != null) {
				pageView.exitCropOrientationMode();
				pageView.enableTouch(true);
				pageView.enablePhotoEdit(true); 
				pageView.enableDoubleTap(true);
				pageView.enableLongTap(false);
				pageView.enableSwipe(false);
				pageView.invalidate();
			}
		}
		if( getGestureImageView()!=null )
		getGestureImageView().setImageChangeListener(this);		
		
		updateNavigationViews();
	}
	
	/**
	 * Unless the book was saved, records a change for undo. It takes a fresh snapshot, then asks
	 * the host to close, passing -1 when still on the initial page, otherwise the new index.
	 */
	public boolean backFromEditPage(boolean saved) {
		if (photoBookActivity != null && pageView != null) {
			if (!saved)
				PhotoBookUndoManager.INSTANCE.bookHasChanged(getCurPageIndex());
			prepareOriginalData();
			if (pageView.getPageIndex() == initialPageIndex)
				photoBookActivity.dismissEditPageFragment(-1);
			else
			    photoBookActivity.dismissEditPageFragment(pageView.getPageIndex());
			return true;
		}
		return false;
	}

	/**
	 * Entering backs up the page and sets mode 2. The bar is shown when pages can be deleted, or
	 * on covers with a single filled slot. Tapping it removes the page and leaves the edit screen,
	 * or on covers clears the current slot's image. Leaving hides the bar, relayouts and rebuilds
	 * the menu.
	 */
	public void enterDeleteMode(boolean delete) {
		if(pageView == null) {
			Logger.e(TAG, "enterDeleteMode: m_pageview == null");
			return;
		}
		
		deleteMode = delete;
		if(photoBookActivity != null) {
			photoBookActivity.enableBottomMenubar(pageView.getWDPage(), !delete);
		}
		
		if(delete) {	
			prepareDeleteBackup();
			
			setActionType(2);
			
			PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
			if( deleteContainer!=null && (photoBook.getInternalPageCount()>DeveloperPreferences.pageMinNum() || 
					(pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear))
					) {
	                deleteMenuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
					deleteContainer.setVisibility(View.VISIBLE);
	                if (pageView != null && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
			            TextView title = deleteContainer.findViewById(R.id.editpage_delete_title);
		                if (title != null) {
			                title.setText(R.string.TXT_REMOVE_IMAGE);
                        }
						if (pageView.isMultiPhotoSlot() || !pageView.isAllPhotoSlotAdded()) {
							deleteMenuHeight =0;
							deleteContainer.setVisibility(View.GONE);
						}
	                }
		
					else {					
					  if (pageView != null && pageView.getPageType() == WDPage.PageType.Page) {
						TextView title = deleteContainer.findViewById(R.id.editpage_delete_title);
						if (title != null) {
							title.setText(R.string.TXT_PAGE_REMOVE);
						}
						// In self-service books the bar's title and icon are made invisible,
						// matching updateEditMenu, which turns page delete off for those books.
						if (photoBook.isSelfServiceBook()) {
							if( title!=null ) 
							 title.setVisibility(View.INVISIBLE);
							ImageView image = deleteContainer.findViewById(R.id.editpage_delete_imageview);
							if( image!=null ) 
							 image.setVisibility(View.INVISIBLE);
						}						
					  }
					}

					deleteContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (pageView != null && pageView.getPageType() == WDPage.PageType.Page) {
								deleteMenuHeight =0;
								deleteContainer.setVisibility(View.GONE);
								PhotoBookManager.getInstance().getCurrentPhotoBook().removePage(pageView.getWDPage());

								deleteMode = false;
								enterDeleteMode(false);
								try {
									photoBookActivity.notifyDataUpdated();
								} catch (Exception e) {
									e.printStackTrace();
								}
								PhotoBookManager.getInstance().getCurrentPhotoBook().save();
								PhotoBookManager.getInstance().broadcastBookEdited();

								photoBookActivity.performBackPressedByDone();
								photoBookActivity.refreshActionBar(false);
							}
							else if(pageView != null && (pageView.getPageType() == WDPage.PageType.CoverFront
								|| pageView.getPageType() == WDPage.PageType.CoverRear)) {
								PhotoSlot currentSlot = pageView.getCurrentPhotoSlot();
								pageView.removeImage(currentSlot, null);
							}
						}
					});
			}		
	        if (pageView != null) {	
	        	pageView.setDeletePageMode(true);
	        	pageView.enableShowAdd(false);
				pageView.setCaptionEditable(false);
	        }
	        
			updateLayout();
			if(pageView != null) {
			  // A social rear cover keeps two menu entries enabled. Every other page gets all
			  // entries disabled.
			  if( photoBook.isSocialBook() && pageView.getPageType() == WDPage.PageType.CoverRear ) {
			      photoBookActivity.updateEditMenu(pageView.getWDPage(), true, true);
			  }
			  else {
				photoBookActivity.updateEditMenu(pageView.getWDPage(), false, false, false, false, false, false, false);
			  }
			}
		}
		else {
			setActionType(0);
			deleteMenuHeight = 0;	
			if (pageView != null) {
			    pageView.setDeletePageMode(false);
			    pageView.enableShowAdd(true);
				pageView.setCaptionEditable(true);
			}
			setTextViewVisibility();
			deleteContainer.setVisibility(View.GONE);

			updateLayout();
			updateEditMenu();
			
			updateHomeAsOk(null);
			
		}
	}

	/**
	 * The caption fragment gets the first chance to handle back. If it doesn't, it is closed and
	 * the press is consumed. Without a caption fragment the method returns false and the host
	 * handles back.
	 */
	public boolean onBackPressed() {
		if(this.coverColorMode)
			AmplitudeValueHelper.editCoverScreenBackButtonTapped();
		else
			AmplitudeValueHelper.editPageScreenCancelButtonTapped();

		if (getActivity() != null) {
            if (captionFragment != null && captionFragment.isAdded()) {
                // handle caption back
                if (captionFragment.onBackPressed())
                    return true;
                popEditCaptionFragment();
                return true;
            }
		}
		return false;
	}

	/**
	 * Closes the in-place caption editor. An empty rear-cover dedication is removed and saved. The
	 * page is reloaded: the front cover from the book, any other page from the view model, which
	 * holds the edited copy. Touch, listeners and menus are restored, and navigation is updated on
	 * the next main-loop pass.
	 */
	public void popEditCaptionFragment () {
		if (getActivity() != null) {
			if (pageView != null)
	            pageView.setIsEditingCaption(false);
            if (captionFragment != null)
			    captionFragment.hideCaptionMenu();
			getChildFragmentManager().popBackStack();
        	if(editMenuContainer != null) {
        		editMenuContainer.setVisibility(View.GONE);
        	}
            if(pageView.getWDPage().isCoverRear()) {
				final WDPage page = viewModel.getPage().getValue();
            	if (page != null) {
					WDCaption dedication = page.getDedicationCaption();
					if (dedication != null && TextUtils.isEmpty(dedication.getContent())) {
						page.setDedicationCaption(null);
						page.setShowDediction(false);
						page.doSave();
					}
				}
			}
            if (pageView.getWDPage().isCoverFront()) {
                pageView.setWDPage(PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront());
            }
            else {
                pageView.setWDPage(viewModel.getPage().getValue());
            }
		    setSpineTextEditMode(false);
			if (pageView != null) {
				pageView.forbidAllTouch(false);
				pageView.setPhotoBookListener(new PhotoBookListener());
			}
			if (isCoverFrontPage(originalPage) && fakePageView != null) {
				fakePageView.forbidAllTouch(false);
				fakePageView.setPhotoBookListener(new SpineListener());
				
				fakePageView.refresh();
			}
			if (pageView != null) {
				pageView.refresh();
			}
			
            CommonUtils.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
            photoBookActivity.showEditMenu(true, pageView.getWDPage());

                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
					updateNavigationViews();
					if (scrollView != null)
						scrollView.setShouldScroll(false);
                    }
                });

		}
	}
		  
	/**
	 * Puts the snapshot taken before editing back into the book, saves, and forces new views
	 * through templateChanged so nothing from the edited view is reused.
	 */
	public void resetPhotoEdit() {		
		if(originalPage == null) {
			Logger.e(TAG, "resetPhotoEdit--->m_page_original==null!");
			return;
		}

		Logger.d(TAG, "resetPhotoEdit--->save!"); 
		if( pageView!= null ){
			PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(originalPage, pageView.getPageIndex());
			
			PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(originalPage);
			PhotoBookManager.getInstance().getCurrentPhotoBook().save();

			pageView.setWDPage(originalPage);
			templateChanged = true;
			pageView = null;	
			fakePageView = null;
			updateLayout();
			
			Logger.d(TAG, "resetPhotoEdit--->save!"); 
		}
	}
  
	/**
	 * Commits the view's cached slot edits to the model, then takes a fresh snapshot so a later
	 * reset returns to this state.
	 */
	public void savePhotoEdit() {
		if(pageView != null) {			
			pageView.saveEditInfoToPhoto();
			pageView.savePhotoSlotCache2Real();
			
			pageView.refresh();
			
			prepareOriginalData();
		}
	}

	/**
	 * On an inner page a theme item is handed to the theme pattern menu and not applied here.
	 * Otherwise a cover colour goes to the book's cover background, marked as set by hand, and a
	 * page colour goes to the page, with caption colours adjusted. Captions, rear-cover photo
	 * slots, the background and the spine are then repainted.
	 */
	@Override
	public void onBackgroundColorSelected(final BackgroundFill backgroundBase) {
		if(photoBookActivity != null)
		{
			PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			if (book == null) {
				return;
			}

			Logger.i("ThemePatternColor", "WDEditPageFragment onBackgroundColorSelected : " + backgroundBase.getColorName());
			WDPage page = null;
			if (pageView != null)
				page = pageView.getWDPage();
			
			if (page != null && page.getPageType() == WDPage.PageType.Page) {
				if (backgroundBase instanceof ThemeMenuItem) {
					ThemeMenuItem themePatternItem = (ThemeMenuItem) backgroundBase;
					photoBookActivity.showPageThemePatternMenuView(true, page, book.isSquare(), themePatternItem);
					return;
				}
			}
			
			photoBookActivity.setDirty(true);
			PhotoBookManager.getInstance().broadcastBookEdited();
			selectedBgColor = backgroundBase;
			if( book!=null){
				if (pageView != null && pageView.getWDPage() != null) {
					if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear){
						
						PhotoBookManager.getInstance().getCurrentPhotoBook().setBgColorCoverManuallySet(true);//record if manually change
						PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverBg(backgroundBase);
						
					} else if (page.getPageType() == WDPage.PageType.Page) {
						page.setPageBg(backgroundBase);
						page.setBgManuallySet(true);
						page.adjustCaptionColorsAccodingBg();
					}
					for (WDCaption caption : page.getAllCaptions()) {
						pageView.refreshSlotPartially(caption.getSlotName());
					}
					if (page.getPageType() == WDPage.PageType.CoverRear && page.getPhotoSlotList() != null && !page.getPhotoSlotList().isEmpty()) {
						for (PhotoSlot slot : page.getPhotoSlotList()) {
							pageView.refreshSlotPartially(slot.name);
						}
					}
					pageView.refreshBackGroundColorPartially();
				}
				if (page != null && page.isCover() && fakePageView != null) {
					if (fakePageView.getWDPage() != null)
						fakePageView.getWDPage().setPageBg(backgroundBase);
					fakePageView.refresh();
				}
			}
		}
	}

	/**
	 * Reapplies the colour remembered when cover-colour mode was entered, then restores the whole
	 * page from the snapshot and clears the dirty flag.
	 */
	public void resetCoverColor() {
		if( originalPage != null ) {
            Logger.i("ThemePatternColor", "resetCoverColor enterCoverColorMode : " + pageBgColor.getColorName());
            onBackgroundColorSelected(pageBgColor);
        }
		resetPhotoEdit();
		markDirty(false);
	}
	
	public void resetPagerColor() {
		if( originalPage != null ) {
			onBackgroundColorSelected(pageBgColor);	
		}
		markDirty(false);
	}

	/**
	 * A view without a page counts as an inner page.
	 */
	public WDPage.PageType getPageType() {
		WDPage page = pageView.getWDPage();
		return (page != null) ? page.getPageType() : WDPage.PageType.Page;
	}

	public void saveCoverColor() {
		if(pageView != null) {
			pageView.refresh();
			prepareOriginalData();
		}
	}
	
	/**
	 * Puts the page copy taken on entering delete mode back into the book, saves, rebuilds, and
	 * clears the deletion dirty flag.
	 */
	public void resetDeletePhotos() {
		if (pageView != null) {
			PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(pageBeforeDelete, pageView.getPageIndex());
			PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageBeforeDelete);
			PhotoBookManager.getInstance().getCurrentPhotoBook().save();
			pageView.setWDPage(pageBeforeDelete);
			pageView = null;
			fakePageView = null;
			
			updateLayout();
		}
		
		markDirtyAfterDelete(false);
	}
	
	public void saveDeletePhotos() {
		if(pageView != null) {
			pageView.refresh();
		}
	}

	/**
	 * Deep copy used by the reset paths. originalPageIndex lets updatePageListeners take a new
	 * copy after the user moves to another page.
	 */
	private WDPage originalPage;
	private int originalPageIndex = -1;
	private WDPage pageBeforeDelete;
	
	/**
	 * preserve the original page data before edit
	 */
	private void prepareOriginalData() {
		if (pageView == null) {
			Logger.e(TAG, "prepareOriginalDataForReset: m_pageview == null");
			return;
		}

		originalPage = pageView.getWDPage().copy();	
		originalPageIndex = pageView.getPageIndex();
    }
	
	private void prepareDeleteBackup() {
		if (pageView == null) {
			Logger.e(TAG, "prepareOriginalDataForRestWhenDeleting: pageview == null");
			return;
		}

		pageBeforeDelete = pageView.getWDPage().copy();
	}

	private boolean editingCaption = false;

    private boolean isEditingCaption() {
        // True while the fragment is attached and also during the short window in onClickFont
        // before it is.
        return (((captionFragment != null) && (captionFragment.isAdded())) || editingCaption);
	}

	private boolean isCoverFrontPage(WDPage page) {
		return page!=null && (page.getPageType() == WDPage.PageType.CoverFront);
	}

	private boolean autoShowEditCaption = false;
	private String autoShowSlotName = null;

	@Override
	public void onPageLayoutDeleted(ArrayList<WDPage> pages) {
		
	}

	/**
	 * The first measured page view size is stored in preferences and reused for every later
	 * text-editor launch. A stored value of 0 or less counts as unset. This overwrites the
	 * "page_width" extra put just before.
	 */
	private void putTextEditorSize(Intent intent) {
		if(SecurePreferenceManager.instance().getInt("pageview_width_for_texteditor", 0) <=0 ) {
			intent.putExtra("page_width", pageView.getWidth());    
			SecurePreferenceManager.instance().putInt("pageview_width_for_texteditor", pageView.getWidth());
		}
		else {
			intent.putExtra("page_width", SecurePreferenceManager.instance().getInt("pageview_width_for_texteditor", 0));
		}
		
		if(SecurePreferenceManager.instance().getInt("pageview_height_for_texteditor", 0) <=0 ) {
			intent.putExtra("page_height", pageView.getHeight());    
			SecurePreferenceManager.instance().putInt("pageview_height_for_texteditor", pageView.getHeight());
		}
		else {
			intent.putExtra("page_height", SecurePreferenceManager.instance().getInt("pageview_height_for_texteditor", 0));
		}		
	}

	/**
	 * The ratio is height over width for the current book, read from DimensionHelper.
	 */
	private float getCurrentPageRatio(String dimension_version){
		return  DimensionHelper.getInstance().getCurrentBookPageRatio();
	}
	
    /**
     * Clears focus borders when caption editing ends: both views on the front cover, the page view
     * on the rear cover. Entering edit mode changes nothing here, and setTextFocusBorder draws the
     * border.
     */
    private void setSpineTextEditMode(boolean editing) {
        if (pageView == null) {
            Logger.e(TAG, "enterSpineAndTextEditMode---> m_pageview == null!");
            return;
        }
        if (pageView.getWDPage().isCoverFront() && isCoverFrontPage(pageView.getWDPage())) {
        	if(!editing) {
	            if(fakePageView == null) {
	                Logger.e(TAG, "enterSpineAndTextEditMode--->mFakePageView == null || m_pageview == null!");
	                return;
	            }
	            fakePageView.refreshTextFocusBorderPartially(null);
	            pageView.refreshTextFocusBorderPartially(null);
        	}
        } else if (pageView.getWDPage().isCoverRear()) {
        	pageView.refreshTextFocusBorderPartially(null);
        }
    }

    /**
     * "spine_slot" draws the border on the spine view only. Any other front-cover name must be a
     * caption or sentiment slot of the page. On the rear cover only "dedication" gets a border.
     */
    private void setTextFocusBorder(final String textEditSlotName) {
        if (TextUtils.isEmpty(textEditSlotName)) {
            Logger.e(TAG, "setSpineAndTextFocusBorder--->slotName is Empty");
            return;
        }
        if (pageView == null) {
            Logger.e(TAG, "setSpineAndTextFocusBorder---> m_pageview == null!");
            return;
        }
        if (pageView.getWDPage().isCoverFront() && isCoverFrontPage(pageView.getWDPage())) {
            if (fakePageView == null) {
                Logger.e(TAG, "setSpineAndTextFocusBorder--->mFakePageView == null");
                return;
            }
            if (textEditSlotName.equalsIgnoreCase("spine_slot")) {
                fakePageView.refreshTextFocusBorderPartially(textEditSlotName);
                pageView.refreshTextFocusBorderPartially(null);
            } else {
				if (pageView.getCaptionSlotBySlotName(textEditSlotName) == null) {
					Logger.e(TAG, "setSpineAndTextFocusBorder--->captionSlot == null!");
					PhotoElement pe  = pageView.getWDPage().getSentimentSlot(textEditSlotName);
					Logger.e(TAG, "setSpineAndTextFocusBorder--->sentimentSlot == null!");
					if(pe == null) {
						return;
					}
                }
                fakePageView.refreshTextFocusBorderPartially(null);
                pageView.refreshTextFocusBorderPartially(textEditSlotName);
            }
        }
        else if (pageView.getWDPage().isCoverRear() && TextUtils.equals("dedication", textEditSlotName)){
            pageView.refreshTextFocusBorderPartially(textEditSlotName);
		}

    }

	/**
	 * Routes events from the main page view to the fragment's actions and dirty flags.
	 */
	private class PhotoBookListener implements PageEventListener {

		@Override
		public void onPhotoSlotImageDeleted(WDPageView pageView, View view) {
			markDirtyAfterDelete(true);
		}
		
		@Override
		public void setDirty(boolean dirty) {
			markDirty(dirty);
		}
		
		/**
		 * Relayouts around the changed index. In delete mode, once a cover changed, or once the
		 * book is at the minimum and the page is empty, the book is saved and the edit screen
		 * closes, since there is nothing left to delete.
		 */
		@Override
		public void onPhotoBookChanged(int pageIndex) {
			currentPageIndex = pageIndex;
			updateLayout();		
			
			if(photoBookActivity != null) {
				photoBookActivity.notifyDataUpdated();			
			}

			if(getDeleteMode()) 
			{			
				int nPages = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount();
				if((pageView != null && (pageView.getPageType() == WDPage.PageType.CoverFront
					|| pageView.getPageType() == WDPage.PageType.CoverRear))
					|| nPages <= DeveloperPreferences.pageMinNum() && pageView != null && !pageView.getWDPage().hasPhotoOrCaptionAdded()) {

                    PhotoBookManager.getInstance().getCurrentPhotoBook().save();

					photoBookActivity.performBackPressedByDone();
					updateHomeAsOk(null);				
				}
			}
		}

		@Override
		public void onPageChanged(WDPageView sender) {
			if(photoBookActivity != null) {
				photoBookActivity.resetEditMenu(sender.getWDPage());
			}
		}
		
		/**
		 * An empty or add slot (a single slot being added, or a multi slot without a photo) opens
		 * the photo picker or the layout selector, depending on page type and click flags. A
		 * filled slot outside delete and photo-edit mode enters photo-edit mode. Text-only
		 * templates and pages without a template are ignored.
		 */
		@Override
		public void onPageClicked(WDPageView sender, View clickedImageview, boolean _bAddClicked, boolean _bClicked) {
			ImageTouchView performedTargetView = (ImageTouchView) clickedImageview;
			String selectedSlotName = null;     
			if (performedTargetView != null){ 
				selectedSlotName = (String) performedTargetView.getTag();
			}

		 if(sender.getWDPage().getLayoutTemplate() != null) {
			if (!sender.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
				if (!sender.isMultiPhotoSlot() && sender.isSlotAdd() 
				 || sender.isMultiPhotoSlot() && sender.getWDPage().getPhoto(selectedSlotName)==null
				) {
					if (!sender.isDeletePageMode()) {
						if (pageView != null) {
							if (pageView.getPageType() == WDPage.PageType.CoverFront) {
								if (sender.isMultiPhotoSlot() && sender.getWDPage().getPhoto(selectedSlotName)==null
									&& !_bAddClicked && _bClicked ) {
									sender.doPopupSelectPhotoPicker(clickedImageview);
								} else if (sender.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
									pickPhotosForCover(sender.getWDPage());
								}
								else if (!sender.getWDPage().hasPhotoOrCaptionAdded() || _bClicked || _bAddClicked) {
									openLayoutSelector(false);
								}
							} 
							else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
	                            // On a social book's rear cover, taps on empty slots do nothing.
	                            if (!isSocialBook()) {
									if (sender.isMultiPhotoSlot() && sender.getWDPage().getPhoto(selectedSlotName)==null 
										&& !_bAddClicked && _bClicked  ) {
										sender.doPopupSelectPhotoPicker(clickedImageview);
									} else if (sender.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
										pickPhotosForCover(sender.getWDPage());
									}
									else if (!sender.getWDPage().hasPhotoOrCaptionAdded() || _bClicked || _bAddClicked) {
										openLayoutSelector(false);
									}
	                            }
							}
							else if (pageView.getPageType() == WDPage.PageType.Page) {
								if( _bClicked ){
									if( pageView.isSelectedPhotoSlotAdded(selectedSlotName) ){
										sender.doPopupSelectPhotoPicker(clickedImageview);
									}
									else{
										openLayoutSelector(false);
									}
								}
							}
						}
					}  
				}
				// A filled slot opens the photo's own menu (replace, rotate, flip, filter).
				else if (!sender.isDeletePageMode() && !photoEditMode && sender.getWDPage().getPhoto(selectedSlotName) != null) {
					enterEditPhotoMode(true);
				}
			}
		 }
		}

		@Override
		public boolean onCaptionClicked(WDPageView sender, View pageContainerView,
				PhotoSlotBase captionSlot) {
            // The front cover stops taking touches before the caption editor opens. sender is used
            // when no page view is set.
            if (pageView != null && pageView.getWDPage().isCoverFront()) {
                pageView.forbidAllTouch(true);
            }
			if(fakePageView != null && pageView.getWDPage().isCoverFront()){
				fakePageView.forbidAllTouch(true);
			}
            if (pageView == null) {
                pageView = sender;
            }
            if (getActivity() == null)
                return true;

		    onClickFont(captionSlot.name);
			return true;
		}

		@Override
		public boolean onSentimentClicked(WDPageView sender, View pageContainerView, PhotoElement sentiment) {
            // A sentiment is edited like a caption, using its label as the slot name.
            if (!isEditingCaption())
                onClickFont(sentiment.label);
			return true;
		}

		@Override
		public void onPageDoubleClicked(WDPageView sender,
				View clickedImageview) {
			// In photo-edit mode a double tap on a filled slot opens the crop editor (result
			// 1009). Otherwise it toggles enlarge and shrink and marks the book dirty, except on
			// multi-slot front covers and pages in mask mode.
			if(actionType == 4){
				if(clickedImageview == null) {
					Logger.e(TAG, "onPageDoubleClicked--->imageView==null!");
					return;
				}
				ImageTouchView performedTargetView = (ImageTouchView) clickedImageview;
				String selectedSlotName = null;     
				if (performedTargetView != null){ 
					selectedSlotName = (String) performedTargetView.getTag();
				}
				if( pageView==null ) {
					pageView = sender;
				}
				boolean exitst = pageView.isSelectedPhotoSlotAdded(selectedSlotName);
				if(!exitst) {
					Logger.e(TAG, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
					return;
				}

				Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
				intent.putExtra("page_index", pageView.getPageIndex());
				intent.putExtra("slot_name", selectedSlotName);
				intent.putExtra("imageview_width", performedTargetView.getWidth());
				intent.putExtra("imageview_height", performedTargetView.getHeight());
				intent.putExtra("pageview_width", pageView.getPageWidth());
				intent.putExtra("pageview_height", pageView.getPageHeight());
				
				intent.putExtra("photo", sender.getWDPage().getPhoto(selectedSlotName));
				intent.putExtra("bleeding", pageView.generateBleeding(selectedSlotName));
				
				getActivity().startActivityForResult(intent, 1009);	
				getActivity().overridePendingTransition(R.anim.no_animation,
						R.anim.no_animation);
				
			}
			else{
				if(sender.getPageType() == WDPage.PageType.CoverFront &&  sender.isMultiPhotoSlot()){
					Logger.e(TAG, "onPageDoubleClicked--->return by multislot cover!");
					return;
				}

				//zoom action
				if (pageView != null && pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
					Logger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
					return;
				}

				  sender.doEnlargeShrink();
				   setDirty(true);

			}
		}

		@Override
		public void onPageLongPressed(WDPageView sender, View slotView) {
			ImageTouchView imageView = (ImageTouchView) slotView;
			// A long press always offers the photo picker for that slot.
			if( imageView!=null ) sender.doPopupSelectPhotoPicker(imageView);
		}

		@Override
		public void onPageLeftSwipe(WDPageView sender) {
		}

		@Override
		public void onPageRightSwipe(WDPageView sender) {
		}
	}
	
	/**
	 * Only a spine tap does something: it opens the caption editor on "spine_slot".
	 */
	private class SpineListener implements PageEventListener {
        @Override
        public void onPageClicked(WDPageView sender, View clickedImageview, boolean addClicked, boolean allowToPopup) {
            Logger.d(TAG, "WDSpineListener--->onPageClicked--->onSpineClicked!");
            if (!isEditingCaption()) {
                onClickFont("spine_slot");
            }
        }

        @Override
        public void setDirty(boolean dirty) {
        }

        @Override
        public void onPageDoubleClicked(WDPageView sender, View clickedImageview) {
        }

        @Override
        public void onPageLongPressed(WDPageView sender, View clickedImageview) {
        }

        @Override
        public void onPageLeftSwipe(WDPageView sender) {
        }

        @Override
        public void onPageRightSwipe(WDPageView sender) {
        }

        @Override
        public void onPageChanged(WDPageView sender) {
        }

        @Override
        public void onPhotoBookChanged(int pageIndex) {
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View slot) {
        }

        @Override
        public boolean onCaptionClicked(WDPageView sender, View pageContainerView, PhotoSlotBase captionSlot) {
            return false;
        }

        @Override
        public boolean onSentimentClicked(WDPageView sender, View pageContainerView, PhotoElement sentiment) {
            return false;
        }

    }
	
	/**
	 * Size of the shown page, else the book's default page size, else null.
	 */
	public SizeF getPageSize(PhotoBook book) {
		if (pageView != null)
			return new SizeF(pageView.getPageWidth(), pageView.getPageHeight());
		else if (book != null)
			return book.getDefaultPageSize();
		else
			return null;
	}

  private class SizeChangedObserver implements DeskRootView.SizeChangedObserver {
      @Override
      public void onSizeChanged(int w, int h, int oldw, int oldh) {
          
          // Skipped while paused. The base class keeps that flag.
          if (paused)
    	    return;
          layoutAnchorViews(rootView);
          // This stores the negation of isLandscape() in isPortrait, as onCreateView does.
          isPortrait = !isLandscape();
	  // Posted so updateLayout runs after the current layout pass, when the new size has been
	  // applied.
	  new Handler().post(new Runnable() {
		@Override
		public void run() {
		   updateLayout();
		}
	  });
	  new Handler().post(new Runnable() {
		@Override
		public void run() {
		// The last page view is refreshed after a size change.
		if(pageView != null)
        		if (pageView.getPageIndex() == pageViewFactory.getPageCount() - 1)
        			pageView.refresh();
		}
	  });
      }
    }

}
