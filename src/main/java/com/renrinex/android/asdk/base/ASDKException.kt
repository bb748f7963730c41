package com.renrinex.android.asdk.base

/**
 * The SDK's own error. fillErrorInfo records no stack for one without a cause.
 */
open class ASDKException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
