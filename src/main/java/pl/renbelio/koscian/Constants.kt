package pl.renbelio.koscian

/**
 * Keys here are stored in preferences; renaming a key value makes earlier saved data unreadable.
 */
object Constants {

    // - Konfiguracja globalna:
    const val CONTENT_FOLDER = "contentFolder" // Localy
    const val BASE_URL = "https://tours.example" // API end-point
    /**
     * Derived from BASE_URL, so changing BASE_URL also moves ZIP_URL and every path built on URL.
     */
    const val URL = BASE_URL + "/App/app_guide/"

    //online map zip
    const val ZIP_URL = URL + "Maps.zip"
    //offline name map zip
    const val MAPS_ZIP_FILLE = "Maps.zip"
    // - Nawigacja w projekcie:
    const val ROUTES_FILLE = "Maps/Maps/Routes.json"

    //set lang in preferances
    const val CURRENT_LANG = "currentLangInApp"

    //set when lang is slovenjijan
    const val IS_LANG_SI = "si_SI_in_aplication"

    //list of tracks
    const val ROURESLIST = "routesList"
    /**
     * Keys for a list of tracks and a single user route; keep them distinct from the other
     * preference keys.
     */
    const val USERROUTE = "userRoute"

    //set location permission req code
    const val LOCATION_REQUEST_PERMISSION = 10

    // set contrast version app
    const val CONTRAST_VERSION = "contrast_version_app"

    // set notification app
    const val ENABLE_PUSH_NOTIFICATION = "enable_push_notification"

    // - URI:
    const val INSTAGRAM_URI = "https://www.instagram.com/example_city/"
    const val FACEBOOK_URI = "https://www.facebook.com/example_culture_centre/"
    const val LOCAL_URI = "https://www.culture-centre.example/"
    const val LOCAL_URI_RENBELIO = "https://www.tours.example"

    // - Ogólnie:
    const val NOTHING = "NOTHING"

    // - Preference:
    const val PREFERENCE_POINTS = "points"
    const val PREFERENCE_START_TIME = "startTime"
    /**
     * Flag key meaning the routes file has already been downloaded.
     */
    const val IS_ROUTS_FILE = "routs_file_was_downloading"
    /**
     * Request codes must differ from each other, here 10 and 100, so permission results can be
     * told apart.
     */
    const val STORAGE_PERMISSIONS_REQUEST = 100

    const val ROUTECOUNT = "routeCount"

}
