package com.example.mahadev.model

/** A phone number that can be ticked in a list. */
data class Contact(val phoneNumber: String, var isSelected: Boolean)
