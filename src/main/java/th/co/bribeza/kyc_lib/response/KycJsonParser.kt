/*
 * Fills existing response objects from org.json JSONObjects by walking down the nesting.
 * readApiResponse passes resultData to readKycResult, which passes ocrResult to readOcrResult,
 * whose result goes to readIdCardInfo, which in turn hands confidence and extend_address_th to
 * readConfidence and readExtendedAddress. Every key is read in its own try block with an empty
 * catch, so a missing or mismatched key leaves only that field at its earlier value and the rest
 * still parse. The methods write into the objects they are given and return nothing;
 * readApiResponse also copies the result code and message into the shared KycSettings.
 */
package th.co.bribeza.kyc_lib.response

import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.KycSettings

object KycJsonParser {

    /**
     * Mutates confidence in place. With an empty JSON object every getString throws and all fields
     * stay as they were.
     */
    @JvmStatic
    fun readConfidence(confidence: KycSessionData, jsonobj: JSONObject) {
        try {
            confidence.sessionId = jsonobj.getString("card_number")
        } catch (e: Exception) {
        }
        try {
            confidence.requestId = jsonobj.getString("laser_number")
        } catch (e: Exception) {
        }
        try {
            confidence.idCardNumber = jsonobj.getString("date_of_birth_th")
        } catch (e: Exception) {
        }
        try {
            confidence.fullName = jsonobj.getString("id_number")
        } catch (e: Exception) {
        }
        try {
            confidence.birthDate = jsonobj.getString("date_of_issue_th")
        } catch (e: Exception) {
        }
        try {
            confidence.address = jsonobj.getString("date_of_birth_en")
        } catch (e: Exception) {
        }
        try {
            confidence.phoneNumber = jsonobj.getString("serial_number")
        } catch (e: Exception) {
        }

        try {
            confidence.email = jsonobj.getString("name_th")
        } catch (e: Exception) {
        }
        try {
            confidence.photoPath = jsonobj.getString("religion_th")
        } catch (e: Exception) {
        }
        try {
            confidence.faceImagePath = jsonobj.getString("date_of_expiry_th")
        } catch (e: Exception) {
        }
        try {
            confidence.bankName = jsonobj.getString("portrait")
        } catch (e: Exception) {
        }
        try {
            confidence.accountNumber = jsonobj.getString("address_th")
        } catch (e: Exception) {
        }
        try {
            confidence.occupation = jsonobj.getString("date_of_issue_en")
        } catch (e: Exception) {
        }
        try {
            confidence.nationality = jsonobj.getString("first_name_en")
        } catch (e: Exception) {
        }
        try {
            confidence.countryCode = jsonobj.getString("last_name_en")
        } catch (e: Exception) {
        }
        try {
            confidence.status = jsonobj.getString("date_of_expiry_en")
        } catch (e: Exception) {
        }
    }

    /**
     * Same per-key pattern as readConfidence, applied to the nested address object.
     */
    @JvmStatic
    fun readExtendedAddress(extendedAddress: KycCardData, jsonobj: JSONObject) {
        try {
            extendedAddress.documentType = jsonobj.getString("zipCode")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.documentNumber = jsonobj.getString("address")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.issueDate = jsonobj.getString("province")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.expiryDate = jsonobj.getString("address1")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.issuingOffice = jsonobj.getString("district")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.name = jsonobj.getString("fullAddress")
        } catch (e: Exception) {
        }
        try {
            extendedAddress.photoPath = jsonobj.getString("subDistrict")
        } catch (e: Exception) {
        }
    }

    /**
     * Top-level entry point for a response: resultCode goes into apiResponse.name, resultMessage
     * into apiResponse.code, and the object under resultData fills apiResponse.info.
     */
    @JvmStatic
    fun readApiResponse(apiResponse: KycPayloadData, jsonobj: JSONObject) {
        try {
            apiResponse.name = jsonobj.getString("resultCode")
            // KycSettings keeps its previous value unless the new one is non-empty and not the
            // text "null", which is what getString returns for a JSON null. For example,
            // {"resultCode": null} sets apiResponse.name to "null" but leaves
            // KycSettings.resultCode untouched.
            if (apiResponse.name != "" && !apiResponse.name.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                // This writes shared global state, so later reads of KycSettings see the last
                // accepted code from whichever call parsed it.
                KycSettings.resultCode = apiResponse.name
            }
        } catch (e: Exception) {
        }
        try {
            apiResponse.code = jsonobj.getString("resultMessage")
            if (apiResponse.code != "" && !apiResponse.code.equals("null", ignoreCase = true)) {
                KycSettings.resultMessage = apiResponse.code
            }
        } catch (e: Exception) {
        }
        try {
            // If resultData is absent or not an object, getJSONObject throws, the catch swallows
            // the error, and apiResponse.info keeps its current contents.
            val resultDataJson = jsonobj.getJSONObject("resultData")
            readKycResult(apiResponse.info, resultDataJson)

        } catch (e: Exception) {
        }
    }

    /**
     * Reads the flat card fields from the object under ocrResult.result. These keys are
     * snake_case, while the address keys read by readExtendedAddress are camelCase.
     */
    @JvmStatic
    fun readIdCardInfo(idCardInfo: IdCardInfo, jsonobj: JSONObject) {

        try {
            idCardInfo.cardNumber = jsonobj.getString("card_number")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.laserNumber = jsonobj.getString("laser_number")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.dateOfBirthTh = jsonobj.getString("date_of_birth_th")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.idNumber = jsonobj.getString("id_number")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.dateOfIssueTh = jsonobj.getString("date_of_issue_th")
        } catch (e: Exception) {
        }

        try {
            idCardInfo.dateOfBirthEn = jsonobj.getString("date_of_birth_en")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.serialNumber = jsonobj.getString("serial_number")
        } catch (e: Exception) {
        }

        try {
            idCardInfo.nameTh = jsonobj.getString("name_th")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.religionTh = jsonobj.getString("religion_th")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.dateOfExpiryTh = jsonobj.getString("date_of_expiry_th")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.portrait = jsonobj.getString("portrait")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.addressTh = jsonobj.getString("address_th")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.dateOfIssueEn = jsonobj.getString("date_of_issue_en")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.firstNameEn = jsonobj.getString("first_name_en")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.lastNameEn = jsonobj.getString("last_name_en")
        } catch (e: Exception) {
        }
        try {
            idCardInfo.dateOfExpiryEn = jsonobj.getString("date_of_expiry_en")
        } catch (e: Exception) {
        }

        // Nested objects are read last and into the existing confidence and extendedAddress
        // instances, so their IdCardInfo defaults stay in place when the keys are missing.
        try {
            val confidenceJson = jsonobj.getJSONObject("confidence")
            readConfidence(idCardInfo.confidence, confidenceJson)

        } catch (e: Exception) {
        }
        try {
            val extendAddressjson = jsonobj.getJSONObject("extend_address_th")
            readExtendedAddress(idCardInfo.extendedAddress, extendAddressjson)
        } catch (e: Exception) {
        }
    }

    /**
     * Only the "result" object is read; any other keys under ocrResult are ignored.
     */
    @JvmStatic
    fun readOcrResult(ocrResult: OcrResult, jsonobj: JSONObject) {
        try {
            val resultJson = jsonobj.getJSONObject("result")
            readIdCardInfo(ocrResult.idCardInfo, resultJson)
        } catch (e: Exception) {
        }

    }

    /**
     * The three blocks write separate fields, so their order does not change the outcome.
     */
    @JvmStatic
    fun readKycResult(kycResult: KycResult, jsonobj: JSONObject) {

        try {
            kycResult.profileId = jsonobj.getString("profileId")
        } catch (e: Exception) {
        }

        try {
            kycResult.transactionId = jsonobj.getString("transactionId")
        } catch (e: Exception) {
        }
        try {
            val orcResultjson = jsonobj.getJSONObject("ocrResult")
            readOcrResult(kycResult.ocrResult, orcResultjson)
        } catch (e: Exception) {
        }

    }
}
