/*
 * Drives the developer popup inside a Robolectric activity. show builds and lays out the popup,
 * serverRow finds a row of the first group by its name, and applyCustom switches the CUSTOM row
 * on, types a url and presses apply. The listener records the kind and url the popup applies. The
 * test then asks AppConfig for the served kind and url, to see that the list the popup saved is
 * what AppConfig reads.
 */
package com.alnoro.wrenda.commonlibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.ServerGroup;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The developer server switch: the popup lists the server kinds, a CUSTOM url must look like an
 * http(s) url or LIVE is applied instead, and the saved list is what AppConfig serves from next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SecretLabPopupTest {

    private FragmentActivity activity;
    /**
     * Set by onServerChange, and kept from the previous apply until the next one overwrites it.
     */
    private ServerKind appliedKind;
    private String appliedUrl;

    @Before
    public void setUp() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // No country: the branch list request ends at once without going to the network.
        AppConfig.setCountry(null);
        // Without a saved list the popup builds its default rows.
        Field listFile = ServerGroup.class.getDeclaredField("serverListFile");
        listFile.setAccessible(true);
        new File((String) listFile.get(null)).delete();
        // setup takes the activity through create, start and resume, so the popup has a window to
        // show in.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private SecretLabPopup show() {
        SecretLabPopup popup = new SecretLabPopup(activity);
        popup.setOnSecretLabActionListener(new SecretLabPopup.SecretLabListener() {
            public void onServerChange(ServerKind serverKind, String customUrl) {
                appliedKind = serverKind;
                appliedUrl = customUrl;
            }
            // The other actions are left empty, because only the server change is checked.
            public void onShowHideAction(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
            }
            public void onOtherAction(boolean a, boolean b, boolean c, boolean d, boolean e) {
            }
            public void resetAll() {
            }
            public void resetFirstLaunch() {
            }
            public void clearDeeplink() {
            }
            public void onCopyUUID() {
            }
            public void onCancel() {
            }
            public void onComplete() {
            }
        });
        popup.show();
        // Runs pending main-thread work, so rows added after show are in place before they are
        // searched.
        ShadowLooper.idleMainLooper();
        return popup;
    }

    /** The row of the SERVER group (the first group) whose name is the given kind. */
    private static View serverRow(SecretLabPopup popup, String kind) {
        LinearLayout groups = popup.getContentView().findViewById(R.id.develop_item);
        // Child 0 is the SERVER group, and its rows sit in content_items.
        LinearLayout rows = groups.getChildAt(0).findViewById(R.id.content_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (kind.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
                return row;
            }
        }
        // Fails the test at once if no row has that name.
        throw new AssertionError("no row " + kind);
    }

    private void applyCustom(String url) {
        SecretLabPopup popup = show();
        View custom = serverRow(popup, "CUSTOM");
        ((SwitchCompat) custom.findViewById(R.id.cbox_action)).setChecked(true);
        EditText domain = custom.findViewById(R.id.item_domain);
        // The domain field must have become editable once the switch was turned on.
        assertTrue(domain.isEnabled());
        domain.setText(url);
        popup.getContentView().findViewById(R.id.tv_apply).performClick();
        // Clears the explicit kind, so the next getServerKind is worked out again.
        AppConfig.setServerKind(null);
    }

    @Test
    public void liveIsPreselectedAndCustomUrlIsChecked() {
        SecretLabPopup popup = show();
        assertTrue(((SwitchCompat) serverRow(popup, "LIVE").findViewById(R.id.cbox_action)).isChecked());
        // Dismissed first, because applyCustom opens a new popup.
        popup.dismiss();

        // Without a scheme the url is refused, so LIVE is applied with a null url.
        applyCustom("localhost:8080");
        assertEquals(ServerKind.LIVE, appliedKind);
        assertNull(appliedUrl);

        applyCustom("http://localhost:8080");
        assertEquals(ServerKind.CUSTOM, appliedKind);
        assertEquals("http://localhost:8080", appliedUrl);
        // The popup saved the list, so AppConfig now serves CUSTOM with its url.
        assertEquals(ServerKind.CUSTOM, AppConfig.getServerKind());
        assertEquals("http://localhost:8080", AppConfig.getServerUrl());
    }
}
