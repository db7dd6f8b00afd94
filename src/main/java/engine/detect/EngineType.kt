package engine.detect

/** The engine an app is built with, as [EngineDetector] reads it from a map's "type". */
enum class EngineType {
    KOTLIN, UNITY, FLUTTER, UNREAL_ENGINE, GODOT, REACT_NATIVE;

    /** The value of "type" that names this engine. */
    fun key(): String = name.lowercase()
}
