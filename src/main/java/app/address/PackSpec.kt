package app.address

/** The pack description lives in AddressPacks; this name is kept for the callers that import it. */
internal typealias PackSpec = AddressPacks.PackSpec
