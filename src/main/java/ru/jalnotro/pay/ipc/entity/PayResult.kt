/*
 * Packs a payment outcome into an Android Parcel and back, with field names fixed for Gson JSON;
 * only sdkOrderId is required.
 */
package ru.jalnotro.pay.ipc.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PayResult(
	@SerializedName("sdkOrderId") val sdkOrderId: String,
	@SerializedName("sessionId") val sessionId: String?,
	@SerializedName("paymentId") val paymentId: String?,
	@SerializedName("code") val code: Int
) : Parcelable {
	/**
	 * Reads in writeToParcel's order; a null sdkOrderId read back becomes an empty string, because
	 * the property cannot hold null.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString() ?: "",
		parcel.readString(),
		parcel.readString(),
		parcel.readInt()
	)
	
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(sdkOrderId)
		parcel.writeString(sessionId)
		parcel.writeString(paymentId)
		parcel.writeInt(code)
	}
	
	override fun describeContents() = 0
	
	companion object CREATOR : Parcelable.Creator<PayResult> {
		override fun createFromParcel(parcel: Parcel) = PayResult(parcel)
		override fun newArray(size: Int) = arrayOfNulls<PayResult?>(size)
	}
}
