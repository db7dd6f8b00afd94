/*
 * Picks an engine type by matching a map's "type" string against each EngineType key. A null map,
 * a missing key or an unknown key falls back to KOTLIN.
 */
package engine.detect

class EngineDetector private constructor(val engine: EngineType) {
    
    companion object {
        fun fromMap(map: Map<*, *>?): EngineDetector {
            // The as? cast gives null for a non-String value, which then takes the else branch.
            val engine = map?.get("type") as? String
            return EngineDetector(
                engine = when (engine) {
                    EngineType.KOTLIN.key() -> EngineType.KOTLIN
                    EngineType.UNITY.key() -> EngineType.UNITY
                    EngineType.FLUTTER.key() -> EngineType.FLUTTER
                    EngineType.UNREAL_ENGINE.key() -> EngineType.UNREAL_ENGINE
                    EngineType.GODOT.key() -> EngineType.GODOT
                    EngineType.REACT_NATIVE.key() -> EngineType.REACT_NATIVE
                    else -> EngineType.KOTLIN
                }
            )
        }
    }
}
