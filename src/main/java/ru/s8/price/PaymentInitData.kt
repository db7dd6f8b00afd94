package ru.s8.price

/** A created payment: the page where the user pays. */
data class PaymentInitData(val paymentUrl: String)
