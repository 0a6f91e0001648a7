/*
 * Enumerates four states a response can hold, from PENDING to ARRIVED.
 */
package com.melvetix.safety.models

enum class ResponseStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    ARRIVED
}
