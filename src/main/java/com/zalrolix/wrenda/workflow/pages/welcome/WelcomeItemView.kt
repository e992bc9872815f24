package com.zalrolix.wrenda.workflow.pages.welcome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.alnoro.wrenda.commonlibrary.base.BaseActivity
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.databinding.ViewWelcomeItemBinding
import com.zalrolix.wrenda.info.WelcomeInfo
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.tools.AppUtils
import com.zalrolix.wrenda.tools.DeveloperToolsListener
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment
import com.zalrolix.wrendait.R

import pl.droidsonroids.gif.GifDrawable

import java.io.IOException

class WelcomeItemView : FrameLayout {

    val TAG = "WelcomeItemView"
    private var lastClickTime: Long = 0
    private var clickCount: Long = 0
    private val typeface: Typeface? = Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Regular.ttf")
    private val infoIcon = "\u24d8"
    private lateinit var binding: ViewWelcomeItemBinding
    var ratio = 1.0f
    private var displayOptions: DisplayImageOptions? = null

    constructor(context: Context) : this(context, null as AttributeSet?)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        initView()
    }

    private fun initView() {
        binding = ViewWelcomeItemBinding.inflate(LayoutInflater.from(context), this, true)
        LayoutInflater.from(context).inflate(R.layout.view_welcome_item, this, true)
        // Tapping the view 15 times within 30 seconds triggers the developer tools permission request.
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val date = java.util.Date()
                if (lastClickTime == 0L) {
                    lastClickTime = date.time
                }
                // Clicks more than 30 seconds after the first recorded click are ignored without
                // resetting the timer, so the counter only restarts after reaching 15.
                if (date.time - lastClickTime < 30000) {
                    clickCount++
                    if (clickCount >= 15) {
                        if (context is BaseActivity) {
                            DeveloperToolsListener((context as BaseActivity) as FragmentActivity).requestPermission()
                        }
                        // Both counters reset after triggering, so another 15 clicks are needed to
                        // request again.
                        lastClickTime = 0L
                        clickCount = 0
                    }
                }
            }
        })

        // Images are cached in memory only and decoded as RGB_565, which has no alpha channel and
        // halves memory per pixel.
        displayOptions = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
    }

    fun setData(welcomeInfo: WelcomePage, fragment: HomeFragment?) {
        val landscape = CommonUtils.isScreenLandScape(context as FragmentActivity)
        // Any failure while scaling, loading the image or building banners is only printed,
        // leaving the view partly filled.
        try {
            val displayMetrics = context.resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels / displayMetrics.density
            // Layout values are designed for a 640dp (landscape) or 360dp (portrait) wide screen.
            ratio = if (landscape) {
                // On a 720dp-wide landscape screen this gives 720 / 640 = 1.125, scaling all
                // banner sizes and margins by that factor.
                dpWidth / 640
            } else {
                dpWidth / 360
            }
            Logger.i(TAG, "dpWidth ${dpWidth}  ratio = $ratio")
            loadImage(landscape, welcomeInfo)
            addBanners(landscape, welcomeInfo, fragment)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addBanners(landscape: Boolean, page: WelcomePage, fragment: HomeFragment?) {
        val pageBean: WelcomeInfo.PageBean = if (landscape) {
            page.landscape
        } else {
            page.portrait
        }
        // Old banners are removed first so repeated setData calls do not stack text views.
        binding.bannerTextLayout.removeAllViews()

        val banners = pageBean.banner
        if (banners != null) {
            for (banner in banners) {
                val textView = TextView(context)
                textView.gravity = Gravity.CENTER
                if (!TextUtils.isEmpty(banner.color)) {
                    textView.setTextColor(CommonUtils.colorWithHexString(banner.color))
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dipToPixels(context, banner.size.toFloat()*ratio).toFloat())

                if (!TextUtils.isEmpty(banner.font) && WelcomeResource.fontMaps[banner.font] != null) {
                    textView.typeface = WelcomeResource.fontMaps[banner.font]
                } else {
                    textView.typeface = typeface
                }

                if (banner.line_height > 0) {
                    // The ratio is truncated to an Int here, so a ratio of 0.9 gives zero extra
                    // spacing and 1.9 counts as 1.
                    textView.setLineSpacing(AppUtils.dipToPixels(banner.line_height*ratio.toInt()).toFloat(), 1f)
                }
                if (banner.spacing > 0) {
                    // Letter spacing is in ems, so the pixel value is divided down to a small
                    // fraction of the text size.
                    textView.letterSpacing = AppUtils.dipToPixels(banner.spacing*ratio.toInt()) / 3000f
                }

                setContent(banner, textView, fragment)
                binding.bannerTextLayout.addView(textView)

                val layoutParams = textView.layoutParams

                (layoutParams as LinearLayout.LayoutParams).topMargin = CommonUtils.dipToPixels(context, banner.top_margin.toFloat()*ratio)
            }
        }
    }

    fun setContent(page: WelcomeInfo.BannerBean, textView: TextView, fragment: HomeFragment?) {
        val content = page.content
        val parts = page.parts
        val spannableStringBuilder = SpannableStringBuilder(content)
        if (null != parts && !parts.isEmpty()) {

            for (countrySpan in parts) {
                val textRange = countrySpan.text_range
                // Parts with no range, zero length, or a range reaching past the end of the
                // content are skipped, so setSpan never gets out-of-bounds indices.
                if (null != textRange && textRange.length > 0 && textRange.start + textRange.length <= page.content.length) {


                    var typeface = typeface
                    if (!TextUtils.isEmpty(countrySpan.font) && WelcomeResource.fontMaps[countrySpan.font] != null) {
                        typeface = WelcomeResource.fontMaps[countrySpan.font]
                    }
                    // The typeface span is always applied, falling back to the view's default
                    // Montserrat typeface when the part's font is empty or not in
                    // WelcomeResource.fontMaps.
                    spannableStringBuilder.setSpan(TypefaceSpan(typeface), textRange.start, textRange.start + textRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (!TextUtils.isEmpty(countrySpan.color)) {
                        spannableStringBuilder.setSpan(ForegroundColorSpan(CommonUtils.colorWithHexString(countrySpan.color)), textRange.start, textRange.start + textRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    if (countrySpan.size > 0) {
                        // Part size is relative to the banner size: a part of size 24 in a banner
                        // of size 16 is drawn at 1.5 times the banner text size.
                        var relativeSizeSpan:RelativeSizeSpan = RelativeSizeSpan((countrySpan.size*1.0f)/page.size)
                        spannableStringBuilder.setSpan(relativeSizeSpan, textRange.start, textRange.start + textRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        if (content.contains(infoIcon)) {
            val clickSpan = DialogClickSpan(fragment)
            // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, so
            // the info icon would not respond.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // The clickable and colored range runs from the first info icon to the end of the
            // content, so any text after the icon also opens the dialog and takes the banner
            // color.
            spannableStringBuilder.setSpan(clickSpan, content.indexOf(infoIcon), content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.setSpan(ForegroundColorSpan(CommonUtils.colorWithHexString(page.color)),
                content.indexOf(infoIcon), content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannableStringBuilder
    }

    @Throws(IOException::class)
    private fun loadImage(landscape: Boolean,
                          page: WelcomePage) {
        val pageBean: WelcomeInfo.PageBean
        val drawId: Int

        if (landscape) {
            pageBean = page.landscape
            drawId = page.drawableLandResId
        } else {
            pageBean = page.portrait
            drawId = page.drawableResId
        }
        if (!TextUtils.isEmpty(pageBean.path)) {
            // A path ending in "gif" (any case) is played as an animated GifDrawable and skips the
            // local or ImageLoader loading below.
            if (pageBean.path.endsWith("gif", true)) {

                val gifFromPath = GifDrawable(pageBean.path)
                binding.gifImageView.setImageDrawable(gifFromPath)

                return
            }
        }
        if (page.local) {
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
                // On PHONE_1x2 devices the drawable is loaded for density 640 regardless of the
                // screen's own density.
                binding.gifImageView.setImageDrawable(resources.getDrawableForDensity(drawId, 640, null))
            } else {
                binding.gifImageView.setImageDrawable(resources.getDrawable(drawId))
            }
        } else {
            // Non-local pages load the image from a file path, with ic_empty shown when the URI is
            // empty.
            ImageLoader.getInstance().displayImage("file://" + pageBean.path, binding.gifImageView, displayOptions)
        }
    }

    class DialogClickSpan(private val fragment: HomeFragment?) : ClickableSpan() {
        override fun onClick(widget: View) {
            // With a null fragment the click does nothing.
            fragment?.showDialog()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The info icon is styled as a link without an underline.
            ds.isUnderlineText = false
        }
    }

    class TypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
        /**
         * Setting the typeface in both measure and draw states keeps text width and rendering
         * consistent.
         */
        override fun updateMeasureState(p: TextPaint) {
            p.typeface = typeface
        }

        override fun updateDrawState(tp: TextPaint) {
            tp.typeface = typeface
        }

    }
}
