/*
 * A Parcelable wrapper of a nested KycResult plus name and code strings, written and read in the
 * order info, name, code. The nested object is read with KycResult's class loader, and a null
 * result falls back to a new empty KycResult.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class KycPayloadData() : Parcelable {
    var info: KycResult = KycResult()
        /**
         * A private setter, so outside this class info changes only through the Parcel
         * constructor.
         */
        private set
    var name: String = ""
    var code: String = ""

    constructor(parcel: Parcel) : this() {
        info = parcel.readParcelable(KycResult::class.java.classLoader) ?: KycResult()
        name = parcel.readString() ?: ""
        code = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(info, flags)
        dest.writeString(name)
        dest.writeString(code)
    }

    override fun describeContents(): Int = 0

    class KycPayloadDataCreator : Parcelable.Creator<KycPayloadData> {
        override fun createFromParcel(parcel: Parcel): KycPayloadData = KycPayloadData(parcel)
        override fun newArray(size: Int): Array<KycPayloadData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = KycPayloadDataCreator()
    }
}
