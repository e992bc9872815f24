/*
 * Holds the sweepstakes drawer state in one shared SweepStake object and publishes it through
 * sweepStakeLiveData. updateJson turns off the drawer, skips input whose drawer fields match the
 * last accepted JSON, or parses the items and calls prepareSweepstakes. That step fills in titles,
 * subtitles and default icons from account free counts, then maps every remote image URL to a file
 * in a per-locale cache directory. If any of those files is missing or does not decode as an
 * image, downloadImagesAsync fetches them on a background dispatcher and rewrites the paths,
 * leaving an empty path for each failed download.
 */
package com.alnoro.freeprints.workflow.pages.home

import android.graphics.BitmapFactory
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.CountryLocale as FPLocalize
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.SweepStake
import com.zalrolix.wrenda.info.SweepStakeItem
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI
import com.zalrolix.wrendait.R
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Okio
import org.json.JSONObject

/**
 * Implements CoroutineScope by delegating to a private MainScope, so launch here starts on the
 * main dispatcher unless told otherwise.
 */
object SweepstakesDrawerHelper : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private const val TAG = "SweepstakesDrawer"
    private val coroutineScope = MainScope()

    var isDrawerOpened = false

    /**
     * The last JSON that passed the enabled check. isSameJson compares new input against it, and
     * it is cleared when sweepstakes are turned off, so the next enabling JSON is always
     * processed.
     */
    private var sweepstakesJson: JSONObject? = null

    /**
     * Kept equal to sweepStake.isShowSweepstakes at every place updateJson changes either one.
     */
    var showSweepstakes = false
        private set
    private val sweepstakesPathPrefix = "/SweepstakesDrawerView/"

    private val productCodes = arrayOf("pb", "fp", "gift", "fc", "ink")
    /**
     * One instance is mutated and re-emitted each time, so observers hold the same reference. Path
     * fields changed later by downloadImagesAsync become visible through it without a new
     * emission.
     */
    private val sweepStake = SweepStake()

    val sweepStakeLiveData = MutableLiveData<SweepStake>()
    var showGifSweepstakes: Boolean = true

    fun updateJson(json: JSONObject?) {
        try {
            // optInt gives 0 for a missing or non-numeric value, so only a value of 1 enables the
            // drawer. For example, 2 disables it. This branch sets LiveData.value, so updateJson
            // must run on the main thread.
            if (json == null || !json.has("has_sweepstakes") || json.optInt("has_sweepstakes") != 1) {
                sweepstakesJson = null
                showSweepstakes = false
                sweepStake.isShowSweepstakes = false
                sweepStakeLiveData.value = sweepStake
                Logger.i(TAG, " updateJson isShowSweepstakes = false")
                return
            }
            // An unchanged payload returns without emitting or downloading anything again.
            if (isSameJson(json)) return
            // Stored before the item list is parsed. Later calls compare against this object.
            sweepstakesJson = json

            sweepStake.sweepstakesInfoPo = json.optString("sweepstakes_info_po")
            sweepStake.sweepstakesBanner = json.optString("sweepstakes_banner")
            sweepStake.sweepstakesBannerAnimation = json.optString("sweepstakes_banner_animation")
            sweepStake.sweepstakesDownloadIcon = json.optString("sweepstakes_download_icon")
            sweepStake.sweepstakesInstalledIcon = json.optString("sweepstakes_installed_icon")

            // An anonymous TypeToken subclass keeps the generic List<SweepStakeItem> type for Gson
            // at runtime.
            val type = object : TypeToken<List<SweepStakeItem>>() {}.type
            val sweepstakesItem: List<SweepStakeItem>? =
                GsonHolder.getGsonInstance().fromJson(json.optJSONArray("sweepstakes").toString(), type)

            // If Gson yields null, nothing is emitted and showSweepstakes keeps its previous
            // value.
            if (sweepstakesItem != null) {
                sweepStake.sweepStakeItemList = sweepstakesItem
                // Runs before the emission, so observers receive items that already have titles,
                // icons and local paths.
                prepareSweepstakes()
                showSweepstakes = true
                sweepStake.isShowSweepstakes = true
                sweepStakeLiveData.value = sweepStake
                Logger.i(TAG, "isShowSweepstakes == true")
            }
        } catch (e: Exception) {
            // Any exception is swallowed, and fields set before it stay as they are.
            e.printStackTrace()
        }
    }

    private fun isSameJson(json: JSONObject): Boolean {
        // Compares only the five image and info strings plus the JSON text of the sweepstakes
        // array. A change in has_sweepstakes alone, or the same items in a different key order, is
        // therefore judged by these strings only.
        return (sweepstakesJson != null && json.optString("sweepstakes_banner") == sweepstakesJson!!.optString("sweepstakes_banner") &&
                json.optString("sweepstakes_banner_animation") ==
                sweepstakesJson!!.optString("sweepstakes_banner_animation") &&
                json.optString("sweepstakes_download_icon") ==
                sweepstakesJson!!.optString("sweepstakes_download_icon") &&
                json.optString("sweepstakes_info_po") == sweepstakesJson!!.optString("sweepstakes_info_po") &&
                json.optString("sweepstakes_installed_icon") ==
                sweepstakesJson!!.optString("sweepstakes_installed_icon") &&
                json.optString("sweepstakes") == sweepstakesJson!!.optString("sweepstakes"))
    }

    private fun prepareSweepstakes() {
        sweepStake.defaultSweepstakesBannerAnimation = "sweepstakes_drawer_gif_opt.gif"
        sweepStake.defaultSweepstakesBannerRes = R.drawable.sweepstakes_drawer_opt
        sweepStake.sweepstakesDownloadIconDefault = R.drawable.image_sweepstakes_download
        sweepStake.sweepstakesInstalledIconDefault = R.drawable.image_sweepstakes_installed

        // Fills display fields for each item by name. For example, a name of "fp" reaches the else
        // branch.
        for (item in sweepStake.sweepStakeItemList) {
            var subTitleDefaultText = ""
            var title = ""
            var defaultIconRes: Int = 0
            var hasFreeCount = true
            when (item.name) {
                "fg" -> {
                    title = FPLocalize.getString(R.string.TXT_SPRINGBOARD_GIFT)
                    subTitleDefaultText =
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
                    defaultIconRes = R.drawable.icon_gift
                    // The gift subtitle is shown when there is at least one free gift or the
                    // account is new to gifts.
                    hasFreeCount = Account.getAppFreeCount(item.name) > 0 || Account.isNewToGift()
                }
                "fc" -> {
                    title = FPLocalize.getString(R.string.navigate_freeprint_cards)
                    subTitleDefaultText =
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_FC)
                    defaultIconRes = R.drawable.icon_fcuk
                    hasFreeCount = Account.getAppFreeCount(item.name) > 0
                }
                "inc" -> {
                    title = FPLocalize.getString(R.string.TXT_SPRINGBOARD_INK)
                    defaultIconRes = R.drawable.icon_ink
                    subTitleDefaultText =
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT)
                }
                "pt" -> {
                    title = FPLocalize.getString(R.string.navigate_phototile)
                    defaultIconRes = R.drawable.icon_pt
                    subTitleDefaultText =
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_PT)
                }
                // Any other product name falls back to the free prints entry
                else -> {
                    title = FPLocalize.getString(R.string.TXT_SPRINGBOARD_FP)
                    val fpLocalCount: Int = Account.getAppFreeCount(item.name)
                    // The plural text is used only above one. A count of 3 gives "3 " plus the
                    // plural text; 0 gives "0 " plus the singular text, and showSubTitle is false.
                    val strSuffix = if (fpLocalCount > 1) FPLocalize.getString(
                        R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL
                    ) else FPLocalize.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
                    subTitleDefaultText = TextUtils.concat(fpLocalCount.toString(), " ", strSuffix).toString()
                    defaultIconRes = R.drawable.icon_fp
                    hasFreeCount = fpLocalCount > 0
                }
            }
            item.appName = title
            item.localRes = defaultIconRes

            item.subTitle = subTitleDefaultText
            item.showSubTitle = hasFreeCount
        }

        // Paths are set from the cache layout first, so items point at their expected files even
        // before any download. A download later writes the same path, or "" on failure.
        assignLocalPaths()
        // isValidImage deletes any undecodable file here, so the download that follows fetches it
        // again instead of treating it as cached.
        sweepStake.isAllFileDownload = allFilesValid(collectDownloadPaths())
        Logger.i(TAG, " isAllFileDownload = ${sweepStake.isAllFileDownload}")
        if (!sweepStake.isAllFileDownload) {
            downloadImagesAsync()
        }
    }

    private fun downloadImagesAsync() {
        // The work moves to Dispatchers.Default because downloadFileSync blocks. The fields are
        // then written from that thread without posting to sweepStakeLiveData.
        launch(Dispatchers.Main) {
            withContext(Dispatchers.Default) {
                // Fetch the remote images in the background and remember their local paths
                sweepStake.sweepstakesBannerPath = downloadFile(sweepStake.sweepstakesBanner)
                sweepStake.sweepstakesBannerAnimationPath =
                    downloadFile(sweepStake.sweepstakesBannerAnimation)
                sweepStake.sweepstakesInstalledIconPath =
                    downloadFile(sweepStake.sweepstakesInstalledIcon)
                sweepStake.sweepstakesDownloadIconPath =
                    downloadFile(sweepStake.sweepstakesDownloadIcon)

                for (item in sweepStake.sweepStakeItemList) {
                    item.imgFilePath = downloadFile(item.img)
                }
            }
        }
    }

    /**
     * Lists the four drawer images plus one path per item, which allFilesValid checks as a whole.
     */
    private fun collectDownloadPaths(): List<String> {
        val paths = mutableListOf<String>()
        for (item in sweepStake.sweepStakeItemList) {
            paths.add(localPathFor(item.img))
        }
        paths.add(localPathFor(sweepStake.sweepstakesBanner))
        paths.add(localPathFor(sweepStake.sweepstakesBannerAnimation))
        paths.add(localPathFor(sweepStake.sweepstakesDownloadIcon))
        paths.add(localPathFor(sweepStake.sweepstakesInstalledIcon))
        return paths
    }

    private fun assignLocalPaths() {
        for (item in sweepStake.sweepStakeItemList) {
            item.imgFilePath = localPathFor(item.img)
        }
        sweepStake.sweepstakesBannerPath = localPathFor(sweepStake.sweepstakesBanner)
        sweepStake.sweepstakesBannerAnimationPath =
            localPathFor(sweepStake.sweepstakesBannerAnimation)
        sweepStake.sweepstakesInstalledIconPath =
            localPathFor(sweepStake.sweepstakesInstalledIcon)
        sweepStake.sweepstakesDownloadIconPath =
            localPathFor(sweepStake.sweepstakesDownloadIcon)
    }

    /**
     * Returns the local path on a cache hit or a completed write, and "" when the body is null or
     * any step throws.
     */
    private fun downloadFile(url: String): String {
        var path = ""
        try {
            path = localPathFor(url)
            // A cache hit checks only that the file is non-empty, not that it decodes.
            if (File(path).exists() && File(path).length() > 0) {
                return path
            }
            Logger.i(TAG, " start download  url = $url")
            val body = PhotoBookAPI.getsInstance().downloadFileSync(url)
            if (body != null) {
                body.source().use { source ->
                    // Writes straight to the final path; a failed write deletes the partial file
                    // in the catch below.
                    Okio.buffer(Okio.sink(FileOutputStream(path))).use { sink ->
                        sink.writeAll(source)
                        sink.flush()
                    }
                }
                Logger.i(TAG, " end download  path = $path")
                return path
            }
        } catch (e: Exception) {
            // Removes the partial file so the size check above will not accept it as cached next
            // time.
            if (path.isNotEmpty() && File(path).exists()) {
                File(path).delete()
            }
        }
        return ""
    }

    /**
     * The name is the URL's hashCode followed by its last path segment, so files with the same
     * name from different URLs stay apart. For example, ".../a/b.png" becomes the cache dir plus a
     * hash and then "b.png". A URL without a slash gets its hash twice.
     */
    private fun localPathFor(url: String): String {
        val filename: String
        filename = if (url.lastIndexOf("/") != -1) {
            url.substring(url.lastIndexOf("/") + 1)
        } else {
            url.hashCode().toString()
        }
        val localeCacheDir = getLocaleCacheDir()
        // Creates the directory as a side effect, so FileOutputStream in downloadFile can open the
        // file.
        if (!File(localeCacheDir).exists()) File(localeCacheDir).mkdirs()
        return localeCacheDir + File.separator + (url.hashCode()) + filename
    }

    private fun getLocaleCacheDir(): String {
        // The locale string makes a separate cache per locale, so a locale change finds nothing
        // cached and downloads again.
        return PurpleRainApp.getLastInstance().applicationContext.cacheDir.path +
                sweepstakesPathPrefix + FPLocalize.getLocaleString()
    }

    /**
     * Returns false for an empty list, any empty path, a missing file, an undecodable image or any
     * exception. It returns true only when every path passes.
     */
    private fun allFilesValid(paths: List<String>): Boolean {
        try {
            if (paths.isEmpty()) return false
            for (p in paths) {
                if (TextUtils.isEmpty(p)) return false
                if (!File(p).exists() || !isValidImage(p)) return false
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun isValidImage(path: String): Boolean {
        try {
            val opt = BitmapFactory.Options()
            // Reads only the image header without allocating pixels. outWidth is not positive when
            // the header cannot be decoded.
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opt)
            if (opt.outWidth <= 0) {
                if (File(path).exists()) {
                    // A file that fails to decode is deleted, so the next check and downloadFile
                    // treat it as absent.
                    File(path).delete()
                }
                return false
            }
        } catch (e: Exception) {
            if (File(path).exists()) {
                File(path).delete()
            }
            return false
        }
        return true
    }
}
