/*
 * Shows an artist's categories as a grid, each category holding collections of audio, video or
 * article content read from the local database. onCreateView picks a query path from the media-id
 * type, runs it on the io scheduler and pushes the resulting CategoryViewModel list into the
 * binding's LiveData on the main thread. Both paths first build one view model per stored category
 * in its sort order, then gather collections with no category, may put a synthetic collection of
 * loose items at the front of that list, and append the list as a final 'other' category. Clicking
 * a collection builds a child media id and asks the activity to open a new browser.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData

import com.lanlarix.android.player.R

import com.lanlarix.android.player.LanlaRixPlayerApplication
import com.lanlarix.android.player.ui.MusicPlayerActivity
import com.lanlarix.kit.database.model.Category
import com.lanlarix.kit.database.model.Content
import com.lanlarix.kit.database.model.ContentCollection
import com.lanlarix.kit.database.model.ContentCollectionsInCategory
import com.lanlarix.kit.database.model.ContentInCollection
import com.lanlarix.kit.database.model.Video
import com.lanlarix.kit.database.model.VideoCollection
import com.lanlarix.kit.database.model.VideoCollectionsInCategory
import com.lanlarix.kit.database.model.VideosInCollection

import java.util.concurrent.Callable

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Every layout hint below, such as item width, aspect ratio and column count, branches on the
 * media-id type of contextualMediaId, so one fragment serves audio, video and article categories.
 */
class ArtistCategoriesFragment : BrowseFragment(), CollectionItemView {

    val logger = Logger(this)

    /**
     * True only for video categories; unlike isVideoOrArticleCategories(), article categories are
     * excluded here.
     */
    private val isVideoCategories: Boolean
        get() = ArgumentUtils.getMediaIdType(contextualMediaId) == "__VIDEO_CATEGORIES__"

    /**
     * Groups videos and articles where they share a layout choice, the 16:9 aspect ratio; audio
     * and any other type give false.
     */
    private fun isVideoOrArticleCategories(): Boolean {
        val mediaIdType = ArgumentUtils.getMediaIdType(contextualMediaId)
        return mediaIdType == "__VIDEO_CATEGORIES__" || mediaIdType == "__CONTENT_CATEGORIES__"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The binding is inflated without a parent, and its categories LiveData starts with no
        // value; it receives the list once onDataLoaded runs.
        val binding = CategoriesListBinding.inflate(inflater)
        binding.fragment = this
        binding.categories = MutableLiveData()

        // query the database asynchronously and bind the result when it arrives
        Observable.fromCallable(Callable<List<CategoryViewModel>> {
            // Content categories query articles, video categories take a separate path over the
            // VideoCollection tables, and every other type, including an unknown one, is treated
            // as audio.
            when (ArgumentUtils.getMediaIdType(contextualMediaId)) {
                "__CONTENT_CATEGORIES__" -> queryCategories(Content.ContentType.ARTICLE)
                "__VIDEO_CATEGORIES__" -> queryVideoCategories()
                else -> queryCategories(Content.ContentType.AUDIO)
            }
        })
            .compose(bindToLifecycle<List<CategoryViewModel>>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<List<CategoryViewModel>> {
                override fun call(list: List<CategoryViewModel>) {
                    onDataLoaded(list)
                }

                // Runs on the main thread because of observeOn, which MutableLiveData.setValue
                // requires; the new list replaces any earlier value rather than merging with it.
                private fun onDataLoaded(list: List<CategoryViewModel>) {

                    if (logger.isDebugEnabled) {
                        "db query response of ${list.size} items being handled, binding.categories currently: ${binding.categories}, " +
                                "adapter currently: " +
                                binding.rvCategories.adapter + ", Thread: " +
                                Thread.currentThread().name
                    }

                    // If the binding's LiveData has been cleared, the result is dropped and only
                    // logged, with a fresh Throwable to record the call stack.
                    if (binding.categories != null) {
                        binding.categories!!.value = list

                    } else if (logger.isErrorEnabled) {
                        logger.log(
                            "onCreateView().onDataLoaded()",
                            "db query response of " + list.size + " items received; binding.categories is null",
                            Throwable()
                        )
                    }
                }
            }, Action1<Throwable> { e ->
                if (logger.isErrorEnabled) {
                    // A failed query, including one thrown by a !! inside the callable, ends here
                    // and leaves the categories LiveData without a value; nothing is retried.
                    logger.log("onCreateView()", "db query failed", e)
                }
            })

        // Returned at once; the data arrives later through the subscription above.
        return binding.root
    }

    /**
     * Video grids use the wider video item dimension; audio and article grids share the default
     * width.
     */
    override fun getDimensionRes(): Int {
        return if (isVideoCategories) R.dimen.grid_item_video_width else R.dimen.grid_item_width
    }

    /**
     * Videos and articles both get 16:9 tiles, audio gets square ones.
     */
    override fun getAspectRatio(): String {
        return if (isVideoOrArticleCategories()) "16:9" else "1:1"
    }

    /**
     * Only isVideoCategories is checked, so article categories get the same 0 as audio.
     */
    override fun getColumnCount(): Int {
        return if (isVideoCategories) 8 else 0
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun getActions(): ArtistColours {
        return headerColours
    }

    override fun hasCastMenuItem(): Boolean {
        return false
    }

    override fun isSelected(): Boolean {
        return false
    }

    override fun getMainContentTag(): String {
        return ""
    }

    override fun isExpanded(): Boolean {
        return false
    }

    override fun isCompact(): Boolean {
        return false
    }

    /**
     * Navigation for a tapped collection: the child type in the new media id follows the current
     * category type, so video categories open a video collection, content categories a content
     * collection and everything else an album. For example, in video categories a child with id 42
     * yields buildMediaId(null, "__ARTIST__", artistId, "__VIDEOS_FOR_VIDEOCOLLECTION__", "42").
     * Nothing happens when the hosting activity is not a MusicPlayerActivity.
     */
    override fun bindView(viewClicked: View, categoryChildViewModel: CategoryChildViewModel) {
        if (logger.isDebugEnabled) {
            "child clicked: $categoryChildViewModel"
        }

        if (activity is MusicPlayerActivity) {
            val context = activity as MusicPlayerActivity

            // tell the next browser what type of children to provide, based on what
            // type of content (audio, videos, articles) these categories are showing...
            val childType: String
            when (ArgumentUtils.getMediaIdType(contextualMediaId)) {
                "__CONTENT_CATEGORIES__" -> childType = "__CONTENT_FOR_COLLECTION__"
                "__VIDEO_CATEGORIES__" -> childType = "__VIDEOS_FOR_VIDEOCOLLECTION__"
                else -> childType = "__ALBUM__"
            }

            // The artist id and collection id are passed as strings; the synthetic loose-items
            // entry passes its fixed id of -2 the same way as a stored collection.
            val mediaId = ArgumentUtils.buildMediaId(
                null,
                "__ARTIST__",
                artistId.toString(),
                childType,
                categoryChildViewModel.id.toString()
            )

            if (logger.isDebugEnabled) {
                "navigating to browse category: '$mediaId'..."
            }
            // The child's title and the current artist travel with the media id to the next
            // browser.
            context.showBrowserFragment(mediaId, categoryChildViewModel.title, artist, null)
        }
    }

    /**
     * Video path: builds category view models from Category rows ordered by sortOrderVideo, each
     * holding the VideoCollections it links to, then appends an 'other' category for collections
     * with no category. The list is returned mutable so that last category can be added.
     */
    private fun queryVideoCategories(): MutableList<CategoryViewModel> {
        if (logger.isDebugEnabled) {
            "db query running on Thread: " + Thread.currentThread().name
        }
        val helper = lanlaRixPlayerApplication.ormLiteWrapper

        val dao = BaseModel.getDao<Category, Int>(helper, Category::class.java)
        val qb = dao.queryBuilder()
        qb.where().eq("artistId", artistId)

        qb.orderBy("sortOrderVideo", true)
        // Rows come back in ascending sortOrderVideo, which is the order the grid shows them in.
        val categories = qb.query()

        if (logger.isDebugEnabled) {
            " queried categories: " + categories.size
        }

        // for each category, in the categories order, collect the videoCollections of its videoCollectionsLookup that still exist...
        val videoCollectionDao = BaseModel.getDao<VideoCollection, Int>(helper, VideoCollection::class.java)

        // Mapping keeps the category order from the query; a category that ends up empty becomes
        // null and is removed below.
        val categoryVms = categories.map { category ->
            if (logger.isDebugEnabled) {
                "  querying videoCollections for category '" + category.title + "'..."
            }
            val vms = category.videoCollectionsLookup.map lambda@{ videoCollectionInCategory ->

                val validVideoCollection = videoCollectionDao.refresh(videoCollectionInCategory.videoCollection) != 0
                // A refresh that reported zero rows means the referenced collection row was not
                // found; that link yields null and filterNotNull drops it.
                if (!validVideoCollection) {

                    if (logger.isWarnEnabled) {
                        "videoCollectionInCategory for categoryId " + category.id + " '" + category.title + "' referenced videoCollectionId which does not exist: " + videoCollectionInCategory.videoCollection.id
                        Throwable()
                    }

                    return@lambda null
                }

                // After a successful refresh this object holds the collection's current stored
                // fields.
                val videoCollection1 = videoCollectionInCategory.videoCollection

                val imageUrlPath = videoCollection1.imageUrl
                val imageLoader = lanlaRixPlayerApplication.imageLoader
                // Stored image paths are resolved through the image loader before they reach the
                // view model.
                val imageUrl = imageLoader.resolveImageUrl(imageUrlPath)
                val id = videoCollection1.id
                val title = videoCollection1.title
                // Video collections count as free tier when their state is ALL or SOME; any other
                // state, including null, gives false. No subscription check is made on this path,
                // unlike the content path.
                val freeTier = arrayOf(ContentCollection.FreeTierState.ALL, ContentCollection.FreeTierState.SOME)
                    .contains(videoCollection1.freeTierState)
                val bundleNames = videoCollection1.atLeastOneVideoOnBundles
                // Only id, title, image, free-tier flag and bundle names are filled; the other
                // positions stay null and the last argument is 0.
                CategoryChildViewModel(
                    id,
                    title,
                    null,
                    imageUrl,
                    null,
                    null,
                    null,
                    null,
                    freeTier,
                    bundleNames,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0
                )
            }.filterNotNull()

            // categories without any remaining collections are left out
            if (vms.isNotEmpty()) CategoryViewModel(category.title, vms) else null
        }

        // Drops the nulls left by empty categories and makes the list mutable for the 'other'
        // category appended below.
        val flattenedCategoriesList = categoryVms
            .filterNotNull()
            .toMutableList()


        if (logger.isDebugEnabled) {
            " categories before checking for uncollected/uncategorised: " + flattenedCategoriesList.size
        }

        // Collections with no category are gathered before loose videos are handled, because
        // addUncollectedVideos inserts into this same list.
        val uncategorisedCollections = queryUncategorisedVideoCollections(helper)

        if (logger.isDebugEnabled) {
            " uncategorisedCollections: " + uncategorisedCollections.size + ", now checking for uncollected videos..."
        }

        // May insert a synthetic collection at index 0 of uncategorisedCollections, so the isEmpty
        // check below must come after it. Example: an artist with no uncategorised collections but
        // three videos outside any collection ends with a one-entry list and still gets an 'other'
        // category.
        addUncollectedVideos(uncategorisedCollections, helper)

        // append a new category with all other 'uncategorised' videoCollections, AFTER adding the 'uncollected' videos to any uncategorised collections...
        if (!uncategorisedCollections.isEmpty()) {
            val title = LanlaRixPlayerApplication.getLanlaRixPlayerApplication().applicationContext.getString(
                R.string.other_category_title
            )
            val categoryVm = CategoryViewModel(title, uncategorisedCollections)
            // Appended after every stored category, so the 'other' category is the last one shown.
            flattenedCategoriesList.add(categoryVm)

            if (logger.isDebugEnabled) {
                "added 'other' category to categoryVms, containing " + uncategorisedCollections.size + " videoCollections."
            }

        }

        if (logger.isDebugEnabled) {
            "returning categories: " + flattenedCategoriesList.size
        }
        return flattenedCategoriesList
    }

    /**
     * Returns view models for this artist's video collections from a query that left-joins
     * VideoCollectionsInCategory filtered on a null videoCollection_id. Each is built the same way
     * as in queryVideoCategories, with free tier taken from ALL or SOME. The list is mutable so a
     * synthetic entry can be inserted at its front.
     */
    private fun queryUncategorisedVideoCollections(helper: OrmLiteWrapper): MutableList<CategoryChildViewModel> {
        // find videoCollections having no parent Category:
        // LEFT JOIN with VideoCollectionsInCategory - those with a null videoCollection field will be those with no parent category there...

        val videoCollectionDao = BaseModel.getDao<VideoCollection, Int>(helper, VideoCollection::class.java)
        val qb = videoCollectionDao.queryBuilder()
        qb.where().eq("artistId", artistId)

        val categorisedVideoCollectionsDao =
            BaseModel.getDao<VideoCollectionsInCategory, Int>(helper, VideoCollectionsInCategory::class.java)
        val categorisedVideoCollectionsQb = categorisedVideoCollectionsDao.queryBuilder()
        categorisedVideoCollectionsQb.where().isNull("videoCollection_id")

        qb.leftJoin(categorisedVideoCollectionsQb)
        val uncategorizedVideoCollectionsQuery = qb.query()

        val videoCollectionVms = uncategorizedVideoCollectionsQuery.asIterable().map { videoCollection1 ->

            val imageUrlPath = videoCollection1.imageUrl
            val imageLoader = lanlaRixPlayerApplication.imageLoader
            val imageUrl = imageLoader.resolveImageUrl(imageUrlPath)
            val id = videoCollection1.id
            val title = videoCollection1.title
            val freeTier = arrayOf(ContentCollection.FreeTierState.ALL, ContentCollection.FreeTierState.SOME)
                .contains(videoCollection1.freeTierState)
            val bundleNames = videoCollection1.atLeastOneVideoOnBundles
            CategoryChildViewModel(
                id,
                title,
                null,
                imageUrl,
                null,
                null,
                null,
                null,
                freeTier,
                bundleNames,
                null,
                null,
                null,
                null,
                null,
                0
            )
        }

        return videoCollectionVms.toMutableList()
    }

    /**
     * Queries this artist's videos left-joined with VideosInCollection filtered on a null
     * videoCollection_id and, if any come back, wraps them all in one synthetic collection placed
     * at index 0 of the given list.
     */
    private fun addUncollectedVideos(
        videoCollectionVms: MutableList<CategoryChildViewModel>,
        helper: OrmLiteWrapper
    ) {

        val videoDao = BaseModel.getDao<Video, Int>(helper, Video::class.java)
        val qb = videoDao.queryBuilder()
        qb.where().eq("artistId", artistId)

        // LEFT JOIN with VideosInCollection - videos with a null videoCollection_id there belong to no collection
        val uncategorisedVideosDao = BaseModel.getDao<VideosInCollection, Int>(helper, VideosInCollection::class.java)
        val uncategorisedVideosQb = uncategorisedVideosDao.queryBuilder()
        uncategorisedVideosQb.where().isNull("videoCollection_id")

        qb.leftJoin(uncategorisedVideosQb)

        val uncollectedVideosQuery = qb.query()
        // An empty result adds nothing to the list.
        if (uncollectedVideosQuery.size > 0) {

            val collectionTitle =
                LanlaRixPlayerApplication.getLanlaRixPlayerApplication().applicationContext.getString(R.string.videos_without_collection)

            // The synthetic collection is free tier when at least one of the videos has isFreeTier
            // true; a null flag counts as false.
            val freeTier =
                uncollectedVideosQuery.asIterable().any { it.isFreeTier == true }

            // setBundleUniqueNames is called on each video before its bundleUniqueNames is read;
            // names are merged across videos and duplicates removed, so videos on bundles A,B and
            // B,C give A,B,C.
            val artistBundleNames: List<String> = uncollectedVideosQuery.asIterable()
                .flatMap { v ->
                    v.setBundleUniqueNames(helper)
                    v.bundleUniqueNames
                }
                .distinct()

            // The artist's resolved image is used for this collection, and it is null when no
            // artist is set.
            val collectionImageUrl = artistImageUrl
            val collectionBundleNames = artistBundleNames
            // A fixed id of -2 is used for this entry; bindView passes it into the next media id
            // like any other collection id.
            val collectionId = -2

            val collectionVm = CategoryChildViewModel(
                collectionId,
                collectionTitle,
                null,
                collectionImageUrl,
                null,
                null,
                null,
                null,
                freeTier,
                collectionBundleNames,
                null,
                null,
                null,
                null,
                null,
                0
            )
            // Index 0 puts the loose videos ahead of every uncategorised collection.
            videoCollectionVms.add(0, collectionVm)
            if (logger.isDebugEnabled) {
                "added uncollectedVideos collection to uncategorisedCollections, now: " + videoCollectionVms.size
            }

        }
    }

    /**
     * Resolves the artist's image through the image loader; null when no artist is set, in which
     * case the synthetic collection gets no image.
     */
    private val artistImageUrl: String?
        get() {

            val artist = artist

            return if (artist != null) {
                val imageLoader = lanlaRixPlayerApplication.imageLoader
                imageLoader.resolveImageUrl(artist.imageURLString)
            } else {
                null
            }
        }

    /**
     * Audio and article path: stored categories first, then uncategorised collections of the same
     * content type, then for non-audio types the loose content, and finally an 'other' category if
     * that list is non-empty. onCreateView calls it only with AUDIO or ARTICLE, so non-audio here
     * means articles.
     */
    private fun queryCategories(contentType: Content.ContentType): List<CategoryViewModel> {

        if (logger.isDebugEnabled) {
            "Database query running on thread: " + Thread.currentThread().name
        }

        val application = lanlaRixPlayerApplication
        val helper = application.ormLiteWrapper

        // Returned mutable so the 'other' category can be appended to it.
        val categories = queryArtistCategories(helper, contentType)

        if (logger.isDebugEnabled) {
            "Number of categories before checking for uncollected/uncategorised: " + categories.size
        }

        val uncategorisedCollections = queryUncategorisedCollections(helper, contentType)

        if (logger.isDebugEnabled) {
            "Number of uncategorised collections: " + uncategorisedCollections.size
        }

        // Audio never gets a synthetic loose-content entry; only the article call reaches
        // addUncollectedContent.
        if (contentType != Content.ContentType.AUDIO) {
            addUncollectedContent(uncategorisedCollections, helper)
        }

        // append a new category with all other 'uncategorised' collections, AFTER adding the 'uncollected' content to them...
        if (!uncategorisedCollections.isEmpty()) {
            val title = LanlaRixPlayerApplication.getLanlaRixPlayerApplication().applicationContext.getString(
                R.string.other_category_title
            )
            val categoryVm = CategoryViewModel(title, uncategorisedCollections)
            // Appended after the stored categories, so the 'other' category is shown last.
            categories.add(categoryVm)

            if (logger.isDebugEnabled) {
                "Added 'Other' category to ViewModels, containing " + uncategorisedCollections.size + " collections"
            }
        }

        if (logger.isDebugEnabled) {
            "Returning categories: " + categories.size
        }
        return categories

    }

    /**
     * @return CategoryViewModels holding only collections of the desired content type
     * @see .queryUncategorisedCollections
     * @see .addUncollectedContent
     */
    private fun queryArtistCategories(
        helper: OrmLiteWrapper,
        contentType: Content.ContentType
    ): MutableList<CategoryViewModel> {

        val dao = BaseModel.getDao<Category, Int>(helper, Category::class.java)
        val qb = dao.queryBuilder()
        qb.where().eq("artistId", artistId)

        // Each content type has its own sort column on Category, so one category can sit in
        // different positions in the audio, article and video grids.
        when (contentType) {
            Content.ContentType.AUDIO -> qb.orderBy("sortOrderAudio", true)
            Content.ContentType.ARTICLE -> qb.orderBy("sortOrderArticle", true)
            Content.ContentType.VIDEO -> qb.orderBy("sortOrderVideo", true)
        }
        val categories = qb.query()

        if (logger.isDebugEnabled) {
            "Categories QueryBuilder returned " + categories.size + " items"
        }

        // for each category, in the categories order, query the collections matching the contentCollectionsLookup, retaining order from category/categories...
        val contentCollectionDao = BaseModel.getDao<ContentCollection, Int>(helper, ContentCollection::class.java)
        // mapNotNull keeps the category order and drops any category whose collections were all
        // missing or of another content type.
        val categoryVms = categories.mapNotNull { category ->

            if (logger.isDebugEnabled) {
                "Querying contentCollections for category: " + category.title + "..."
            }
            val vms = category.contentCollectionsLookup.mapNotNull lambda@{ cic ->
                val validContentCollection = contentCollectionDao.refresh(cic.contentCollection) != 0

                // A link whose collection row was not found on refresh is skipped.
                if (!validContentCollection) {
                    if (logger.isWarnEnabled) {
                        "contentCollectionInCategory for categoryId " + category.id + ", '" + category.title + "' referenced contentCollectionId which does not exist: " + cic.contentCollection!!.id
                        Throwable()
                    }

                    return@lambda null
                }

                val collection = cic.contentCollection

                // Categories can link collections of any type; only those whose contentType char
                // matches the requested type are kept, so an audio grid hides article collections
                // in the same category.
                if (collection == null || collection.contentType != contentType.charType) {
                    return@lambda null
                }

                var imageUrl: String? = null
                // Audio collections resolve their image with resolveAudioImageUrl, articles and
                // videos with resolveImageUrl; a null stored path leaves imageUrl null.
                if (collection.imageUrl != null) {

                    imageUrl = when (contentType) {
                        Content.ContentType.AUDIO -> {
                            val imageLoader = lanlaRixPlayerApplication.imageLoader
                            imageLoader.resolveAudioImageUrl(collection.imageUrl)
                        }
                        Content.ContentType.ARTICLE, Content.ContentType.VIDEO -> {
                            val imageLoader1 = lanlaRixPlayerApplication.imageLoader
                            imageLoader1.resolveImageUrl(collection.imageUrl)
                        }
                    }
                }

                collection.atLeastOneContentOnBundles()
                val id = collection.id
                val title = collection.title
                // Unlike the video path, the access flag here comes from whether the user is
                // subscribed to any of the collection's bundles for this artist; artist must be
                // non-null, or the !! throws and the whole query ends in the error callback.
                val userHasAccessToAtLeastOneBundle = lanlaRixPlayerApplication.isSubscribedToAnyBundle(
                    artist!!.id, collection.atLeastOneContentOnBundles
                )
                val bundleNames = collection.atLeastOneContentOnBundles
                val subtitle = collection.subtitle
                val body = collection.body
                CategoryChildViewModel(
                    id,
                    title,
                    null,
                    imageUrl,
                    null,
                    null,
                    body,
                    null,
                    userHasAccessToAtLeastOneBundle,
                    bundleNames,
                    null,
                    null,
                    subtitle,
                    null,
                    null,
                    0
                )
            }

            // categories without any matching collections are left out
            if (vms.isNotEmpty()) CategoryViewModel(category.title, vms) else null
        }

        return categoryVms.toMutableList()
    }

    /**
     * @return flat list of ContentCollections that don't belong to any categories
     * @see .queryArtistCategories
     * @see .addUncollectedContent
     */
    private fun queryUncategorisedCollections(
        helper: OrmLiteWrapper,
        contentType: Content.ContentType
    ): MutableList<CategoryChildViewModel> {
        // find collections having no parent Category:
        // LEFT JOIN with ContentCollectionsInCategory - those with a null contentCollection field will be those with no parent category there...

        val dao = BaseModel.getDao<ContentCollection, Int>(helper, ContentCollection::class.java)
        val qb = dao.queryBuilder()
        // Filtering on this artist and on the requested type's char keeps the 'other' category to
        // the same content type as the rest of the grid.
        qb.where().eq("artistId", artistId).and().eq("contentType", contentType.charType)

        val categoriesInCollection = BaseModel.getDao<ContentCollectionsInCategory, Int>(helper, ContentCollectionsInCategory::class.java)
        val qb2 = categoriesInCollection.queryBuilder()
        qb2.where().isNull("contentCollection_id")

        qb.leftJoin(qb2)

        val orphans = qb.query()

        // Each orphan becomes a view model exactly like a categorised collection in
        // queryArtistCategories, including the image resolver choice and the subscription check.
        val vms = orphans.asIterable().map { card ->
            if (logger.isDebugEnabled) {
                "Returning ContentCollection of id: " + card.id + " & contentType: " + card.contentType
            }
            var imageUrl: String? = null
            if (card.imageUrl != null) {

                imageUrl = when (contentType) {
                    Content.ContentType.AUDIO -> {
                        val imageLoader = lanlaRixPlayerApplication.imageLoader
                        imageLoader.resolveAudioImageUrl(card!!.imageUrl)
                    }
                    Content.ContentType.ARTICLE, Content.ContentType.VIDEO -> {
                        val imageLoader = lanlaRixPlayerApplication.imageLoader
                        imageLoader.resolveImageUrl(card!!.imageUrl)
                    }
                }
            }

            card.atLeastOneContentOnBundles()
            val id = card.id
            val title = card.title
            val userHasAccessToAtLeastOneBundle = lanlaRixPlayerApplication.isSubscribedToAnyBundle(
                artist!!.id, card.atLeastOneContentOnBundles
            )
            val bundles = card.atLeastOneContentOnBundles
            val subtitle = card.subtitle
            val body = card.body
            CategoryChildViewModel(
                id,
                title,
                null,
                imageUrl,
                null,
                null,
                body,
                null,
                userHasAccessToAtLeastOneBundle,
                bundles,
                null,
                null,
                subtitle,
                null,
                null,
                0
            )
        }

        return vms.toMutableList()
    }

    /**
     * Adds one collection, at the front, holding all of the artist's content that belongs to no collection.
     * @see .queryUncategorisedCollections
     * @see .queryArtistCategories
     */
    private fun addUncollectedContent(
        uncategorisedCollections: MutableList<CategoryChildViewModel>,
        helper: OrmLiteWrapper
    ) {
        // The query is fixed to ARTICLE content whatever the caller is building, which matches its
        // only caller, the non-audio branch of queryCategories.
        val contentDao = BaseModel.getDao<Content, Int>(helper, Content::class.java)
        val qb = contentDao.queryBuilder()
        qb.where().eq("artistId", artistId).and().eq("contentType", Content.ContentType.ARTICLE.charType)

        // LEFT JOIN with ContentInCollection - content with a null contentCollection_id there belongs to no collection
        val uncategorisedContentDao = BaseModel.getDao<ContentInCollection, Int>(helper, ContentInCollection::class.java)
        val uncategorisedContentQb = uncategorisedContentDao.queryBuilder()
        uncategorisedContentQb.where().isNull("contentCollection_id")

        qb.leftJoin(uncategorisedContentQb)

        val uncollectedContent = qb.query()

        // An empty result adds nothing.
        if (uncollectedContent.size > 0) {

            // This entry takes the 'other' category title, while the video path titles its
            // loose-items entry with videos_without_collection.
            val title = LanlaRixPlayerApplication.getLanlaRixPlayerApplication().applicationContext.getString(
                R.string.other_category_title
            )

            // Bundle names are collected the same way as for loose videos: filled per item,
            // merged, and made distinct.
            val artistBundleNames = uncollectedContent.asIterable()
                .flatMap { content ->
                    content.setBundleUniqueNames(helper)
                    content.bundleUniqueNames
                }
                .distinct()

            val imageUrl = artistImageUrl
            val id = -2
            val application = lanlaRixPlayerApplication
            val bundles = artistBundleNames
            // Access is checked against the merged bundle list, so the entry counts as accessible
            // if the user is subscribed to any bundle of any loose article.
            val userHasAccessToAtLeastOneBundle = application.isSubscribedToAnyBundle(
                artist!!.id, bundles
            )
            val collectionVm = CategoryChildViewModel(
                id,
                title,
                null,
                imageUrl,
                null,
                null,
                null,
                null,
                userHasAccessToAtLeastOneBundle,
                bundles,
                null,
                null,
                null,
                null,
                null,
                0
            )
            // Placed at the front, ahead of all uncategorised collections, and it is part of what
            // the isEmpty check in queryCategories then sees.
            uncategorisedCollections.add(0, collectionVm)

        }
    }

}
