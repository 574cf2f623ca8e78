/*
 * Holds one ID card reading as strings plus two nested Parcelable objects, and flattens them to
 * and from an Android Parcel so the record can be passed between components. The parcel
 * constructor reads values in exactly the order writeToParcel writes them, and the CREATOR
 * companion is how the framework reaches that constructor. Fields start as empty strings or fresh
 * default objects and are filled afterwards, for instance by KycJsonParser.readIdCardInfo.
 */
package th.co.bribeza.kyc_lib.response

import android.os.Parcel
import android.os.Parcelable

class IdCardInfo() : Parcelable {
    var cardNumber: String = ""
    var laserNumber: String = ""
    var dateOfBirthTh: String = ""
    var idNumber: String = ""
    var dateOfIssueTh: String = ""
    /**
     * Filled from the "confidence" JSON object by KycJsonParser.readConfidence.
     */
    var confidence = KycSessionData()
    var dateOfBirthEn: String = ""
    var serialNumber: String = ""
    var nameTh: String = ""
    /**
     * Filled from the "extend_address_th" JSON object by KycJsonParser.readExtendedAddress.
     */
    var extendedAddress = KycCardData()
    var religionTh: String = ""
    var dateOfExpiryTh: String = ""
    var portrait: String = ""
    var addressTh: String = ""
    var dateOfIssueEn: String = ""
    var firstNameEn: String = ""
    var lastNameEn: String = ""
    var dateOfExpiryEn: String = ""

    /**
     * Reads must follow writeToParcel's order exactly, since swapping two reads puts each value in
     * the wrong field. A null string or nested object is replaced by an empty string or a new
     * default instance, so no field ends up null.
     */
    constructor(parcel: Parcel) : this() {
        cardNumber = parcel.readString() ?: ""
        laserNumber = parcel.readString() ?: ""
        dateOfBirthTh = parcel.readString() ?: ""
        idNumber = parcel.readString() ?: ""
        dateOfIssueTh = parcel.readString() ?: ""
        confidence = parcel.readParcelable(KycSessionData::class.java.classLoader) ?: KycSessionData()
        dateOfBirthEn = parcel.readString() ?: ""
        serialNumber = parcel.readString() ?: ""
        nameTh = parcel.readString() ?: ""
        extendedAddress = parcel.readParcelable(KycCardData::class.java.classLoader) ?: KycCardData()
        religionTh = parcel.readString() ?: ""
        dateOfExpiryTh = parcel.readString() ?: ""
        portrait = parcel.readString() ?: ""
        addressTh = parcel.readString() ?: ""
        dateOfIssueEn = parcel.readString() ?: ""
        firstNameEn = parcel.readString() ?: ""
        lastNameEn = parcel.readString() ?: ""
        dateOfExpiryEn = parcel.readString() ?: ""
    }

    /**
     * This order is the wire format, so any field added, removed or moved needs the same change in
     * the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cardNumber)
        parcel.writeString(laserNumber)
        parcel.writeString(dateOfBirthTh)
        parcel.writeString(idNumber)
        parcel.writeString(dateOfIssueTh)
        parcel.writeParcelable(confidence, flags)
        parcel.writeString(dateOfBirthEn)
        parcel.writeString(serialNumber)
        parcel.writeString(nameTh)
        parcel.writeParcelable(extendedAddress, flags)
        parcel.writeString(religionTh)
        parcel.writeString(dateOfExpiryTh)
        parcel.writeString(portrait)
        parcel.writeString(addressTh)
        parcel.writeString(dateOfIssueEn)
        parcel.writeString(firstNameEn)
        parcel.writeString(lastNameEn)
        parcel.writeString(dateOfExpiryEn)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IdCardInfo> {
        override fun createFromParcel(parcel: Parcel): IdCardInfo {
            return IdCardInfo(parcel)
        }

        override fun newArray(size: Int): Array<IdCardInfo?> {
            return arrayOfNulls(size)
        }
    }
}
