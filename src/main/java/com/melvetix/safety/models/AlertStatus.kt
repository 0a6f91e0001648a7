/*
 * Names seven states an alert can hold; nothing here restricts transitions between them.
 */
package com.melvetix.safety.models

enum class AlertStatus {
    CREATED,
    SENT,
    ACCEPTED,
    REJECTED,
    IN_PROGRESS,
    RESOLVED,
    CANCELLED
}
