package dev.belvovik.mobile.network

/** A non-2xx answer from the server: [message] is the server's error text. */
class ApiError(message: String, val statusCode: Int) : Exception(message)
