/*
 * A FrameLayout panel that shows a sweepstakes banner, either an animated GIF or a still image,
 * above a list of promoted app rows, each with a name, icon, optional subtitle and a download or
 * installed badge. A caller passes a SweepStake to updateView, which stores it, sets visibility
 * from the login state and the sweepstakes flag, and fills the RecyclerView; showGif then plays
 * the banner while the drawer is open. The stored sweepStake is shared by the info button,
 * onConfigurationChanged and showGif, so each of them does nothing until updateView has received a
 * non-null value. Images come from downloaded files when isAllFileDownload is set, otherwise from
 * bundled assets or resources. Taps are reported through FreePrintsApi.trackEvent before the info
 * dialog or an external link is opened.
 */
package com.alnoro.freeprints.workflow.pages.home.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.content.res.Configuration

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.alnoro.freeprints.utilities.networking.FreePrintsApi
import com.alnoro.freeprints.utilities.networking.FreePrintsApi.ResponseCallback
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.StyleableResources
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.SweepStake
import com.zalrolix.wrenda.info.SweepStakeItem
import com.zalrolix.wrenda.tools.PromoOverlayDialog
import com.zalrolix.wrendait.R

import org.json.JSONObject

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class SweepstakesDrawerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

     /**
      * Last non-null SweepStake given to updateView; it stays null until then.
      */
     var sweepStake: SweepStake? = null
    /**
     * Loader options shared by the banner, row icons and badges: memory cache only, power-of-two
     * downsampling and RGB_565 to save memory, with ic_empty shown for an empty URI.
     */
    var optionsThumbnail: DisplayImageOptions? = null
    /**
     * The last info dialog created by the info button, kept so onConfigurationChanged can rebuild
     * it.
     */
    var overlayDialog: PromoOverlayDialog? = null

    /**
     * Runs during construction, so the child views exist before any call to updateView.
     */
    init {
        initViews()
    }

    private fun initViews() {
        optionsThumbnail = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


        // Inflates straight into this view, so the ids below resolve among its children; each
        // findViewById!! throws if the layout lacks that id.
        LayoutInflater.from(context).inflate(R.layout.layout_sweepstakes_drawer, this, true)
        findViewById<RecyclerView>(StyleableResources.ViewIds.recyclerView)!!.layoutManager = LinearLayoutManager(context)

        // Nested scrolling is off, and loadSweepstakeItems sizes the list tall enough to show
        // every row at once.
        findViewById<RecyclerView>(StyleableResources.ViewIds.recyclerView)!!.isNestedScrollingEnabled = false

        // The banner view is fixed at 270dp wide.
        findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.layoutParams.width = CommonUtils.dipToPixels(
            context,
            270f
        )
        // Height keeps the 802:522 ratio; if dipToPixels gives 540 px, the height is 540 × 522 /
        // 802 = 351.47, truncated to 351.
        findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.layoutParams.height =
            (findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.layoutParams.width * 522f / 802).toInt()

        // Must come after inflation, because the button margins are computed from the flGif
        // container's width.
        setupInfoButton()
    }


    /**
     * 添加指向SweepStakesInfo  的按钮
     *
     */
    private fun setupInfoButton() {
        // No drawable is set, so the button is an empty tap region over the bottom-right corner of
        // the banner.
        val infoButton = ImageView(context)
        findViewById<FrameLayout>(StyleableResources.ViewIds.flGif)!!.addView(infoButton)
        // The cast holds because addView into a FrameLayout generates FrameLayout.LayoutParams.
        val params = infoButton.layoutParams as LayoutParams

        // Margins scale with the container width on an 802 base: a width of 540 gives a right
        // margin of 540 × 56 / 802 = 37 and a bottom margin of 20. A width of MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) truncates both margins to 0.
        params.rightMargin =
            (findViewById<FrameLayout>(StyleableResources.ViewIds.flGif)!!.layoutParams.width * (56f / 802)).toInt()
        params.bottomMargin =
            (findViewById<FrameLayout>(StyleableResources.ViewIds.flGif)!!.layoutParams.width * (30f / 802)).toInt()
        params.width = CommonUtils.dipToPixels(context, 50f)
        params.height = CommonUtils.dipToPixels(context, 50f)
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT

        infoButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                // Taps are ignored until updateView has stored a SweepStake.
                sweepStake?.let {
                    // Both callbacks only log, and the dialog opens whatever the tracking result.
                    FreePrintsApi.getsInstance()
                        .trackEvent("click_sweepstakes_info", "drawer_sweepstakes", object : ResponseCallback() {
                            override fun onSuccess(json: JSONObject) {
                                Logger.d("trackEvent", " drawer_sweepstakes" + json)
                            }

                            override fun onFailed(json: JSONObject) {
                                Logger.d("trackEvent", " drawer_sweepstakes" + json)
                            }
                        })


                    // Requires the view's context to be an Activity. The dialog's URL is
                    // sweepstakesInfoPo of the SweepStake stored at tap time.
                    overlayDialog = object : PromoOverlayDialog(context as Activity) {
                        override fun getUrl(): String {
                            val url = it.sweepstakesInfoPo
                            return url
                        }
                    }
                    // With cancelable false, the back key does not dismiss the dialog.
                    overlayDialog?.setCancelable(false)
                    overlayDialog?.show()

                }

            }
        })
    }


    /**
     * Only a dialog that was already created gets rebuilt: it is replaced by the result of
     * PromoOverlayDialog.refresh for the current info URL.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (overlayDialog != null) {
            sweepStake?.let {
                overlayDialog = PromoOverlayDialog.refresh(overlayDialog, it.sweepstakesInfoPo, context) as PromoOverlayDialog?
            }
        }
    }

    /**
     * A null argument is ignored and keeps the previous SweepStake. When the panel is visible, the
     * banner starts only if the drawer is already open, and the rows are rebuilt on every call. In
     * the hidden case the banner bitmap is cleared.
     */
    fun updateView(sweepStake: SweepStake?) {
        if (sweepStake == null) return
        this.sweepStake = sweepStake
        if (Account.hasLogin() && sweepStake.isShowSweepstakes) {
            Logger.i("SweepstakesDrawer", " updateView VISIBLE")
            visibility = View.VISIBLE
            if (SweepstakesDrawerHelper.isDrawerOpened) {
                showGif()
            }
            loadSweepstakeItems(sweepStake)
        } else {
            Logger.i("SweepstakesDrawer", " updateView GONE")
            visibility = View.GONE
            findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.setImageBitmap(null)
        }
    }


    /**
     * The list height is 54dp per row; if 54dp converts to 108 px, three items give 324 px. A null
     * or empty list leaves the previous adapter and height unchanged.
     */
    private fun loadSweepstakeItems(sweepStake: SweepStake) {
        if (sweepStake.sweepStakeItemList != null && sweepStake.sweepStakeItemList.isNotEmpty()) {

            findViewById<RecyclerView>(StyleableResources.ViewIds.recyclerView)!!.layoutParams.height =
                CommonUtils.dipToPixels(context, 54.toFloat()) * sweepStake.sweepStakeItemList.size
            // A new adapter is created on every call, bound to this SweepStake.
            findViewById<RecyclerView>(StyleableResources.ViewIds.recyclerView)!!.adapter = SweepstakeAdapter(sweepStake)
            findViewById<RecyclerView>(StyleableResources.ViewIds.recyclerView)!!.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Re-checks the same login and flag conditions as updateView before playing the banner.
     */
    fun showGif() {
        sweepStake?.let { sweepStake ->
            if (Account.hasLogin() && sweepStake.isShowSweepstakes) {
                visibility = View.VISIBLE
                playBannerGif(sweepStake)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * showGifSweepstakes is a shared one-shot flag. The first call that sees it set plays the
     * animation and clears the flag, so every later call shows the still banner instead.
     */
    private fun playBannerGif(sweepStake: SweepStake) {
        Logger.i("SweepstakesDrawer", " showGif ")
        if (SweepstakesDrawerHelper.showGifSweepstakes) {
            SweepstakesDrawerHelper.showGifSweepstakes = false
            if (sweepStake.isAllFileDownload) {
                // Fall back to the bundled animation when the downloaded one cannot be opened
                val gifFromPath = try {
                    // Any exception while opening the downloaded file falls back to the bundled
                    // asset; opening the asset itself is not guarded.
                    GifDrawable(sweepStake.sweepstakesBannerAnimationPath)
                } catch (e: Exception) {
                    GifDrawable(
                        PurpleRainApp.getLastInstance().assets, sweepStake.defaultSweepstakesBannerAnimation
                    )
                }
                // A loop count of 1 plays the animation once and then stops.
                gifFromPath.loopCount = 1
                findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.setImageDrawable(gifFromPath)


            } else {
                val gifFromAssets = GifDrawable(
                    PurpleRainApp.getLastInstance().assets, sweepStake.defaultSweepstakesBannerAnimation
                )
                gifFromAssets.loopCount = 1
                findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.setImageDrawable(gifFromAssets)
            }
        } else {//单张
            if (sweepStake.isAllFileDownload) {
                ImageLoader.getInstance().displayImage(
                    "file://" + sweepStake.sweepstakesBannerPath,
                    findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView),
                    optionsThumbnail
                )

            } else {
                findViewById<GifImageView>(StyleableResources.ViewIds.gifImageView)!!.setImageResource(sweepStake.defaultSweepstakesBannerRes)
            }

        }
        // Sent on every call, whether the animated or the still banner was shown.
        FreePrintsApi.getsInstance()
            .trackEvent("enter_screen", "drawer_sweepstakes", object : ResponseCallback() {
                override fun onSuccess(json: JSONObject) {
                    Logger.d("trackEvent", " drawer_sweepstakes" + json)
                }

                override fun onFailed(json: JSONObject) {
                    Logger.d("trackEvent", " drawer_sweepstakes" + json)
                }
            })
    }

    /**
     * Inner class so it can reuse the outer optionsThumbnail. It binds rows from the SweepStake
     * passed at construction.
     */
    inner class SweepstakeAdapter(private val sweepStake: SweepStake) : RecyclerView.Adapter<SweepstakeAdapter.SweepstakeViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SweepstakeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sweepstakes_drawer, parent, false)
            return SweepstakeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return sweepStake.sweepStakeItemList.size
        }

        override fun onBindViewHolder(holder: SweepstakeViewHolder, position: Int) {
            // The list is read without a null check; loadSweepstakeItems creates this adapter only
            // for a non-empty list.
            val sweepStakeItem = sweepStake.sweepStakeItemList[position]
            holder.itemView.findViewById<TextView>(StyleableResources.ViewIds.tvAppName).text = (sweepStakeItem.appName)


            // The icon source follows the sweepstake-wide isAllFileDownload flag, not a per-item
            // setting.
            if (sweepStake.isAllFileDownload) {
                ImageLoader.getInstance().displayImage(
                    "file://" + sweepStakeItem.imgFilePath,
                    holder.itemView.findViewById<ImageView>(StyleableResources.ViewIds.ivIcon),
                    optionsThumbnail
                )
            } else {
                holder.itemView.findViewById<ImageView>(StyleableResources.ViewIds.ivIcon)
                    .setImageResource(sweepStakeItem.localRes)
            }

            // The subtitle text is set even when showSubTitle hides the view.
            holder.itemView.findViewById<TextView>(StyleableResources.ViewIds.tvSubTitle).visibility =
                if (sweepStakeItem.showSubTitle) View.VISIBLE else View.GONE
            holder.itemView.findViewById<TextView>(StyleableResources.ViewIds.tvSubTitle).text = sweepStakeItem.subTitle


            showDownloadState(holder.itemView.findViewById(StyleableResources.ViewIds.ivDownload), sweepStakeItem, sweepStake)


            // Tapping the subtitle and tapping the row both open the same link.
            holder.itemView.findViewById<TextView>(StyleableResources.ViewIds.tvSubTitle).setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    openItemLink(sweepStakeItem, holder)
                }
            })
            holder.itemView.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    openItemLink(sweepStakeItem, holder)
                }
            })

        }

        /**
         * A null link does nothing and sends no event. The event name is "click_sweepstakes_"
         * followed by the item name. Exceptions, such as no app handling the URI, are caught and
         * printed.
         */
        private fun openItemLink(sweepStakeItem: SweepStakeItem, holder: SweepstakeViewHolder) {
            val url = sweepStakeItem.link
            if (url != null) {
                try {
                    FreePrintsApi.getsInstance()
                        .trackEvent(
                            "click_sweepstakes_" + sweepStakeItem.name,
                            "drawer_sweepstakes",
                            object : ResponseCallback() {
                                override fun onSuccess(json: JSONObject) {
                                    Logger.d("trackEvent", " drawer_sweepstakes" + json)
                                }

                                override fun onFailed(json: JSONObject) {
                                    Logger.d("trackEvent", " drawer_sweepstakes" + json)
                                }
                            })

                    val launchIntent = Intent(Intent.ACTION_VIEW)
                    launchIntent.data = Uri.parse(url)
                    // NEW_TASK lets startActivity run from a context that is not an Activity.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    holder.itemView.context.startActivity(launchIntent)
                } catch (e: Exception) {//异常处理
                    e.printStackTrace()
                }
            }
        }

        /**
         * need_show equal to 1 selects the download icon, and any other value selects the
         * installed icon. The icon comes from downloaded files or resources, following
         * isAllFileDownload.
         */
        fun showDownloadState(ivDownload: ImageView, sweepStakeItem: SweepStakeItem, sweepStake: SweepStake) {
            val s = sweepStakeItem.name
            if (sweepStake.isAllFileDownload) {
                if (sweepStakeItem.need_show == 1) {//未下载 & 下载失败
                    ImageLoader.getInstance().displayImage(
                        "file://" + sweepStake.sweepstakesDownloadIconPath,
                        ivDownload,
                        optionsThumbnail
                    )

                } else {
                    ImageLoader.getInstance().displayImage(
                        "file://" + sweepStake.sweepstakesInstalledIconPath,
                        ivDownload,
                        optionsThumbnail
                    )

                }
            } else {//直接加载本地图片
                if (sweepStakeItem.need_show == 1) {//未下载 & 下载失败
                    ivDownload.setImageResource(sweepStake.sweepstakesDownloadIconDefault)
                } else {
                    ivDownload.setImageResource(sweepStake.sweepstakesInstalledIconDefault)

                }
            }


        }

        /**
         * The holder keeps no view references, so each bind looks its child views up by id.
         */
        inner class SweepstakeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
