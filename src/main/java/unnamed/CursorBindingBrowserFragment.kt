/*
 * Shows rows from an ORMLite query in a RecyclerView that switches between a one-column list and a
 * two-column grid. A subclass supplies a GridCursorSupport that builds the query, names the loader
 * ID, picks layouts and spans, and binds rows. On view creation the fragment wraps a CursorAdapter
 * in a CursorRecyclerAdapter and starts a loader whose CursorSupportLoader runs the query off the
 * main thread. When it finishes, CursorLoaderCallbacks passes the cursor to the CursorAdapter,
 * then asks the recycler adapter to redraw.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import com.j256.ormlite.android.AndroidCompiledStatement
import com.lanlarix.android.player.R
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.StatementBuilder
import com.lanlarix.kit.database.model.ContentCollection
import com.lanlarix.kit.database.model.VideoCollection
import java.sql.SQLException
import unnamed.GridListSwitchableBrowserFragment.ViewMode

/**
 * Fragment with a list of category or child items with ability to browse either as a list or grid.
 *
 * @param <CursorData>   The item type read from the cursor and passed on for binding
 * @param <MainDataType> The entity model which you are fetching from SQLite
 * @param <VDB>          The concrete [ViewDataBinding] which will be inflated to display items
 */
abstract class CursorBindingBrowserFragment<CursorData, MainDataType, VDB : ViewDataBinding> : GridListSwitchableBrowserFragment(), CollectionItemView {
    /**
     * Tagged with this base class's simple name even in subclasses; inside the fragment it shadows
     * the companion's logger of the same name.
     */
    private val logger = AppLogger(CursorBindingBrowserFragment::class.java.simpleName)

    /**
     * Reports the fragment's artist details through ArtistProvider, reading headerColours,
     * artistId, artistName and channelCleanName afresh on each call rather than copying them.
     */
    private val browseSource = object : ArtistProvider {
        override fun getPrimaryColour(): ArtistColours = headerColours
        override fun getArtistId(): Int? = this@CursorBindingBrowserFragment.artistId
        override fun getArtistName(): String? = this@CursorBindingBrowserFragment.artistName
        override fun getChannelName(): String = channelCleanName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (logger.isDebugEnabled())  {
            "called, browsePath: ".toString() + contextualMediaId;
        }

        // The view returned by super is dropped; only its side effects are kept, and binding.root
        // below becomes the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState)

        val binding = BrowseListGridBinding.inflate(inflater)
        binding.setGridContext(this)

        // Each read of newRecyclerAdapter builds a new adapter with new cursor support, so it is read once
        // here. The grid and the loader then share the same instance.
        val recyclerAdapter = newRecyclerAdapter
        val gridView = binding.rvGrid
        gridView.adapter = recyclerAdapter

        binding.setBrowserFragment(this)

        initLoader(loaderManager, recyclerAdapter.cursorAdapter,  recyclerAdapter)

        return binding.root
    }

    /**
     * A new adapter for the new mode replaces the old one, and the loader hands its cursor on to
     * it. Subclasses with adapters of their own override this.
     */
    override fun onViewModeChanged(oldViewMode: ViewMode, newViewMode: ViewMode) {
        super.onViewModeChanged(oldViewMode, newViewMode)
        // Does nothing if the fragment has no view yet or any more, leaving the current adapter
        // and loader untouched.
        val gridView = view?.findViewById<RecyclerView>(R.id.rvGrid) ?: return
        val recyclerAdapter = newRecyclerAdapter
        gridView.swapAdapter(recyclerAdapter, false)
        initLoader(loaderManager, recyclerAdapter.cursorAdapter, recyclerAdapter)
    }

    /**
     * Open hook; getActions returns whatever this yields, so overriding this changes both.
     */
    open fun getArtistColours(): ArtistColours {
        return headerColours
    }

    override fun getActions(): ArtistColours {
        return getArtistColours()
    }


    // CursorSupport

    /**
     * Implementers return their own [CursorSupport] instance to get data from ORMLite and bind their model to a [ViewDataBinding]
     */
    abstract fun getCursorSupport(): GridCursorSupport<CursorData, MainDataType, VDB>

    /**
     * Built with the application context, so the adapter holds no reference to the hosting
     * activity; subclasses may return their own adapter.
     */
    open fun createCursorAdapter(): CursorAdapter<CursorData> {
        val context = requireContext().applicationContext
        return CursorAdapter(context)
    }

    /**
     * Every read calls getCursorSupport() and createCursorAdapter() again, and the anonymous
     * adapter captures that cursorSupport for its layout, span and bind calls.
     */
    open val newRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>
        get() {
            val cursorSupport = getCursorSupport()
            val cursorAdapter = createCursorAdapter()
            val context = requireContext().applicationContext
            return object : CursorRecyclerAdapter<CursorData, VDB>(cursorAdapter) {
                /**
                 * Ignores width: one column in LIST mode and two in any other mode, with
                 * browseMode read at call time.
                 */
                override fun getSpanCount(width: Int): Int {
                    return if (browseMode == ViewMode.LIST) {
                        1
                    } else {
                        2
                    }
                }

                /**
                 * Every position gets the same span for the current mode; in grid mode a span of 1
                 * puts two items on a row of 2 columns, while a span of 2 gives each item a full
                 * row.
                 */
                override fun getSpanSize(position: Int): Int {
                    return cursorSupport.getColumnSpan(browseMode)
                }

                override fun getLayoutRes(viewType: Int): Int {
                    return cursorSupport.getLayoutRes(browseMode)
                }

                override fun onBindItemView(itemView: View, dataBinding: VDB, item: Int, count: Int, model: CursorData, cursor: Cursor) {
                    cursorSupport.bindItem(itemView, dataBinding, item, model, cursor)
                }
            }
        }

    /**
     *
     * The Loader ID is used to identify the Loader
     */
    protected fun initLoader(loaderManager: LoaderManager, cursorAdapter: CursorAdapter<CursorData>, cursorRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>) {
        // getCursorSupport() is called here and again for the callbacks below, separately from the
        // instance the adapter captured.
        val loaderId = getCursorSupport().getLoaderId()
        if (logger.isDebugEnabled()) {
            val loader = loaderManager.getLoader<Any>(loaderId)
            if (logger.isDebugEnabled()) {
                "loaderManager '$loaderManager' has existing loader with id '$loaderId': ${loader}"
            }
        }
        val queryArgs = Bundle()
        val artistIdOld = artistId
        // artistId must be non-null here; a null value throws NullPointerException before any
        // loader is created.
        queryArgs.putInt("LOADER_BUNDLE_KEY_ARTIST_ID", artistIdOld!!)
        // Runs after the artist ID is put, so a subclass can add keys or overwrite that one; the
        // bundle only reaches CursorSupportLoader when a new loader is created.
        restoreArgumentsFromSavedState(queryArgs)

        if (logger.isDebugEnabled()) {
            val wrapperProvider = lanlaRixPlayerApplication
            "creating new CursorLoaderCallbacks, lanlaRixPlayerApplication: ".toString() + wrapperProvider + "..."
            Throwable()
        }

        val context = requireContext().applicationContext
        val wrapperProvider = lanlaRixPlayerApplication
        // lanlaRixPlayerApplication must be a DatabaseHelper, or this cast throws
        // ClassCastException.
        val loaderCallbacks = CursorLoaderCallbacks(context, wrapperProvider as DatabaseHelper, cursorAdapter, cursorRecyclerAdapter, getCursorSupport())

        if (logger.isDebugEnabled()) {
            "initing loader with id '".toString() + loaderId + "' using loaderManager '" + loaderManager + "'..."
        }
        // LoaderManager calls onCreateLoader only if no loader exists under loaderId; otherwise it
        // keeps the existing one, ignores queryArgs and gives its data to these callbacks.
        val cursorLoader = loaderManager.initLoader(loaderId, queryArgs, loaderCallbacks)
        if (logger.isDebugEnabled())  {
            "initLoader() returned new loader: ".toString() + cursorLoader;
        }
    }

    /**
     * The way to query a list of items and bind them to their [android.view.View]s.
     *
     * @param <CursorData>   The item type read from the cursor and passed on for binding
     * @param <MainDataType> The entity model which you are fetching from SQLite
     * @param <VDB>          The concrete [ViewDataBinding] which will be inflated to display items
     */
    interface CursorSupport<CursorData, MainDataType, VDB : ViewDataBinding> {

        //region CREATING THE QUERY

        val statementType: StatementBuilder.StatementType

        /**
         * CursorSupportLoader.createQuery delegates here with the loader's args bundle, which
         * holds the artist ID under LOADER_BUNDLE_KEY_ARTIST_ID plus any subclass entries.
         */
        fun createQuery(wrapperProvider: DatabaseHelper, args: Bundle?): PreparedQuery<MainDataType>

        fun getDao(wrapperProvider: DatabaseHelper): Dao<MainDataType, *>

        /**
         * initLoader looks the loader up by this ID; a different value on a later call makes
         * LoaderManager start a separate loader.
         */
        fun getLoaderId(): Int

        //endregion

        fun bindItem(view: View, dataBinding: VDB, item: Int, model: CursorData, cursor: Cursor)

        //region STATIC HELPERS

        companion object CursorSupportHelper {

            // Sets the view model and grid context on a CategoryBinding or ChildBinding; any other
            // binding type is left unbound and only an error with a stack trace is logged.
            @JvmStatic
            fun <CursorData, MainDataType, VDB : ViewDataBinding> bindCategoryChildViewModel(dataBinding: VDB, vm: CategoryChildViewModel, gridContext: CollectionItemView) {
                when (dataBinding) {
                    is CategoryBinding -> {
                        val categoryBinding: CategoryBinding = dataBinding as CategoryBinding
                        categoryBinding.setVm(vm)
                        categoryBinding.setGridContext(gridContext)
                    }
                    is ChildBinding -> {
                        val childBinding: ChildBinding = dataBinding as ChildBinding
                        childBinding.setVm(vm)
                        childBinding.setGridContext(gridContext)
                    }
                    else -> if (classLogger.isErrorEnabled()) {
                        classLogger.error("CursorSupport.bindCategoryChildViewModel()", "dataBinding is of unexpected type: $dataBinding", Throwable())
                    }
                }
            }
        }
    }

    /**
     * Background loader that turns the support's prepared query into an Android Cursor;
     * createQuery and getDao below pass the base class's hooks on to the support.
     */
    class CursorSupportLoader<CursorData, MainDataType, VDB : ViewDataBinding>(context: Context?, ormLiteWrapperProvider: DatabaseHelper, private val args: Bundle?, private val mCursorSupport: CursorSupport<CursorData, MainDataType, VDB>) : BaseOrmLiteCursorLoader<MainDataType>(context, ormLiteWrapperProvider, args) {

        override fun loadInBackground(): Cursor? {
            if (classLogger.isDebugEnabled()) {
                val cursorSupport = mCursorSupport
                "mCursorSupport: ".toString() + cursorSupport;
                Throwable()
            }
            // Declared outside the try so the catch block can log it; it stays null if the failure
            // happens before the query is read.
            var preparedQuery: PreparedQuery<MainDataType>? = null
            try {
                val dao: Dao<MainDataType, *> = dao
                val readOnlyConnection = dao.connectionSource.getReadOnlyConnection(dao.tableName)

                // query comes from the base class and must be non-null; a NullPointerException
                // here is not caught by the SQLException handler below.
                preparedQuery = query!!
                if (classLogger.isDebugEnabled()) {
                    val query = preparedQuery!!
                    "getQuery() returned: ".toString() + query
                }
                val compiledStatement = preparedQuery.compile(readOnlyConnection, mCursorSupport.statementType)
                // The cast holds only for ORMLite's Android compiled statements; the raw SQLite
                // cursor is then wrapped together with the DAO by the base class helper.
                val cursor = BaseOrmLiteCursorLoader.wrapCursor(dao, (compiledStatement as AndroidCompiledStatement).cursor)

                if (classLogger.isDebugEnabled()) {
                    "queried cursor, calling getCount() then returning it... ".toString() + cursor
                }

                cursor!!.count // Touch the count so the cursor is filled on this background thread

                if (classLogger.isDebugEnabled()) {
                }
                return cursor
            } catch (e: SQLException) {
                // SQL errors are logged with table, statement type and query, then rethrown
                // unchecked, so the load fails instead of yielding a null cursor.
                if (classLogger.isErrorEnabled()) {
                    classLogger.error("LoaderCallbacks.loadInBackground()", "error querying cursor " + this.cursor + ". dao.getTableName(): " + "'" + this.dao!!.tableName + "'"
                            + ", getStatementType(): " + "'" + mCursorSupport.statementType + "'"
                            + ", preparedQuery: " + "'" + preparedQuery
                            , e)
                }
                throw RuntimeException(e)
            }

        }

        /**
         * Both hooks delegate to the support, so this one loader class serves every CursorSupport.
         */
        override fun createQuery(ormLiteWrapperProvider: DatabaseHelper, args: Bundle?): PreparedQuery<MainDataType> {
            return mCursorSupport.createQuery(ormLiteWrapperProvider, args)
        }

        override fun getDao(ormLiteWrapperProvider: DatabaseHelper): Dao<MainDataType, *> {
            return mCursorSupport.getDao(ormLiteWrapperProvider)
        }
    }

    /**
     *
     * A [LoaderManager.LoaderCallbacks] that creates [CursorSupportLoader]s and hands their cursors to the adapters.
     */
    class CursorLoaderCallbacks<CursorData, MainDataType, VDB : ViewDataBinding>(
            private val mContext: Context,
            private val mOrmLiteWrapperProvider: DatabaseHelper,
            private val mOrmLiteCursorAdapter: CursorAdapter<CursorData>,
            private val mCursorRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>,
            private val mCursorSupport: CursorSupport<CursorData, MainDataType, VDB>) : LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Builds a loader from the args bundle given to initLoader; any failure, checked or not,
         * is rethrown as a RuntimeException with a message.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            if (classLogger.isDebugEnabled()) {
                "called, creating loader... mOrmLiteWrapperProvider: ".toString() + mOrmLiteWrapperProvider + ", Thread: " + Thread.currentThread().name;
            }

            try {
                val loader = CursorSupportLoader(mContext, mOrmLiteWrapperProvider, args, mCursorSupport)
                if (classLogger.isDebugEnabled()) {
                    "new loader created: ".toString() + loader;
                }
                return loader;
            } catch (e: Throwable) {
                throw RuntimeException("could not create loader", e)
            }
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            onCursorLoaded(loader, data)
        }

        private fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor?) {
            if (classLogger.isDebugEnabled()) {
                "called with cursor with ".toString() + cursor?.count + " rows, calling mOrmLiteCursorAdapter.changeCursor()...";
            }
            // The loader is cast to reach its query, which goes along with the cursor; the cursor
            // is set first and redraw requested second, so the recycler adapter is only notified
            // once the CursorAdapter holds the new data.
            mOrmLiteCursorAdapter.changeCursor(cursor, (loader as BaseOrmLiteCursorLoader<CursorData>).query)
            if (classLogger.isDebugEnabled()) {
                "calling mCursorAdapter.notifyDataSetChanged()...";
            }
            mCursorRecyclerAdapter.notifyDataSetChanged()
            if (classLogger.isDebugEnabled()) {
                "call to mCursorAdapter.notifyDataSetChanged() completed";
            }
        }

        /**
         * Clears cursor and query from the CursorAdapter so it no longer holds the loader's old
         * cursor; unlike a finished load, the recycler adapter is not notified here.
         */
        override fun onLoaderReset(loader: Loader<Cursor>) {
            if (classLogger.isDebugEnabled()) {
                "called";
            }
            mOrmLiteCursorAdapter.changeCursor(null, null)
        }
    }

    override fun getAspectRatio(): String {
        return super<CollectionItemView>.getAspectRatio()
    }

    /**
     * Final, like the other final overrides here, so subclasses cannot change these
     * CollectionItemView answers.
     */
    final override fun getPadlockVisibility(videoCollection: VideoCollection, freeTierState: ContentCollection.FreeTierState): Int {
        return super<CollectionItemView>.getPadlockVisibility(videoCollection, freeTierState)
    }

    /**
     * Fixed answers for CollectionItemView: not available, zero columns, an empty content tag,
     * expanded and compact.
     */
    override fun isAvailable(): Boolean {
        return false
    }

    override fun isViewModeSupported(viewmode: ViewMode): Boolean {
        return super<CollectionItemView>.isViewModeSupported(viewmode)
    }

    final override fun getWidthFraction(): Float {
        return super<CollectionItemView>.getWidthFraction()
    }

    final override fun getColumnCount(): Int {
        return 0
    }

    override fun getMainContentTag(): String {
        return ""
    }

    final override fun isExpanded(): Boolean {
        return true
    }

    final override fun isCompact(): Boolean {
        return true
    }

    /**
     * Hook for subclasses to add their own entries to the loader arguments [Bundle].
     */
    protected open fun restoreArgumentsFromSavedState(args: Bundle) {}


    /**
     * Adds view modes to CursorSupport: the adapter calls getLayoutRes and getColumnSpan with the
     * current mode for each row.
     */
    interface GridCursorSupport<CursorData, MainDataType, VDB : ViewDataBinding> : CursorSupport<CursorData, MainDataType, VDB> {

        // Column specs

        val defaultMode: ViewMode
        val browseMode: ViewMode

        /** The row layout in the given mode. */
        fun getLayoutRes(viewMode: ViewMode): Int
        /**
         * A span out of the adapter's total of 1 in LIST mode or 2 otherwise; in grid mode, 2
         * fills a whole row.
         */
        fun getColumnSpan(viewMode: ViewMode): Int

        companion object GridCursorSupportHelper {

            @JvmStatic
            fun <CursorData, MainDataType, VDB : ViewDataBinding> getBrowseModeOf(me: GridCursorSupport<CursorData, MainDataType, VDB>): ViewMode {
                return me.browseMode
            }

            @JvmStatic
            fun <CursorData, MainDataType, VDB : ViewDataBinding> bindCategoryChildViewModel(dataBinding: VDB, vm: CategoryChildViewModel, gridContext: CollectionItemView) {
                CursorSupport.bindCategoryChildViewModel<CursorData, MainDataType, VDB>(dataBinding, vm, gridContext)
            }
        }
    }

    companion object Companion {

        private val logger = AppLogger("CursorBindingBrowserFragment")

        /**
         * Nested classes and the interface companions log through this, since they have no
         * fragment instance for the instance logger.
         */
        private val classLogger: AppLogger
            get() {
                return logger
            }
    }
}
