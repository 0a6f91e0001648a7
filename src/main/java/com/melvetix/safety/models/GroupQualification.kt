/*
 * Enumerates seven qualifications a contact's group can have: medical, legal, security or
 * immediate.
 */
package com.melvetix.safety.models

enum class GroupQualification {
    GENERAL_MEDICINE,
    SPECIALIST,
    DETAINED,
    GENERAL_SOLICITOR,
    SECURITY_GUARD,
    SECURITY_COMPANY,
    IMMEDIATE_CONTACT
}
