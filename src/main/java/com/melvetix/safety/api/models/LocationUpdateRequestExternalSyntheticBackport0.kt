package com.melvetix.safety.api.models

/* synthetic */ class LocationUpdateRequestExternalSyntheticBackport0 {
}
