/*
 * Shows a row of round background choices for the book: a plain white entry at position 0 followed
 * by one button per BackgroundFill in the list. Each bind rebuilds the holder's FrameLayout with a
 * 60dp button and a centred 43dp overlay that gets the selection frame when the front cover's
 * current background equals that entry. A tap stores the choice in
 * LinkedThemesHelper.linkedWDBackgroundBase, makes it the book background and clears the cover
 * background. It then fires layoutView's click with the view's tag briefly set to whether the
 * choice differs from the one seen at bind time.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.mode.PhotoBookManager
import com.zalrolix.wrenda.view.WDPageView
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCirclePatternButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleThemeButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem
import com.zalrolix.wrenda.workflow.pages.changelayout.background.LinkedThemesHelper
import com.zalrolix.wrendait.R

class ChangeLayoutAdapter(
    private val activity: WDSelectLayoutActivity,
    private val listWDBackgroundBase: List<BackgroundFill>,
    private val layoutView: View,
    private val pageView: WDPageView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Plain holder with no fields; all content is added in onBindViewHolder.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Every holder starts as an empty FrameLayout whose children are replaced on each bind.
         */
        return ItemHolder(FrameLayout(parent.context))
    }

    /**
     * One extra slot holds the white entry, so 3 backgrounds give 4 items; an empty list shows
     * nothing, not even the white entry.
     */
    override fun getItemCount(): Int = if (listWDBackgroundBase.isEmpty()) 0 else listWDBackgroundBase.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The selection is read once per bind, and the click listener below compares against this
        // captured value rather than a fresh read.
        val currentPhotoBook = PhotoBookManager.getInstance().currentPhotoBook
        val selectedBackground = currentPhotoBook.pageCoverFront.bgObj
        // Stays null for position 0, which the click listener treats as the white choice.
        var item: BackgroundFill? = null

        val size =
            CommonUtils.dipToPixels(
                PurpleRainApp.getLastInstance(),
                60f
            )
        val smallSize =
            CommonUtils.dipToPixels(
                PurpleRainApp.getLastInstance(),
                43f
            )

        val argsL = FrameLayout.LayoutParams(size, size)

        val argsSmallL = FrameLayout.LayoutParams(smallSize, smallSize)
        argsL.gravity = Gravity.CENTER
        argsSmallL.gravity = Gravity.CENTER
        argsSmallL.leftMargin = 0

        // Empty overlay drawn over the button that only carries the selection frame or
        // transparency; the holder's old children are removed next because a recycled holder still
        // has the views of its previous bind.
        val wd_container = FrameLayout(activity)
        (holder.itemView as FrameLayout).removeAllViews()

        if (position == 0) { // the first item stands for the plain white background

            val multi_addView_shadow = ImageView(activity)
            val padd =
                CommonUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(),
                    13f
                )
            // The 13dp padding shrinks the "none" drawable inside the 60dp frame.
            multi_addView_shadow.setPadding(padd, padd, padd, padd)
            multi_addView_shadow.setImageResource(R.drawable.theme_container_none)
            (holder.itemView as FrameLayout).addView(multi_addView_shadow, argsL)

            // highlight the container when the white background is selected
            val container_selectedwhite = CommonUtils.hexStringForColor(-0x1)
            // The right side is a fresh ColorFill, so this only matches if ColorFill equality
            // compares contents.
            if (selectedBackground == ColorFill(container_selectedwhite)) {
                wd_container.setBackgroundResource(R.drawable.theme_container)
            } else {
                wd_container.setBackgroundColor(Color.TRANSPARENT)
            }
        } else {
            // Shifted by one because position 0 is the white entry.
            item = listWDBackgroundBase[position - 1]

            // Any type other than COLOR or PATTERN is cast to ThemeMenuItem, so such entries must
            // be ThemeMenuItem instances or the cast throws.
            val circleButton = when (item.type) {
                BackgroundFill.FillType.COLOR -> {
                    WDCircleBgColorButton(activity, item as ColorFill)
                }
                BackgroundFill.FillType.PATTERN -> {
                    WDCirclePatternButton(activity, item as PatternMenuItem)
                }
                else -> WDCircleThemeButton(activity, item as ThemeMenuItem)
            }

            // A non-clickable button leaves the tap to the listener on holder.itemView.
            circleButton.isClickable = false
            if (selectedBackground == circleButton.wdBackground) {
                wd_container.setBackgroundResource(R.drawable.theme_container)
            } else {
                wd_container.setBackgroundColor(Color.TRANSPARENT)
            }
            (holder.itemView as FrameLayout).addView(circleButton, argsL)
        }


        (holder.itemView as FrameLayout).addView(wd_container, argsSmallL)

        val args = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )


        // Set the margin
        if (position != listWDBackgroundBase.size) {
            // The last item sits at position == list size, so with 5 backgrounds positions 0 to 4
            // get an end margin and position 5 does not.
            args.marginEnd = computeItemMargin().toInt()
        }

        (holder.itemView as FrameLayout).layoutParams = args

        // The listener is replaced on every bind and captures this bind's item and
        // selectedBackground.
        holder.itemView.setOnClickListener(View.OnClickListener {
            val photoBookManager = PhotoBookManager.getInstance()
            // Nothing happens while there is no current book.
            photoBookManager.currentPhotoBook ?: return@OnClickListener
            var isChanged: Boolean
            if (item != null) {
                // True when the tapped entry differs from the cover background captured at bind
                // time.
                isChanged = selectedBackground != item
                LinkedThemesHelper.linkedWDBackgroundBase = item
            } else {
                isChanged =
                    selectedBackground != ColorFill(CommonUtils.hexStringForColor(-0x1))
                LinkedThemesHelper.linkedWDBackgroundBase =
                    ColorFill(CommonUtils.hexStringForColor(-0x1))
            }
            val mbManager = PhotoBookManager.getInstance()
            val currBook = mbManager.currentPhotoBook
            // The white choice stores a newly built white ColorFill; any other choice stores the
            // list entry itself.
            currBook!!.bookBg = LinkedThemesHelper.linkedWDBackgroundBase
            val manager = PhotoBookManager.getInstance()
            manager.currentPhotoBook.clearCoverBg()
            // The tag carries isChanged into layoutView's click handler and is reset to false
            // afterwards, so later clicks from elsewhere read false.
            layoutView.tag = isChanged
            layoutView.performClick()
            layoutView.tag = false
        })
    }

    // spacing that lets four and a half items fit across the page width
    private fun computeItemMargin(): Float {
        // Leaves four gaps between four and a half 60dp items; for example, a width of 1080px with
        // 180px items gives (1080 - 810) / 4 = 67.5, which the caller truncates to 67. A page
        // narrower than 4.5 items gives a negative margin.
        val totalWidth = pageView.getPageWidth()
        val itemWidth =
            CommonUtils.dipToPixels(
                PurpleRainApp.getLastInstance(),
                60f
            )
        val margin = (totalWidth - 4.5f * itemWidth) / 4
        return margin
    }
}
