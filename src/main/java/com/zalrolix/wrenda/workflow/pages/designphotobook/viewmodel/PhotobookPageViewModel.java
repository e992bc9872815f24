/*
 * Holds the state shared by the photobook page editing screens: the current page, two layout
 * heights, and one-shot events. The events cover caption, spine caption, sentiment, keyboard-done,
 * pop-edit-caption and editing-slot changes. Screens exchange these through the getters, and the
 * event fields use SingleLiveEvent so each event reaches one observer once.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;

import java.util.List;

public class PhotobookPageViewModel extends AndroidViewModel {
    private MutableLiveData<WDPage> page = new MutableLiveData<>();
    private MutableLiveData<List<WDCaption>> captions = new MutableLiveData<>();
    private MutableLiveData<Integer> editCaptionFragmentHeight = new MutableLiveData<>();
    private MutableLiveData<Integer> captionContainerHeight = new MutableLiveData<>();
    private final SingleLiveEvent<Void> captionUpdated = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> spineCaptionUpdated = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> sentimentUpdated = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> onPopEditCaption = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> keyboardActionDoneEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> currentEditingSlotChangedEvent = new SingleLiveEvent<>();

    public PhotobookPageViewModel(Application application) {
        super(application);
        // Both heights start at 0, so observers get a number instead of null before any layout has
        // reported.
        editCaptionFragmentHeight.setValue(0);
        captionContainerHeight.setValue(0);
    }

    /**
     * Returned as mutable, so any screen holding the view model can set the page, and every active
     * observer of it is notified.
     */
    public MutableLiveData<WDPage> getPage() {
        return page;
    }

    public MutableLiveData<Integer> getEditCaptionFragmentHeight() {
        return editCaptionFragmentHeight;
    }

    public MutableLiveData<Integer> getCaptionContainerHeight() {
        return captionContainerHeight;
    }

    public SingleLiveEvent<Void> getCaptionUpdated() {
        return captionUpdated;
    }

    public SingleLiveEvent<Void> getSpineCaptionUpdated() {
        return spineCaptionUpdated;
    }

    public SingleLiveEvent<Void> getSentimentUpdated() {
        return sentimentUpdated;
    }

    public SingleLiveEvent<Void> getOnPopEditCaption() {
        return onPopEditCaption;
    }

    public SingleLiveEvent<Void> getKeyboardActionDoneEvent() {
        return keyboardActionDoneEvent;
    }

    public void onKeyboardActionDone() {
        // Fires the keyboard event with a null payload; setValue must run on the main thread.
        keyboardActionDoneEvent.setValue(null);
    }

    public void onCurrentEditingSlotChanged(String ssid) {
        currentEditingSlotChangedEvent.setValue(ssid);
    }

    /**
     * Exposed as read-only LiveData, so new slot ids are sent through onCurrentEditingSlotChanged.
     */
    public LiveData<String> getCurrentEditingSlotChangedEvent() {
        return currentEditingSlotChangedEvent;
    }

    /**
     * Removes this owner's observers from every field, including the wrappers that SingleLiveEvent
     * registers, since removal goes by owner rather than by observer instance.
     */
    public void removeAllObservers(LifecycleOwner owner) {
        page.removeObservers(owner);
        captions.removeObservers(owner);
        editCaptionFragmentHeight.removeObservers(owner);
        captionContainerHeight.removeObservers(owner);
        captionUpdated.removeObservers(owner);
        spineCaptionUpdated.removeObservers(owner);
        sentimentUpdated.removeObservers(owner);
        onPopEditCaption.removeObservers(owner);
        keyboardActionDoneEvent.removeObservers(owner);
        currentEditingSlotChangedEvent.removeObservers(owner);
    }
}
