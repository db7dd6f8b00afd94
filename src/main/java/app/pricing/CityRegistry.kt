/*
 * Keeps a built-in table of cities, each with a display name, slug, country, currency, centre
 * coordinates and a detection radius, and answers lookups by position or by exact name. A JSON
 * array delivered remotely can override fields of built-in cities or add new ones. parseCities
 * builds the override map and the extra list, then publishes both through volatile fields. Every
 * lookup goes through loadCities, which rebuilds the merged list from whatever those fields hold
 * at that moment, so until a parse succeeds lookups see only the built-in table. findNearest uses
 * haversineKm to pick the closest city whose radius contains a point, and the name helpers fall
 * back to Russian defaults for unknown names.
 */
package app.pricing

import android.util.Log
import org.json.JSONArray
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Built-in city coordinates for location-based auto-detect
object CityRegistry {
    // Overrides of built-in cities from the remote city_registry, keyed by city name
    @Volatile
    var cityOverrides: Map<String, CityEntry> = emptyMap()
    /**
     * Remote cities whose names are not in the built-in table. Only parseCities writes this field,
     * and it replaces the whole list each time. Volatile, so a list published by a parsing thread
     * is visible to threads calling loadCities.
     */
    @Volatile
    private var extraCities: List<CityEntry> = emptyList()

    /**
     * Maps display names to slug-style strings. Most keys are built-in city names, and their
     * values equal that entry's slug; for example the key "Московская область" gives "moscow", as
     * does its built-in entry. The key "Новочеркасск" has no built-in entry in the table below.
     */
    val cityAliases: Map<String, String> =
        mapOf("Нижний Новгород" to "nizhnynovgorod",
            "Ростов-на-Дону" to "rostovondon",
            "Тюмень" to "tumen",
            "Пятигорск" to "pjatygorsk",
            "Ессентуки" to "essentuky",
            "Минеральные Воды" to "myneralnyevody",
            "Ейск" to "yesk",
            "Махачкала" to "makhachkala",
            "Улан-Удэ" to "ulanude",
            "Набережные Челны" to "naberezhnyechelny",
            "Йошкар-Ола" to "yoshkarola",
            "Волжский" to "volzhskiy",
            "Московская область" to "moscow",
            "Ленинградская область" to "spb",
            "Нижневартовск" to "nizhnevartovsk",
            "Тольятти" to "togliatti",
            "Петропавловск-Камчатский" to "petropavlovskkamchatskiy",
            "Южно-Сахалинск" to "yuzhnosakhalinsk",
            "Сосновый Бор" to "sosnoviy_bor",
            "Комсомольск-на-Амуре" to "komsomolsk-na-amure",
            "Старый Оскол" to "staryyoskol",
            "Нижнекамск" to "nizhnekamsk",
            "Новочеркасск" to "novocherkassk",
            "Братск" to "bratsk",
            "Петропавловск" to "petropavlovsk")
    // Cyrillic to Latin transliteration table
    val translitTable: Map<Char, String> =
        mapOf('а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e", 'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya")
    /**
     * Positional arguments follow the order used when parseCities builds an override: name, slug,
     * country, country code, currency symbol, currency code, latitude, longitude, radius in km,
     * picker flag and tariff referral. Entries that omit the last two use CityEntry's defaults.
     * Circles may overlap, and several entries may share a slug and centre. Examples are "Москва"
     * (30 km) and "Московская область" (50 km), or the identical "Глебовское" and "Глебовка".
     * findNearest then breaks ties by list order, so the earlier entry wins at equal distance.
     * Hidden entries with a referral name their parent city.
     */
    private val cities: List<CityEntry> =
        listOf(CityEntry("Москва", "moscow", "Россия", "ru", "₽", "RUB", 55.7558, 37.6173, 30.0),
            CityEntry("Московская область", "moscow", "Россия", "ru", "₽", "RUB", 55.7558, 37.6173, 50.0, false, "Москва"),
            CityEntry("Санкт-Петербург", "spb", "Россия", "ru", "₽", "RUB", 59.9343, 30.3351, 25.0),
            CityEntry("Ленинградская область", "spb", "Россия", "ru", "₽", "RUB", 59.9343, 30.3351, 50.0, false, "Санкт-Петербург"),
            CityEntry("Новосибирск", "novosibirsk", "Россия", "ru", "₽", "RUB", 55.0084, 82.9357, 25.0),
            CityEntry("Екатеринбург", "ekb", "Россия", "ru", "₽", "RUB", 56.8389, 60.6057, 25.0),
            CityEntry("Казань", "kazan", "Россия", "ru", "₽", "RUB", 55.8304, 49.0661, 20.0),
            CityEntry("Нижний Новгород", "nizhnynovgorod", "Россия", "ru", "₽", "RUB", 56.3269, 44.0059, 20.0),
            CityEntry("Челябинск", "chelyabinsk", "Россия", "ru", "₽", "RUB", 55.1644, 61.4368, 20.0),
            CityEntry("Самара", "samara", "Россия", "ru", "₽", "RUB", 53.1959, 50.1002, 20.0),
            CityEntry("Омск", "omsk", "Россия", "ru", "₽", "RUB", 54.9885, 73.3242, 20.0),
            CityEntry("Ростов-на-Дону", "rostovondon", "Россия", "ru", "₽", "RUB", 47.2357, 39.7015, 20.0),
            CityEntry("Уфа", "ufa", "Россия", "ru", "₽", "RUB", 54.7388, 55.9721, 20.0),
            CityEntry("Волгоград", "volgograd", "Россия", "ru", "₽", "RUB", 48.7080, 44.5133, 20.0),
            CityEntry("Пермь", "perm", "Россия", "ru", "₽", "RUB", 58.0105, 56.2502, 20.0),
            CityEntry("Воронеж", "voronezh", "Россия", "ru", "₽", "RUB", 51.6720, 39.1843, 20.0),
            CityEntry("Красноярск", "krasnoyarsk", "Россия", "ru", "₽", "RUB", 56.0153, 92.8932, 25.0),
            CityEntry("Саратов", "saratov", "Россия", "ru", "₽", "RUB", 51.5924, 45.9658, 20.0),
            CityEntry("Краснодар", "krasnodar", "Россия", "ru", "₽", "RUB", 45.0355, 38.9753, 20.0),
            CityEntry("Тольятти", "togliatti", "Россия", "ru", "₽", "RUB", 53.5078, 49.4204, 15.0),
            CityEntry("Ижевск", "izhevsk", "Россия", "ru", "₽", "RUB", 56.8498, 53.2045, 15.0),
            CityEntry("Барнаул", "barnaul", "Россия", "ru", "₽", "RUB", 53.3481, 83.7798, 15.0),
            CityEntry("Ульяновск", "ulianovsk", "Россия", "ru", "₽", "RUB", 54.3141, 48.2903, 15.0),
            CityEntry("Иркутск", "irkutsk", "Россия", "ru", "₽", "RUB", 52.2870, 104.6690, 15.0),
            CityEntry("Хабаровск", "khabarovsk", "Россия", "ru", "₽", "RUB", 48.4827, 135.0838, 20.0),
            CityEntry("Ярославль", "yaroslavl", "Россия", "ru", "₽", "RUB", 57.6261, 39.8926, 15.0),
            CityEntry("Владивосток", "vladivostok", "Россия", "ru", "₽", "RUB", 43.1155, 131.8855, 20.0),
            CityEntry("Махачкала", "makhachkala", "Россия", "ru", "₽", "RUB", 42.9830, 47.3438, 15.0),
            CityEntry("Томск", "tomsk", "Россия", "ru", "₽", "RUB", 56.4847, 84.9480, 15.0),
            CityEntry("Оренбург", "orenburg", "Россия", "ru", "₽", "RUB", 51.7727, 55.0979, 15.0),
            CityEntry("Кемерово", "kemerovo", "Россия", "ru", "₽", "RUB", 55.3559, 86.0878, 15.0),
            CityEntry("Новокузнецк", "novokuznetsk", "Россия", "ru", "₽", "RUB", 53.7596, 87.6224, 15.0),
            CityEntry("Рязань", "ryazan", "Россия", "ru", "₽", "RUB", 54.6269, 39.6916, 15.0),
            CityEntry("Астрахань", "astrakhan", "Россия", "ru", "₽", "RUB", 46.3083, 48.0359, 15.0),
            CityEntry("Набережные Челны", "naberezhnyechelny", "Россия", "ru", "₽", "RUB", 55.7156, 52.3968, 15.0),
            CityEntry("Пенза", "penza", "Россия", "ru", "₽", "RUB", 53.1945, 45.0195, 15.0),
            CityEntry("Липецк", "lipetsk", "Россия", "ru", "₽", "RUB", 52.6031, 39.5713, 15.0),
            CityEntry("Тула", "tula", "Россия", "ru", "₽", "RUB", 54.1938, 37.6169, 15.0),
            CityEntry("Киров", "kirov", "Россия", "ru", "₽", "RUB", 58.5965, 49.6601, 15.0),
            CityEntry("Чебоксары", "cheboksary", "Россия", "ru", "₽", "RUB", 56.1322, 47.2455, 15.0),
            CityEntry("Калининград", "kaliningrad", "Россия", "ru", "₽", "RUB", 54.7104, 20.4522, 15.0),
            CityEntry("Брянск", "bryansk", "Россия", "ru", "₽", "RUB", 53.2435, 34.3637, 15.0),
            CityEntry("Курск", "kursk", "Россия", "ru", "₽", "RUB", 51.7253, 36.1890, 15.0),
            CityEntry("Иваново", "ivanovo", "Россия", "ru", "₽", "RUB", 56.9972, 40.9714, 15.0),
            CityEntry("Магнитогорск", "magnitogorsk", "Россия", "ru", "₽", "RUB", 53.4187, 59.0473, 10.0),
            CityEntry("Улан-Удэ", "ulanude", "Россия", "ru", "₽", "RUB", 51.8335, 107.5840, 15.0),
            CityEntry("Тверь", "tver", "Россия", "ru", "₽", "RUB", 56.8587, 35.9175, 15.0),
            CityEntry("Ставрополь", "stavropol", "Россия", "ru", "₽", "RUB", 45.0428, 41.9734, 15.0),
            CityEntry("Белгород", "belgorod", "Россия", "ru", "₽", "RUB", 50.5956, 36.5873, 15.0),
            CityEntry("Сочи", "sochi", "Россия", "ru", "₽", "RUB", 43.6028, 39.7342, 15.0),
            CityEntry("Архангельск", "arkhangelsk", "Россия", "ru", "₽", "RUB", 64.5394, 40.5169, 15.0),
            CityEntry("Владимир", "vladimir", "Россия", "ru", "₽", "RUB", 56.1290, 40.4065, 15.0),
            CityEntry("Калуга", "kaluga", "Россия", "ru", "₽", "RUB", 54.5138, 36.2613, 15.0),
            CityEntry("Смоленск", "smolensk", "Россия", "ru", "₽", "RUB", 54.7826, 32.0403, 15.0),
            CityEntry("Чита", "chita", "Россия", "ru", "₽", "RUB", 52.0347, 113.4990, 15.0),
            CityEntry("Саранск", "saransk", "Россия", "ru", "₽", "RUB", 54.1838, 45.1749, 15.0),
            CityEntry("Волжский", "volzhskiy", "Россия", "ru", "₽", "RUB", 48.7863, 44.7765, 10.0),
            CityEntry("Сургут", "surgut", "Россия", "ru", "₽", "RUB", 61.2540, 73.3962, 15.0),
            CityEntry("Вологда", "vologda", "Россия", "ru", "₽", "RUB", 59.2242, 39.8837, 15.0),
            CityEntry("Владикавказ", "vladikavkaz", "Россия", "ru", "₽", "RUB", 43.0244, 44.6825, 15.0),
            CityEntry("Нижневартовск", "nizhnevartovsk", "Россия", "ru", "₽", "RUB", 60.9374, 76.5763, 10.0),
            CityEntry("Йошкар-Ола", "yoshkarola", "Россия", "ru", "₽", "RUB", 56.6343, 47.8999, 10.0),
            CityEntry("Тамбов", "tambov", "Россия", "ru", "₽", "RUB", 52.7216, 41.4523, 15.0),
            CityEntry("Кострома", "kostroma", "Россия", "ru", "₽", "RUB", 57.7679, 40.9270, 15.0),
            CityEntry("Петрозаводск", "petrozavodsk", "Россия", "ru", "₽", "RUB", 61.7877, 34.3625, 15.0),
            CityEntry("Сыктывкар", "syktyvkar", "Россия", "ru", "₽", "RUB", 61.6687, 50.8296, 15.0),
            CityEntry("Нальчик", "nalchik", "Россия", "ru", "₽", "RUB", 43.4867, 43.6121, 15.0),
            CityEntry("Майкоп", "maikop", "Россия", "ru", "₽", "RUB", 44.6098, 40.1006, 15.0),
            CityEntry("Тюмень", "tumen", "Россия", "ru", "₽", "RUB", 57.1613, 65.5250, 20.0),
            CityEntry("Мурманск", "murmansk", "Россия", "ru", "₽", "RUB", 68.9585, 33.0925, 15.0),
            CityEntry("Орёл", "orel", "Россия", "ru", "₽", "RUB", 53.0077, 36.0879, 15.0),
            CityEntry("Курган", "kurgan", "Россия", "ru", "₽", "RUB", 55.4413, 65.3287, 15.0),
            CityEntry("Магадан", "magadan", "Россия", "ru", "₽", "RUB", 59.5629, 150.8033, 10.0),
            CityEntry("Якутск", "yakutsk", "Россия", "ru", "₽", "RUB", 62.0354, 129.7319, 15.0),
            CityEntry("Петропавловск-Камчатский", "petropavlovskkamchatskiy", "Россия", "ru", "₽", "RUB", 53.0142, 158.6460, 15.0),
            CityEntry("Южно-Сахалинск", "yuzhnosakhalinsk", "Россия", "ru", "₽", "RUB", 46.9591, 142.7311, 15.0),
            // ── Подмосковье ──
            CityEntry("Дмитров", "dmitrov", "Россия", "ru", "₽", "RUB", 56.3430, 37.5210, 8.0),
            CityEntry("Подольск", "podolsk", "Россия", "ru", "₽", "RUB", 55.4322, 37.5568, 10.0),
            CityEntry("Химки", "khimki", "Россия", "ru", "₽", "RUB", 55.8956, 37.4397, 8.0, tariffReferral = "Москва"),
            CityEntry("Мытищи", "mytishchi", "Россия", "ru", "₽", "RUB", 55.9131, 37.7317, 8.0),
            CityEntry("Люберцы", "lyubertsy", "Россия", "ru", "₽", "RUB", 55.6902, 37.8937, 8.0, tariffReferral = "Москва"),
            CityEntry("Электросталь", "elektrostal", "Россия", "ru", "₽", "RUB", 55.7746, 38.4368, 8.0, tariffReferral = "Москва"),
            CityEntry("Одинцово", "odintsovo", "Россия", "ru", "₽", "RUB", 55.6720, 37.2793, 8.0, tariffReferral = "Москва"),
            CityEntry("Балашиха", "balashikha", "Россия", "ru", "₽", "RUB", 55.7986, 37.9693, 10.0, tariffReferral = "Москва"),
            CityEntry("Королёв", "korolev", "Россия", "ru", "₽", "RUB", 55.9225, 37.8295, 8.0),
            CityEntry("Домодедово", "domodedovo", "Россия", "ru", "₽", "RUB", 55.4384, 37.7675, 8.0),
            CityEntry("Жуковский", "zhukovsky", "Россия", "ru", "₽", "RUB", 55.5939, 38.0647, 8.0, tariffReferral = "Москва"),
            CityEntry("Реутов", "reutov", "Россия", "ru", "₽", "RUB", 55.7589, 37.8601, 5.0),
            CityEntry("Красногорск", "krasnogorsk", "Россия", "ru", "₽", "RUB", 55.8234, 37.3326, 8.0),
            CityEntry("Долгопрудный", "dolgoprudny", "Россия", "ru", "₽", "RUB", 55.9428, 37.5078, 6.0, tariffReferral = "Москва"),
            CityEntry("Ногинск", "noginsk", "Россия", "ru", "₽", "RUB", 55.8618, 38.4354, 8.0, tariffReferral = "Москва"),
            CityEntry("Щёлково", "shchelkovo", "Россия", "ru", "₽", "RUB", 55.9222, 37.9782, 8.0, tariffReferral = "Москва"),
            CityEntry("Серпухов", "serpukhov", "Россия", "ru", "₽", "RUB", 54.9283, 37.4573, 8.0),
            CityEntry("Коломна", "kolomna", "Россия", "ru", "₽", "RUB", 55.0921, 38.7683, 10.0),
            CityEntry("Видное", "vidnoe", "Россия", "ru", "₽", "RUB", 55.5529, 37.7191, 6.0),
            CityEntry("Пушкино", "pushkino", "Россия", "ru", "₽", "RUB", 56.0048, 37.8474, 8.0),
            // ── СПб ──
            CityEntry("Тосно", "tosno", "Россия", "ru", "₽", "RUB", 59.5445, 30.8847, 10.0),
            CityEntry("Выборг", "vyborg", "Россия", "ru", "₽", "RUB", 60.7122, 28.7302, 10.0),
            CityEntry("Гатчина", "gatchina", "Россия", "ru", "₽", "RUB", 59.5657, 30.1178, 8.0),
            CityEntry("Сосновый Бор", "sosnoviy_bor", "Россия", "ru", "₽", "RUB", 59.0927, 29.0947, 6.0),
            CityEntry("Кириши", "kirishi", "Россия", "ru", "₽", "RUB", 59.8606, 31.1344, 6.0),
            CityEntry("Всеволожск", "vsevolozhsk", "Россия", "ru", "₽", "RUB", 59.9972, 30.6363, 8.0),
            CityEntry("Мурино", "murino", "Россия", "ru", "₽", "RUB", 59.9958, 30.4972, 5.0, tariffReferral = "Санкт-Петербург"),
            CityEntry("Кудрово", "kudrovo", "Россия", "ru", "₽", "RUB", 59.9839, 30.4991, 5.0, tariffReferral = "Санкт-Петербург"),
            CityEntry("Шлиссельбург", "shlisselburg", "Россия", "ru", "₽", "RUB", 59.9452, 31.0223, 5.0),
            CityEntry("Никольское", "nikolskoe", "Россия", "ru", "₽", "RUB", 59.7366, 30.7920, 6.0),
            CityEntry("Приозёрск", "priozersk", "Россия", "ru", "₽", "RUB", 61.0332, 30.1090, 6.0),
            CityEntry("Сертолово", "sertolovo", "Россия", "ru", "₽", "RUB", 60.1513, 30.2177, 6.0),
            CityEntry("Волхов", "volkhov", "Россия", "ru", "₽", "RUB", 59.9108, 32.2383, 8.0),
            CityEntry("Кингисепп", "kingisepp", "Россия", "ru", "₽", "RUB", 59.3744, 28.6088, 6.0),
            CityEntry("Тихвин", "tikhvin", "Россия", "ru", "₽", "RUB", 59.5348, 33.5017, 8.0),
            CityEntry("Сланцы", "slantsy", "Россия", "ru", "₽", "RUB", 59.1158, 28.0973, 5.0),
            CityEntry("Луга", "luga", "Россия", "ru", "₽", "RUB", 58.7364, 29.7537, 8.0),
            CityEntry("Бокситогорск", "boksitogorsk", "Россия", "ru", "₽", "RUB", 59.4764, 33.8542, 5.0),
            CityEntry("Подпорожье", "podporozhye", "Россия", "ru", "₽", "RUB", 60.9027, 34.1531, 5.0),
            CityEntry("Лодейное Поле", "lodeynoyepole", "Россия", "ru", "₽", "RUB", 60.7227, 33.5361, 5.0),
            // ── Кубань / ЮФО ──
            CityEntry("Новороссийск", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.7239, 37.7689, 15.0),
            CityEntry("Абрау-Дюрсо", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.70355, 37.59765, 6.0, false, "Новороссийск"),
            CityEntry("Цемдолина", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.74552, 37.72719, 5.0, false, "Новороссийск"),
            CityEntry("Гайдук", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.78389, 37.69705, 5.0, false, "Новороссийск"),
            CityEntry("Мысхако", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.67072, 37.76213, 6.0, false, "Новороссийск"),
            CityEntry("Глебовское", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.71281, 37.64585, 5.0, false, "Новороссийск"),
            CityEntry("Глебовка", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.71281, 37.64585, 5.0, false, "Новороссийск"),
            CityEntry("Раевская", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.83321, 37.55466, 7.0, false, "Новороссийск"),
            CityEntry("Натухаевская", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.91223, 37.5673, 7.0, false, "Новороссийск"),
            CityEntry("Васильевка", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.73701, 37.67254, 4.0, false, "Новороссийск"),
            CityEntry("Семигорский", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.88639, 37.60225, 5.0, false, "Новороссийск"),
            CityEntry("Верхнебаканская", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.83954, 37.66058, 6.0, false, "Новороссийск"),
            CityEntry("Верхнебаканский", "novorossiysk", "Россия", "ru", "₽", "RUB", 44.83954, 37.66058, 6.0, false, "Новороссийск"),
            CityEntry("Варениковская", "anapa", "Россия", "ru", "₽", "RUB", 45.12117, 37.64098, 8.0, false, "Анапа"),
            CityEntry("Кабардинка", "gelendzhik", "Россия", "ru", "₽", "RUB", 44.64802, 37.94193, 6.0, false, "Геленджик"),
            CityEntry("Дивноморское", "gelendzhik", "Россия", "ru", "₽", "RUB", 44.50472, 38.13536, 6.0, false, "Геленджик"),
            CityEntry("Анапа", "anapa", "Россия", "ru", "₽", "RUB", 44.8935, 37.3229, 12.0),
            CityEntry("Геленджик", "gelendzhik", "Россия", "ru", "₽", "RUB", 44.5622, 38.0853, 10.0),
            CityEntry("Кисловодск", "kislovodsk", "Россия", "ru", "₽", "RUB", 43.9056, 42.7605, 10.0),
            CityEntry("Пятигорск", "pjatygorsk", "Россия", "ru", "₽", "RUB", 44.0479, 43.0609, 10.0),
            CityEntry("Ессентуки", "essentuky", "Россия", "ru", "₽", "RUB", 44.0402, 42.8953, 10.0),
            CityEntry("Минеральные Воды", "myneralnyevody", "Россия", "ru", "₽", "RUB", 44.2098, 43.1417, 10.0),
            CityEntry("Ейск", "yesk", "Россия", "ru", "₽", "RUB", 46.7115, 38.2772, 10.0),
            CityEntry("Туапсе", "tuapse", "Россия", "ru", "₽", "RUB", 44.1001, 39.0749, 8.0),
            CityEntry("Темрюк", "temryuk", "Россия", "ru", "₽", "RUB", 45.2721, 37.3786, 8.0),
            CityEntry("Горячий Ключ", "goryachiyklyuch", "Россия", "ru", "₽", "RUB", 44.6499, 39.1339, 8.0),
            CityEntry("Крымск", "krymsk", "Россия", "ru", "₽", "RUB", 44.9287, 37.9775, 8.0),
            CityEntry("Славянск-на-Кубани", "slavyanskna-kubani", "Россия", "ru", "₽", "RUB", 45.2530, 38.1061, 8.0),
            CityEntry("Невинномысск", "nevinnomyssk", "Россия", "ru", "₽", "RUB", 44.6287, 41.9513, 8.0),
            CityEntry("Железноводск", "zheleznovodsk", "Россия", "ru", "₽", "RUB", 44.1367, 43.0231, 6.0),
            CityEntry("Лермонтов", "lermontov", "Россия", "ru", "₽", "RUB", 44.0989, 42.9722, 5.0),
            // ── Татарстан / ПФО ──
            CityEntry("Нижнекамск", "nizhnekamsk", "Россия", "ru", "₽", "RUB", 55.6309, 51.8088, 10.0),
            CityEntry("Альметьевск", "almetevsk", "Россия", "ru", "₽", "RUB", 54.9046, 52.2961, 8.0),
            CityEntry("Зеленодольск", "zelenodolsk", "Россия", "ru", "₽", "RUB", 55.4898, 48.5122, 6.0),
            CityEntry("Чистополь", "chistopol", "Россия", "ru", "₽", "RUB", 55.3583, 50.6267, 6.0),
            CityEntry("Елабуга", "elabuga", "Россия", "ru", "₽", "RUB", 55.7693, 52.0619, 6.0),
            CityEntry("Бугульма", "bugulma", "Россия", "ru", "₽", "RUB", 54.5584, 53.0005, 6.0),
            CityEntry("Лениногорск", "leninogorsk", "Россия", "ru", "₽", "RUB", 54.5780, 52.2041, 6.0),
            CityEntry("Старый Оскол", "staryyoskol", "Россия", "ru", "₽", "RUB", 51.2886, 37.8379, 10.0),
            CityEntry("Губкин", "gubkin", "Россия", "ru", "₽", "RUB", 51.2666, 37.5069, 6.0),
            CityEntry("Алексин", "aleksin", "Россия", "ru", "₽", "RUB", 54.5023, 37.0413, 6.0),
            CityEntry("Новомосковск", "novomoskovsk", "Россия", "ru", "₽", "RUB", 54.0182, 38.2798, 8.0),
            CityEntry("Узловая", "uzlovaya", "Россия", "ru", "₽", "RUB", 53.9960, 38.1756, 5.0),
            CityEntry("Ефремов", "efremov", "Россия", "ru", "₽", "RUB", 53.1496, 38.0989, 6.0),
            CityEntry("Курчатов", "kurchatov", "Россия", "ru", "₽", "RUB", 51.6417, 35.6569, 5.0),
            CityEntry("Комсомольск-на-Амуре", "komsomolsk-na-amure", "Россия", "ru", "₽", "RUB", 50.5496, 136.9645, 10.0),
            CityEntry("Находка", "nakhodka", "Россия", "ru", "₽", "RUB", 42.8239, 132.9019, 8.0),
            CityEntry("Уссурийск", "ussuriysk", "Россия", "ru", "₽", "RUB", 43.8039, 131.9502, 8.0),
            CityEntry("Артём", "artem", "Россия", "ru", "₽", "RUB", 43.3598, 132.1590, 8.0),
            CityEntry("Братск", "bratsk", "Россия", "ru", "₽", "RUB", 56.1512, 101.6337, 10.0),
            CityEntry("Ангарск", "angarsk", "Россия", "ru", "₽", "RUB", 52.5465, 103.8865, 10.0),
            CityEntry("Усть-Илимск", "ust-ilimsk", "Россия", "ru", "₽", "RUB", 56.9965, 103.0498, 6.0),
            CityEntry("Норильск", "norilsk", "Россия", "ru", "₽", "RUB", 69.3494, 88.2010, 10.0),
            CityEntry("Ачинск", "achinsk", "Россия", "ru", "₽", "RUB", 56.2662, 90.4991, 6.0),
            CityEntry("Канск", "kansk", "Россия", "ru", "₽", "RUB", 56.2097, 95.7070, 6.0),
            CityEntry("Минусинск", "minusinsk", "Россия", "ru", "₽", "RUB", 53.7076, 91.6868, 5.0),
            CityEntry("Бийск", "biysk", "Россия", "ru", "₽", "RUB", 52.5369, 85.2071, 8.0),
            CityEntry("Рубцовск", "rubtsovsk", "Россия", "ru", "₽", "RUB", 51.5194, 81.1978, 6.0),
            CityEntry("Прокопьевск", "prokopyevsk", "Россия", "ru", "₽", "RUB", 53.8767, 86.7146, 6.0),
            CityEntry("Ленинск-Кузнецкий", "leninsk-kuznetskiy", "Россия", "ru", "₽", "RUB", 54.6461, 86.1625, 6.0),
            CityEntry("Междуреченск", "mezhdurechensk", "Россия", "ru", "₽", "RUB", 53.6925, 88.0542, 5.0),
            CityEntry("Осинники", "osinniki", "Россия", "ru", "₽", "RUB", 53.6112, 87.3372, 5.0),
            CityEntry("Юрга", "yurga", "Россия", "ru", "₽", "RUB", 54.7188, 84.8930, 6.0),
            CityEntry("Белово", "belovo", "Россия", "ru", "₽", "RUB", 54.4172, 86.2966, 6.0),
            CityEntry("Киселёвск", "kiselevsk", "Россия", "ru", "₽", "RUB", 53.9834, 86.6545, 5.0),
            CityEntry("Нерюнгри", "neryungri", "Россия", "ru", "₽", "RUB", 56.0596, 124.9092, 6.0),
            CityEntry("Анадырь", "anadyr", "Россия", "ru", "₽", "RUB", 64.7340, 177.5145, 5.0),
            CityEntry("Благовещенск", "blagoveshchensk", "Россия", "ru", "₽", "RUB", 50.2633, 127.5337, 10.0),
            CityEntry("Абакан", "abakan", "Россия", "ru", "₽", "RUB", 53.7156, 91.4294, 10.0),
            CityEntry("Череповец", "cherepovets", "Россия", "ru", "₽", "RUB", 59.1312, 37.8974, 12.0),
            CityEntry("Воркута", "vorkuta", "Россия", "ru", "₽", "RUB", 67.5077, 64.0365, 5.0),
            CityEntry("Северодвинск", "severodvinsk", "Россия", "ru", "₽", "RUB", 64.5625, 39.8137, 8.0),
            CityEntry("Новодвинск", "novodvinsk", "Россия", "ru", "₽", "RUB", 64.2066, 40.7984, 5.0),
            CityEntry("Котлас", "kotlas", "Россия", "ru", "₽", "RUB", 61.2559, 46.6125, 6.0),
            CityEntry("Северск", "seversk", "Россия", "ru", "₽", "RUB", 56.6055, 84.8678, 6.0),
            CityEntry("Дербент", "derbent", "Россия", "ru", "₽", "RUB", 42.0578, 48.2963, 8.0),
            CityEntry("Каспийск", "kaspiysk", "Россия", "ru", "₽", "RUB", 42.8798, 47.6383, 6.0),
            CityEntry("Хасавюрт", "khasavyurt", "Россия", "ru", "₽", "RUB", 43.2466, 46.5908, 8.0),
            CityEntry("Избербаш", "izberbash", "Россия", "ru", "₽", "RUB", 42.5742, 47.8713, 5.0),
            CityEntry("Буйнакск", "buynaksk", "Россия", "ru", "₽", "RUB", 42.8158, 47.0996, 5.0),
            // СНГ
            CityEntry("Алматы", "almaty", "Казахстан", "kz", "₸", "KZT", 43.2220, 76.8512, 20.0),
            CityEntry("Астана", "astana", "Казахстан", "kz", "₸", "KZT", 51.1694, 71.4491, 20.0),
            CityEntry("Шымкент", "chimkent", "Казахстан", "kz", "₸", "KZT", 42.3190, 69.5976, 15.0),
            CityEntry("Актобе", "aktobe", "Казахстан", "kz", "₸", "KZT", 50.2839, 57.2070, 12.0),
            CityEntry("Караганда", "karaganda", "Казахстан", "kz", "₸", "KZT", 49.8019, 73.1022, 15.0),
            CityEntry("Усть-Каменогорск", "ust_kamenogorsk", "Казахстан", "kz", "₸", "KZT", 49.9502, 82.6125, 12.0),
            CityEntry("Павлодар", "pavlodar", "Казахстан", "kz", "₸", "KZT", 52.2870, 76.9698, 12.0),
            CityEntry("Семей", "semey", "Казахстан", "kz", "₸", "KZT", 50.4118, 80.2269, 10.0),
            CityEntry("Уральск", "uralsk", "Казахстан", "kz", "₸", "KZT", 51.2333, 51.3667, 10.0),
            CityEntry("Костанай", "kostanai", "Казахстан", "kz", "₸", "KZT", 53.2144, 63.6323, 10.0),
            CityEntry("Атырау", "atyrau", "Казахстан", "kz", "₸", "KZT", 47.0951, 51.9238, 10.0),
            CityEntry("Кызылорда", "kyzylorda", "Казахстан", "kz", "₸", "KZT", 44.8528, 65.5094, 10.0),
            CityEntry("Петропавловск", "petropavlovsk", "Казахстан", "kz", "₸", "KZT", 54.8724, 69.1502, 10.0),
            CityEntry("Тараз", "taraz", "Казахстан", "kz", "₸", "KZT", 42.9028, 71.3763, 10.0),
            CityEntry("Актау", "aktau", "Казахстан", "kz", "₸", "KZT", 43.6521, 51.1539, 8.0),
            CityEntry("Экибастуз", "ekibastuz", "Казахстан", "kz", "₸", "KZT", 51.6768, 75.3265, 6.0),
            CityEntry("Талдыкорган", "taldykorgan", "Казахстан", "kz", "₸", "KZT", 45.0177, 78.3738, 15.0),
            CityEntry("Минск", "minsk", "Беларусь", "by", "Br", "BYN", 53.9045, 27.5615, 20.0),
            CityEntry("Гомель", "gomel", "Беларусь", "by", "Br", "BYN", 52.4345, 30.9754, 12.0),
            CityEntry("Брест", "brest", "Беларусь", "by", "Br", "BYN", 52.0976, 23.6877, 10.0),
            CityEntry("Витебск", "vitebsk", "Беларусь", "by", "Br", "BYN", 55.1848, 30.2017, 10.0),
            CityEntry("Гродно", "grodno", "Беларусь", "by", "Br", "BYN", 53.6689, 23.8228, 10.0),
            CityEntry("Могилёв", "mogilev", "Беларусь", "by", "Br", "BYN", 53.8992, 30.3355, 10.0),
            CityEntry("Бишкек", "bishkek", "Кыргызстан", "kg", "с", "KGS", 42.8746, 74.5698, 15.0),
            CityEntry("Ош", "osh", "Кыргызстан", "kg", "с", "KGS", 40.5283, 72.7985, 10.0),
            CityEntry("Ташкент", "tashkent", "Узбекистан", "uz", "so'm", "UZS", 41.2995, 69.2401, 15.0),
            CityEntry("Самарканд", "samarkand", "Узбекистан", "uz", "so'm", "UZS", 39.6542, 66.9597, 10.0),
            CityEntry("Бухара", "bukhara", "Узбекистан", "uz", "so'm", "UZS", 39.7746, 64.4285, 10.0),
            CityEntry("Андижан", "andijan", "Узбекистан", "uz", "so'm", "UZS", 40.8094, 72.3035, 8.0),
            CityEntry("Фергана", "fergana", "Узбекистан", "uz", "so'm", "UZS", 40.3865, 71.7876, 8.0),
            CityEntry("Наманган", "namangan", "Узбекистан", "uz", "so'm", "UZS", 40.9983, 71.6726, 8.0),
            CityEntry("Тбилиси", "tbilisi", "Грузия", "ge", "₾", "GEL", 41.7151, 44.8271, 15.0),
            CityEntry("Батуми", "batumi", "Грузия", "ge", "₾", "GEL", 41.6416, 41.6335, 10.0),
            CityEntry("Кутаиси", "kutaisi", "Грузия", "ge", "₾", "GEL", 42.2679, 42.7076, 8.0),
            CityEntry("Ереван", "yerevan", "Армения", "am", "֏", "AMD", 40.1792, 44.4991, 12.0),
            CityEntry("Гюмри", "gyumri", "Армения", "am", "֏", "AMD", 40.7942, 43.8479, 8.0)
        )
    // Haversine distance in km
    fun haversineKm(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double)
    : Double {
        // Mean Earth radius in kilometres, so the result is in kilometres.
        val R = 6371.0
        // Both deltas are converted to radians because kotlin.math sin and cos take radians; the
        // raw inputs are in degrees.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // Haversine term: the square of half the chord length between the two points on a unit
        // sphere, always in the range 0 to 1. Longitude difference is scaled by the cosines of
        // both latitudes, so it shrinks toward the poles.
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form gives the central angle. For two points one degree of latitude apart on
        // the same meridian, a is about 7.615e-5 and the result is about 111.19 km. Identical
        // points give 0.
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // Built-in cities with remote overrides applied, followed by remote cities not already present
    fun loadCities(): List<CityEntry> {
        // Each volatile field is read once into a local, so the whole call works on one map and
        // one list even if parseCities publishes new ones meanwhile. The two reads are separate,
        // though, so the map and list can come from different parses.
        val overrides = cityOverrides
        // Built-in order is kept. A built-in entry is replaced wholesale by its override, looked
        // up by the built-in name.
        val merged = cities.map { overrides[it.name] ?: it }
        val extra = extraCities
        // Before any successful parse with new cities, the result is just the built-ins with
        // overrides applied.
        if (extra.isEmpty()) return merged
        // The name set makes the filter below a hash lookup per extra entry instead of a scan of
        // the merged list.
        val mergedNames = merged.map { it.name }.toHashSet()
        // Extras come after all built-ins, in the order parsed. An extra whose name equals a
        // built-in name is dropped. Duplicate names among the extras themselves are all kept, and
        // findByName then returns the first one.
        return merged + extra.filter { it.name !in mergedNames }
    }

    // Parse the remote city_registry — merges overrides and new cities
    fun parseCities(raw: String) {
        // An empty or whitespace-only payload leaves the current overrides and extras untouched
        // rather than clearing them.
        if (raw.isBlank()) return
        try {
            // Matches are by exact display name against the built-in table only. Built-in entries
            // are never matched by slug, and overrides from an earlier parse are not consulted.
            val builtinByName = cities.associateBy { it.name }
            // Fresh collections are built on every call, so a new payload fully replaces the
            // earlier one. A city overridden before but missing now reverts to its built-in
            // values.
            val overrides = mutableMapOf<String, CityEntry>()
            val published = mutableListOf<CityEntry>()
            // JSONArray throws on text that is not a JSON array. The catch below then logs it, and
            // the published state stays as it was.
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Elements that are not objects (numbers, strings, nested arrays, null) are
                // skipped without failing the whole parse.
                val obj = arr.optJSONObject(i) ?: continue
                val displayName = obj.optString("name", "").trim()
                // The name is the only key used for matching, so an object without one cannot be
                // placed and is ignored.
                if (displayName.isEmpty()) continue

                // The slug and country are trimmed. An empty value means "keep the built-in value"
                // for overrides, and for new cities an empty slug rejects the entry.
                val slug = obj.optString("slug", "").trim()
                val country = obj.optString("country", "").trim()
                val base = builtinByName[displayName]
                // Known city: every field falls back to the built-in value, first trying the
                // snake_case key, then the camelCase key.
                if (base != null) {
                    // The name always stays the built-in name. String fields that are present but
                    // blank fall back to the built-in value. Latitude and longitude must be
                    // finite. The radius must be positive, so for example
                    // {"name":"Казань","radius_km":0} keeps the built-in 20.0. The picker flag is
                    // taken as given. A blank tariff referral keeps the built-in referral. Later
                    // duplicates of the same name overwrite earlier ones in the map.
                    overrides[displayName] = CityEntry(base.name, slug.ifEmpty { base.slug }, country.ifEmpty { base.country }, obj.optString("country_code", obj.optString("countryCode", base.countryCode)).ifBlank { base.countryCode }, obj.optString("currency_symbol", obj.optString("currencySymbol", base.currencySymbol)).ifBlank { base.currencySymbol }, obj.optString("currency_code", obj.optString("currencyCode", base.currencyCode)).ifBlank { base.currencyCode }, obj.optDouble("lat", base.lat).takeIf { it.isFinite() } ?: base.lat, obj.optDouble("lon", base.lon).takeIf { it.isFinite() } ?: base.lon, obj.optDouble("radius_km", obj.optDouble("radiusKm", base.radiusKm)).takeIf { it > 0 } ?: base.radiusKm, obj.optBoolean("show_in_picker", obj.optBoolean("showInPicker", base.showInPicker)), obj.optString("tariff_referral", obj.optString("tariffReferral", base.tariffReferral ?: "")).trim().takeIf { it.isNotBlank() } ?: base.tariffReferral)
                } else {
                    // Coordinates default to NaN when missing or not numeric. That makes
                    // findNearest skip the city while it can still appear in name lookups and the
                    // picker.
                    val entryLat = obj.optDouble("lat", Double.NaN)
                    val entryLon = obj.optDouble("lon", Double.NaN)
                    // Unknown names without a slug are dropped silently. There is no else branch
                    // and nothing is logged.
                    if (slug.isNotEmpty()) {
                        val countryCode = obj.optString("country_code", obj.optString("countryCode", "")).trim()
                        val currencySymbol = obj.optString("currency_symbol", obj.optString("currencySymbol", "")).trim()
                        val currencyCode = obj.optString("currency_code", obj.optString("currencyCode", "")).trim()
                        // A new city needs a country code, a currency symbol and a currency code,
                        // because it has no built-in values to fall back on. The country name may
                        // be empty.
                        if (countryCode.isEmpty() || currencySymbol.isEmpty() || currencyCode.isEmpty()) continue
                        // The default radius is 15 km only when both coordinates are present, and
                        // 0 otherwise, which keeps a coordinate-less city out of findNearest. An
                        // explicit radius is not range-checked; zero or negative also excludes the
                        // city there. New cities show in the picker unless told otherwise. A blank
                        // referral becomes null, so getTariffReferral returns the city's own name.
                        published.add(CityEntry(displayName, slug, country, countryCode, currencySymbol, currencyCode, entryLat, entryLon, obj.optDouble("radius_km", obj.optDouble("radiusKm", if (!entryLat.isNaN() && !entryLon.isNaN()) 15.0 else 0.0)), obj.optBoolean("show_in_picker", obj.optBoolean("showInPicker", true)), obj.optString("tariff_referral", obj.optString("tariffReferral", "")).ifBlank { null }))
                    }
                }
            }
            // Both results are published only after the whole array has been read, so an exception
            // partway through never leaves half-built data visible. The two writes happen one
            // after the other, not as one step.
            cityOverrides = overrides
            // Replaces the previous extras entirely. Extras from an earlier payload disappear if
            // the new one omits them.
            extraCities = published
        } catch (e: Exception) {
            // Only the message is logged. The fields keep their last published values, which are
            // the built-in defaults if no parse has succeeded yet.
            Log.w("CityRegistry", "city_registry parse failed: " + e.message)
        }
    }

    // Find nearest city by coordinates, returns null if none within radius
    fun findNearest(lat: Double, lon: Double): LocationMatch? {
        // Linear scan over the merged list. bestDist starts at the largest double so the first
        // qualifying city always becomes the candidate.
        var best: CityEntry? = null
        var bestDist = Double.MAX_VALUE
        // Goes through loadCities, so overrides and remote cities take part. Remote cities come
        // after the built-ins and therefore lose exact ties to them.
        for (entry in loadCities()) {
            // Cities without finite coordinates or with a non-positive radius can never be
            // detected by position.
            if (!entry.lat.isFinite() || !entry.lon.isFinite() || entry.radiusKm <= 0.0) continue
            val dist = haversineKm(lat, lon, entry.lat, entry.lon)
            // A city qualifies only if the point lies inside its own radius, and among qualifying
            // cities the strictly closer one wins. Ten km from the Moscow centre, "Москва" (radius
            // 30) and "Московская область" (radius 50) tie at 10 km, and "Москва" wins because it
            // comes first. At 40 km only the oblast entry qualifies.
            if (dist <= entry.radiusKm && dist < bestDist) {
                bestDist = dist
                best = entry
            }
        }
        // No city's circle contains the point, even if some centre is near.
        val entry = best ?: return null
        // The third value is how far inside the radius the point lies. In the 40 km example it is
        // 50 − 40 = 10; in the 10 km example it is 30 − 10 = 20. It is zero when the point is
        // exactly on the boundary.
        return LocationMatch(entry, bestDist, (entry.radiusKm - bestDist).coerceAtLeast(0.0))
    }

    /**
     * Exact, case-sensitive match against the merged list, which is rebuilt on each call. The
     * first match wins, so a built-in name is found before any extra.
     */
    fun findByName(cityName: String): CityEntry? = loadCities().firstOrNull { it.name == cityName }

    /**
     * Unknown names fall back to "ru" instead of null, so callers cannot tell a missing city from
     * a Russian one.
     */
    fun getCountryCode(cityName: String): String = findByName(cityName)?.countryCode ?: "ru"

    /**
     * Unknown names fall back to the rouble sign, matching the "ru" fallback above.
     */
    fun getCurrencySymbol(cityName: String): String = findByName(cityName)?.currencySymbol ?: "₽"

    /**
     * Returns the city's referral, or the given name itself when the city is unknown or its
     * referral is null. For example, "Химки" gives "Москва". Only one step is followed: the
     * returned city's own referral is not looked up.
     */
    fun getTariffReferral(cityName: String): String = (findByName(cityName)?.tariffReferral ?: cityName)

    /**
     * Includes remote cities and applies overrides, so a payload can hide or reveal built-in
     * cities. Sorting uses plain String comparison by character code, not locale-aware collation.
     */
    fun getPickerCities(): List<CityEntry> = loadCities()
        .filter { it.showInPicker }
        .sortedBy { it.name }
}
