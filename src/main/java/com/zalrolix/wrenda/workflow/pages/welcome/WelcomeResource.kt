/*
 * Decides which welcome pages to show and publishes them through muLiveDataPhotoList. JSON passed
 * to updateJson is stored per locale as the current entry, and the previous value is kept as the
 * last entry. getData prefers a fully cached current set. Otherwise it starts a background
 * download of that set and falls back to a cached last set, or else to bundled raw JSON paired
 * with drawable IDs. Images are cached in a per-locale folder under the app cache directory, so
 * observers may get a fallback list first and the downloaded one later, posted back to the main
 * thread.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.CountryLocale
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.WelcomeInfo
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.tools.SecurePreferenceManager
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI
import com.zalrolix.wrendait.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Executors
import okio.Okio
import org.json.JSONObject

object WelcomeResource {

    /**
     * Main-looper handler, because LiveData.value may only be set on the main thread;
     * ResourceDownloadTask posts its publish through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var cacheSubDir = "/WelcomeResource/"

    /**
     * Indexed by slide position for bundled pages, so the default JSON must hold at most three
     * slides per orientation. A fourth would throw inside publishPages, and nothing would be
     * published.
     */
    private val portraitDrawableIds = listOf(
        R.drawable.welcome1,
        R.drawable.welcome2,
        R.drawable.welcome3
    )

    private val landscapeDrawableIds = listOf(
        R.drawable.welcome1_land,
        R.drawable.welcome2_land,
        R.drawable.welcome3_land
    )

    /**
     * Set only by publishPages, and only with a non-empty list.
     */
    val muLiveDataPhotoList = MutableLiveData<List<WelcomePage>>()

    /**
     * Built once when the object is first initialised, so PurpleRainApp must already have an
     * instance. "System Medium" maps to the same normal-weight default typeface as "System
     * Regular".
     */
    val fontMaps = mapOf(
        "Montserrat Bold" to Typeface.createFromAsset(
            PurpleRainApp.getLastInstance().assets,
            "fonts/Montserrat-Bold.ttf"
        ),
        "Montserrat-Regular" to Typeface.createFromAsset(
            PurpleRainApp.getLastInstance().assets,
            "fonts/Montserrat-Regular.ttf"
        ),
        "Montserrat-Medium" to Typeface.createFromAsset(
            PurpleRainApp.getLastInstance().assets,
            "fonts/Montserrat-Medium.ttf"
        ),
        "Montserrat-Light" to Typeface.createFromAsset(
            PurpleRainApp.getLastInstance().assets,
            "fonts/Montserrat-Light.ttf"
        ),
        "Montserrat-SemiBold" to Typeface.createFromAsset(
            PurpleRainApp.getLastInstance().assets,
            "fonts/Montserrat-SemiBold.otf"
        ),
        "System Regular" to Typeface.create(null as String?, Typeface.NORMAL),
        "System Bold" to Typeface.create(null as String?, Typeface.BOLD),
        "System Medium" to Typeface.create(null as String?, Typeface.NORMAL)
    )

    /**
     * Runs on the worker thread and overwrites each bean's path with the cached file path, or with
     * an empty string when that download failed.
     */
    private fun downResource(info: WelcomeInfo) {
        info.portrait.forEach {
            it.path = downloadFile(it.image)
        }
        info.landscape.forEach {
            it.path = downloadFile(it.image)
        }
    }

    /**
     * Returns the cached file at once if it exists and is non-empty, without network access. A
     * null body or any exception yields an empty string.
     */
    private fun downloadFile(url: String): String {
        var path = ""
        try {
            path = getLocalFilePath(url)
            if (File(path).exists() && File(path).length() > 0) {
                return path
            }
            Logger.i("WelcomeResource", " start download  url = $url")
            val body = PhotoBookAPI.getsInstance().downloadFileSync(url)
            body?.let {
                body.source().use { source ->
                    Okio.buffer(Okio.sink(FileOutputStream(path))).use { sink ->
                        sink.writeAll(source)
                        sink.flush()
                    }
                }
                Logger.i("WelcomeResource", " end download  path = $path")
                return path
            }
        } catch (_: Exception) {
            // Removes a partly written file so the size check above does not later accept it as
            // cached.
            if (path.isNotEmpty() && File(path).exists()) {
                File(path).delete()
            }
        }
        return ""
    }

    /**
     * Acts only when the new JSON differs from the stored current entry; null input does nothing.
     * Example: stored A, new B gives last=A, current=B, then a reload. If nothing was stored, the
     * last entry is left untouched.
     */
    fun updateJson(jsonObject: JSONObject?) {
        jsonObject?.let {
            val oldJson = SecurePreferenceManager.instance()
                .getString(
                    CountryLocale.getLocaleString() + "current_welcome_resource_json", ""
                )
            if (it.toString() != oldJson) {
                if (!TextUtils.isEmpty(oldJson)) {
                    SecurePreferenceManager.instance()
                        .putString(
                            CountryLocale.getLocaleString() + "last_welcome_resource_json",
                            oldJson
                        )
                }
                SecurePreferenceManager.instance().putString(
                    CountryLocale.getLocaleString() + "current_welcome_resource_json",
                    it.toString()
                )
                getData()
            }
        }
    }

    /**
     * Unequal portrait and landscape counts are skipped here, matching the check in publishPages.
     * Each call creates its own single-thread executor.
     */
    private fun downloadInBackground(info: WelcomeInfo?) {
        info?.let {
            if (info.portrait == null
                || info.landscape == null
                || info.portrait.size != info.landscape.size
            ) {
                return
            }
            val executorService = Executors.newSingleThreadExecutor()
            executorService.execute(ResourceDownloadTask(info))
        }
    }

    private class ResourceDownloadTask(private val info: WelcomeInfo) : Runnable {
        override fun run() {
            downResource(info)
            // Publishes only when every image now exists and decodes. A partial download leaves
            // the earlier fallback pages in place.
            if (isResourceCached(info)) {
                handler.post {
                    publishPages(info, false)
                }
            }
        }
    }

    /**
     * Both lists are sorted in place by slide_pos, so index i pairs the portrait and landscape
     * slides of the same position. Exceptions are printed and swallowed, and null or mismatched
     * input publishes nothing.
     */
    internal fun  publishPages(info: WelcomeInfo?, useDrawableIds: Boolean) {
        try {
            info?.let {
                if (info.portrait == null
                    || info.landscape == null
                    || info.portrait.size != info.landscape.size
                ) {
                    return
                }
                val pages = mutableListOf<WelcomePage>()
                val portraitSlides = it.portrait
                if (portraitSlides.size > 1) {
                    portraitSlides.sortWith(PortraitSlideComparator())
                }
                val landscapeSlides = it.landscape
                if (landscapeSlides.size > 1) {
                    landscapeSlides.sortWith(LandscapeSlideComparator())
                }

                // Recomputes each path from its URL rather than trusting stored paths, including
                // for bundled pages, whose files may not exist.
                assignLocalPaths(info)

                for (i in 0 until it.portrait.size) {
                    // Bundled pages carry drawable IDs as well, taken by the same index i as the
                    // slides.
                    val page = if (useDrawableIds) {
                        WelcomePage(
                            it.portrait[i],
                            it.landscape[i],
                            true,
                            portraitDrawableIds[i],
                            landscapeDrawableIds[i]
                        )
                    } else {
                        WelcomePage(it.portrait[i], it.landscape[i])
                    }
                    pages.add(page)
                }

                // An empty slide list keeps whatever value was published before.
                if (pages.isNotEmpty()) {
                    muLiveDataPhotoList.value = pages
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lists portrait paths, then landscape paths, without checking that the files exist;
     * isResourceCached does that.
     */
    private fun collectLocalPaths(info: WelcomeInfo): List<String> {
        val paths = mutableListOf<String>()
        for (bean in info.portrait) {
            paths.add(getLocalFilePath(bean.image))
        }
        for (bean in info.landscape) {
            paths.add(getLocalFilePath(bean.image))
        }
        return paths
    }

    private fun assignLocalPaths(info: WelcomeInfo) {
        info.portrait.forEach {
            it.path = getLocalFilePath(it.image)
        }
        info.landscape.forEach {
            it.path = getLocalFilePath(it.image)
        }
    }

    /**
     * Example: ".../a/b.png" with hash 123 gives "<dir>/123b.png". The hash keeps files with the
     * same name but different URLs apart. Without a slash the name is the hash itself, so it
     * appears twice. This also creates the cache directory as a side effect.
     */
    private fun getLocalFilePath(url: String): String {
        val i = url.lastIndexOf("/") + 1
        val fileName = if (url.lastIndexOf("/") != -1) {
            url.substring(i)
        } else {
            url.hashCode().toString()
        }
        val dirPath = getCacheDirPath()
        if (!File(dirPath).exists()) {
            File(dirPath).mkdirs()
        }
        val path = dirPath + File.separator + url.hashCode() + fileName
        return path
    }

    /**
     * Checks in order: current cached, last cached, then bundled defaults. Only the current set is
     * ever downloaded here.
     */
    fun getData() {
        val lastJson = SecurePreferenceManager.instance()
            .getString(
                CountryLocale.getLocaleString() + "last_welcome_resource_json", ""
            )
        val welcomeJson = SecurePreferenceManager.instance()
            .getString(
                CountryLocale.getLocaleString() + "current_welcome_resource_json", ""
            )
        val currentInfo = jsonToBean(welcomeJson, WelcomeInfo::class.java)
        if (isResourceCached(currentInfo)) {
            publishPages(currentInfo, false)
            Logger.i("WelcomeResource", "welcomeInfo Current")
        } else {
            // try to download and cache the welcome page in the background
            downloadInBackground(currentInfo)
            // read last json
            val lastInfo = jsonToBean(lastJson, WelcomeInfo::class.java)
            if (isResourceCached(lastInfo)) {
                Logger.i("WelcomeResource", "welcomeInfo Last")
                publishPages(lastInfo, false)
            } else {
                Logger.i("WelcomeResource", "welcomeInfo Local")
                // Read default json
                val id = if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) ==
                    CommonUtils.ScreenType.PHONE_1x2
                ) {
                    // Phones classed as PHONE_1x2 get their own bundled banner set; every other
                    // screen type uses the general one.
                    R.raw.default_banners_s8
                } else {
                    R.raw.default_banners
                }
                // An unreadable resource gives an empty string, which Gson parses to null, so
                // nothing is published.
                val defJson = readRawResource(id)
                val defInfo = jsonToBean(defJson, WelcomeInfo::class.java)
                publishPages(defInfo, true)
            }
        }
    }

    /**
     * True only when the counts match, at least one path exists, and every file exists and
     * decodes. Null input or any exception gives false. Images that fail decoding are deleted
     * along the way.
     */
    internal fun isResourceCached(info: WelcomeInfo?): Boolean {
        try {
            info?.let {
                if (it.portrait == null
                    || info.landscape == null
                    || it.portrait.size != it.landscape.size
                ) {
                    return false
                }
                val paths = collectLocalPaths(it)
                // A JSON with no slides never counts as cached.
                if (paths.isEmpty()) {
                    return false
                }
                for (path in paths) {
                    if (TextUtils.isEmpty(path)) {
                        return false
                    }
                    if (!File(path).exists() || !isValidImage(path)) {
                        return false
                    }
                }
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * The result is the cache directory, then "/WelcomeResource/", then the locale string appended
     * directly, so each locale gets its own folder.
     */
    private fun getCacheDirPath(): String {
        val context = PurpleRainApp.getLastInstance().applicationContext
        val cacheDir = context.cacheDir
        return cacheDir.path + cacheSubDir + CountryLocale.getLocaleString()
    }

    /**
     * Concatenates lines without line breaks, which is harmless for JSON. Returns an empty string
     * on any failure.
     */
    private fun readRawResource(resId: Int): String {
        try {
            val context = PurpleRainApp.getLastInstance()
            val `is`: InputStream = context.resources.openRawResource(resId)
            val br = BufferedReader(InputStreamReader(`is`))
            var line: String?
            var result = ""
            while ((br.readLine().also { line = it }) != null) {
                result += line
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Maps the screen type to a device-class string. PAD_3x4 and PHONE_1x2 have their own values,
     * and all other types share the last one.
     */
    fun getDeviceType(): String {
        return if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) ==
            CommonUtils.ScreenType.PAD_3x4
        ) {
            "Android-sw600dp_xhdpi"
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) ==
            CommonUtils.ScreenType.PHONE_1x2
        ) {
            "Android-xxxhdpi"
        } else {
            "Android-xxhdpi"
        }
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. A width of zero or less, or an exception,
     * means the file is unusable, and it is deleted so the next download fetches it again.
     */
    private fun isValidImage(path: String): Boolean {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val w = options.outWidth
            if (w <= 0) {
                if (File(path).exists()) {
                    File(path).delete()
                }
                return false
            }
        } catch (_: Exception) {
            if (File(path).exists()) {
                File(path).delete()
            }
            return false
        }
        return true
    }

    /**
     * Returns null on a parse error; Gson also returns null for null or empty input.
     */
    fun <T> jsonToBean(json: String?, clz: Class<T>): T? {
        try {
            return GsonHolder.getGsonInstance().fromJson(json, clz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Orders slides by ascending slide_pos. LandscapeSlideComparator below applies the same rule
     * to the landscape list.
     */
    class PortraitSlideComparator : Comparator<WelcomeInfo.PageBean> {
        override fun compare(p0: WelcomeInfo.PageBean, p1: WelcomeInfo.PageBean): Int {
            return compareValues(p0.slide_pos, p1.slide_pos)
        }
    }

    class LandscapeSlideComparator : Comparator<WelcomeInfo.PageBean> {
        override fun compare(p0: WelcomeInfo.PageBean, p1: WelcomeInfo.PageBean): Int {
            return compareValues(p0.slide_pos, p1.slide_pos)
        }
    }
}
