/*
 * A Parcelable record of sixteen string fields for one KYC session, including identity, contact,
 * bank and image path values. writeToParcel and the Parcel constructor must list the fields in the
 * same order, because a parcel stores values by position, not by name. Any null string read back
 * becomes empty text, so every field is non-null after unparcelling. A Parcel is meant for passing
 * data between components, not for storage.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class KycSessionData() : Parcelable {
    var sessionId: String = ""
    var requestId: String = ""
    var idCardNumber: String = ""
    var fullName: String = ""
    var birthDate: String = ""
    var address: String = ""
    var phoneNumber: String = ""
    var email: String = ""
    var photoPath: String = ""
    var faceImagePath: String = ""
    var bankName: String = ""
    var accountNumber: String = ""
    var occupation: String = ""
    var nationality: String = ""
    var countryCode: String = ""
    var status: String = ""

    constructor(parcel: Parcel) : this() {
        // sessionId and requestId are read first, as writeToParcel writes them first.
        sessionId = parcel.readString() ?: ""
        requestId = parcel.readString() ?: ""
        idCardNumber = parcel.readString() ?: ""
        fullName = parcel.readString() ?: ""
        birthDate = parcel.readString() ?: ""
        address = parcel.readString() ?: ""
        phoneNumber = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        photoPath = parcel.readString() ?: ""
        faceImagePath = parcel.readString() ?: ""
        bankName = parcel.readString() ?: ""
        accountNumber = parcel.readString() ?: ""
        occupation = parcel.readString() ?: ""
        nationality = parcel.readString() ?: ""
        countryCode = parcel.readString() ?: ""
        status = parcel.readString() ?: ""
    }

    /**
     * This write order is the layout: a new field must be added at the same position here and in
     * the constructor, or every later field is read into the wrong property.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sessionId)
        dest.writeString(requestId)
        dest.writeString(idCardNumber)
        dest.writeString(fullName)
        dest.writeString(birthDate)
        dest.writeString(address)
        dest.writeString(phoneNumber)
        dest.writeString(email)
        dest.writeString(photoPath)
        dest.writeString(faceImagePath)
        dest.writeString(bankName)
        dest.writeString(accountNumber)
        dest.writeString(occupation)
        dest.writeString(nationality)
        dest.writeString(countryCode)
        dest.writeString(status)
    }

    /**
     * Zero, because only strings are written and there are no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Builds a record from a parcel and makes typed arrays for the framework.
     */
    class KycSessionDataCreator : Parcelable.Creator<KycSessionData> {
        override fun createFromParcel(parcel: Parcel): KycSessionData = KycSessionData(parcel)
        override fun newArray(size: Int): Array<KycSessionData?> = arrayOfNulls(size)
    }

    /**
     * Android reads this static CREATOR field by name when rebuilding the object.
     */
    companion object {
        @JvmField
        val CREATOR = KycSessionDataCreator()
    }
}
