/*
 * Shows a photo-product upsell preview that the user fills with photos, sets a quantity for and
 * adds to the order. Setup in onActivityCreated points the shared DynamicProductConfig at this
 * fragment's template, item and first SKU, and wires the buttons and the quantity selector. It
 * then defers updateContentView until the content area has a size. updateContentView rebuilds the
 * PCUView each time it runs, and updateEnableState turns controls on or off depending on whether
 * the item has photos. Adding an order sets pendingRemoveOrder, which is acted on the next time
 * the fragment resumes or is shown again.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.zalrolix.common.MDCart
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker
import com.zalrolix.resources.R
import com.zalrolix.screens.DesignMenuScreen
import com.zalrolix.screens.mydeals.MDPhotoEditHelper
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.PCUSelectQuantityView
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.DynamicControlLayoutHelper
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate
import com.zalrolix.views.ImageTouchView
import com.zalrolix.views.TextCapWordsButton
import com.zalrolix.views.pcuview.PCUPhotoView
import com.zalrolix.views.pcuview.PCUView

/**
 * Acts as a CleanUpsellListener, but the callback only raises pendingRemoveOrder; the actual work
 * waits for the fragment to become visible.
 */
class DynamicUpsellFragment2 : DesignMenuScreen(), MyDealsUpsellManager.CleanUpsellListener {
    var templateId: String? = null
        private set
    /**
     * Looked up once under the "designer" key and may be null; initFunctionShow and the tint step
     * of updateEnableState skip their styling when it is.
     */
    private var uiCell = DynamicProductConfig.getInstance().getUiCell("designer")
    var upsellActivity: MDUpsellTemplateActivity? = null
        private set
    private var pcuView: PCUView? = null
    /**
     * Set by doAddOrder and cleanSelectedUpsellItem, then consumed by onResume or
     * onHiddenChanged(false), which call doRemoveOrder and clear it.
     */
    private var pendingRemoveOrder = false
    /**
     * Created or reused in initSelectQuantityView; updateEnableState and doAddOrder touch it, so
     * they throw UninitializedPropertyAccessException if they run before onActivityCreated.
     */
    lateinit var selectQuantityView: PCUSelectQuantityView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an MDUpsellTemplateActivity, otherwise this cast throws
        // ClassCastException.
        this.upsellActivity = activity as MDUpsellTemplateActivity
    }

    override fun onPause() {
        super.onPause()
        // Persists the item for the current templateId on every pause; onHiddenChanged(true) does
        // the same when the fragment is hidden instead of paused.
        DynamicItemManager.getInstance().saveDynamicItemToFile(templateId)
    }

    override fun release() {
        super.release()
        pagerAdapter = null
        System.gc()
    }

    override fun onResume() {
        super.onResume()
        // The PCU view is rebuilt on every resume, deferred by a post until the content area has
        // been laid out.
        postInitPCUView()
        updateEnableState(pcuView)
        if (pendingRemoveOrder) {
            doRemoveOrder()
            pendingRemoveOrder = false
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (!hidden) {
                updateEnableState(pcuView)
                if (pendingRemoveOrder) {
                    doRemoveOrder()
                    pendingRemoveOrder = false
                }

                val dynamicItem = this.dynamicItem
                // Repeats the config setup from onActivityCreated so the shared config points at
                // this fragment's template, item and first SKU again before the view is rebuilt;
                // an empty SKU list throws here and is caught below.
                skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus()[0]
                DynamicProductConfig.getInstance().setTemplateId(templateId)
                DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.uid)
                DynamicProductConfig.getInstance().setSkuKey(skuInfo.key)


                val rotateLayout = requireView().findViewById<LinearLayout>(R.id.rotate_layout)
                rotateLayout.visibility =
                    if (dynamicTemplate.layouts.size > 1) View.VISIBLE else View.GONE
                val addCaptionLayout =
                    requireView().findViewById<LinearLayout>(R.id.add_caption_layout)
                addCaptionLayout.removeAllViews()
                postInitPCUView()
            } else {
                DynamicItemManager.getInstance().saveDynamicItemToFile(templateId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_upsell_dynamic_new, container, false)
        rootView.setBackgroundColor(Color.WHITE)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Unlike in onHiddenChanged, this lookup is not wrapped in try, so an empty SKU list fails
        // fragment creation.
        skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus()[0]
        DynamicProductConfig.getInstance().setTemplateId(templateId)
        DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.uid)
        DynamicProductConfig.getInstance().setSkuKey(skuInfo.key)

        val contentLayout = requireView().findViewById<RelativeLayout>(R.id.layout_content)
        // Before layout the width and height are 0 and updateContentView returns without building
        // anything, so the first build waits for the posted pass.
        contentLayout.post({
            updateContentView(
                requireView().findViewById<RelativeLayout>(R.id.layout_content).width,
                requireView().findViewById<RelativeLayout>(R.id.layout_content).height
            )
        })

        initFunctionShow(uiCell)
        initSelectQuantityView()

        val rotateLayout = requireView().findViewById<LinearLayout>(R.id.rotate_layout)
        // Switch to the first other layout of the template and apply that layout's default background
        rotateLayout.setOnClickListener {
            // Picks the first layout whose id differs from the current one: with layouts A, B, C
            // and current B, this selects A; with A and B it toggles between them.
            for (layout in dynamicTemplate.layouts) {
                if (!TextUtils.equals(layout.layoutId, dynamicItem.layoutId)) {
                    dynamicItem.layoutId = layout.layoutId
                    break
                }
            }

            // dynamicLayout is re-read through the new layoutId, so the default background comes
            // from the layout just chosen; if none is marked default, the background id is left as
            // it was.
            for (background in dynamicLayout.backgrounds) {
                if (background.isDefault) {
                    dynamicItem.setBackgroundId(background.backgroundId)
                    break
                }
            }
            postInitPCUView()
        }

        rotateLayout.visibility =
            if (dynamicTemplate.layouts.size > 1) View.VISIBLE else View.GONE
    }


    /**
     * Rebuilds the preview after the next layout pass, using the content area's measured size.
     */
    fun postInitPCUView() {
        requireView().findViewById<RelativeLayout>(R.id.layout_content).post {
            updateContentView(
                requireView().findViewById<RelativeLayout>(R.id.layout_content).width,
                requireView().findViewById<RelativeLayout>(R.id.layout_content).height
            )
        }
    }

    /**
     * Applies the CTA style, text and tint from the UI config, then hands the "no thanks" text and
     * the banner to DynamicControlLayoutHelper; a null config leaves all of these untouched.
     */
    fun initFunctionShow(uiCell: DynamicUiConfig?) {
        if (uiCell == null) {
            return
        }

        if (uiCell.ctaButtonStyle.visible) {
            val purchaseButton =
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase)
            purchaseButton.visibility = View.VISIBLE
            purchaseButton.text = uiCell.ctaButtonStyle.text
            ViewCompat.setBackgroundTintList(
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase),
                ColorStateList.valueOf(CommonUtils.colorWithHexString(uiCell.ctaButtonStyle.color))
            )
            // The button starts disabled; updateEnableState enables it once the item has at least
            // one photo.
            purchaseButton.isEnabled = false

            purchaseButton.setOnClickListener { view ->
                run {
                    // Moves to the next page only when doAddOrder accepts the order, that is, when
                    // the item has photos.
                    if (doAddOrder()) {
                        if (upsellActivity != null) {
                            upsellActivity!!.GotoNext()
                        }
                    }
                }
            }
        } else {
            val purchaseButton =
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase)
            purchaseButton.visibility = View.GONE
        }

        val continueButton = requireView().findViewById<TextView>(R.id.txt_nothanks)
        DynamicControlLayoutHelper.initBottomTextView(this, uiCell, continueButton)

        // This local holds the whole product info and shadows the skuInfo property assigned in
        // onActivityCreated.
        val skuInfo = MyDealsUpsellManager.getInstance().getProductInfo()
        val bannerContainer = requireView().findViewById<LinearLayout>(R.id.banner_layout)
        DynamicControlLayoutHelper.initBannerLayout(this, uiCell, skuInfo, bannerContainer)
    }

    fun initSelectQuantityView() {

        // Reuses the selector across view recreation, so its state survives when the fragment's
        // view is rebuilt.
        if(!this::selectQuantityView.isInitialized){
            selectQuantityView = PCUSelectQuantityView(requireActivity())
        }
        selectQuantityView.lifecycleOwner = this@DynamicUpsellFragment2
        // Each new choice updates the selector's tag and text, which is where doAddOrder later
        // reads the quantity.
        selectQuantityView.selectCallback={quantity, _ ->
            selectQuantityView.setPCUTagAndText(quantity, DynamicProductConfig.getInstance().getDynamicPCU())
        }
        val layout =  requireView().findViewById<LinearLayout>(R.id.choose_quantity_layout)
        (selectQuantityView.parent as? ViewGroup)?.removeView(selectQuantityView)
        layout.addView(selectQuantityView,PCUSelectQuantityView.initialLayoutParam)

        // Defaults to 1 and is replaced by the item's stored quantity for the current SKU key.
        var quantity = 1
        val dynamicPCU =  DynamicProductConfig.getInstance().getDynamicPCU()
        dynamicItem?.let {
            quantity = dynamicItem!!.getQuantity(skuInfo.key)
        }
        selectQuantityView.setPCUTagAndText(quantity, dynamicPCU)
    }


    /**
     * Clears the content area and builds a new PCUView sized to the container. The overlay comes
     * from the layout's named overlay when one is set, or else from the template's width and
     * height. Its size, crop rectangle and margins go into an UpsellTemplate. The photo and
     * caption slot lists come from the item's template and layout ids.
     */
    private fun updateContentView(containerWidth: Int, containerHeight: Int) {
        if (containerWidth <= 0 || containerHeight <= 0) {
            return
        }

        val contentLayout = requireView().findViewById<RelativeLayout>(R.id.layout_content)
        contentLayout.removeAllViews()
        val templateWidth = dynamicTemplate.width
        val templateHeight = dynamicTemplate.height

        val layout = dynamicLayout
        val imageInfo = if (!TextUtils.isEmpty(layout.overlay)) {
            DynamicProductConfig.getInstance().getOverlay(layout.overlay)
        } else {
            DynamicProductConfig.getInstance().getOverlay(templateWidth, templateHeight)
        }

        val imageUrl = imageInfo.url

        val template = UpsellTemplate()
        template.widthValue = imageInfo.width.toInt()
        template.heightValue = imageInfo.height.toInt()
        template.cropRect = RectF(
            imageInfo.left.toFloat(),
            imageInfo.top.toFloat(),
            imageInfo.right.toFloat(),
            imageInfo.bottom.toFloat()
        )
        template.extras = imageInfo.margins

        val viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(
            templateId, imageUrl, containerWidth, containerHeight, template
        )
        val slotsList = DynamicPcuBuilder.getInstance()
            .getPhotoSlotIdList(dynamicItem.templateId, dynamicItem.layoutId)

        val captionList = DynamicPcuBuilder.getInstance()
            .getCaptionSlotIdList(dynamicItem.templateId, dynamicItem.layoutId)

        val flags = PCUView.TemplateFlags(true, true, true, false)

        pcuView = DynamicPcuBuilder.getInstance().initView(
            activity, templateId, viewParamsMap, slotsList, captionList,
            flags, object : PCUView.PCUViewListener {


            override fun onLoadingStarted(view: PCUView) {
                // While loading, the view is made editable and touchable so slots respond as soon
                // as they appear.
                view.setEditable(true)
                view.isEnabled = true
                view.enableTouch(true)
            }

            override fun onLoadingFailed(view: PCUView) {

            }

            override fun onLoadingComplete(view: PCUView) {
                updateEnableState(view)
            }

            override fun onClickPhoto(view: PCUView, slotName: String) {
                var slotName = slotName
                // A slot with a mirror name picks its photo under that name
                for (slot in dynamicLayout.photoSlots) {
                    // A slot "left" whose mirrorName is "right" opens the picker for "right"; a
                    // slot with an empty mirrorName keeps its own name, and a name that matches no
                    // slot passes through unchanged.
                    if (TextUtils.equals(slotName, slot.slotName)) {
                        slotName = if (!TextUtils.isEmpty(slot.mirrorName)) {
                            slot.mirrorName
                        } else {
                            break
                        }
                        break
                    }
                }
                val _slotName = slotName
                selectPhoto(
                    activity as Activity?,
                    SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE,
                    requireView().findViewById<RelativeLayout>(R.id.layout_content),
                    pcuView as FrameLayout?, templateId, _slotName,
                    object : PCUPhotoView.PhotoLoadingListener {
                        override fun onPhotoLoadingStarted(view: PCUPhotoView) {

                        }

                        override fun onPhotoLoadingFailed(view: PCUPhotoView) {

                        }

                        override fun onPhotoLoadingComplete(view: PCUPhotoView) {

                        }
                    })

            }

            override fun onClickCaption(view: PCUView, slotName: String) {

            }

            // Stores the edit metadata on the item's photo for that slot; slots that have no photo
            // yet are ignored.
            override fun onImageChanged(view: PCUView, slotName: String, photoEditHelper: MDPhotoEditHelper) {
                val photo = dynamicItem.getPhoto(slotName)
                if (photo != null)
                    photo.setEditInfo(photoEditHelper.relativeMeta)
            }
        }
        )
        contentLayout.addView(pcuView)
    }

    /**
     * hasPhoto is true only when the item exists and holds at least one photo. Without a photo,
     * the rotate control drops to 50% alpha and is disabled, the quantity selector and purchase
     * button are disabled, and the purchase button is tinted grey.
     */
    private fun updateEnableState(pcuView: View?) {

        val dynamicItem = dynamicItem
        val hasPhoto = dynamicItem != null && dynamicItem.photos != null && dynamicItem.photos.isNotEmpty()


        val rotateLayout = requireView().findViewById<LinearLayout>(R.id.rotate_layout)
        rotateLayout?.alpha = if (hasPhoto) 1.0f else 0.5f
        rotateLayout?.isEnabled = hasPhoto
        selectQuantityView.setEnable(hasPhoto)

        val addCaptionLayout = requireView().findViewById<LinearLayout>(R.id.choose_quantity_layout)
        addCaptionLayout.isEnabled = hasPhoto

        val purchaseButton = requireView().findViewById<TextCapWordsButton>(R.id.button_purchase)
        purchaseButton.isEnabled = hasPhoto

        uiCell?.let {
            // With a photo, the tint reverts to the configured CTA colour; without one, a fixed
            // light grey is used.
            val color = if (hasPhoto) it.ctaButtonStyle.color else "#FFECECEC"
            ViewCompat.setBackgroundTintList(
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase),
                ColorStateList.valueOf(CommonUtils.colorWithHexString(color))
            )
        }
    }

    /**
     * Returns false and changes nothing when the item has no photos. Otherwise it copies the
     * config's SKU key and template into the item and stores the quantity parsed from the
     * selector's tag, which must therefore render as an integer.
     */
    override fun doAddOrder(): Boolean {
        val quantitySelected =
            selectQuantityView.getTag().toString().toInt()

        val dynamicItem = dynamicItem
        if (dynamicItem == null || dynamicItem.photos == null || dynamicItem.photos.isEmpty()) {
            return false
        }

        dynamicItem.skuKey = DynamicProductConfig.getInstance().getSkuKey()
        dynamicItem.setTemplateId(
            DynamicProductConfig.getInstance().getTemplateId(),
            dynamicItem.layoutId
        )
        dynamicItem.setQuantity(quantitySelected)

        // Each photo's cart item gets an upsell quantity of 1 for this SKU key, whatever quantity
        // was selected; photos whose item ID is not found in the cart are skipped.
        for (item in dynamicItem.photos) {
            val upsellItem = MDCart.getInstance().getItemByItemID(item.itemID)
            upsellItem?.setFrameUpsellQuantity(dynamicItem.skuKey, 1)
        }

        // The follow-up runs on the next resume or unhide rather than immediately.
        pendingRemoveOrder = true
        return true
    }

    /**
     * Refreshes the buttons through overridable hooks, then unregisters the clean-upsell listener
     * from the manager.
     */
    open fun doRemoveOrder() {
        updateAddToOrderButton()
        updateNothanksContinueButton()
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null)
    }

    /**
     * Only flags the request; doRemoveOrder runs when the fragment next becomes visible.
     */
    override fun cleanSelectedUpsellItem() {
        pendingRemoveOrder = true
    }

    open fun updateAddToOrderButton() {

    }

    open fun updateNothanksContinueButton() {

    }

    override fun checkoutEnable(enabled: Boolean) {

    }

    override fun initOverlayControls(
        body: ViewGroup,
        template: UpsellTemplate,
        containerWidth: Int,
        containerHeight: Int,
        offset: Int
    ) {

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun displayPhoto(
        skuInfo: Sku,
        bm: Bitmap,
        body: ViewGroup,
        params: ViewGroup.LayoutParams,
        imageView: ImageTouchView,
        refresh: Boolean
    ) {

    }

    /**
     * These getters query the singletons on every access with no caching, so they always reflect
     * the current templateId and the item's current layoutId.
     */
    private val dynamicItem: DynamicItem
        get() {
            return DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId)
        }


    private val dynamicTemplate: Template
        get() {
            return DynamicProductConfig.getInstance().getTemplate(templateId)
        }

    /**
     * Keyed by the item's own template and layout ids, so changing dynamicItem.layoutId
     * immediately changes what this returns.
     */
    private val dynamicLayout: Layout2
        get() {
            return DynamicProductConfig.getInstance()
                .getLayout(dynamicItem.templateId, dynamicItem.layoutId)
        }

    companion object {
        private val TAG = DynamicUpsellFragment2::class.java.simpleName
    }
}
