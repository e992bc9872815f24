/*
 * Builds a full-screen debug popup of switch rows in four groups (server, UUID actions, show/hide
 * flags and other flags), with item names that depend on the product type read at construction.
 * show() loads the groups saved by an earlier apply, or builds unselected defaults, and renders
 * them. It then asks the branch-list API for branch servers and re-renders with those merged into
 * the server group. Switch taps and URL edits write straight into the shared ServerGroup entries
 * through ServerSwitchListener and text watchers. The apply button saves the groups to file,
 * reports each group's selections to the SecretLabListener in a fixed order, and dismisses; the
 * back button reports a cancel instead.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.CommonResources;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerGroup;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretLabPopup extends PopupWindow {

    private static Pattern URL_PATTERN = Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+$");
    private LinearLayout itemContainer;
    private SecretLabListener listener;
    private FragmentActivity activity;
    private ArrayList<ServerGroup> models = new ArrayList<>();
    /**
     * Region and product type are read once here, so changes made after the popup is built are not
     * seen.
     */
    private boolean isUs = RegionUtils.isUS();
    private ProductType appType = AppConfig.getAppName();

    /**
     * Filled by initItemNames. The last slot always holds "HOLIDAYCARD CUSTOM" after the names of
     * the ServerKind constants.
     */
    private String[] serverNames;
    private String[] uuidItems;
    /**
     * Order inside these arrays is positional: the apply methods read selections by index, not by
     * name.
     */
    private String[] showHideItems;
    private String[] otherItems;

    public SecretLabPopup(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
        View view = LayoutInflater.
                from(activity).
                inflate(CommonResources.LayoutRes.popupwindow_secret_lab, null);
        itemContainer = (LinearLayout) view.findViewById(CommonResources.IdRes.develop_item);
        // Back closes without saving the groups or running any apply step, only telling the
        // listener about the cancel.
        view.findViewById(CommonResources.IdRes.iv_back).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dismiss();
                    }
                });
        view.findViewById(CommonResources.IdRes.tv_apply).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyAndClose();
                    }
                });
        // A theme color of 0 keeps the layout's own title background.
        if (AppConfig.getThemeColor() != 0) {
            view.findViewById(CommonResources.IdRes.rel_title).
                    setBackgroundColor(AppConfig.getThemeColor());
        }
        setContentView(view);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Semi-transparent black background
        ColorDrawable background = new ColorDrawable(Integer.MIN_VALUE);
        // Integer.MIN_VALUE is 0x80000000 as ARGB, which gives alpha 0x80 (128 of 255) over zero
        // RGB.
        setBackgroundDrawable(background);
        // Focus lets the popup take key input, including the back key, which dismisses a focusable
        // PopupWindow without going through the iv_back listener.
        setFocusable(true);

        // Must run here, before show(), because buildModels and renderModel read the arrays it
        // fills.
        initItemNames(appType);
    }

    private void initItemNames(ProductType appName) {
        //init server item names
        int serverSize = ServerKind.values().length;
        // One slot more than ServerKind has constants. With four constants the array has length 5,
        // and "HOLIDAYCARD CUSTOM" sits at index 4.
        serverNames = new String[serverSize + 1];
        for (int i = 0; i < serverSize; i++) {
            serverNames[i] = ServerKind.values()[i].toString();
        }
        serverNames[serverSize] = "HOLIDAYCARD CUSTOM";

        switch (appName) {
            case FPCards:
            case FreePrints:
            case InkCards:
            case Postagram:
                // Only these product types get item arrays; each case sets all three arrays.
                uuidItems = new String[]{"Copy UUID", "Reset First Launch/UUID/Deeplink"};
                showHideItems = new String[]{"Face Detection Area", "Show Address Debug Dialog"};
                otherItems = new String[]{"Disable CC luhn test", "Tracking purchase log", "Disable SmartyStreet feature", "Disable Braintree"};
                break;
            case EasyTitle:
            case PhotoTitles:
                uuidItems = new String[]{"Copy UUID", "Reset First Launch/UUID/Deeplink"};
                showHideItems = new String[]{"Face Detection Area", "Show Address Debug Dialog"};
                otherItems = new String[]{"Disable CC luhn test", "Disable SmartyStreet feature", "Disable Braintree"};
                break;
            case PhotoBooks:
                uuidItems = new String[]{"Copy UUID", "Reset First Launch/UUID/Deeplink"};
                showHideItems = new String[]{"Face Detection area", "Text view border", "Raster area border", "Template ID", "Self Service Error Code", "Address Debug Dialog"};
                otherItems = new String[]{"Disable CC Luhn Test", "Clear templates", "Disable SmartyStreet feature", "Disable Braintree"};
                break;
        }
    }

    /**
     * Does nothing when no activity was given. Otherwise it anchors to the activity's content view
     * and fills the window.
     */
    public void show() {
        if (activity != null) {
            View showView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            showAtLocation(showView, Gravity.BOTTOM, 0, 0);

            // init models from file, if not exist, init models with default data
            ArrayList<ServerGroup> devModels = ServerGroup.getServerDevelopModelInfoFromFile();
            // A saved file takes precedence, so selections, typed URLs and earlier branch entries
            // come back on the next opening; defaults are built only when the read returns null.
            if (devModels != null) {
                models = devModels;
            } else {
                models = buildModels();
            }
            renderAll();
        }
    }

    /**
     * Renders the local groups at once, then replaces the rows when the branch list arrives, so
     * the menu is usable before and without the network reply.
     */
    private void renderAll() {
        itemContainer.removeAllViews();
        for (ServerGroup data : models) {
            renderModel(data);
        }
        ApiClient.request(
                ApiClient.getService(ApiClient.ApiType.DebugMenuBranchList, FPApiStores.class).getBranchUrl(),
                new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Branch entries are fresh from the reply. filterServerItems keeps only
                        // fixed server names, which drops branch entries that came from the saved
                        // file.
                        List<ServerGroup.ServerEntry> branchUrls = parseBranchUrls(data);
                        List<ServerGroup.ServerEntry> filteredServerMenuItems = filterServerItems();
                        List<ServerGroup.ServerEntry> totalServerEntry = new ArrayList<>();
                        if (null != filteredServerMenuItems) {
                            totalServerEntry.addAll(filteredServerMenuItems);
                            for (ServerGroup.ServerEntry branch : branchUrls) {
                                // The index is taken from the filtered list, so it stays fixed,
                                // and each branch pushes the one before it further back. With 5
                                // filtered items and branches A then B, both go in at 3, giving
                                // [s0, s1, s2, B, A, s3, s4].
                                totalServerEntry.add(filteredServerMenuItems.size() - 2, branch); //insert branch items ahead of the last two server items
                            }
                        }

                        // The selection is copied by matching kind. A saved branch selected last
                        // time stays selected if the reply has a branch of the same name.
                        for (ServerGroup model : models) {
                            if (model.type == ServerGroup.ServerType.SERVER) {
                                for (ServerGroup.ServerEntry filteredServerItem : model.entries) {
                                    for (ServerGroup.ServerEntry serverEntry : totalServerEntry) {
                                        if (serverEntry.kind.equals(filteredServerItem.kind)) {
                                            serverEntry.selected = filteredServerItem.selected;
                                        }
                                    }
                                }

                                model.entries = totalServerEntry;
                            }
                        }

                        // Clears the first render, because renderModel only appends rows.
                        itemContainer.removeAllViews();
                        for (ServerGroup group : models) {
                            renderModel(group);
                        }
                    }

                    // On failure the rows from the first render stay as they are.
                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {

                    }
                }
        );

    }

    /**
     * Appends one header row plus one child row per entry. A child's position in content_items
     * equals its entry's index, which ServerSwitchListener depends on.
     */
    private void renderModel(ServerGroup model) {
        if (null == model) {
            return;
        }

        LinearLayout item = (LinearLayout) View.inflate(
                activity, CommonResources.LayoutRes.item_server_mode, null);
        ((TextView) item.findViewById(CommonResources.IdRes.item_header))
                .setText(model.name);

        LinearLayout contentItems = (LinearLayout) item.findViewById(CommonResources.IdRes.content_items);
        boolean hasSelected = false;
        for (ServerGroup.ServerEntry entry : model.entries) {
            if (entry.selected) {
                hasSelected = true;
                break;
            }
        }
        // When nothing in a group named like the SERVER type is selected, the LIVE entry is marked
        // so the server list shows a choice. Other groups are left unselected.
        if (!hasSelected) {
            for (ServerGroup.ServerEntry entry : model.entries) {
                if (TextUtils.equals(model.name, ServerGroup.ServerType.SERVER.toString())
                        && ServerKind.LIVE.toString().equalsIgnoreCase(entry.kind)) {
                    entry.selected = true;
                }
            }
        }

        int size = model.entries.size();
        for (int i = 0; i < size; i++) {
            final ServerGroup.ServerEntry entry = model.entries.get(i);
            View child = View.inflate(activity, CommonResources.LayoutRes.item_server_mode_content, null);
            // Added before its switch is wired and set. setChecked(true) below already fires
            // ServerSwitchListener, which walks the children added so far and maps each position
            // to an entry index.
            contentItems.addView(child);
            ((TextView) child.findViewById(CommonResources.IdRes.item_name)).setText(entry.kind);
            SwitchCompat cbox = (SwitchCompat) child.findViewById(CommonResources.IdRes.cbox_action);
            cbox.setOnCheckedChangeListener(
                    new ServerSwitchListener(model, contentItems, i, activity));
            cbox.setChecked(entry.selected);
            // Only the reset item of the UUID group gets this content description.
            if (model.type == ServerGroup.ServerType.UNIVERSALLY_UNIQUE_IDENTIFIER && uuidItems[1].equals(entry.kind)) {
                cbox.setContentDescription("uuid reset");
            }

            // The copy row has no switch and acts immediately on tap, outside the apply flow, so
            // its selected flag is never used.
            if (model.type == ServerGroup.ServerType.UNIVERSALLY_UNIQUE_IDENTIFIER && "Copy UUID".equals(entry.kind)) {
                cbox.setVisibility(View.GONE);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != listener) {
                            listener.onCopyUUID();
                        }
                    }
                });
            }

            // Render branch name and branch url
            if (TextUtils.equals(model.name, ServerGroup.ServerType.SERVER.toString()) && !Arrays.asList(serverNames).contains(model.entries.get(i).kind)) {
                // Server entries whose kind is not a fixed server name are branch entries; their
                // URL is shown under the name and cannot be edited.
                TextView branchUrl = child.findViewById(CommonResources.IdRes.item_debugUrl);
                branchUrl.setVisibility(View.VISIBLE);
                branchUrl.setText(entry.url);
            }

            if (TextUtils.equals(model.name, ServerGroup.ServerType.SERVER.toString())
                && ServerKind.CUSTOM.toString().equalsIgnoreCase(model.entries.get(i).kind)) {
                // The field shows the saved URL or a region-based default, and is editable only
                // while this row's switch is on.
                EditText item_domain = child.findViewById(CommonResources.IdRes.item_domain);
                item_domain.setText(TextUtils.isEmpty(entry.url) ? "https://relxxxx-api.pre-"
                    + (isUs ? "us" : "eu")
                    + ".example" : entry.url);
                item_domain.setVisibility(View.VISIBLE);
                item_domain.setEnabled(cbox.isChecked());
                // The watcher is added after setText, so the prefilled text is not written to
                // entry.url; only user edits are. An untouched default leaves the URL empty, which
                // applyServerChange treats as LIVE.
                item_domain.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        entry.url = s.toString();
                    }
                });
            }
            if (TextUtils.equals(model.name, ServerGroup.ServerType.SERVER.toString())
                    && "HOLIDAYCARD CUSTOM".equalsIgnoreCase(model.entries.get(i).kind)) {
                // This row has no switch and its field stays enabled. selectOnly and clearAll skip
                // it when toggling fields, so its text is kept independent of the server choice.
                cbox.setVisibility(View.GONE);
                EditText item_domain = child.findViewById(CommonResources.IdRes.item_domain);
                item_domain.setText(TextUtils.isEmpty(entry.url) ? "" : entry.url);
                item_domain.setVisibility(View.VISIBLE);
                item_domain.setEnabled(true);

                item_domain.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        entry.url = s.toString();
                    }
                });
            }
        }

        itemContainer.addView(item);
    }

    /**
     * Reads the array under the product code. Each item's name becomes the entry kind and its URL
     * is region-adjusted. A JSONException stops parsing and returns the entries read so far,
     * possibly none.
     */
    private List<ServerGroup.ServerEntry> parseBranchUrls(JSONObject data) {
        List<ServerGroup.ServerEntry> entries = new ArrayList<>();
        try {
            JSONArray regions = data.getJSONArray(appType.code);
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = (JSONObject) regions.get(i);
                String name = region.getString("name");
                String url = region.getString("url");
                String targetUrl;
                // US URLs, URLs without "yastage" and URLs already holding "yastage-eu" get
                // {region} replaced with us or eu. For example "api-{region}" becomes "api-us" in
                // the US.
                if (isUs || !url.contains("yastage") || url.contains("yastage-eu")) {
                    targetUrl = url.replace("{region}", isUs ? "us" : "eu");
                } else {
                    // Other EU URLs only have "yastage" turned into "yastage-eu", so
                    // "yastage-{region}" becomes "yastage-eu-{region}" with the token kept.
                    targetUrl = url.replace("yastage", "yastage-eu");
                }
                ServerGroup.ServerEntry serverEntry = new ServerGroup.ServerEntry();
                serverEntry.kind = name;
                serverEntry.url = targetUrl;
                entries.add(serverEntry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Returns the fixed-name entries of the first SERVER group, or null when there is none, in
     * which case no branches are merged.
     */
    private List<ServerGroup.ServerEntry> filterServerItems() {
        for (ServerGroup model : models) {
            if (model.type == ServerGroup.ServerType.SERVER) {
                List<ServerGroup.ServerEntry> filter = new ArrayList<>();
                for (ServerGroup.ServerEntry entry : model.entries) {
                    if (Arrays.asList(serverNames).contains(entry.kind)) {
                        filter.add(entry);
                    }
                }
                return filter;
            }
        }
        return null;
    }

    private ArrayList<ServerGroup> buildModels() {
        ArrayList<ServerGroup> models = new ArrayList<>();
        // This order is relied on: the apply methods read the server, UUID, show/hide and other
        // groups at indexes 0 to 3.
        models.add(createModel(ServerGroup.ServerType.SERVER, serverNames));
        models.add(createModel(ServerGroup.ServerType.UNIVERSALLY_UNIQUE_IDENTIFIER, uuidItems));
        models.add(createModel(ServerGroup.ServerType.SHOW_HIDE_ACTION, showHideItems));
        models.add(createModel(ServerGroup.ServerType.OTHER_ACTION, otherItems));
        return models;
    }

    private ServerGroup createModel(ServerGroup.ServerType serverType, String[] items) {
        ServerGroup model = new ServerGroup();
        model.type = serverType;
        // Each group is named from its type's label, and every entry starts unselected with no
        // URL.
        model.name = model.type.label;
        ServerGroup.ServerEntry entry;
        for (String item : items) {
            entry = new ServerGroup.ServerEntry();
            entry.kind = item;
            entry.selected = false;
            model.entries.add(entry);
        }
        return model;
    }

    private void applyAndClose() {
        //Store model data to file, when SecretLab quit.
        ServerGroup.saveServerDevelopModelInfoToFile(models);

        // Without a listener the groups are still saved, but nothing is reported.
        if (listener == null) {
            dismiss();
            return;
        }

        // The order of reports is fixed: server, show/hide, UUID, other, then onComplete.
        applyServerChange();
        applyShowHideActions();
        applyUuidActions();
        applyOtherActions();
        listener.onComplete();
        dismiss();
    }

    private void applyServerChange() {
        boolean hasSelected = false;
        // Only the first selected entry counts, because the loop breaks after handling it.
        ServerGroup model = models.get(0);
        if (model == null) {
            return;
        }
        List<ServerGroup.ServerEntry> entries = model.entries;
        for (int i = 0, size = entries.size(); i < size; i++) {
            final ServerGroup.ServerEntry item = entries.get(i);
            if (item.selected) {
                hasSelected = true;
                if (ServerKind.STAGE.toString().equals(item.kind)
                        || ServerKind.PRE.toString().equals(item.kind)
                        || ServerKind.LIVE.toString().equals(item.kind)) {
                    // Starts at PRE, which is kept when the kind is PRE and overridden for STAGE
                    // or LIVE.
                    ServerKind kind = ServerKind.PRE;
                    if (ServerKind.STAGE.toString().equals(item.kind)) {
                        kind = ServerKind.STAGE;
                    } else if (ServerKind.LIVE.toString().equals(item.kind)) {
                        kind = ServerKind.LIVE;
                    }
                    listener.onServerChange(kind, null);
                } else {
                    String url = "";
                    if (entries.get(i).url != null) {
                        url = entries.get(i).url.trim();
                    }
                    // An empty or non-matching URL is not reported. The entry is deselected, LIVE
                    // is marked, and LIVE is sent instead.
                    if (TextUtils.isEmpty(url) || !URL_PATTERN.matcher(url).matches()) {
                        item.selected=false;
                        selectLiveDefault();
                        listener.onServerChange(ServerKind.LIVE, null);
                    } else {
                        listener.onServerChange(ServerKind.CUSTOM, url);
                    }
                }
                break;
            }
        }

        // With nothing selected only LIVE is marked in the group; onServerChange is not called.
        if (!hasSelected) {
            selectLiveDefault();
        }
    }

    private void applyUuidActions() {
        ServerGroup model = models.get(1);
        if (model == null) {
            return;
        }
        List<ServerGroup.ServerEntry> entries = model.entries;
        // Index 0 is the copy item and fires nothing here. With the two-item lists from
        // initItemNames only index 1 exists among those checked, so resetAll is the only call that
        // can fire.
        for (int i = 0; i < entries.size(); i++) {
            if (i == 1) {
                if (entries.get(i).selected) {
                    //uuid/first launch/identifier reset action
                    listener.resetAll();
                }
            } else if (i == 2) {
                if (entries.get(i).selected) {
                    listener.resetFirstLaunch();
                }
            } else if (i == 3) {
                if (entries.get(i).selected) {
                    listener.clearDeeplink();
                }
            }
            // Every flag is cleared after the loop, so these actions run once per apply.
            entries.get(i).selected = false;
        }
    }

    private void applyShowHideActions() {
        ServerGroup model = models.get(2);
        if (model == null) {
            return;
        }
        List<ServerGroup.ServerEntry> entries = model.entries;

        // PhotoBooks maps its six items to the six arguments in order. The others send face
        // detection first, the address dialog last, and false for the four PhotoBooks-only
        // options.
        if (appType == ProductType.PhotoBooks) {
            listener.onShowHideAction(entries.get(0).selected,
                    entries.get(1).selected, entries.get(2).selected, entries.get(3).selected, entries.get(4).selected,
                    entries.get(5).selected);
        } else {
            listener.onShowHideAction(entries.get(0).selected, false, false, false, false,
                    entries.get(1).selected);
        }
    }

    private void applyOtherActions() {
        ServerGroup model = models.get(3);
        if (model == null) {
            return;
        }
        List<ServerGroup.ServerEntry> entries = model.entries;

        // Positions depend on each product's otherItems order. For PhotoBooks, "Clear templates"
        // (index 1) goes to the fourth argument and SmartyStreet (index 2) to the third.
        // FPCards, FreePrints, InkCards and Postagram include the tracking log at index 1. The
        // remaining products pass indices 0, 1 and 2.
        if (appType == ProductType.PhotoBooks) {
            // Each branch makes one call and passes false where the product has no item for that
            // argument.
            listener.onOtherAction(entries.get(0).selected,
                    false, entries.get(2).selected, entries.get(1).selected, entries.get(3).selected);
        } else if (appType == ProductType.FreePrints || appType == ProductType.FPCards
                || appType == ProductType.InkCards || appType == ProductType.Postagram) {
            listener.onOtherAction(entries.get(0).selected,
                    entries.get(1).selected, entries.get(2).selected, false, entries.get(3).selected);
        } else {
            listener.onOtherAction(entries.get(0).selected,
                    false, entries.get(1).selected, false, entries.get(2).selected);
        }

    }

    /**
     * Marks every LIVE entry in the server group without unmarking others or touching the
     * switches.
     */
    private void selectLiveDefault() {
        ServerGroup model = models.get(0);
        for(final ServerGroup.ServerEntry item : model.entries) {
            if (TextUtils.equals(item.kind, ServerKind.LIVE.toString())) {
                item.selected = true;
            }
        }
    }

    public void setOnSecretLabActionListener(SecretLabListener listener) {
        this.listener = listener;
    }

    /**
     * onCopyUUID and onCancel come straight from taps; all the other callbacks come from the apply
     * button, in applyAndClose's order.
     */
    public static interface SecretLabListener {
        public void onServerChange(ServerKind serverKind, String customUrl);

        public void onShowHideAction(boolean isShowFaceDetection, boolean isShowWordArtBorder, boolean isShowFillAreaBorder, boolean isShowTemplateIdOnProductPreview,
                                     boolean isShowSelfServiceErrorCode, boolean isShowAddressDebugDialog);

        public void onOtherAction(boolean disableCCLuhn, boolean disableBraintree, boolean disableSmartyStreetPopup, boolean isEnableActivityExpection, boolean resetOnboardData);

        public void resetAll();

        public void resetFirstLaunch();

        public void clearDeeplink();

        public void onCopyUUID();

        public void onCancel();

        void onComplete();
    }

    /**
     * Keeps a group's selected flags in line with its switches. The tapped switch is found by
     * comparing it with each child's switch, and the child position is used as the entry index.
     */
    private static class ServerSwitchListener implements CompoundButton.OnCheckedChangeListener {
        ServerGroup model;
        LinearLayout container;
        int index;
        Context context;

        public ServerSwitchListener(ServerGroup model, LinearLayout container, int index, Context context) {
            this.model = model;
            this.container = container;
            this.index = index;
            this.context = context;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Turning a server switch on first unchecks every switch. Each other switch turned off
            // runs its own listener, whose clearAll clears all flags, and selectOnly then marks
            // only the tapped entry. CompoundButton does not re-notify a button from inside its
            // own listener, so the tapped switch is reset silently.
            if (isChecked) {
                if (model.type == ServerGroup.ServerType.SERVER) {
                    uncheckAll();
                    selectOnly(buttonView);
                } else {
                    setChildrenChecked(buttonView, true);
                }
            } else {
                if (model.type == ServerGroup.ServerType.SERVER
                        || model.type == ServerGroup.ServerType.UNIVERSALLY_UNIQUE_IDENTIFIER) {
                    // Turning off a server or UUID switch clears every entry's flag in the group
                    // and disables its URL fields, not only the tapped one.
                    clearAll();
                } else {
                    setChildrenChecked(buttonView, false);
                }
            }
        }

        /**
         * Updates only the tapped entry, so other rows in show/hide and other groups keep their
         * state.
         */
        private void setChildrenChecked(CompoundButton buttonView,
                                        boolean isChecked) {
            int childCount = container.getChildCount();
            SwitchCompat cbox;
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                cbox = (SwitchCompat) child.findViewById(CommonResources.IdRes.cbox_action);
                if (buttonView.equals(cbox)) {
                    cbox.setChecked(isChecked);
                    model.entries.get(i).selected = isChecked;
                    break;
                }
            }
        }

        private void selectOnly(CompoundButton buttonView) {
            int size = container.getChildCount();
            View item;
            SwitchCompat cbox;
            for (int i = 0; i < size; i++) {
                item = container.getChildAt(i);
                cbox = (SwitchCompat) item.findViewById(CommonResources.IdRes.cbox_action);
                // Turns on only the tapped switch and its URL field; the holiday-card field stays
                // enabled.
                cbox.setChecked(buttonView.equals(cbox));
                model.entries.get(i).selected = (buttonView.equals(cbox));
                if (!model.entries.get(i).kind.equalsIgnoreCase("HOLIDAYCARD CUSTOM")) {
                    item.findViewById(CommonResources.IdRes.item_domain).setEnabled(buttonView.equals(cbox));
                }
            }
        }

        private void clearAll() {
            int size = container.getChildCount();
            View item;
            for (int i = 0; i < size; i++) {
                item = container.getChildAt(i);
                model.entries.get(i).selected = false;
                if (!model.entries.get(i).kind.equalsIgnoreCase("HOLIDAYCARD CUSTOM")) {
                    item.findViewById(CommonResources.IdRes.item_domain).setEnabled(false);
                }
            }
        }

        /**
         * Changes only the switches; flags are updated by the listeners these changes fire.
         */
        private void uncheckAll() {
            int size = container.getChildCount();
            View item;
            SwitchCompat cbox;
            for (int i = 0; i < size; i++) {
                item = container.getChildAt(i);
                cbox = (SwitchCompat) item.findViewById(CommonResources.IdRes.cbox_action);
                if (cbox.isChecked()) {
                    cbox.setChecked(false);
                }
            }
        }
    }
}
