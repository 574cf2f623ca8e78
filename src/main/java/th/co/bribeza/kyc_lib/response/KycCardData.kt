/*
 * A Parcelable holder for seven string fields of a card, used to pass it between Android
 * components. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so adding or moving a field means changing both. A null string read back becomes empty
 * text.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class KycCardData() : Parcelable {
    var documentType: String = ""
    var documentNumber: String = ""
    var issueDate: String = ""
    var expiryDate: String = ""
    var issuingOffice: String = ""
    var name: String = ""
    var photoPath: String = ""

    constructor(parcel: Parcel) : this() {
        documentType = parcel.readString() ?: ""
        documentNumber = parcel.readString() ?: ""
        issueDate = parcel.readString() ?: ""
        expiryDate = parcel.readString() ?: ""
        issuingOffice = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        photoPath = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(documentType)
        dest.writeString(documentNumber)
        dest.writeString(issueDate)
        dest.writeString(expiryDate)
        dest.writeString(issuingOffice)
        dest.writeString(name)
        dest.writeString(photoPath)
    }

    /**
     * Zero: the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    class KycCardDataCreator : Parcelable.Creator<KycCardData> {
        override fun createFromParcel(parcel: Parcel): KycCardData = KycCardData(parcel)
        /**
         * Required by Parcelable.Creator so the framework can build typed arrays.
         */
        override fun newArray(size: Int): Array<KycCardData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = KycCardDataCreator()
    }
}
