/*
 * Shows a horizontal carousel of upsell templates and sends the chosen template to the host
 * activity's design step. onActivityCreated first collects template ids sorted by sort index. It
 * then takes one of several banner paths, each ending in setupPager, so the pager is built only
 * after the banner is settled, and styles the CTA and "no thanks" buttons from the
 * "select_template" UI cell. With two or more templates the adapter reports a huge item count and
 * maps each layout position back to a template by modulo, so scrolling wraps in both directions. A
 * custom snap helper moves one card per fling from the position recorded when scrolling last went
 * idle. Clicks and the CTA both resolve the centred card to an id and call setTemplateId before
 * jumpToDesign, and a shared Handler times snap attachment and the pager's reveal.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page

import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.zalrolix.resources.R
import com.zalrolix.common.ImageCacheManager
import com.zalrolix.screens.TemplateMenuScreen
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate
import com.zalrolix.views.ItemClickSupport2
import com.zalrolix.views.LiveBannerView
import com.zalrolix.views.TextCapWordsButton
import com.zalrolix.views.pcuview.PCUView

import org.json.JSONObject

import java.util.Collections

/**
 * Fragment state shared by the nested adapter, snap helper and listeners: the host activity, the
 * ordered template ids, the snapped adapter position and one Handler for delayed work.
 */
class DynamicPagerFragment :TemplateMenuScreen(){
    companion object {
        private val TAG = DynamicPagerFragment::class.java.simpleName
    }
    /**
     * Assigned in onAttach with a hard cast, so attaching to any activity that is not an
     * MDUpsellTemplateActivity throws there; later code still null-checks it.
     */
    var upsellActivity: MDUpsellTemplateActivity? = null
        private set
    /**
     * Used by setupPager for its delayed posts. release sets it to null, setupPager creates a
     * fresh one when it finds null, and onDestroyView drops any pending callbacks.
     */
    var handler: Handler? = Handler()
        private set
    /**
     * These lateinit fields are assigned only inside setupPager; reading them before that throws,
     * which is why the CTA listener checks ::snapHelper.isInitialized.
     */
    lateinit var pagerAdapter: TemplatePagerAdapter
    lateinit var rootView: View
    lateinit var snapHelper: LinearSnapHelper
    private var progressDialog: ProgressDialog?=null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Filled by populateTemplateIds in sort order. The adapter receives this same list instance,
     * so the modulo indexes computed from pager positions point straight into it.
     */
    private val templateIds = ArrayList<String>()
    /**
     * Returns the backing list itself, so callers see and can change the same ids the adapter
     * uses.
     */
    protected val templateIDs: ArrayList<String>
        get() = templateIds

    /**
     * Adapter position (not template index) of the card snapped when scrolling last became idle;
     * TemplateSnapHelper steps one card from this value on every fling.
     */
    private var currentPosition = 0
    /**
     * Read once when the fragment is constructed. If it is null, onActivityCreated skips the
     * banner, both buttons and setupPager entirely, leaving the pager without an adapter.
     */
    private val uiCell = DynamicProductConfig.getInstance().getUiCell("select_template")
    /**
     * When the fragment is shown again it tries to find a view holder and rebind its position; any
     * exception, such as snapHelper not yet assigned because setupPager has not run, is printed
     * and ignored.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            try {
                snapHelper.findSnapView(layoutManager)
                val viewHolder = requireView().findViewById<RecyclerView>(R.id.pager)
                    .findContainingViewHolder(requireView()) as TemplateViewHolder?
                if (viewHolder != null) {
                    pagerAdapter.notifyItemChanged(viewHolder.layoutPosition)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
    /**
     * Caches the host activity for sizing, dialogs and navigation; the cast fails for any other
     * host type.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        upsellActivity = getActivity() as MDUpsellTemplateActivity
    }
    /**
     * Applies the same left and right offset to every card. The dp value is converted to pixels
     * once, so upsellActivity must already be set. setupPager passes -10, so the offsets are
     * negative and neighbouring cards are pulled closer together.
     */
    inner class TemplateItemDecoration(spacing: Int) : RecyclerView.ItemDecoration() {
        private val itemSpacing: Int

        init {
            itemSpacing = CommonUtils.dipToPixels(upsellActivity, spacing.toFloat())
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.right = itemSpacing
            outRect.left = itemSpacing
        }
    }
    /**
     * Binds template ids to preview cards. With two or more ids positions repeat endlessly and are
     * folded back into the list with getRawPosition.
     */
    inner class TemplatePagerAdapter(
        private val fragment: Fragment,
        private val data: ArrayList<String>

    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // Zero or one template gives the real count, so a single card cannot scroll. Two or
            // more return Integer.MAX_VALUE: for example, with 3 ids, position 15001 maps to 15001
            // % 3 = 2, the third id.
            return if (data.size < 2) data.size else Integer.MAX_VALUE
        }

        /**
         * The template count goes to the holder so its constructor can apply the same four-fifths
         * width cap used when binding.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(fragment.activity)
                .inflate(R.layout.item_upsell_template, viewGroup, false)
            val templateCount = data.size
            return TemplateViewHolder(view, viewGroup, templateCount)
        }

        /**
         * Resolves the id for this slot, loads its dynamic item, template and layout, sizes the
         * card from the pager and template shape, then replaces the card's content with a fresh,
         * non-interactive PCUView preview.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Uses the holder's layoutPosition rather than the position argument; a negative
            // result means the id list is empty, and nothing is bound.
            val rawPosition = getRawPosition(holder)
            if (rawPosition < 0) {
                return
            }
            holder as TemplateViewHolder
            val p_id = data[rawPosition]
            DynamicItemManager.getInstance().loadDynamicItemFromFile(p_id)
            val dynamicItem =
                DynamicItemManager.getInstance().getDynamicItemByTemplateId(p_id)
            val template =
                DynamicProductConfig.getInstance().getTemplate(dynamicItem.templateId)
            val layout = DynamicProductConfig.getInstance().getLayout(
                dynamicItem.templateId, dynamicItem.layoutId
            )
            // Card size starts from the pager's current measured size, so a pager that has not
            // been laid out yet gives zero here.
            holder.itemWidth = requireView().findViewById<RecyclerView>(R.id.pager).width
            holder.itemHeight = requireView().findViewById<RecyclerView>(R.id.pager).height
            // itemCount above 1 only happens with two or more ids. In that case width is capped at
            // four fifths of the screen, e.g. a 1080 px screen gives 1080 / 5 * 4 = 864 px,
            // leaving room for neighbours to peek in.
            var _4_5width = holder.itemWidth
            if (itemCount > 1) {
                _4_5width = (CommonUtils.getScreenWidth(upsellActivity!!) / 5f * 4).toInt()
                if (holder.itemWidth > _4_5width) {
                    holder.itemWidth = _4_5width
                }
            }
            val templateWidth = template.width
            val templateHeight = template.height
            // Wider-than-tall templates lose 24 dp and get 12 dp side margins; others re-read the
            // pager width, re-apply the cap and lose 8 dp with 4 dp margins. Frame plus margins
            // thus equals the capped width. For example, at density 3: 864 - 72 = 792 px plus 36
            // px each side.
            if (templateWidth > templateHeight) {
                holder.itemWidth -= CommonUtils.dipToPixels(upsellActivity, 24f)
                val layoutParams = holder.frameLayout.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.width = holder.itemWidth
                layoutParams.leftMargin = CommonUtils.dipToPixels(upsellActivity, 12f)
                layoutParams.rightMargin = CommonUtils.dipToPixels(upsellActivity, 12f)
            } else {
                holder.itemWidth = requireView().findViewById<RecyclerView>(R.id.pager).width
                if (holder.itemWidth > _4_5width) {
                    holder.itemWidth = _4_5width
                }
                holder.itemWidth -= CommonUtils.dipToPixels(upsellActivity, 8f)
                val layoutParams = holder.frameLayout.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.width = holder.itemWidth
                layoutParams.leftMargin = CommonUtils.dipToPixels(upsellActivity, 4f)
                layoutParams.rightMargin = CommonUtils.dipToPixels(upsellActivity, 4f)
            }
            // Recycled holders still contain the previous preview, so the container is cleared
            // before a new PCUView is added; the tag records which template id the card shows.
            holder.frameLayout.tag = data[rawPosition]
            holder.frameLayout.removeAllViews()
            val overlayImage: ImageInfo
            // A layout that names an overlay uses it; otherwise the overlay is chosen by the
            // template's own width and height.
            if (!TextUtils.isEmpty(layout.overlay)) {
                overlayImage = DynamicProductConfig.getInstance().getOverlay(layout.overlay)
            } else {
                overlayImage = DynamicProductConfig.getInstance()
                    .getOverlay(templateWidth, templateHeight)
            }
            val overlayUrl = overlayImage.url
            // Packs the overlay's size, crop rectangle and margins so the builder can compute slot
            // view parameters for this card's width and height.
            val baseTemplate = UpsellTemplate()
            baseTemplate.widthValue = overlayImage.width.toInt()
            baseTemplate.heightValue = overlayImage.height.toInt()
            baseTemplate.cropRect =
                RectF(overlayImage.left, overlayImage.top, overlayImage.right, overlayImage.bottom)
            baseTemplate.extras = overlayImage.margins
            val viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(
                dynamicItem.templateId,
                overlayUrl,
                holder.itemWidth,
                holder.itemHeight,
                baseTemplate
            )
            val photoSlotIdList = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(
                dynamicItem.templateId,
                dynamicItem.layoutId
            )
            val captionSlotIdList = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(
                dynamicItem.templateId,
                dynamicItem.layoutId
            )
            // The preview is made non-editable, disabled and touch-free so it only displays the
            // template, while taps are handled at the RecyclerView level in setupPager.
            val templateFlags = PCUView.TemplateFlags(false, false, false, false)
            holder.pcuView = DynamicPcuBuilder.getInstance().initView(
                fragment.activity,
                data[rawPosition], viewParamsMap,
                photoSlotIdList,
                captionSlotIdList,
                templateFlags,
                null
            )
            holder.pcuView.setEditable(false)
            holder.pcuView.isEnabled = false
            holder.pcuView.enableTouch(false)
            holder.frameLayout.addView(holder.pcuView)
        }

        /**
         * Folds a layout position into a template index with modulo, returning -1 for an empty
         * list; the holder must not be null.
         */
        fun getRawPosition(holder: RecyclerView.ViewHolder?): Int {
            return if (data.isNotEmpty()) holder!!.layoutPosition % data.size else -1
        }
    }

    /**
     * Sizes a new card from the parent at creation time with the same four-fifths cap as binding,
     * and hides the loading bar, photo overlay and photo layout, which this carousel does not use.
     */
    private class TemplateViewHolder(view: View, parent: ViewGroup, totalItemCount: Int) :
        RecyclerView.ViewHolder(view) {
        /**
         * Assigned on every bind; reading it before the first bind throws.
         */
        lateinit var pcuView: PCUView
        val frameLayout = view.findViewById<FrameLayout>(R.id.template_container)
        private val progressBar = view.findViewById<ProgressBar>(R.id.loading)
        private val photoOverlay = view.findViewById<ImageView>(R.id.photo_overlay)
        private val photoViewLayout = view.findViewById<RelativeLayout>(R.id.photo_view_layout)
        var itemWidth = 0
        var itemHeight = 0

        init {
            itemWidth = parent.width
            itemHeight = parent.height

            if (totalItemCount > 1) {
                // The parent's context is cast to FragmentActivity to read the screen width.
                val maxWidth = (CommonUtils.getScreenWidth(parent.context as FragmentActivity) / 5f * 4)
                    .toInt()
                if (itemWidth > maxWidth) {
                    itemWidth = maxWidth
                }
            }
            view.layoutParams.width = itemWidth
            frameLayout.layoutParams.width = itemWidth
            progressBar.visibility = GONE
            photoOverlay.visibility = GONE
            photoViewLayout.visibility = GONE
        }
    }
    /**
     * Inflates the carousel screen and gives it a white background.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_upsell_dynamic_viewpager, container, false)
        rootView.setBackgroundColor(Color.WHITE)
        return rootView
    }
    /**
     * Ids must be collected before any pager setup because the adapter is built directly on
     * templateIds. The banner branch then decides when setupPager runs: after the banner settles,
     * or immediately when the banner is disabled.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        progressDialog = ProgressDialog(upsellActivity)
        populateTemplateIds()
        val uiConfig = uiCell
        if (uiConfig != null) {
            /* Banner */
            if (uiCell.bannerStyle.enabled) {
                // setupPager is called from loadBanner's completion paths, so the pager is built
                // only once the banner has been handled.
                loadBanner()
            } else {
                // With no banner, the image slot is removed from layout and the pager is built
                // right away.
                val bannerView = requireView().findViewById<ImageView>(R.id.image_banner)
                bannerView.visibility = GONE
                setupPager()
            }

            /* CTA button */
            if (uiCell.ctaButtonStyle.enabled) {
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase).visibility =
                    VISIBLE
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase).text =
                    uiCell.ctaButtonStyle.text
                ViewCompat.setBackgroundTintList(
                    requireView().findViewById<TextCapWordsButton>(R.id.button_purchase),
                    ColorStateList.valueOf(CommonUtils.colorWithHexString(uiCell.ctaButtonStyle.color))
                )
                // Index 0 is used when there is a single template or no snap view is found.
                // Otherwise the snapped child's holder is turned into a template index; the id is
                // stored before jumping to the design step.
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase).setOnClickListener {
                    var index = 0
                    if (templateIds.size > 1 && ::snapHelper.isInitialized) {
                        val centerView = snapHelper.findSnapView(layoutManager)
                        if (centerView != null) {
                            index = pagerAdapter.getRawPosition(
                                requireView().findViewById<RecyclerView>(R.id.pager).findContainingViewHolder(
                                    centerView
                                )
                            )
                        }
                    }
                    if (upsellActivity != null) {
                        upsellActivity!!.setTemplateId(templateIds[index])
                        upsellActivity!!.jumpToDesign(templateIds[index])
                    }
                }
            } else {
                requireView().findViewById<TextCapWordsButton>(R.id.button_purchase).visibility =
                    GONE
            }

            /* no thanks button */
            if (uiCell.noThanksStyle.enabled) {
                requireView().findViewById<TextView>(R.id.txt_nothanks).visibility = VISIBLE
                requireView().findViewById<TextView>(R.id.txt_nothanks).setTextColor(
                    CommonUtils.colorWithHexString(uiCell.noThanksStyle.color)
                )
                requireView().findViewById<TextView>(R.id.txt_nothanks).text =
                    uiCell.noThanksStyle.text
                // Assigning paint.flags replaces every existing paint flag with underline alone,
                // so anti-aliasing has to be switched back on afterwards.
                requireView().findViewById<TextView>(R.id.txt_nothanks).paint.flags =
                    Paint.UNDERLINE_TEXT_FLAG
                requireView().findViewById<TextView>(R.id.txt_nothanks).paint.isAntiAlias = true
                requireView().findViewById<TextView>(R.id.txt_nothanks).setOnClickListener {
                    // With a cart item already selected the user is asked to confirm cancelling;
                    // otherwise the upsell is refused directly.
                    if (MyDealsUpsellManager.getInstance().selectedCartItem != null) {
                        upsellActivity?.showCancelDlg()
                    } else {
                        upsellActivity?.refuseUpsell()
                    }
                }
            } else {
                // INVISIBLE rather than GONE keeps the link's space in the layout.
                requireView().findViewById<TextView>(R.id.txt_nothanks).visibility = INVISIBLE
            }
        }
    }

    /**
     * Sets the banner's top margin, then picks one of three routes by URL: empty means no banner,
     * a jpg, jpeg or png suffix loads an image, and anything else fetches JSON for a live banner.
     * Each route that completes ends in setupPager.
     */
    private fun loadBanner() {
        UpsellFragment.initBannerTopMargin(
            MyDealsUpsellManager.getInstance().productInfo,
            rootView.findViewById<ImageView>(R.id.image_banner)
        )


        val productInfo = MyDealsUpsellManager.getInstance().productInfo
        val bannerUrl = productInfo.bannerUrl
        if (!TextUtils.isEmpty(bannerUrl)) {
            // Case-sensitive suffix test: a URL ending in "PNG" or carrying a query string after
            // the extension takes the JSON route.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(
                    bannerUrl,
                    requireView().findViewById<ImageView>(R.id.image_banner),
                    object : ImageCacheManager.ImageLoadListener {
                        // The banner is stretched to screen width with its aspect ratio kept, e.g.
                        // a 1200x400 bitmap on a 1080 px screen becomes 1080x360 (400 * 1080 /
                        // 1200).
                        override fun onLoadingCompleted(s: String?, view: View, bitmap: Bitmap?) {
                            val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                            bitmap?.let {
                                layoutParams.width = CommonUtils.getScreenWidth(activity)
                                layoutParams.height = it.height * CommonUtils.getScreenWidth(activity) / it.width
                            }
                            view.setLayoutParams(layoutParams)
                            (view as ImageView).scaleType = ImageView.ScaleType.FIT_XY
                            setupPager()
                        }
                    })
            } else {
                val client = ApiClient.getService(
                    ApiStores::class.java
                )
                val resObservable = client.getJSONFromUrl(bannerUrl)
                ApiClient.request(resObservable, object : ApiObserver<JSONObject?>() {
                    override fun onSuccess(t: JSONObject?) {
                        // The response can arrive after the view is destroyed; returning early
                        // avoids requireView throwing and skips building the pager.
                        if (this@DynamicPagerFragment.view == null) {
                            return
                        }
                        // Without a context no live banner is built, but the pager is still set up
                        // below.
                        if (context != null) {
                            val layoutParams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                            )
                            val liveBannerView = LiveBannerView(context)
                            if (t != null) {
                                val jsonObject = t.optJSONObject("value")
                                // Only a "value" object swaps the image banner for the live
                                // banner; a response without it leaves the image banner in place.
                                if (jsonObject != null) {
                                    requireView().findViewById<ImageView>(R.id.image_banner)
                                        .visibility = GONE
                                    liveBannerView.updateBannerTitle(jsonObject)
                                    liveBannerView.layoutParams = layoutParams
                                    (requireView().findViewById<View>(R.id.banner_layout) as RelativeLayout).addView(
                                        liveBannerView
                                    )
                                }
                            }
                        }
                        setupPager()
                    }

                    // A failed banner request still builds the pager, so the carousel appears
                    // without a banner.
                    override fun onFailure(msg: String) {
                        if (this@DynamicPagerFragment.view == null) {
                            return
                        }
                        setupPager()
                    }

                    override fun onFinish() {}
                })
            }
        } else {
            setupPager()
        }
    }

    /**
     * Builds the carousel: adapter, horizontal layout manager, starting position, scroll tracking,
     * snap helper attached after a delay, spacing, and tap handling. The pager stays invisible
     * until the delayed reveal.
     */
    private fun setupPager() {
        pagerAdapter = TemplatePagerAdapter(this, templateIds)
        requireView().findViewById<RecyclerView>(R.id.pager).setAdapter(pagerAdapter)
        // Refuses horizontal scrolling with fewer than two templates, so a single card stays
        // fixed.
        layoutManager = object : LinearLayoutManager(upsellActivity) {
            override fun canScrollHorizontally(): Boolean {
                return templateIds.size > 1
            }
        }
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        requireView().findViewById<RecyclerView>(R.id.pager).setLayoutManager(layoutManager)
        val lastEditPid =
            TemplateManager.getInstance().getLastEditTemplateId()
        // the adapter repeats the templates endlessly, so start deep inside that range
        if (templateIds.size > 1) {
            // Starts at a multiple of the id count so the raw index stays correct. For example,
            // with 4 ids and the last edited id at index 2, the position is 20002, and 20002 % 4 =
            // 2.
            if (templateIds.contains(lastEditPid)) {
                requireView().findViewById<RecyclerView>(R.id.pager).scrollToPosition(
                    templateIds.size * 5000
                            + templateIds.indexOf(lastEditPid)
                )
            } else {
                requireView().findViewById<RecyclerView>(R.id.pager).scrollToPosition(templateIds.size * 5000)
            }
        }
        // Kept invisible while the snap helper is attached 100 ms later; it is shown another 200
        // ms after that.
        requireView().findViewById<RecyclerView>(R.id.pager).setVisibility(INVISIBLE)
        requireView().findViewById<RecyclerView>(R.id.pager).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            /**
             * Callback method to be invoked when RecyclerView's scroll state changes.
             *
             * @param recyclerView The RecyclerView whose scroll state has changed.
             * @param newState     The updated scroll state. One of [.SCROLL_STATE_IDLE],
             * [.SCROLL_STATE_DRAGGING] or [.SCROLL_STATE_SETTLING].
             */
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // On idle, the snapped child's adapter position is recorded for the next fling;
                // the snap view must exist here.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val view = snapHelper.findSnapView(layoutManager)
                    currentPosition = requireView().findViewById<RecyclerView>(R.id.pager)
                        .getChildAdapterPosition(view!!)
                }
            }
        })
        // Assigned before the delayed attach and before any tap handler reads it.
        snapHelper = TemplateSnapHelper()
        // Reuses the shared handler, or creates one and stores it back if release cleared it.
        val h: Handler = handler ?: Handler().also { handler = it }
        h.postDelayed(Runnable {
            snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.pager))
            // Re-reads the field, so if the handler was cleared in between, the reveal is not
            // posted.
            val h2: Handler? = handler
            h2?.postDelayed(Runnable {
                requireView().findViewById<RecyclerView>(R.id.pager).setVisibility(VISIBLE)
            }, 200)
        }, 100)
        val itemDecoration = TemplateItemDecoration(-10)
        requireView().findViewById<RecyclerView>(R.id.pager).addItemDecoration(itemDecoration)
        // A tap on a centred card opens its design at once. A tap on an off-centre card first
        // scrolls it to centre, then opens it 200 ms later. The template index is captured before
        // scrolling, so the delayed call uses the tapped card's id.
        ItemClickSupport2.addTo(requireView().findViewById<RecyclerView>(R.id.pager)).setOnItemClickListener(
            object : ItemClickSupport2.ItemClickListener {
                override fun onItemClicked(recyclerView: RecyclerView, adapterPosition: Int, v: View) {
                    val index: Int = getTemplateIndex(adapterPosition)
                    if (index < 0) {
                        return
                    }
                    val distances: IntArray =
                        snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(adapterPosition)!!)!!
                    // Zero distance on both axes means the tapped card is already centred.
                    if (distances[0] == 0 && distances[1] == 0) {
                        //doesn't need to change the focus
                        if (upsellActivity != null) {
                            upsellActivity!!.setTemplateId(templateIds[index])
                            upsellActivity!!.jumpToDesign(templateIds[index])
                        }
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.pager).smoothScrollBy(distances[0], distances[1])
                        v.postDelayed({
                            if (upsellActivity != null) {
                                upsellActivity!!.setTemplateId(templateIds[index])
                                upsellActivity!!.jumpToDesign(templateIds[index])
                            }
                        }, 200L)
                    }
                }
            })
    }
    /**
     * Same modulo mapping as the adapter's getRawPosition, but applied to an adapter position;
     * returns -1 when there are no ids.
     */
    private fun getTemplateIndex(position: Int): Int {
        return if (templateIds.size != 0) position % templateIds.size else -1
    }
    override fun onResume() {
        super.onResume()
    }

    /**
     * Dropping the handler makes setupPager create a new one if it runs again; pending callbacks
     * are removed in onDestroyView, not here.
     */
    protected override fun release() {
        handler = null
        System.gc()
    }
    /**
     * Rebinds every card so previews are re-sized after the drawer changes; pagerAdapter must
     * already be assigned.
     */
    override fun onNavBarStateChanged(drawerOpened: Boolean) {
        super.onNavBarStateChanged(drawerOpened)
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * Pending delayed posts call requireView, which throws once the view is gone, so they are
     * removed before the view is torn down.
     */
    override fun onDestroyView() {
        handler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Snap helper that centres one card and limits each fling to a single step, using the
     * fragment's currentPosition.
     */
    inner class TemplateSnapHelper : LinearSnapHelper() {
        private var verticalHelper: OrientationHelper? = null
        private var horizontalHelper: OrientationHelper? = null
        override fun findTargetSnapPosition(
            layoutManager: RecyclerView.LayoutManager,
            velocityX: Int,
            velocityY: Int
        ): Int {
            // An empty adapter, no attached edge child, or an edge child without a position all
            // mean no snap target.
            if (layoutManager.itemCount == 0) {
                return RecyclerView.NO_POSITION
            }
            var centerView: View? = null
            if (layoutManager.canScrollVertically()) {
                centerView = findEdgeView(layoutManager, getVerticalHelper(layoutManager))
            } else if (layoutManager.canScrollHorizontally()) {
                centerView = findEdgeView(layoutManager, getHorizontalHelper(layoutManager))
            }
            if (centerView == null) {
                return RecyclerView.NO_POSITION
            }
            var position = layoutManager.getPosition(centerView)
            if (position == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION
            }
            // A positive velocity on the scrollable axis means moving toward later positions.
            val scrollToRight = if (layoutManager.canScrollHorizontally()) {
                velocityX > 0
            } else {
                velocityY > 0
            }
            // Moving forward uses the position of the last attached child, assuming children are
            // contiguous; otherwise the edge child is used.
            val targetPos = if (scrollToRight) {
                position + (layoutManager.childCount - 1)
            } else {
                position
            }
            // Both branches of each comparison give the same number. If currentPosition -
            // targetPos equals -1, then targetPos is currentPosition + 1. So a forward fling
            // always targets currentPosition + 1 and any other fling currentPosition - 1, e.g.
            // 20002 becomes 20003 or 20001.
            position = if (scrollToRight) {
                if (currentPosition - targetPos != -1) {
                    currentPosition + 1
                } else {
                    targetPos
                }
            } else {
                if (currentPosition - targetPos != 1) {
                    currentPosition - 1
                } else {
                    targetPos
                }
            }
            return position
        }

        /**
         * Returns the attached child with the smallest decorated start, meaning the one nearest
         * the leading edge, not the centred one; it is null when nothing is attached.
         */
        private fun findEdgeView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
            var resultView: View? = null
            var resultDist = Int.MAX_VALUE
            val childCount = layoutManager.childCount
            if (childCount == 0) {
                return null
            }
            for (i in 0 until childCount) {
                val child = layoutManager.getChildAt(i)
                val childDist = helper.getDecoratedStart(child)
                if (childDist < resultDist) {
                    resultDist = childDist
                    resultView = child
                }
            }
            return resultView
        }

        /**
         * Gives per-axis scroll needed to centre targetView, 0 on an axis that cannot scroll; the
         * tap handler uses it to decide whether a card is already centred.
         */
        override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager,
            targetView: View
        ): IntArray {
            val out = IntArray(2)
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager))
            } else {
                out[0] = 0
            }
            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager))
            } else {
                out[1] = 0
            }
            return out
        }

        private fun distanceToCenter(
            layoutManager: RecyclerView.LayoutManager,
            targetView: View,
            helper: OrientationHelper
        ): Int {
            // Centre of the child minus centre of the container. For example, start 100 and width
            // 800 give 500; with no padding and a total space of 1080 the container centre is 540,
            // so the result is -40, a 40 px move back.
            val childCenter =
                helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2
            val containerCenter: Int
            // With clipToPadding the centre of the padded area is used; otherwise half of the end
            // edge.
            containerCenter = if (layoutManager.clipToPadding) {
                helper.startAfterPadding + helper.totalSpace / 2
            } else {
                helper.end / 2
            }
            return childCenter - containerCenter
        }

        /**
         * Helpers are created lazily and cached, bound to the first layout manager passed in.
         */
        private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager)
            }
            return verticalHelper!!
        }

        /**
         * Same caching as the vertical helper; a later call with a different layout manager still
         * gets the first helper.
         */
        private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager)
            }
            return horizontalHelper!!
        }
    }

    /**
     * Orders template map entries by the template's sort index.
     */
    class TemplateEntryComparator<T> : Comparator<T> {
        /**
         * Entries must be Map.Entry<String, Template>; any other type fails the unchecked cast at
         * compare time. If sort_index values are null, compareValues orders nulls before non-null
         * values.
         */
        override fun compare(o1: T, o2: T): Int {
            val first = (o1 as Map.Entry<String, Template>).value
            val second = (o2 as Map.Entry<String, Template>).value
            return compareValues(first.sort_index, second.sort_index)
        }
    }
    /**
     * Rebuilds templateIds from the config's template map in ascending sort index. A null or empty
     * map leaves the list empty. Collections.sort is stable, so ids with equal sort indexes keep
     * the map's iteration order.
     */
    private fun populateTemplateIds() {
        templateIds.clear()
        val manager: DynamicProductConfig = DynamicProductConfig.getInstance()
        val map = manager.templates
        if (map != null && map.isNotEmpty()) {
            val entries =
                ArrayList<MutableMap.MutableEntry<String, Template>>(map.entries)
            Collections.sort(entries, TemplateEntryComparator<MutableMap.MutableEntry<String, Template>>())
            for (entry in entries) {
                templateIds.add(entry.key)
            }
        }
    }
}
