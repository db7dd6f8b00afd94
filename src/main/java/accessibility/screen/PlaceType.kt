package accessibility.screen

/** What kind of place an address names, as AddressParser.classifyPlace reads it. */
enum class PlaceType { NONE, AIRPORT, MALL, RAILWAY_STATION }
