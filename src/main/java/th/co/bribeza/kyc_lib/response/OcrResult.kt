/*
 * Wraps a single IdCardInfo so it can be parcelled as one nested Parcelable, and recreates an
 * empty IdCardInfo when the parcel holds null. KycJsonParser.readOcrResult fills it from the JSON
 * "result" object.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class OcrResult() : Parcelable {
    var idCardInfo : IdCardInfo = IdCardInfo()

    constructor(parcel: Parcel) : this() {
        idCardInfo = parcel.readParcelable(IdCardInfo::class.java.classLoader) ?: IdCardInfo()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(idCardInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OcrResult> {
        override fun createFromParcel(parcel: Parcel): OcrResult {
            return OcrResult(parcel)
        }

        override fun newArray(size: Int): Array<OcrResult?> {
            return arrayOfNulls(size)
        }
    }
}
