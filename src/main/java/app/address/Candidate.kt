/*
 * Holds one scored settlement match with its tariff city and alias.
 */
package app.address

data class Candidate(val settlementId: Long, val settlement: String, val tariffCity: String, val alias: String, val score: Int)
