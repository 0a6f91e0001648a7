package com.melvetix.safety.models

// PlanType enum for subscription plans
enum class PlanType {
    /**
     * An exhaustive when over PlanType needs a branch for each constant.
     */
    SAFEGUARD_PRO,
    SAFEGUARD_PRO_PLUS
}
