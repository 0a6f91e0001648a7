package com.melvetix.safety.services

// Upper-cases the first character, leaving the rest unchanged
private fun String.capitalize(): String = if (isEmpty()) this else "${this[0].uppercase()}${substring(1)}"
