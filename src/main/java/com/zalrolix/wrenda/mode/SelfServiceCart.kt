/*
 * Keeps one shared cart for changing an order that was already placed: setCartData takes a copy of
 * the order's JSON and reads its shipping, upselling and promo fields into the PBCart state.
 * goTargetScreen then stores the edit parameters, rebuilds the book list from the order and opens
 * the screen that the menu entry names. toJSONFilePath writes the books, upsellings, shipping and
 * promo values back into that same JSON object and saves it gzipped for submission. setCartData
 * must run before goTargetScreen or toJSONFilePath, because both read the lateinit cartJSONObject,
 * and clearSelfStatus ends the mode.
 */
package com.zalrolix.wrenda.mode

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.alnoro.freeprints.BaseCart
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.fplib.workflow.selectphoto.common.Source
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.SelfEditParam
import com.zalrolix.wrenda.tools.HeartBeatUtils
import com.zalrolix.wrenda.tools.PhotoBookLogger
import com.zalrolix.wrenda.tools.SelfServiceHelper
import com.zalrolix.wrendait.R
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity
import com.zalrolix.wrenda.workflow.pages.myprojects.SelfServiceEditOptionActivity
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream

/**
 * As a Kotlin object it has one instance, so the order JSON, edit parameters and book ids stay
 * shared by every caller until setCartData or goTargetScreen replaces them.
 */
object SelfServiceCart : PBCart() {
    private var selfServiceActive = false
    private lateinit var selfEditParam: SelfEditParam
    private lateinit var cartJSONObject: JSONObject
    private var promoCode2: String? = null
    private var promoType: String? = null
    // Every book id of the order, also those with no local book (and so no BookItem).
    private val bookIds = ArrayList<String>()

    /**
     * Runs once, on first access to the object, so self-service photo books left from earlier use
     * are deleted before any order is loaded.
     */
    init {
        PhotoBookManager.getInstance().deleteSelfServicePhotoBooks()
    }

    val isSelfService: Boolean
        get() = selfServiceActive

    fun setCartData(jsonObject: JSONObject) {
        // Parsing the string gives a separate copy, so the puts and removes made later while
        // exporting never reach the caller's object.
        cartJSONObject = JSONObject(jsonObject.toString())
        clearPhotoBoxCheckState()
        createInstance()
    }

    private fun createInstance() {
        try {
            // Android's optString returns an empty string for a missing key, so an order without
            // shippingMethod sets shippingMethod to "".
            val shippingMethod = cartJSONObject.optString("shippingMethod")
            Logger.i("SelfServiceCart", "order shipping: $shippingMethod")
            if (shippingMethod != null) {
                this.shippingMethod = shippingMethod
            }
            val upsellings = cartJSONObject.optJSONArray("upsellings")
            Logger.i("SelfServiceCart", "order upselling:  $upsellings")
            if (upsellings != null) {
                // Entries are appended to whatever upsellingData already holds, and a non-string
                // element throws on the cast; the catch below then skips the address and promo
                // steps.
                for (i in 0 until upsellings.length()) {
                    upsellingData.add(upsellings[i] as String)
                }
            }

            val shippingObj = cartJSONObject.optJSONObject("ShippingAddress")
            if (shippingObj != null) {
                // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type
                // that Gson needs and that erasure would otherwise lose.
                val tokenType = object : TypeToken<HashMap<String, String>>() {

                }.type
                val address = GsonHolder.getGsonInstance().fromJson<HashMap<String, String>>(shippingObj.toString(), tokenType)
                if (address != null) {
                    putShippingAddress(address)
                }
            }
            // The order's own promo code and type are kept apart from the user-entered promoCode
            // so that putPromoInfo can fall back to them.
            promoCode2 = cartJSONObject.optString("promoCode")
            promoType = cartJSONObject.optString("promoType")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing until goTargetScreen has set selfEditParam; otherwise it adds one request value
     * for each client_param name it knows, and names it does not know are ignored.
     */
    fun initParamMap(map: MutableMap<String, String>) {
        if (!::selfEditParam.isInitialized)
            return
        // Marks the first API call as done; processRouter sets this flag back to true.
        selfEditParam.isFirstCallApi = false
        val clientParams = selfEditParam.selfServiceMenuInfo.client_param
        if (clientParams != null) {
            for (param in clientParams) {
                if (param == null)
                    continue
                when (param) {
                    "pss_order_id" -> map["pss_order_id"] = selfEditParam.orderId

                    "pre_action" -> map["pre_action"] = selfEditParam.selfServiceMenuInfo.id

                    "pre_book_id" -> map["pre_book_id"] = selfEditParam.book.id
                }
            }
        }
    }

    /**
     * Rebuilds bookIds and bookItems from the "photobooks" keys of the order. Every key goes into
     * bookIds, but a BookItem is stored only when the manager still has that book locally.
     */
    private fun restoreBookItems() {
        // Both collections are emptied first, so books from an earlier order never remain after a
        // reload.
        bookItems.clear()
        bookIds.clear()
        val books = cartJSONObject.optJSONObject("photobooks")
        if (books != null) {
            val bookKeys = books.keys()
            while (bookKeys.hasNext()) {
                val key = bookKeys.next()
                bookIds.add(key)
                val bookItem = PBCart.BookItem()
                bookItem.bookId = key
                bookItem.setType(PBCart.BookItem.TYPE_PREMIUM)
                val phototBook = PhotoBookManager.getInstance().getPhotoBook(key)
                if (phototBook != null) {
                    bookItem.printType = phototBook.printType
                    bookItem.quantity = phototBook.printQuantity
                    for (data in phototBook.upsellings) {
                        bookItem.putUpsellingData(data)
                    }
                    bookItems[key] = bookItem
                }
            }
        }
    }

    /**
     * Writes the rebuilt cart as gzip UTF-8 JSON to a temp file and returns its path, or "" when
     * opening or writing failed, as PBCart does when its cart cannot be built.
     */
    override fun toJSONFilePath(product: ProductCheckoutManager.PRODUCT): String {
        val app = PurpleRainApp.getLastInstance()
        val gzipFile: File

        // The !! throws if no app instance exists; a null cache path sends the temp file to the
        // default temporary directory instead.
        val dirPath = app!!.itemCachePath
        if (dirPath != null) {
            gzipFile = File.createTempFile("purplerainSubmit", ".gz", File(dirPath))
        } else {
            gzipFile = File.createTempFile("purplerainSubmit", ".gz")
        }
        var out: OutputStreamWriter? = null
        try {
            // The chain is file, then gzip, then a UTF-8 writer, so the JSON text is encoded
            // before it is compressed.
            out = OutputStreamWriter(GZIPOutputStream(FileOutputStream(gzipFile)), "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

        if (out != null) {
            try {
                // These four steps overwrite keys in cartJSONObject and must all finish before the
                // write, since the file holds the object as it is at that moment.
                migrateBookItemsFromFiles()
                putUpsellings()
                putShippingInfo()
                putPromoInfo()
                out.write(cartJSONObject.toString())
                out.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            } finally {
                // Closing the writer also closes the gzip stream, which writes the gzip trailer;
                // without it the file would be incomplete even after a successful write.
                out.close()
            }
        }
        return gzipFile.absolutePath
    }

    /**
     * Replaces the order's photobooks, photobookIDs and items with data exported from the local
     * books, ordered by each book's index.
     */
    private fun migrateBookItemsFromFiles() {
        val bookObj = JSONObject()
        val bookIdArray = org.json.simple.JSONArray()
        val itemArray = org.json.simple.JSONArray()
        // One counter slot per Source value, and the same array is passed to addItems for every
        // book, so its counts run across all books rather than starting again per book.
        val refCounter = IntArray(Source.values().size)

        val orderedBooks = ArrayList<PhotoBook>()
        for (j in 0 until bookIds.size) {
            val bookId = bookIds[j] as String
            val photoBook = PhotoBookManager.getInstance().getPhotoBook(bookId)
            orderedBooks.add(photoBook)
        }
        // Sorts by ascending index; books with index 3, 7 and 5 are written in the order 3, 5, 7
        // and numbered 0, 1, 2 by the put below.
        orderedBooks.sortWith(Comparator { o1, o2 -> o1.index - o2.index })
        for (i in orderedBooks.indices) {
            val book = orderedBooks[i]
            // A book that has no BookItem is still exported, but without "print" and without its
            // upselling fields being rewritten.
            val bookItem = bookItems[book.uuid]
            val bookObjJson = book.exportJSONObject(true)
            val printJobj = JSONObject()
            if (bookItem != null) {
                // The print entry maps the print type's value to the quantity, for example a
                // quantity of 2 gives a one-key object whose value is 2.
                printJobj.put(bookItem.printType.value, bookItem.quantity)
                bookObjJson.put("print", printJobj)
                putBookUpsellings(bookItem, bookObjJson)
            }
            bookObjJson.put("index", i)
            bookIdArray.add(book.uuid)
            bookObj.put(book.uuid, bookObjJson)
            val itemsArray = org.json.simple.JSONArray()
            addItems(refCounter, itemsArray, book)
            // Each book's items are kept in its own entry and are also added to the cart-wide list
            // written as "items".
            itemArray.addAll(itemsArray)
            // Gson turns the json.simple array into text first, because org.json cannot take that
            // array directly.
            bookObjJson.put("items", JSONArray(GsonHolder.getGsonInstance().toJson(itemsArray)))
        }
        cartJSONObject.put("photobooks", bookObj)
        cartJSONObject.put("photobookIDs", JSONArray(GsonHolder.getGsonInstance().toJson(bookIdArray)))
        cartJSONObject.put("items", JSONArray(GsonHolder.getGsonInstance().toJson(itemArray)))
    }

    /**
     * Each of the three upselling fields is written only when it is non-empty and is otherwise
     * removed, so no value exported from the book survives once the BookItem holds none.
     */
    private fun putBookUpsellings(bookItem: PBCart.BookItem, bookObjJson: JSONObject) {
        val upsellings = bookItem.upsellingData
        if (upsellings != null && upsellings.size > 0) {
            val upsellingString = GsonHolder.getGsonInstance().toJson(upsellings)
            bookObjJson.put("upsellings", JSONArray(upsellingString))
            Logger.i("SelfServiceCart", bookItem.bookId + "  upsellings: " + upsellingString)
        } else {
            bookObjJson.remove("upsellings")
        }

        val upsellingResults = bookItem.upsellingResult
        if (upsellingResults != null && upsellingResults.size > 0) {
            val upsellingResult = GsonHolder.getGsonInstance().toJson(upsellingResults)
            Logger.i("SelfServiceCart", bookItem.bookId + "upsellingResult: " + upsellingResult)
            // Upselling results are written as a JSON object, while upsellings above are written
            // as an array.
            bookObjJson.put("upselling_results", JSONObject(upsellingResult))
        } else {
            bookObjJson.remove("upselling_results")
        }

        val finalUpsellingResults = bookItem.upsellingFinalResult
        if (finalUpsellingResults != null && finalUpsellingResults.size > 0) {
            val finalUpsellingResult = GsonHolder.getGsonInstance().toJson(finalUpsellingResults)
            Logger.i("SelfServiceCart", bookItem.bookId + " upsellingFinalResult: " + finalUpsellingResult)
            bookObjJson.put("upselling_final_result", JSONObject(finalUpsellingResult))
        } else {
            bookObjJson.remove("upselling_final_result")
        }
    }

    /**
     * Applies the same rule as putBookUpsellings at cart level: non-empty values replace the
     * order's keys and empty or null ones remove them.
     */
    private fun putUpsellings() {
        val upsellings = upsellingData
        if (upsellings != null && upsellings.size > 0) {
            val upsellingString = GsonHolder.getGsonInstance().toJson(upsellings)
            cartJSONObject.put("upsellings", JSONArray(upsellingString))
            Logger.i("SelfServiceCart", "upsellings: " + upsellingString)
        } else {
            cartJSONObject.remove("upsellings")
        }


        val upsellingResults = upsellingResult
        if (upsellingResults != null && upsellingResults.size > 0) {
            val upsellingResult = GsonHolder.getGsonInstance().toJson(upsellingResults)
            Logger.i("SelfServiceCart", "upsellingResult: " + upsellingResult)
            cartJSONObject.put("upselling_results", JSONObject(upsellingResult))
        } else {
            cartJSONObject.remove("upselling_results")
        }

        val finalUpsellingResults = finalUpsellingResult
        if (finalUpsellingResults != null && finalUpsellingResults.size > 0) {
            val finalUpsellingResult = GsonHolder.getGsonInstance().toJson(finalUpsellingResults)
            Logger.i("SelfServiceCart", "upsellingFinalResult: $finalUpsellingResult")
            cartJSONObject.put("upselling_final_result", JSONObject(finalUpsellingResult))
        } else {
            cartJSONObject.remove("upselling_final_result")
        }
    }

    private fun putShippingInfo() {
        // The shipping method is always written; the address is written only when a map exists, so
        // otherwise the order's original ShippingAddress stays in the JSON.
        cartJSONObject.put("shippingMethod", shippingMethod)
        Logger.i("SelfServiceCart", "shippingMethod: $shippingMethod")
        val map = shippingAddressMap
        if (map != null) {
            cartJSONObject.put("ShippingAddress", JSONObject(GsonHolder.getGsonInstance().toJson(map)))
        }
    }

    /**
     * A code the user typed wins and is sent with type "user"; if there is none, the code and type
     * from the order are put back, and if that is empty too both keys are left out.
     */
    private fun putPromoInfo() {
        if (!TextUtils.isEmpty(promoCode.code)) {
            cartJSONObject.put("promoCode", promoCode.code)
            cartJSONObject.put("promoType", "user")
        } else {

            cartJSONObject.remove("promoCode")
            cartJSONObject.remove("promoType")
            if (!TextUtils.isEmpty(promoCode2)) {
                cartJSONObject.put("promoCode", promoCode2)
                cartJSONObject.put("promoType", promoType)
            }

        }
    }

    /**
     * Requires setCartData to have run first, because restoreBookItems reads cartJSONObject; the
     * cart is marked active even when target_screen matches no branch and no screen opens.
     */
    fun goTargetScreen(activity: Activity, param: SelfEditParam) {
        val photoBook = PhotoBookManager.getInstance().currentPhotoBook
        if (photoBook != null) {
            // Tags the current book with the menu entry's id as its edit action.
            photoBook.selfServiceEditAction = param.selfServiceMenuInfo.id
        }
        selfEditParam = param
        selfServiceActive = true
        restoreBookItems()
        when (selfEditParam.selfServiceMenuInfo.target_screen) {
            "shopping_cart"//进入完整购物车
            -> {
                val shoppingCart = Intent(activity, ShoppingCartActivity::class.java)
                shoppingCart.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(shoppingCart)
            }
            "book_cover_foil"//进入设计的“硬壳 珠光膜覆盖”选择页面
            -> {
                val mIntent = Intent(activity, WDDesignPhotoBookActivity::class.java)
                mIntent.putExtra("designphotobook_previous_screen", "reorder")
                mIntent.addCategory(Intent.CATEGORY_DEFAULT)
                mIntent.putExtra("isOnlyShowFoilCover", true)
                activity.startActivity(mIntent)
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation)
            }
            "book_design"//进入设计
            -> {

                val designIntent = Intent(activity, WDDesignPhotoBookActivity::class.java)
                designIntent.putExtra("designphotobook_previous_screen", "reorder")
                designIntent.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(designIntent)
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation)
            }
            "book_add_size"//选择尺寸
            ->
                run {
                    val mIntent = Intent(activity, WDChooseYourPhotoBookAcitivity::class.java)
                    // Unlike "book_change_size", this branch tells the size screen where it was
                    // opened from.
                    mIntent.putExtra("from", WDShoppingBasketActivity.EXTRA_FROM)
                    activity.startActivity(mIntent)
                }

            "select_options"
            -> {
                val shoppingBasket = Intent(activity, WDShoppingBasketActivity::class.java)
                shoppingBasket.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(shoppingBasket)
            }
            "book_change_size"//进入选择尺寸页面
            -> activity.startActivity(Intent(activity, WDChooseYourPhotoBookAcitivity::class.java))
            "change_shipping_address"//更改收货地址
            -> {
                val addressIntent = Intent(activity, EditAddressActivity::class.java)
                addressIntent.action = EditAddressActivity.ACTION_SELFSERVICE_NEW_ADDRESS
                addressIntent.putExtra("orderId", selfEditParam.orderId)
                // The original address id is added only when the order has one.
                if (selfEditParam.addressId != null)
                    addressIntent.putExtra("selfservice_addressid_original", selfEditParam.addressId)
                activity.startActivity(addressIntent)
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation)
            }
        }
    }

    /**
     * Resets isFirstCallApi to true; a "sub_page" entry opens the option list with the parameters,
     * and every other entry is handed to SelfServiceHelper.
     */
    fun processRouter(activity: Activity, selfEditParam: SelfEditParam) {
        selfEditParam.isFirstCallApi = true
        if ("sub_page" == selfEditParam.selfServiceMenuInfo.target_screen) {
            val subEditIntent = Intent(activity, SelfServiceEditOptionActivity::class.java)
            subEditIntent.putExtra("SelfEditParam", selfEditParam as Parcelable)
            activity.startActivity(subEditIntent)
            activity.overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation)
            return
        }
        SelfServiceHelper.getInstance().showEditTip(activity, selfEditParam)
    }

    /**
     * With one book or fewer nothing is deleted; otherwise each listed book that exists locally is
     * deleted, except the one being edited when keepCurrent is true.
     */
    fun clearLastEditBook(selfEditParam: SelfEditParam, keepCurrent: Boolean) {
        val books = selfEditParam.books
        if (books.size <= 1) {
            return
        }

        for (info in books) {
            // A null entry in books throws here because of the !!.
            val book = PhotoBookManager.getInstance().getPhotoBook(info!!.id)
            if (book != null) {
                if (!keepCurrent || book.uuid != selfEditParam.book.id) {
                    PhotoBookManager.getInstance().deletePhotoBook(book.uuid)
                }
            }
        }
    }

    /**
     * Returns true only when bookItems is not empty and every book found locally reports its
     * upload as done; books not found locally are skipped, and an empty map or an exception gives
     * false.
     */
    override fun isUploadAllDone(): Boolean {
        // Locks on this object so that the check cannot overlap with another call that takes the
        // same lock.
        synchronized(this) {
            try {
                if (bookItems.keys.isNotEmpty()) {
                    for (bookID in bookItems.keys) {
                        val photoBook = getPhotoBook(bookID)
                        var photoItems: List<PhotoItem?>? = null
                        if (photoBook != null) {
                            if (!photoBook.isUploadAllDone) {
                                return false
                            } else {
                                photoItems = photoBook.allUsedPhotoItems
                            }
                        }
                        val count = photoItems?.size ?: 0

                    }
                    return true
                }
            } catch (ex: Exception) {
                PhotoBookLogger.error(ex.toString())
            }
        }

        return false
    }

    /**
     * Reports success without saving anything.
     */
    override fun saveAllBookItems(): Boolean {
        return true
    }

    fun deleteCurrentOrderBook() {
        // Throws if goTargetScreen has never set selfEditParam.
        PhotoBookManager.getInstance().deletePhotoBook(selfEditParam.book.id)
    }

    fun clearSelfStatus() {
        // Only has an effect while the mode is active, so calling it twice stops the heartbeat and
        // clears the promo code only once.
        if (selfServiceActive) {
            HeartBeatUtils.stopHeartBeat()
            val cart = PBCart.getInstance()
            // Clears the promo code on the cart that PBCart.getInstance returns, so a code typed
            // during the edit does not carry over.
            cart.promoCode.code = ""
            selfServiceActive = false
        }
    }
}
