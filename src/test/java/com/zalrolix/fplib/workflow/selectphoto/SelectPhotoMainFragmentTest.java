/*
 * Drives SelectPhotoMainFragment without showing it. The first test registers a stub photobook on
 * LibManager and checks which border state the fragment reports for photos selected here, on other
 * pages or nowhere. The second checks the size limit that checkPhotoAddValid applies while a page
 * editor is set. Both hooks are static, so tearDown clears them after every test.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.edit.EasierEditFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The selection state a photo shows in the picker, and the size limit for adding a photo to a
 * page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class SelectPhotoMainFragmentTest {

    /**
     * Builds a bare Photo with only an id, a source and a path; size stays unset unless a test
     * assigns it.
     */
    private static Photo photo(String id, Source from) {
        Photo p = new Photo();
        p.id = id;
        p.from = from;
        p.path = "file:///sdcard/" + id + ".jpg";
        return p;
    }

    /** The photobook whose other pages hold the given photos. */
    private static void bookHolds(final String... keys) {
        // The stub answers only from its arguments: getBookPhotoDataSource returns the keys and
        // getAllPhotoItemSize their count, the online list always holds the single id 778899, and
        // a page takes one photo.
        LibManager.getInstance().setSelectPhotoPhotoBookInterface(new LibInterfaces.PhotoBookInterface() {
            public void sortPhotoByWhat(int index) {
            }

            public int getPageMaxPhotoNum() {
                return 1;
            }

            public int getAllPhotoItemSize() {
                return keys.length;
            }

            public ArrayList<String> getBookPhotoDataSource() {
                return new ArrayList<>(Arrays.asList(keys));
            }

            public ArrayList<String> getOnlineBookPhotoDataSource() {
                return new ArrayList<>(Arrays.asList("778899"));
            }
        });
    }

    @After
    public void tearDown() {
        LibManager.getInstance().setSelectPhotoPhotoBookInterface(null);
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
    }

    @Test
    public void selectionStateFollowsThisPageThenOtherPages() {
        bookHolds("a", "b");
        SelectPhotoMainFragment fragment = new SelectPhotoMainFragment();
        Photo a = photo("a", Source.Local);

        fragment.onPhotoSelected("Camera", a, null, null);
        // These are called for their effect only: they make the fragment read the book lists from
        // the stub set by bookHolds, and the border checks below depend on those lists.
        fragment.getBookPhotoDataSource();
        fragment.getOnlineBookPhotoDataSource();

        // selected on this page wins over the same photo on another page
        assertEquals(BORDER_IMAGE_STATUS.PAGE_SELECTED, fragment.isSelectedPhoto(a));
        assertEquals(BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED, fragment.isSelectedPhoto(photo("b", Source.Local)));
        // an online book photo matches a FreePrints photo by the id after the last colon
        assertEquals(BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED, fragment.isSelectedPhoto(photo("user:album:778899", Source.FreePrints)));
        assertEquals(BORDER_IMAGE_STATUS.NONE_SELECTED, fragment.isSelectedPhoto(photo("c", Source.Local)));

        // Unselecting returns true only while the photo is selected; the second call finds nothing
        // to remove and returns false.
        assertTrue(fragment.onPhotoIsUnselected("Camera", a, null));
        assertFalse(fragment.onPhotoIsUnselected("Camera", a, null));
        // Although a is still among the book's keys, a Dropbox photo with id a is NONE_SELECTED,
        // so the other-page match depends on the source as well as the id.
        assertEquals(BORDER_IMAGE_STATUS.NONE_SELECTED, fragment.isSelectedPhoto(photo("a", Source.Dropbox)));

        fragment.setPickerMode(SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE);
        // In single-choice mode the fragment reports NO_CHANGES, even for a photo it would
        // otherwise mark NONE_SELECTED.
        assertEquals(BORDER_IMAGE_STATUS.NO_CHANGES, fragment.isSelectedPhoto(photo("c", Source.Local)));
    }

    @Test
    public void photosOverTenMegabytesCannotBeAddedToAPage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SelectPhotoMainFragment fragment = new SelectPhotoMainFragment();
        // A static page editor must be set for the size limit to apply; the final check shows that
        // without one, the same photo passes.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(new EasierEditFragment());
        Photo big = photo("big", Source.Local);
        // 10 * 1024 * 1024 is 10485760 bytes; big is one byte over and limit is exactly at it, so
        // the limit itself is still allowed. Size is held as a decimal string.
        big.size = String.valueOf(10 * 1024 * 1024 + 1);
        Photo limit = photo("limit", Source.Local);
        limit.size = String.valueOf(10 * 1024 * 1024);

        SelectPhotoPicker.PhotoWillSelectReturnType refused = fragment.checkPhotoAddValid("Camera", big, activity);
        assertEquals(SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG, refused);
        assertFalse(refused.isSelectable());
        assertEquals("File too large", refused.dialogTitle);
        assertTrue(fragment.checkPhotoAddValid("Camera", limit, activity).isSelectable());

        // with no page to fill, any photo can be picked
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        assertEquals(SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT, fragment.checkPhotoAddValid("Camera", big, activity));
    }
}
