package app.address

import app.pricing.CityRegistry
import app.pricing.OfflinePickupResolution
import app.pricing2.RideUtils
import java.util.Locale

/**
 * Resolves an order's pickup address offline. The address is looked up in the address pack of the
 * confirmed city; when its text fits several places, the one whose straight-line distance from the
 * driver agrees with the pickup distance on the order card wins, if it wins clearly.
 */
internal object PickupResolver {
    fun resolve(
        request: Request,
        settings: OfflinePickupResolution = RideUtils.loadPolicy().offlinePickupResolution,
    ): PickupResult {
        if (!settings.enabled) return PickupResult.NotApplicable("disabled")
        val pickupKm = request.pickupKm
        if (!pickupKm.isFinite() || pickupKm < settings.minPickupKm || pickupKm > settings.maxPickupKm) {
            return PickupResult.NotApplicable("pickup_distance_out_of_range")
        }
        // The order's own anchor wins over the driver's fix.
        val anchor = request.pickupAnchor
            ?: request.driverGps?.let { DistanceAnchor(it.lat, it.lon, it.ageSec * 1000L, it.accuracyM.toFloat(), "driver_gps") }
            ?: return PickupResult.NotApplicable("no_driver_gps")
        if (!AddressLookup.isValidCoordinate(anchor.lat, anchor.lon)) return PickupResult.NotApplicable("driver_gps_invalid")
        if (anchor.ageMs > settings.maxGpsAgeSec * 1000L) return PickupResult.NotApplicable("driver_gps_stale")
        if (anchor.accuracyM > settings.maxGpsAccuracyM) return PickupResult.NotApplicable("driver_gps_inaccurate")

        val country = CityRegistry.getCountryCode(request.confirmedTariffCity).uppercase(Locale.ROOT)
        val spec = AddressPacks.findBestPack(request.confirmedSettlement, request.confirmedTariffCity, country, anchor.lat, anchor.lon)
            ?: return PickupResult.NotApplicable("no_pack")
        val pack = AddressPacks.openPack(spec) ?: return PickupResult.NotApplicable("pack_not_installed")
        val all = AddressLookup.findStreetCandidates(pack.database, request, anchor)
        if (all.isEmpty()) return PickupResult.NotApplicable("address_not_found")
        val pickupSettlements = AddressNormalizer.matchCandidates(request.originAddress, spec.settlementNames)
        val candidates = AddressLookup.mergeNearby(AddressLookup.filterCandidates(all, pickupSettlements, request).ifEmpty { all })
        val places = candidates.map { it.logicalId }.distinct().size
        if (places > settings.maxCandidates) return PickupResult.Blocked("too_many_candidates", places)

        val measured = candidates.map {
            MeasuredCandidate(it.id, it.logicalId, CityRegistry.haversineKm(anchor.lat, anchor.lon, it.latitude, it.longitude), it.exactHouse)
        }
        val config = Config(
            settings.pickupRadiusMultiplier, settings.pickupRadiusAccuracyMultiplier, settings.pickupRadiusMinKm,
            settings.baseToleranceKm, settings.pickupToleranceRatio, settings.minWinnerGapKm, settings.winnerGapRatio,
        )
        val decision = decide(measured, pickupKm, anchor.accuracyM.toDouble(), config)
        val winner = decision.winner ?: return PickupResult.Blocked(decision.reason, decision.plausibleCount)
        val chosen = candidates.first { it.id == winner.id }
        val settlement = AddressLookup.pickSettlement(chosen, pickupSettlements, request)
        return PickupResult.Resolved(
            AddressLookup.buildResult(chosen, winner.straightDistanceKm, decision.plausibleCount, decision.reason, settlement, pack),
        )
    }

    /**
     * A place is plausible when its straight-line distance from the driver lies inside the allowed
     * radius (the pickup distance times the radius multiplier, widened by the fix's accuracy, at
     * least the minimum radius) and falls short of the pickup distance by no more than the
     * tolerance (the base plus a share of the pickup distance). Each place counts once, by its
     * point nearest the driver. One plausible place wins; of several, the one nearest the pickup
     * distance wins only when the next is further off by the winner gap (at least the minimum gap,
     * or a share of the pickup distance).
     */
    fun decide(candidates: List<MeasuredCandidate>, pickupKm: Double, accuracyM: Double, config: Config): Decision {
        val allowedKm = maxOf(config.minimumRadiusKm, pickupKm * config.radiusMultiplier + accuracyM / 1000.0 * config.accuracyMultiplier)
        val toleranceKm = config.baseToleranceKm + pickupKm * config.pickupToleranceRatio
        val plausible = candidates
            .filter { it.straightDistanceKm <= allowedKm && pickupKm - it.straightDistanceKm <= toleranceKm }
            .groupBy { it.logicalId }
            .map { (_, points) -> points.minBy { it.straightDistanceKm } }
            .sortedBy { Math.abs(it.straightDistanceKm - pickupKm) }
        return when {
            plausible.isEmpty() -> Decision(null, "no_plausible_candidate", allowedKm, 0)
            plausible.size == 1 -> Decision(plausible[0], "single_plausible_candidate", allowedKm, 1)
            else -> {
                val gapKm = Math.abs(plausible[1].straightDistanceKm - pickupKm) - Math.abs(plausible[0].straightDistanceKm - pickupKm)
                if (gapKm >= maxOf(config.minWinnerGapKm, pickupKm * config.winnerGapRatio)) {
                    Decision(plausible[0], "distance_winner", allowedKm, plausible.size)
                } else {
                    Decision(null, "ambiguous_candidates", allowedKm, plausible.size)
                }
            }
        }
    }
}
