package net.priredex.www.priredex.features.wiki.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.priredex.www.priredex.features.wiki.data.local.WikiDatabase
import net.priredex.www.priredex.features.wiki.data.local.WikiPageDao
import net.priredex.www.priredex.features.wiki.data.remote.MediaWikiApiService
import net.priredex.www.priredex.features.wiki.data.remote.WikiNetworkClient
import net.priredex.www.priredex.features.wiki.data.repository.WikiRepositoryImpl
import net.priredex.www.priredex.features.wiki.domain.model.Resource
import net.priredex.www.priredex.features.wiki.domain.repository.WikiRepository

/**
 * ViewModel de la pantalla principal de PrireDex.
 *
 * Gestiona exclusivamente el estado de carga y presentación de páginas del wiki; no contiene
 * lógica de UI. El estado se expone a través de [MainUiState].
 * Las corrutinas lanzadas en [androidx.lifecycle.viewModelScope] se cancelan automáticamente
 * cuando el ViewModel es destruido.
 *
 * Dependencias instanciadas manualmente:
 * - [WikiDatabase] + [WikiPageDao]: acceso a la base de datos Room.
 * - [MediaWikiApiService]: servicio para la API MediaWiki.
 * - [WikiRepository]: contrato de acceso a datos.
 *
 * @param application Contexto de aplicación utilizado para inicializar [WikiDatabase].
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The DAO comes from the database returned by getInstance, and both the repository and
     * hasCachedPage read through it.
     */
    private val dao = WikiDatabase.getInstance(application).wikiPageDao()
    private val apiService: MediaWikiApiService =
        WikiNetworkClient.buildApiService(
            WikiNetworkClient.buildOkHttpClient(application.cacheDir)
        )
    private val repository: WikiRepository = WikiRepositoryImpl(dao, apiService)

    internal val _uiState = MutableStateFlow<MainUiState>(MainUiState.Idle)

    /**
     * Estado de la UI observable desde la Activity.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Starts as true and changes only when a success or an error with cached data arrives.
     */
    internal val _userCanEdit = MutableStateFlow<Boolean>(true)

    /**
     * Indica si el usuario actual puede editar la página visible en pantalla.
     *
     * Se actualiza desde [loadPage] al recibir el resultado de cada carga correcta o parcial.
     * Vale `true` por defecto hasta que el servidor indique lo contrario.
     */
    val userCanEdit: StateFlow<Boolean> = _userCanEdit.asStateFlow()

    /**
     * Holds the section for the next successful load. It survives a forceRefresh without "#", and
     * any other load without "#" resets it to empty.
     */
    internal var pendingSection: String = ""

    private var loadJob: Job? = null

    internal var lastRequestedTitle: String = ""

    /**
     * Carga la página indicada por [title] y actualiza [uiState] con el resultado.
     *
     * Detecta si el título contiene el separador `#` (p.ej. `"Pikachu#Evolución"`) para
     * separar el nombre de la página del nombre de la sección y almacenarlo en
     * [pendingSection], de forma que la sección llegue junto al contenido en
     * [MainUiState.Content].
     *
     * Cada nueva llamada cancela la corrutina de carga anterior pendiente antes de lanzar la
     * nueva, evitando condiciones de carrera cuando el usuario navega rápidamente entre enlaces.
     *
     * @param title        Título exacto de la página en el wiki. Puede incluir un fragmento de
     *                     sección con el formato `"Título#Sección"`.
     * @param forceRefresh `true` para ignorar el caché Room y descargar la página desde la red.
     */
    fun loadPage(title: String, forceRefresh: Boolean = false) {
        // The raw title, including any "#" fragment, is kept so that a refresh with no visible
        // page parses the section again.
        lastRequestedTitle = title
        val cleanTitle: String
        // "Pikachu#Evolución" loads "Pikachu" with section "Evolución". Only the first "#" splits,
        // so "A#b#c" gives section "b#c".
        if (title.contains("#")) {
            // Tiene #Sección explícito → siempre se quiere ir a esa sección
            pendingSection = title.substringAfter("#")
            cleanTitle = title.substringBefore("#")
        } else if (forceRefresh) {
            // forceRefresh sin #Sección → preservar la pendingSection ya configurada
            cleanTitle = title
        } else {
            // Carga normal sin ancla → no hay sección que recordar, limpiar
            pendingSection = ""
            cleanTitle = title
        }
        // The previous collection is cancelled first so that its late emissions cannot overwrite
        // the state of the newer title.
        loadJob?.cancel()
        // This is set synchronously with no cached page. A refresh issued right now finds neither
        // Content nor a cached page and falls back to lastRequestedTitle.
        _uiState.value = MainUiState.Loading(null)
        loadJob = viewModelScope.launch {
            repository.getPage(cleanTitle, forceRefresh).collect { resource ->
                when (resource) {
                    is Resource.Loading -> _uiState.value = MainUiState.Loading(resource.cachedData)
                    is Resource.Success -> {
                        val page = resource.data
                        _userCanEdit.value = page.userCanEdit
                        // La sección de una redirección tiene prioridad sobre la pendiente
                        val sectionToUse = page.redirectSection.ifEmpty { pendingSection }
                        _uiState.value = MainUiState.Content(page, sectionToUse)
                        // Cleared after the first success, so a later success from the same flow
                        // shows no section unless the page carries its own redirect section.
                        pendingSection = ""
                    }
                    is Resource.Error -> {
                        // With cached data the error still shows that content and its edit
                        // permission. Without it the state becomes Offline, and userCanEdit keeps
                        // its previous value.
                        if (resource.cachedData != null) {
                            _userCanEdit.value = resource.cachedData.userCanEdit
                            _uiState.value = MainUiState.Error(
                                message = resource.message,
                                cachedPage = resource.cachedData
                            )
                        } else {
                            _uiState.value = MainUiState.Offline
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Recarga la página actualmente visible en [uiState], ignorando el caché local.
     *
     * Busca el título de la página en [MainUiState.Content.page] o, en segundo término, en
     * [MainUiState.Loading.cachedPage] para cubrir el caso de un "refrescar" lanzado
     * durante un estado de carga previo. Si ninguno está disponible se usa el último título
     * solicitado; si tampoco existe, la llamada es un no-op.
     */
    fun refresh() {
        // Content is checked before Loading, and the last requested title comes last. An empty
        // lastRequestedTitle returns from refresh without loading.
        val title = (_uiState.value as? MainUiState.Content)?.page?.title
            ?: (_uiState.value as? MainUiState.Loading)?.cachedPage?.title
            ?: lastRequestedTitle.ifEmpty { return }
        loadPage(title, forceRefresh = true)
    }

    /**
     * Comprueba de forma asíncrona si existe una copia en caché del artículo en Room.
     *
     * @param title Título del artículo a buscar en la base de datos local.
     * @return `true` si el artículo existe en Room; `false` en caso contrario.
     */
    suspend fun hasCachedPage(title: String): Boolean =
        dao.getPage(title) != null
}
