/*
 * Bundles the OCR result with profile and transaction identifiers and parcels them as one object.
 * The parcel constructor reads the nested OcrResult first and then the two strings, matching
 * writeToParcel, and falls back to defaults for any null.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class KycResult() : Parcelable {
    var ocrResult : OcrResult = OcrResult()
    var profileId : String = ""
    var transactionId : String = ""

    constructor(parcel: Parcel) : this() {
        ocrResult = parcel.readParcelable(OcrResult::class.java.classLoader) ?: OcrResult()
        profileId = parcel.readString()?: ""
        transactionId = parcel.readString()?: ""
    }

    /**
     * Changing this order requires the same change in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(ocrResult, flags)
        parcel.writeString(profileId)
        parcel.writeString(transactionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<KycResult> {
        override fun createFromParcel(parcel: Parcel): KycResult {
            return KycResult(parcel)
        }

        override fun newArray(size: Int): Array<KycResult?> {
            return arrayOfNulls(size)
        }
    }
}
