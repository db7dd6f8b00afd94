package app.pricing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.ProfileActivity

/**
 * Выполняет загрузку данных профиля в фоновом потоке ([Dispatchers.IO]) и возвращает её результат.
 */
class ProfileRouteCoroutine(private val act: ProfileActivity) {
    /**
     * Loading runs on the IO pool, and the caller resumes with its result.
     */
    suspend fun fetch(): Any? = withContext(Dispatchers.IO) {
        profileLoader(act)
    }
}
