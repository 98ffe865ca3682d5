package com.velvovik.mediation

/**
 * Exception for a missing ID in configuration.
 *
 * @param key name of required ID in configuration.
 */
class MissingIdException(key: String) : Exception("ID not found with key $key")
