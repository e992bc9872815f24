/*
 * Supplies the welcome carousel's ViewPager with one WelcomeItemView per position, each built from
 * a WelcomePage and the home fragment. With more than one page, the count is the list size times
 * 10000 and positions wrap by modulo, so swiping seems endless. The returned view is the page key.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment

class WelcomePagerAdapter(
    private var homeFragment: HomeFragment,
    private var mutableList: List<WelcomePage>
) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // allow swipe very many times when more than on item
        return if (mutableList.size == 1) mutableList.size else mutableList.size * 10000
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val welcomeItemView = WelcomeItemView(context)
        // Position wraps onto the list: with 3 pages, position 4 shows index 1. An empty list
        // reports a count of 0, so this is never reached.
        welcomeItemView.setData(mutableList[position % mutableList.size], homeFragment)
        container.addView(welcomeItemView)
        return welcomeItemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }
}
