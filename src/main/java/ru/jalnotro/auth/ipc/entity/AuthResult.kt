/*
 * Packs an auth outcome (optional AuthData, numeric code, optional message) into an Android Parcel
 * and back, and names its fields for Gson JSON.
 */
package ru.jalnotro.auth.ipc.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AuthResult(
	@SerializedName("authData") val authData: AuthData?,
	@SerializedName("code") val code: Int,
	@SerializedName("message") val message: String?
) : Parcelable {
	/**
	 * Reads fields in the same order writeToParcel writes them, so changing one side alone
	 * corrupts every later field.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readParcelable(AuthData::class.java.classLoader),
		parcel.readInt(),
		parcel.readString(),
	) {
	}
	
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(authData, flags)
		parcel.writeInt(code)
		parcel.writeString(message)
	}
	
	override fun describeContents() = 0
	
	companion object CREATOR : Parcelable.Creator<AuthResult> {
		override fun createFromParcel(parcel: Parcel) = AuthResult(parcel)
		override fun newArray(size: Int) = arrayOfNulls<AuthResult?>(size)
	}
}
