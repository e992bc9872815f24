/*
 * Carries the parameters for self-editing an order across a Parcel. This covers the menu info, the
 * current book, an array of books that may contain nulls, the order and address ids, and two
 * flags. writeToParcel and Creator.createFromParcel must handle the fields in the same order. That
 * order is the serializable menu info, the book, the array length and then each element, orderId,
 * addressId, and finally the two flags written as ints.
 */
package com.zalrolix.wrenda.info

import android.os.Parcel
import android.os.Parcelable
import com.zalrolix.wrenda.mode.WDOrder

class SelfEditParam(var selfServiceMenuInfo:SelfServiceMenuInfo, var book: WDOrder.PurchasedBook, val books: Array<WDOrder.PurchasedBook?>, var orderId: String, var addressId: String? , var isAlbumReady: Boolean, var isFirstCallApi: Boolean):Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(selfServiceMenuInfo)
        parcel.writeParcelable(book,flags)
        // The count goes first so Creator can size the array, and null elements are written and
        // read back as null.
        val length:Int = books.size
        parcel.writeInt(length)
        for (index in 0 until length){
            val book = books[index]
            parcel.writeParcelable(book,flags)
        }
        parcel.writeString(orderId)
        parcel.writeString(addressId)
        // Flags are written as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isAlbumReady) 1 else 0)
        parcel.writeInt(if (isFirstCallApi) 1 else 0)
    }

    class Creator : Parcelable.Creator<SelfEditParam>{
        override fun createFromParcel(source: Parcel): SelfEditParam {
            val info: SelfServiceMenuInfo =source.readSerializable() as SelfServiceMenuInfo
            // SelfEditParam's class loader is used to load the book classes when they are
            // unparcelled.
            val book:WDOrder.PurchasedBook = source.readParcelable<WDOrder.PurchasedBook>(SelfEditParam::class.java.classLoader) as WDOrder.PurchasedBook
            val length:Int = source.readInt()
            val books:Array<WDOrder.PurchasedBook?> = arrayOfNulls(length)
            for (index in 0 until length){
                val book2:WDOrder.PurchasedBook? = source.readParcelable(SelfEditParam::class.java.classLoader)
                books[index] = book2
            }
            // orderId must be non-null, so a null string in the parcel throws here.
            val orderId = source.readString()!!
            val addressId = source.readString()
            val isAlbumReady = source.readInt() != 0
            val isFirstCallApi = source.readInt() != 0
            return SelfEditParam(info, book, books, orderId, addressId, isAlbumReady, isFirstCallApi)
        }

        override fun newArray(size: Int): Array<SelfEditParam?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SelfEditParam> = Creator()
    }
}
