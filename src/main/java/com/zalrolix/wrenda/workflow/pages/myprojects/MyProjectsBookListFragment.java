/*
 * Shows one list of photo book summaries, and what the list holds and does depends on a mode
 * string read from the fragment arguments. In "InProgress" mode it lists locally stored books from
 * PhotoBookManager and opens them in the designer. In "FreePrintsBooks" mode it lists premade
 * books from PremadeBooksHelper and downloads one when it is tapped. Any other mode, such as
 * "Purchased", opens a detail activity. A long press starts a support action mode in which taps
 * toggle books into selectedBooks, and the delete action removes them; premade books are first
 * deleted on the server through PhotoBookAPI. onCreateView must run before the other methods,
 * because it sets mode, the adapter and the views they use, and one progressDialog field is shared
 * by the loading, deleting and downloading paths.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements IDeveloperPreferencesListener so that dataReadyNow can retry opening a pending book
 * once developer preferences have been fetched again after a network error.
 */
public class MyProjectsBookListFragment extends BaseDesignPhotoBookFragment implements IDeveloperPreferencesListener {
    private static final String TAG = MyProjectsBookListFragment.class.getSimpleName();

    ListView bookListView;
    MyProjectsAdapter adapter;
    /**
     * Defaults to the premade mode and is replaced in onCreateView only when the arguments carry a
     * non-empty "BookMode"; every branch in this class compares it case-insensitively.
     */
    String mode = "FreePrintsBooks";

    /**
     * Static, so the scroll position is shared by every instance of this fragment; it is written
     * when scrolling goes idle outside InProgress mode and applied each time refreshAdapter
     * rebuilds the adapter.
     */
    private static int savedScrollPosition;
    private static int savedScrollTop;

    private ImageView graphicBannerImage;

    /**
     * Public and static, so other classes can read it; it turns true in onPrepareActionMode and
     * false in onDestroyActionMode or when Enter_EditMode(false) hides the action mode.
     */
    public static boolean actionModeActive = false;

    private ActionMode actionMode;
    /**
     * Shared by the loading, delete and download paths; dismissLoadingDialog and refreshAdapter
     * set it to null after dismissing, so the next path that needs a dialog creates a new one.
     */
    ProgressDialog progressDialog;

    /**
     * Stays null until loadPremadeBooks runs; it holds the list returned by PremadeBooksHelper,
     * and deletePhotoBook removes entries from it in place.
     */
    List<PhotoBookSummary> premadeBookList = null;
    List<PhotoBookSummary> photoBooks = new ArrayList<>();
    /**
     * Filled and emptied only by toggleBookSelection, which compares entries by uuid so the same
     * book is never added twice.
     */
    List<PhotoBookSummary> selectedBooks = new ArrayList<PhotoBookSummary>();
    private FrameLayout bannerLayout;
    private FrameLayout closeBannerButton;

    private FrameLayout graphicBannerLayout;
    private FrameLayout closeGraphicBannerButton;
    private TextView premadeTipText1;
    private TextView premadeTipText2;

    private TextView lonelyText;
    private boolean isLandscape;

    /**
     * Row views may be tagged either with a grid cell holder or with the summary itself; both tags
     * resolve to the same openBookSummary call, and untagged views are ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() != null) {
                if (view.getTag() instanceof PhotoBookGridAdapter.BookCellHolder) {
                    PhotoBookSummary book = ((PhotoBookGridAdapter.BookCellHolder) view.getTag()).bookInfo;
                    openBookSummary(book);
                } else if (view.getTag() instanceof PhotoBookSummary) {
                    PhotoBookSummary book = (PhotoBookSummary) view.getTag();
                    openBookSummary(book);
                } else {
                    Logger.error(TAG, " the tag of PhotoBookAdapter is not a PhotoBookDescription");
                }
            }
        }
    };

    /**
     * Picks one of three actions by mode: premade books are downloaded, in-progress books open in
     * the designer, and every other mode opens the purchased-book detail screen with the summary
     * packed into extras.
     */
    private void openBookSummary(PhotoBookSummary book) {
        if (null == book) {
            return;
        }
        Bundle bundle = new Bundle();
        // The bundle is filled only in the last branch; the first two branches leave it unused.
        if (mode.equalsIgnoreCase("FreePrintsBooks")) {
            // Premade photo book
            downloadPremadeBook(book.uuid, book.coverPath);
            AmplitudeValueHelper.premadeBookItemTapped();
        } else if (mode.equalsIgnoreCase("InProgress")) {
            // The id is stored before checking readiness, so that dataReadyNow can still open this
            // book after the user retries from the network error dialog.
            pendingBookId = book.uuid;
            if (DeveloperPreferences.isReady()) {
                openBookInDesigner(book.uuid);
            } else {
                showNetworkErrorDialog();
            }
            return;
        } else {

            // The detail activity reads these extras by key, and this code decides which summary
            // field goes under which key; for example thumbPath is sent as "OrderId" and locked as
            // "canChangeAddress", so change both sides together.
            bundle.putString("BookUID", book.uuid);
            bundle.putString("BookVersion", book.id);
            bundle.putString("BookMode", mode);
            bundle.putInt("BookPages", book.pageCount);
            bundle.putString("BookName", book.name);
            bundle.putString("OrderId", book.thumbPath);
            bundle.putString("BookCover", book.coverPath);
            bundle.putBoolean("isIpsDone", book.hidden);
            bundle.putBoolean("is_printable_ready", book.selfService);
            bundle.putBoolean("is_album_ready", book.reorder);
            bundle.putBoolean("canCancel", book.edited);
            bundle.putBoolean("canEdit", book.uploaded);
            bundle.putBoolean("canChangeAddress", book.locked);
            Intent itn = new Intent(getHostActivity(), WDPurchasedBookDetailActivity.class);
            itn.putExtras(bundle);
            itn.addCategory(Intent.CATEGORY_DEFAULT);
            getHostActivity().startActivity(itn);
            getHostActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            // Ending the action mode here makes onDestroyActionMode clear the selection, so no
            // checked books remain when the user comes back from the detail screen.
            if (null != actionMode) {
                actionMode.finish();
            }
        }
    }

    /**
     * Drives the multi-select delete mode: it inflates the delete menu, handles the delete item
     * and resets the adapter and the selection when the mode ends, however it ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.myproject_delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed; the method is used
            // only to raise the shared actionModeActive flag.
            actionModeActive = true;
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

            // Only the delete item is handled; any other item returns false so the framework can
            // process it.
            if (menuItem.getItemId() == R.id.menu_delete) {
                // Delete the selected books.

                if (null != selectedBooks) {

                    // In-progress books are stored locally, so they are deleted at once with no
                    // server call and the mode is closed right away.
                    if (mode.equalsIgnoreCase("InProgress")) {
                        deletePhotoBook(selectedBooks);

                        // The list is reloaded after the delete so the empty state can be
                        // detected; for example, deleting the last two of two books leaves size 0
                        // and shows the empty text.
                        photoBooks = PhotoBookManager.getInstance().allPhotoBooks();
                        if (photoBooks.size() <= 0) {
                            updateEmptyText();

                            // When no books remain, the drawer in the activity of the first
                            // fragment in the fragment manager is updated to show account info
                            // according to the login state.
                            List<Fragment> fragmentList = getFragmentManager().getFragments();
                            if (null != fragmentList && fragmentList.size() >= 1) {
                                Fragment f = getFragmentManager().getFragments().get(0);

                                FragmentActivity fma = f.getActivity();
                                if (fma != null) {
                                    BaseDrawerMenuScrollView drawer = (BaseDrawerMenuScrollView) fma.findViewById(R.id.drawer_menu);
                                    if (drawer != null)
                                        drawer.setAccountInfoVisibility(Account.hasLogin());
                                }
                            }
                        }

                        closeActionMode(actionMode);
                    } else {

                        // Premade books must be removed on the server first; with an empty
                        // selection the mode is just closed.
                        if (!selectedBooks.isEmpty()) {

                            // FreePrints premade photo book, call API to delete
                            if (null == progressDialog && null != getHostActivity()) {
                                // The dialog is created only when missing and a host activity
                                // exists; the show below is skipped if neither holds.
                                progressDialog = new ProgressDialog(getHostActivity());
                                progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
                            }

                            if (null != progressDialog) {
                                progressDialog.show();
                            }

                            // The API takes book uuids, so the selection is turned into a list of
                            // ids in selection order.
                            ArrayList<String> idList = new ArrayList<>();
                            for (PhotoBookSummary summary : selectedBooks) {
                                idList.add(summary.uuid);
                            }

                            // Local removal and closing the action mode happen only in onSuccess,
                            // so a failed request leaves both the list and the selection unchanged
                            // for another try.
                            PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(idList, "delete", new PhotoBookAPI.APICallBack() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    deletePhotoBook(selectedBooks);

                                    if (null != progressDialog) {
                                        progressDialog.dismiss();
                                    }

                                    closeActionMode(actionMode);

                                    // After a successful delete the premade list is queried again
                                    // with the true flag, and the empty text is updated from the
                                    // new result.
                                    PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {

                                        @Override
                                        public void onSuccess(ArrayList<PhotoBookSummary> pbsList) {
                                            updatePremadeListLonelyTextVisibility();
                                        }

                                        @Override
                                        public void onFailed(JSONObject error) {
                                            // The toast needs a context, so it is skipped once the
                                            // fragment is detached; the error is logged in either
                                            // case.
                                            if (error != null && error.optString("message") != null && getContext() != null) {
                                                SafeToast.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                            Logger.error(TAG, "delete pre-made book---queryPremadeBooksList, onFailed: " + error);
                                        }
                                    }, true);

                                }

                                @Override
                                public void onFailed(JSONObject error) {
                                    if (null != progressDialog) {
                                        progressDialog.dismiss();
                                    }
                                    if (error != null && error.optString("message") != null && getContext() != null) {
                                        SafeToast.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                    Logger.error(TAG, "delete pre-made book, onFailed: " + error);
                                }
                            });
                        } else {
                            // Nothing was selected, so there is nothing to delete and the mode is
                            // simply closed.
                            closeActionMode(actionMode);
                        }
                    }
                } else {
                    // Reached only if selectedBooks is null; the mode is closed without deleting
                    // anything.
                    closeActionMode(actionMode);
                }


                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs on every exit from the action mode, whether through closeActionMode,
            // hideActionMode or the back button, so all selection state is reset in one place.
            MyProjectsBookListFragment.this.actionMode = null;
            actionModeActive = false;
            if (null != selectedBooks) {
                selectedBooks.clear();
            }
            if (null != adapter) {
                // Clearing the delete checks, leaving edit mode and resetting the gray position to
                // -1 together return every cell to its normal look on the next redraw.
                adapter.clearAlldeleteChecked();
                adapter.setEditMode(MyProjectsAdapter.EditMode.NO_EDIT_MODE);
                adapter.setGrayPosition(-1);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Registered with the helper in onCreateView for the premade mode only; on each successful
     * helper query it reloads the list from the helper and rebuilds the adapter, while failures
     * are ignored.
     */
    private PremadeBooksHelper.IPremadeBooksListener premadeBooksListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookSummary> pbsList) {
            loadPremadeBooks();
        }

        @Override
        public void onFailed(JSONObject json) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver and the listener are registered only in the premade mode, so they are
        // unregistered under the same condition.
        if (mode.equalsIgnoreCase("FreePrintsBooks")) {
            PremadeBooksHelper.getInstance().unregisterRecieverOfNotification(refreshReceiver);
            PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeBooksListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner artwork differs by orientation; isLandscape is kept here and is recomputed in
        // onResume from the display metrics.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(TAG, "onConfigurationChanged--->Landscape!");
            isLandscape = true;
            if (null != graphicBannerImage) {
                graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_landscape);
                noOp();
            }

        } else {
            isLandscape = false;
            Logger.debug(TAG, "onConfigurationChanged--->portrait!");
            if (null != graphicBannerImage) {
                graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_portrait);
                noOp();
            }

        }
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> _deletedPages) {
        updateList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen exits edit mode, so the action mode and the selection do not survive
        // a trip to the background.
        Enter_EditMode(-1, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_myprojects_booklist, container, false);
        bookListView = (ListView) result.findViewById(R.id.book_list);

        if (bookListView != null) {
            // A tap either toggles selection, while an action mode is active, or opens the book;
            // exceptions from a stale position are caught and printed.
            bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        if (adapter != null) {
                            if (actionMode != null) {
                                // In edit mode, don't open the book.
                                MyProjectsAdapter myAdapter = null;
                                if (adapterView.getAdapter() instanceof MyProjectsAdapter) {
                                    myAdapter = (MyProjectsAdapter) adapterView.getAdapter();
                                }

                                if (null != myAdapter) {
                                    // The first tap after the long press moves the adapter from
                                    // its initial edit state into the normal edit state.
                                    myAdapter.setEditMode(MyProjectsAdapter.EditMode.EDIT_MODE);
                                }

                                clearGrayPosition();
                                toggleBookSelection(view, false, i);
                            } else {
                                // getItem can return null for an out-of-range row, and
                                // openBookSummary returns early in that case.
                                openBookSummary(adapter.getItem(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The pressed cell is grayed at once, and the adapter records its position so
                    // the gray survives the redraw below.
                    setBookGrayed(view, true);

                    MyProjectsAdapter myAdapter = null;
                    if (adapterView.getAdapter() instanceof MyProjectsAdapter) {
                        myAdapter = (MyProjectsAdapter) adapterView.getAdapter();
                        myAdapter.setGrayPosition(i);
                        myAdapter.notifyDataSetChanged();
                    }

                    // Inside an existing action mode a long press acts like a tap: it clears the
                    // gray and toggles the book.
                    if (null != actionMode) {
                        if (null != myAdapter) {
                            myAdapter.setEditMode(MyProjectsAdapter.EditMode.EDIT_MODE);
                        }
                        clearGrayPosition();

                        toggleBookSelection(view, false, i);
                        return true;
                    }

                    // Returning false lets the list treat the press as an ordinary click.
                    if (mode.equalsIgnoreCase("Purchased")) {
                        // Disabled the long press to delete action for the order history.
                        return false;
                    }

                    // The cast requires the host to be an AppCompatActivity; the callback above
                    // owns the menu and the cleanup.
                    actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);

                    if (null != myAdapter) {
                        myAdapter.setEditMode(MyProjectsAdapter.EditMode.INITIALIZED_EDIT_MODE);
                        myAdapter.notifyDataSetChanged();
                    }

                    // Passing true forces the pressed book to be checked whatever its checkbox
                    // currently shows.
                    toggleBookSelection(view, true, i);

                    return true;
                }
            });

            // Always returns false, so the touch is never consumed and the click and long-press
            // listeners still receive it.
            bookListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (null == bookListView) {
                            return false;
                        }

                        Rect listViewRect = new Rect();
                        int childCount = bookListView.getChildCount();
                        int[] listViewCoords = new int[2];
                        bookListView.getLocationOnScreen(listViewCoords);
                        // Raw screen coordinates are made relative to the list so that they can be
                        // compared with the children's hit rectangles, which are in list
                        // coordinates.
                        int x = (int) event.getRawX() - listViewCoords[0];
                        int y = (int) event.getRawY() - listViewCoords[1];
                        View child;
                        for (int i = 0; i < childCount; ++i) {
                            child = bookListView.getChildAt(i);
                            child.getHitRect(listViewRect);
                            if (listViewRect.contains(x, y)) {
                                break;
                            }
                        }
                    }
                    return false;
                }
            });

            bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Save the scroll position so it can be restored when the adapter is rebuilt.
                    if (!mode.equalsIgnoreCase("InProgress")) {
                        // The position is saved only when scrolling stops, so the values always
                        // describe a settled list.
                        if (i == SCROLL_STATE_IDLE) {
                            savedScrollPosition = bookListView.getFirstVisiblePosition();
                            View firstChild = bookListView.getChildAt(0);
                            // The offset of the first visible row is kept so the exact pixel
                            // position can be restored; for example, row 3 with top -40 is
                            // restored as row 3 shifted up 40 pixels, and an empty list stores 0.
                            savedScrollTop = (firstChild == null ? 0 : firstChild.getTop());
                            bookListView.setSelected(true);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                }
            });
        }

        // Figure out the selected book mode (FreePrintsBooks, InProgress or Purchased).
        Bundle extra = this.getArguments();
        // An absent or empty "BookMode" keeps the default premade mode.
        if (null != extra) {
            if (extra.containsKey("BookMode")) {
                String m = extra.getString("BookMode");
                if (m != null && m.length() > 0) {
                    mode = m;
                }
            }
        }
        // Loaded for every mode, but only the InProgress branch and updateEmptyText use this list.
        photoBooks = PhotoBookManager.getInstance().allPhotoBooks();

        if (mode.equalsIgnoreCase("InProgress")) {
            lonelyText = (TextView) result.findViewById(R.id.lonelytext);
            if (lonelyText != null) {
                // For example, zero stored books shows the empty text and hides the list entirely.
                if (photoBooks.size() <= 0) {
                    lonelyText.setVisibility(View.VISIBLE);
                    bookListView.setVisibility(View.GONE);
                } else {
                    lonelyText.setVisibility(View.GONE);
                    bookListView.setVisibility(View.VISIBLE);

                }

                if (getHostActivity() != null) {
                    // The adapter is created once and then refreshed with the current books, so a
                    // recreated view reuses the existing adapter.
                    if (adapter == null) {
                        adapter = new PhotoBookGridAdapter(getHostActivity(), -1, itemClickListener);
                    }

                    adapter.refresh(photoBooks);
                    bookListView.setAdapter(adapter);
                    bookListView.requestFocus();
                }
            }
        } else {

            if (getHostActivity() != null) {
                // Every non-InProgress mode gets a fresh dialog here, replacing any earlier one.
                progressDialog = new ProgressDialog(getHostActivity());
            }

            if (!mode.equalsIgnoreCase("Purchased")) {

                if (mode.equalsIgnoreCase("FreePrintsBooks")) {
                    // Ties this fragment to helper refresh broadcasts and query results; onDestroy
                    // undoes both for the same mode.
                    PremadeBooksHelper.getInstance().registerRecieverOfNotification(refreshReceiver);
                    PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeBooksListener);

                    lonelyText = (TextView) result.findViewById(R.id.lonelytext);
                    if (null != lonelyText) {

                        // The initial empty state comes from the helper's cached data, before the
                        // list is loaded below.
                        if (!PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                            lonelyText.setVisibility(View.VISIBLE);
                            bookListView.setVisibility(View.GONE);
                        } else {
                            lonelyText.setVisibility(View.GONE);
                            bookListView.setVisibility(View.VISIBLE);
                        }
                    }
                    bannerLayout = (FrameLayout) result.findViewById(R.id.layout_banner);
                    updateBannerVisiblity();
                    closeBannerButton = (FrameLayout) result.findViewById(R.id.btn_close);
                    closeBannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the close click so that updateBannerVisiblity keeps this
                            // banner hidden on later visits, then hides it at once.
                            SecurePreferenceManager.instance().putBoolean("premade_books_hasbannershown", false);
                            SecurePreferenceManager.instance().putBoolean("premade_books_tab_hasclickclose", true);

                            bannerLayout.setVisibility(View.GONE);
                        }
                    });

                    graphicBannerLayout = (FrameLayout) result.findViewById(R.id.layout_banner_graphic);
                    updateGraphicBannerVisiblity();

                    graphicBannerImage = (ImageView) result.findViewById(R.id.image_banner_graphic);
                    if (isLandscape()) {
                        graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_landscape);
                    } else {
                        graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_portrait);
                    }

                    // Opens a login flow on the parent fragment; if the parent is not a
                    // MyProjectsFragment the cast fails and the exception is only printed.
                    graphicBannerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Connect to Instagram.
                            try {
                                ((MyProjectsFragment) getParentFragment()).showInstagramLogin();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    closeGraphicBannerButton = (FrameLayout) result.findViewById(R.id.btn_close_graphic);
                    closeGraphicBannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the close click for this graphic banner and hides it at once.
                            SecurePreferenceManager.instance().putBoolean("premade_instagramlogin_hasbannershown", false);
                            SecurePreferenceManager.instance().putBoolean("premade_instagramlogin_hasclickclose", true);
                            graphicBannerLayout.setVisibility(View.GONE);
                        }
                    });

                    // The dialog is shown before loading because refreshAdapter, reached through
                    // loadPremadeBooks, is what dismisses it.
                    showLoadingDialog();
                    loadPremadeBooks();
                }


            }
        }

        // Runs for every mode, and premadeTipText1 is used without a null check, so every layout
        // variant must contain this view.
        premadeTipText1 = (TextView) result.findViewById(R.id.txt_premade_tip1);
        premadeTipText1.setTypeface(FontHelper.getInstance().getTypeface(getHostActivity(), FontHelper.FONT_TYPE.TradeGothicLTPro));

        premadeTipText2 = (TextView) result.findViewById(R.id.txt_premade_tip2);
        updateBannerTips();
        return result;
    }

    /**
     * Picks the second tip from how many premade books come from each source; for example, counts
     * 2 and 0 select the MYBOOKS text, and counts 0 and 0 leave the text unchanged.
     */
    public void updateBannerTips() {
        if (premadeTipText2 == null) {
            return;
        }

        List premadeBookLists = PremadeBooksHelper.getInstance().getPremadeBookList();
        if (null != premadeBookLists && premadeBookLists.size() > 0) {
            int freeprintCount = PremadeBooksHelper.getInstance().getFreePrintsPremadeCount();
            int instagramCount = PremadeBooksHelper.getInstance().getInstrgamPremadeCount();
            if (freeprintCount > 0 && instagramCount > 0) {
                premadeTipText2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_AND_FREEPRINTS);
            } else if (freeprintCount > 0 && instagramCount == 0) {
                premadeTipText2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_MYBOOKS);
            } else if (freeprintCount == 0 && instagramCount > 0) {
                premadeTipText2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_MY_PROJECTS);
            }
        }
    }

    /**
     * Starting edit mode clears the selection and opens an action mode with the adapter in its
     * initial edit state, except when one is already open or the mode is "Purchased"; stopping
     * clears the selection and hides any open action mode.
     */
    public void Enter_EditMode(int resId, boolean enter) {
        if (enter) {
            if (null != selectedBooks) {
                selectedBooks.clear();
            }

            if (null != actionMode) {
                return;
            }

            if (mode.equalsIgnoreCase("Purchased")) {
                // Disabled the long press to delete action for the order history.
                return;
            }

            if (null != adapter) {
                adapter.setEditMode(MyProjectsAdapter.EditMode.INITIALIZED_EDIT_MODE);
                adapter.notifyDataSetChanged();
            }

            actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
        } else {
            if (null != selectedBooks) {
                selectedBooks.clear();
            }

            if (null != actionMode) {
                hideActionMode();
                actionModeActive = false;
            }
        }
    }


    /**
     * The cell layout must contain the bookcover_gray overlay; on decides whether that overlay is
     * visible or gone.
     */
    private void setBookGrayed(View adapterView, boolean on) {
        if (adapterView == null) {
            return;
        }

        if (on) {
            adapterView.findViewById(R.id.bookcover_gray).setVisibility(View.VISIBLE);
        } else {
            adapterView.findViewById(R.id.bookcover_gray).setVisibility(View.GONE);
        }
    }

    /**
     * A gray position of -1 means that no cell is grayed on the next redraw.
     */
    private void clearGrayPosition() {
        if (null != adapter) {
            adapter.setGrayPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks or unchecks one book in selectedBooks; indicated forces a check, otherwise the new
     * state is the opposite of what the cell's checkbox shows. For example, a checked box with
     * indicated false removes the book.
     */
    private void toggleBookSelection(View view, boolean indicated, int position) {
        // adapter.getItem runs before any check, so the adapter must already exist when this is
        // called.
        PhotoBookSummary selected = adapter.getItem(position);
        if (null == view || null == selected) {
            return;
        }
        AppCompatCheckBox cb = (AppCompatCheckBox) view.findViewById(R.id.book_check);
        if (cb != null) {
            boolean doCheck = (!cb.isChecked() || indicated);
            // The chosen state is also written to the summary's manualRenamed field; the checkbox
            // itself is not written here, and the final notifyDataSetChanged redraws the cells.
            selected.manualRenamed = doCheck;
            if (doCheck && null != selected) {
                boolean exist = false;
                for (PhotoBookSummary book : selectedBooks) {
                    // Books are matched by uuid, ignoring case, so a book already in the list is
                    // not added again.
                    if (book.uuid.equalsIgnoreCase(selected.uuid)) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    selectedBooks.add(selected);
                }
            } else if (!doCheck && null != selected) {
                boolean exist = false;
                for (PhotoBookSummary book : selectedBooks) {
                    if (book.uuid.equalsIgnoreCase(selected.uuid)) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    // The summary is removed from the selection only after a matching uuid has
                    // been found.
                    selectedBooks.remove(selected);
                }
            }
        }

        // Refresh the book cover here
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes books locally: in the premade mode only from the in-memory list, since the server
     * delete is done by the caller; in other modes from the photo book manager and the cart.
     */
    public void deletePhotoBook(List<PhotoBookSummary> selectedBooks) {

        if (mode.equalsIgnoreCase("FreePrintsBooks")) {

            if (selectedBooks != null && !selectedBooks.isEmpty() && premadeBookList != null && !premadeBookList.isEmpty()) {
                for (PhotoBookSummary selected : selectedBooks) {
                    // Removal uses the list's equals, so only summary objects held in
                    // premadeBookList are affected.
                    if (premadeBookList.contains(selected)) {
                        premadeBookList.remove(selected);
                    }
                }
            }

            // Refresh the premade book adapter.
            adapter.refresh(premadeBookList);
            adapter.notifyDataSetChanged();
        } else {


            // For each book a DELETED status is posted first, while the cart guid and book uuid
            // are still valid, and then the book is removed from the manager and the cart.
            if (null != selectedBooks && !selectedBooks.isEmpty()) {
                for (PhotoBookSummary selected : selectedBooks) {
                    // Delete photo book from current tab
                    PhotoBookManager.getInstance().postTrackStatus("DELETED", PBCart.getInstance().getGuid(), selected.uuid);
                    PhotoBookManager.getInstance().deletePhotoBook(selected.uuid);
                    PBCart.getInstance().deletePhotoBook(selected.uuid);
                }
            }

            // Refresh the book adapter.
            adapter.refresh();

            // Refresh photo book list adapter.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears the selection; invalidating
     * the options menu lets the host rebuild its menu items afterwards.
     */
    private void closeActionMode(ActionMode actionMode) {
        if (null != adapter) {
            adapter.setGrayPosition(-1);
            adapter.notifyDataSetChanged();
        }

        actionMode.finish();
        if (null != getHostActivity()) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != displayMetrics) {
            // Orientation is derived from the inherited displayMetrics whenever they are
            // available; for example, 1920 by 1080 pixels counts as landscape.
            isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
        }

        if (mode.equalsIgnoreCase("Purchased")) {
            // Check if there is any updates from detail page
            if (WDPurchasedBookDetailActivity.bookChanged) {
                WDPurchasedBookDetailActivity.bookChanged = false;
                updateList();
            } else {
                WDPurchasedBookDetailActivity.bookChanged = false;
            }
        } else if (mode.equalsIgnoreCase("FreePrintsBooks")) {

            // Send Google Analysis tracking in free prints folder
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "enterPremadeBookScreen", "", 1L);

            WDPurchasedBookDetailActivity.bookChanged = false;
            // Resetting this flag lets the updateList call below post the "open" status, unless a
            // refresh broadcast sets it again first.
            premadeRefreshed = false;
            noOp();
            updateBannerVisiblity();
            updateGraphicBannerVisiblity();
            updatePremadeListLonelyTextVisibility();
            updateList();
        } else {
            updateList();
        }


    }


    /**
     * Finishes the mode and clears the reference here, so Enter_EditMode can start a new mode
     * right after this returns.
     */
    public void hideActionMode() {

        if (null != actionMode) {
            actionMode.finish();
            actionMode = null;

            if (null != adapter) {
                adapter.setGrayPosition(-1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!mode.equalsIgnoreCase("InProgress") && isVisible()) {
                List<PhotoBookSummary> books = premadeBookList;
                if (books == null && books != null && (books == null || books.size() > 0)) {
                    showLoadingDialog();
                }
            }
        } else {
            // Hiding this page exits edit mode, so a selection never carries over when the user
            // switches to another page.
            Enter_EditMode(-1, false);
        }
    }

    /**
     * Creates the dialog when missing, then sets its texts and shows it; any exception is printed,
     * for example when no host activity exists and the dialog is still null.
     */
    private void showLoadingDialog() {

        try {
            if (null == progressDialog && null != getHostActivity()) {
                progressDialog = new ProgressDialog(getHostActivity());
            }
            if (mode.equalsIgnoreCase("FreePrintsBooks")) {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            } else {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            }
            progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAdapter() {
        // for pre-made book
        if (null != bookListView) {
            try {
                if (null != getHostActivity()) {
                    // A new PhotoBookSourceAdapter is built on every call from premadeBookList, so
                    // the list always reflects the latest helper data.
                    adapter = new PhotoBookSourceAdapter(getHostActivity(), -1, mode, itemClickListener);
                    adapter.refresh(premadeBookList);
                    bookListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Restores the static scroll position saved by the scroll listener after the
                    // adapter has been replaced.
                    bookListView.setSelectionFromTop(savedScrollPosition, savedScrollTop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Ends the loading dialog started by showLoadingDialog and clears the field so the
            // next loading call creates a new one.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
        actionMode = null;
        actionModeCallback = null;

        itemClickListener = null;
        bookListView = null;
    }

    private void updateEmptyText() {
        try {
            photoBooks = PhotoBookManager.getInstance().allPhotoBooks();
            // An exception, for example when lonelyText was never set outside InProgress mode, is
            // caught and printed.
            lonelyText.setVisibility(photoBooks.size() <= 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the list for the current mode: premade books are reloaded from the helper, purchased
     * mode only shows the loading dialog, and in-progress books are refreshed from the adapter's
     * own source.
     */
    public void updateList() {
        if (mode.equalsIgnoreCase("FreePrintsBooks")) {
            // for pre-made books
            showLoadingDialog();
            loadPremadeBooks();
            // When a broadcast triggered this refresh, no status is posted; otherwise every
            // premade book whose premadeBookId equals "normal", ignoring case, is reported as
            // "open", with the result ignored.
            if (!premadeRefreshed) {
                ArrayList<String> bookIds = new ArrayList<>();
                for (PhotoBookSummary s : premadeBookList) {
                    if (!TextUtils.isEmpty(s.premadeBookId) && s.premadeBookId.equalsIgnoreCase("normal")) {
                        bookIds.add(s.uuid);
                    }
                }

                PremadeBooksHelper.getInstance().updatePremadeBooksStatus(bookIds, "open", new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onFailed(JSONObject error) {
                    }
                });
            }
        } else if (mode.equalsIgnoreCase("Purchased")) {
            // Purchased books, show a loading indicator.
            showLoadingDialog();
        } else {
            if (null != adapter) {
                updateEmptyText();
                // Hides the list when no stored books remain, mirroring the empty text updated
                // just before.
                if (photoBooks.size() <= 0) {
                    bookListView.setVisibility(View.GONE);
                } else {
                    bookListView.setVisibility(View.VISIBLE);
                }

                adapter.refresh();

                adapter.notifyDataSetChanged();
            }
        }
    }

    public String getCurrentMode() {
        return mode;
    }

    /**
     * Takes the helper's current premade list and rebuilds the adapter, which also restores the
     * scroll position and dismisses the loading dialog.
     */
    private void loadPremadeBooks() {
        premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
        refreshAdapter();
    }

    /**
     * The banner stays visible until the user has clicked its close button, which sets
     * "premade_books_tab_hasclickclose"; the tip text is updated on every call.
     */
    public void updateBannerVisiblity() {
        boolean hasClickedClose = SecurePreferenceManager.instance().getBoolean("premade_books_tab_hasclickclose", false);
        if (PremadeBooksHelper.getInstance().hasNewPremadeBooks() && !hasClickedClose) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else if (!hasClickedClose) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        updateBannerTips();
    }

    /**
     * Always hides the graphic banner and returns false.
     */
    public boolean updateGraphicBannerVisiblity() {
        graphicBannerLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * Does nothing unless lonelyText exists; when the helper has no premade books it shows the
     * empty text and asks a MyProjectsFragment parent to refresh its tabs.
     */
    public void updatePremadeListLonelyTextVisibility() {
        if (null != lonelyText) {


            if (!PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                lonelyText.setVisibility(View.VISIBLE);
                bookListView.setVisibility(View.GONE);

                Fragment fragment = getParentFragment();

                if (fragment instanceof MyProjectsFragment) {
                    ((MyProjectsFragment) fragment).refreshTab();
                }


            } else {
                lonelyText.setVisibility(View.GONE);
                bookListView.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Shows a progress dialog, fetches the premade book by id and, once the book has been added
     * and loaded, opens the designer; on failure it dismisses the dialog and toasts the server
     * message.
     */
    private void downloadPremadeBook(String bookId, final String previewUrl) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getHostActivity());
        }

        // Show progress
        progressDialog.setTitle(CountryLocale.getString(R.string.DLG_TITLE_PREMADE_BOOK));
        progressDialog.setMessage(CountryLocale.getString(R.string.DLG_TEXT_PREMADE_BOOK));
        progressDialog.show();
        // Download premade photo book
        PhotoBookAPI.getsInstance().getPreMadeBook(bookId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Check if server has a warning.
                    if (response.has("warning")) {
                        SafeToast.makeText(getHostActivity(), response.optString("warning"), Toast.LENGTH_LONG).show();
                    }

                    // The designer is started only from onLoadComplete, after the book has been
                    // loaded into the manager.
                    addDownloadedPhotoBook(response, previewUrl, new PhotoBook.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete() {
                            // Dismiss progress and go to design book screen
                            dismissLoadingDialog();

                            // Send Google Analysis if success
                            try {
                                PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                                if (currentPhotoBook != null) {
                                    String interestingBookID = currentPhotoBook.getPremadeBookID();
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook", "bookID=" + interestingBookID, 1L);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                PhotoBookLogger.sendExceptionToGA(ex);
                            }

                            // The callback can arrive after the fragment is detached, so the
                            // designer is started only while a host activity exists.
                            Activity a = getHostActivity();
                            if (a != null) {
                                Intent intent = new Intent(a, WDDesignPhotoBookActivity.class);
                                intent.putExtra("designphotobook_previous_screen", "premade");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                                a.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                dismissLoadingDialog();
                if (getHostActivity() != null) {
                    SafeToast.makeText(getHostActivity(), error.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Falls back to the parent fragment's activity when this fragment has none; it can still
     * return null, so callers check it.
     */
    private FragmentActivity getHostActivity() {
        FragmentActivity host = getActivity();
        if (host == null) {
            if (getParentFragment() != null) {
                host = getParentFragment().getActivity();
            }
        }
        return host;
    }

    /**
     * Add a downloaded premade photo book to current photo book manager.
     */
    private void addDownloadedPhotoBook(JSONObject jsonObject, String previewUrl, PhotoBook.OnLoadCompleteListener listener) {
        // The book is read from the "premade_photobook" object; the preview url is then set on the
        // current book, which relies on addReorderPhotoBook making the added book current, and the
        // book is saved.
        JSONObject bookJSON = jsonObject.optJSONObject("premade_photobook");
        PhotoBookManager.getInstance().addReorderPhotoBook(bookJSON, true, true, listener);
        PhotoBookManager.getInstance().getCurrentPhotoBook().setPreviewUrl(previewUrl);
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
    }


    private void dismissLoadingDialog() {
        // While the host is finishing, the dialog is neither dismissed nor cleared.
        if (getHostActivity() != null && getHostActivity().isFinishing()) {
            return;
        }

        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WDPurchasedBookDetailActivity.REQUEST_CODE) {
            if (null != data) {
                Bundle args = data.getExtras();
                if (null != args) {
                    args.containsKey("NewBookName");
                }
            }
        }
    }

    /**
     * Reuses the existing dialog without creating one; if it is null, the exception is caught and
     * logged.
     */
    public void showProgress(String title, String message) {
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * Dismisses but keeps the field, so a later showProgress can show the same dialog again.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * Set in openBookSummary for in-progress books and read in dataReadyNow once developer
     * preferences are ready.
     */
    private String pendingBookId;
    /**
     * Created with the looper of the thread that constructs the fragment, so the posted retries
     * run on that thread.
     */
    Handler handler = new Handler();

    private void showNetworkErrorDialog() {
        try {
            String errorMsg;
            // The message tells a missing network apart from a server problem, checked through
            // CommonUtils when the dialog opens.
            if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                errorMsg = CountryLocale.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                errorMsg = CountryLocale.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.strGetPriceErrorTitle).setMessage(errorMsg).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry waits 300 ms, then shows progress and asks DeveloperPreferences to
                    // update with this fragment as listener, whose dataReadyNow handles the
                    // outcome.
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            showProgress(CountryLocale.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            DeveloperPreferences.update(MyProjectsBookListFragment.this);
                        }
                    };
                    handler.postDelayed(run, 300);
                }
            });
            AlertDialog a = builder.create();
            a.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dataReadyNow() {
        // After 300 ms it hides the progress and either opens the pending book or shows the error
        // dialog again, so the user can keep retrying until preferences are ready or chooses to
        // try later.
        try {
            Runnable retry = new Runnable() {
                public void run() {
                    try {
                        hideProgress();
                        // Open the pending book once developer preferences are ready
                        if (DeveloperPreferences.isReady())
                            openBookInDesigner(pendingBookId);
                        else
                            showNetworkErrorDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(retry, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only for logged-in users in the premade mode; it marks the refresh as broadcast-driven,
     * queries the premade list again and, on success, updates the banners, the empty text and the
     * list.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "mRefreshPremadeBooksListReceiver--->Successfully");
            if (Account.hasLogin() && mode.equalsIgnoreCase("FreePrintsBooks")) {
                premadeRefreshed = true;
                PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {
                    @Override
                    public void onSuccess(ArrayList<PhotoBookSummary> pbsList) {
                        noOp();
                        updateBannerVisiblity();
                        updateGraphicBannerVisiblity();
                        updatePremadeListLonelyTextVisibility();
                        updateList();
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                    }
                }, true);
            }
        }
    };

    /**
     * True while the current refresh came from refreshReceiver; onResume resets it so a normal
     * visit posts the "open" status.
     */
    private boolean premadeRefreshed = false;

    /**
     * An empty id only logs an error; a book already in the cart gets the choose dialog, and any
     * other book becomes the current book and opens in the designer.
     */
    private void openBookInDesigner(String bookID) {
        if (TextUtils.isEmpty(bookID)) {
            Logger.error(TAG, "gotoDesignBookScreen--->bookID==null!");
            return;
        }

        if (PBCart.getInstance().hasPhotoBook(bookID)) {
            // The cast requires the inherited activity to be a WDMyProjectsActivity; the runnable
            // passed to the dialog does nothing.
            HomeFragment.showChooseDialog((WDMyProjectsActivity) activity, bookID, new Runnable() {
                public void run() {
                    // Do nothing.
                }
            });
        } else {
            // Set it to the current photo book.
            PhotoBookManager.getInstance().loadCurrentPhotoBook(bookID);

            Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
            PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookID);
            if (null != photoBook) {
                String premadeBookID = photoBook.getPremadeBookID();
                String reorderBookID = photoBook.getReorderBookID();
                // The designer is told whether the book came from a premade or a reorder source; a
                // book with neither id gets no extra.
                if (!TextUtils.isEmpty(premadeBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "premade");
                } else if (!TextUtils.isEmpty(reorderBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "reorder");
                }
            }

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // If the designer is already in the task, the activities above it are finished and it
            // is brought to the front instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivity(intent);
        }

    }

    /**
     * Has an empty body, so each call to it has no effect.
     */
    private void noOp() {
    }
}
