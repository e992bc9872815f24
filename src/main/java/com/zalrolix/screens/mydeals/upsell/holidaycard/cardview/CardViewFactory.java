/*
 * Builds the envelope and card preview views. Each factory method creates a new view from the
 * given context and calls its init at once with the template, target size and listener, so callers
 * get back a view that is already set up.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.cardview;

import android.content.Context;

import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;

public class CardViewFactory {
    private static CardViewFactory instance = null;

    private CardViewFactory() {}

    /**
     * Creates the shared instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static CardViewFactory getInstance() {
        if (instance == null) {
            instance = new CardViewFactory();
        }
        return instance;
    }

    /**
     * Delegates to the full overload with isTemplate and showAddImage both false.
     */
    public CardView getView(final Context context, final MDHolidayCardTemplate template, final int viewWidth, final int viewHeight,
                            final CardView.ImageLoadListener listener) {
        return getView(context, template, viewWidth, viewHeight, false, false, listener);
    }

    public CardView getView(final Context context, final MDHolidayCardTemplate template, final int viewWidth, final int viewHeight,
                            final boolean isTemplate, final boolean showAddImage, final CardView.ImageLoadListener listener) {
        CardView card = new CardView(context);
        card.init(context, template, viewWidth, viewHeight, isTemplate, showAddImage, listener);
        return card;
    }

    /**
     * The showFrontImage flag goes straight to EnvelopeFrameView.init. When it is true, the view
     * loads the front photo with its overlay and text slots; when it is false, it loads only the
     * plain photo.
     */
    public EnvelopeFrameView getEnvelopFrameView(final Context context, final MDHolidayCardAddressDesignTemplate template, final int viewWidth,
                                                 final int viewHeight, boolean showFrontImage, final EnvelopeFrameView.ImageLoadingListener listener) {
        EnvelopeFrameView view = new EnvelopeFrameView(context);
        view.init(context, template, viewWidth, viewHeight, showFrontImage, listener);
        return view;
    }

    /**
     * Performs the same construction as getEnvelopFrameView, but passes isTemplate as init's
     * showFrontImage argument. A true value therefore takes the front-photo path.
     */
    public EnvelopeFrameView getEnvelopViewTemplate(final Context context, final MDHolidayCardAddressDesignTemplate template, final int viewWidth,
                                                    final int viewHeight, final boolean isTemplate, final EnvelopeFrameView.ImageLoadingListener listener) {
        EnvelopeFrameView view = new EnvelopeFrameView(context);
        view.init(context, template, viewWidth, viewHeight, isTemplate, listener);
        return view;
    }
}
