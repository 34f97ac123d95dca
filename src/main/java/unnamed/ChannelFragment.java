/*
 * Shows one artist channel as a tabbed pager of child pages, each built on demand by a
 * FragmentCreator. The list of creators comes from the artist's configured Tab list when the
 * application has one, otherwise from the has_* arguments, and UpdatablePagerAdapter serves that
 * list to the ViewPager in order. Each creator's fixed id ends up in the page's fragment tag,
 * which lets the adapter map a live page back to its creator after the list is reordered. init may
 * inflate the root view and precreate the stream page ahead of time; onCreateView and
 * createStreamCreator each use that work once and then clear it. Bundle-id changes move the Info
 * tab between first and last, and page events are forwarded to child pages that implement
 * FragmentCallbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import com.google.android.material.tabs.TabLayout;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.config.model.Tab;
import com.lanlarix.android.player.config.model.TabType;
import com.lanlarix.android.player.ui.MusicPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public final class ChannelFragment
			extends MediaBrowserFragment
			implements ViewPager.OnPageChangeListener, MediaBrowserFragment.MediaFragmentListener 
{
	/**
	 * Created per instance in the constructor; the debug text below is only built when the
	 * matching level is enabled.
	 */
	private final Logger logger;
	
	/**
	 * Recipe for one tab: a stable id, a fresh page, a title and an icon resource. The adapter
	 * keeps a list of these in tab order.
	 */
	interface FragmentCreator
	{
		/**
		 * One of the *_TAB_POS constants, not the tab's index. The adapter reports it as the item
		 * id, so it becomes the suffix of the page's fragment tag.
		 */
		int getId();
        BasePlayerFragment createFragment();
		String getTitle();
		int getIconRes();
	}
	
	/**
	 * Holds the id and the optional configured Tab shared by all creators, and stamps the id on
	 * every page it creates.
	 */
	abstract class FragmentCreatorBase implements FragmentCreator
	{
		final int creatorId;
		final Tab tab;
		
		FragmentCreatorBase(int creatorId)
		{
			this(creatorId, null);
		}
		
		FragmentCreatorBase(int creatorId, Tab tab)
		{
			this.creatorId = creatorId;
			this.tab = tab;
		}
		
		@Override
		public final int getId()
		{
			return this.creatorId;
		}
		
		@Override
		public final String getTitle()
		{
			// A configured tab with a non-empty title wins. A null tab or an empty title falls
			// back to the subclass default; for example, ListCreator then shows R.string.tab_list.
			if (this.tab != null)
			{
				String title = this.tab.getTitle();
				
				if (!title.isEmpty())
				{
					return title;
				}
			}
			
			return getDefaultTitle();
		}
		
		protected abstract String getDefaultTitle();
		
		private void applyCreatorId(BasePlayerFragment fragment)
		{
			// Stores the creator id on the page itself, next to the tag-based id the fragment
			// manager assigns.
			fragment.setFragmentPageId(this.creatorId);
		}
		
		@Override
		public final BasePlayerFragment createFragment()
		{
			BasePlayerFragment fragment;
			
			// newFragment is the subclass hook; applying the id here afterwards means no subclass
			// has to repeat the call.
			fragment = newFragment();
			applyCreatorId(fragment);
			
			return fragment;
		}
		
		protected abstract BasePlayerFragment newFragment();
	}
	
	/**
	 * Creator for browse-list tabs (stream, video, articles and favourites) keyed by a media
	 * context string. It can hold one page built ahead of time by precreateFragment.
	 */
	final class StreamCreator extends FragmentCreatorBase
	{
		private final String mediaContext;
		private final int iconRes;
		private final String defaultTitle;
		/**
		 * Set by precreateFragment and used once by obtainStreamFragment, which clears it so the
		 * next request builds a new page.
		 */
		private BrowseFragment precreatedFragment = null;
		
		@Override
		public final BasePlayerFragment newFragment()
		{
			return obtainStreamFragment();
		}
		
		StreamCreator(int creatorId, String mediaContext, int iconRes, String defaultTitle)
		{
			super(creatorId);
			
			this.mediaContext = mediaContext;
			this.iconRes = iconRes;
			this.defaultTitle = defaultTitle; 
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return this.defaultTitle; 
		}
	
		@Override
		public final int getIconRes()
		{
			return this.iconRes;
		}
		
		/**
		 * Returns the precreated page the first time after precreateFragment; otherwise it builds
		 * a fresh page with the application context. The last argument is true here and false in
		 * precreateFragment.
		 */
		private BrowseFragment obtainStreamFragment()
		{
			BrowseFragment ret = null;
			
			if (this.precreatedFragment == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("creating new Stream fragment for mediaContext '" + this.mediaContext + "'" + ". channelFragment's mediaId: " + getContextualMediaId());
				}
				
				ret = MusicPlayerActivity.createMediaBrowserFragment(
										getContext().getApplicationContext(),
										null,
										this.mediaContext,
										getListHeader(),
										getArtist(),
										ChannelFragment.this, 
										true);
			}
			else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("precreatedStreamFragment exists for mediaContext '" + this.mediaContext + "'" + ", using it. precreatedStreamFragment.getArgumentContextualMediaId: " + this.precreatedFragment.getContextualMediaId());
				}
				
				// Cleared right after use, so this creator does not hand the same page instance to
				// the pager twice.
				ret = this.precreatedFragment;
				this.precreatedFragment = null;
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("for mediaContext '" + this.mediaContext + "'" + " returning newMediaBrowserFragment: " + ret);
			}
			
			return ret;
		}

		/**
		 * Called from init before the pager exists. The page is built with the given context and
		 * kept until the pager first asks for this tab.
		 */
		final public BrowseFragment precreateFragment(Context context)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("precreating new Stream fragment - mediaId " + getContextualMediaId());
			}
			
			// This fragment is passed as the page's listener, so the page's callbacks reach
			// ChannelFragment rather than the activity.
			this.precreatedFragment = MusicPlayerActivity.createMediaBrowserFragment(
										context,
										null,
										this.mediaContext,
										getListHeader(),
										getArtist(),
										ChannelFragment.this,
										false);
			
			return this.precreatedFragment;
		}
	}
	
	/**
	 * VIP tab: a BaseFeedFragment filled with the channel's artist id, header name, primary
	 * colour, clean name and artist.
	 */
	final class FeedCreator extends FragmentCreatorBase
	{
		FeedCreator()
		{
			super(FEED_TAB_POS);
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return getString(R.string.tab_feed);
		}
	
		@Override
		public final int getIconRes()
		{
			return R.drawable.ic_tab_feed;
		}

		@Override
		protected final BasePlayerFragment newFragment()
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("creating new Feed fragment - artistId " + getArtistId());
			}
			BaseFeedFragment fragment = new BaseFeedFragment();

			fragment.setArtistId(getArtistId());
			fragment.setArtistName(getListHeader());
			fragment.setArtistPrimaryColour(getArtistPrimaryColour());
			fragment.setChannelCleanName(getChannelCleanName());
			fragment.setArtist(getArtist());
			
			return fragment;
		}
		
	}
	
	/**
	 * SOCIAL tab: a BuzzFragment filled with the same five artist values as the feed page.
	 */
	final class BuzzCreator extends FragmentCreatorBase
	{
		BuzzCreator()
		{
			super(BUZZ_TAB_POS);
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return getString(R.string.tab_social);
		}
	
		@Override
		public final int getIconRes()
		{
			return R.drawable.ic_tab_buzz;
		}

		@Override
		protected final BasePlayerFragment newFragment()
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("creating new Buzz fragment - artistId " + getArtistId());
			}
			BuzzFragment fragment = new BuzzFragment();

			fragment.setArtistId(getArtistId());
			fragment.setArtistName(getListHeader());
			fragment.setArtistPrimaryColour(getArtistPrimaryColour());
			fragment.setChannelCleanName(getChannelCleanName());
			fragment.setArtist(getArtist());
			
			return fragment;
		}
		
	}
	
	/**
	 * INFO tab: an ArtistVideoFragment that is given only the artist.
	 */
	final class InfoCreator extends FragmentCreatorBase
	{
		InfoCreator()
		{
			super(INFO_TAB_POS);
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return getString(R.string.tab_info);
		}
	
		@Override
		public final int getIconRes()
		{
			return R.drawable.ic_tab_info;
		}

		@Override
		protected final BasePlayerFragment newFragment()
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("creating new Info fragment - artistId " + getArtistId());
			}
			ArtistVideoFragment fragment = new ArtistVideoFragment();
	
			fragment.setArtist(getArtist());
			
			return fragment;
		}
		
	}
	
	/**
	 * LIST tab, and the only creator that is passed its configured Tab, so the tab title from the
	 * configuration is shown instead of the default.
	 */
	final class ListCreator extends FragmentCreatorBase
	{
		ListCreator(Tab tab)
		{
			super(LIST_TAB_POS, tab);
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return getString(R.string.tab_list);
		}
	
		@Override
		public final int getIconRes()
		{
			return R.drawable.ic_tab_list;
		}

		@Override
		protected final BasePlayerFragment newFragment()
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("creating new ListOfPagesFragment - artistId " + getArtistId());
			}
			ArtistWebListFragment artistWebListFragment = new ArtistWebListFragment();
	
			artistWebListFragment.setArtistId(getArtistId());
			artistWebListFragment.setArtistName(getListHeader());
			artistWebListFragment.setArtistPrimaryColour(getArtistPrimaryColour());
			artistWebListFragment.setChannelCleanName(getChannelCleanName());
			artistWebListFragment.setArtist(getArtist());
			
			return artistWebListFragment;
		}
	}
	
	/**
	 * BUNDLES tab: an ArtistBundlesFragment filled with the same artist values as the feed page.
	 */
	final class BundlesCreator extends FragmentCreatorBase
	{
		BundlesCreator()
		{
			super(BUNDLES_TAB_POS);
		}
		
		@Override
		protected final String getDefaultTitle()
		{
			return getString(R.string.tab_bundles);
		}
	
		@Override
		public final int getIconRes()
		{
			// Shares the feed icon with FeedCreator.
			return R.drawable.ic_tab_feed;
		}

		@Override
		protected final BasePlayerFragment newFragment()
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("creating new bundles fragment - artistId " + getArtistId());
			}
			ArtistBundlesFragment artistBundlesFragment = new ArtistBundlesFragment();
	
			artistBundlesFragment.setArtistId(getArtistId());
			artistBundlesFragment.setArtistName(getListHeader());
			artistBundlesFragment.setArtistPrimaryColour(getArtistPrimaryColour());
			artistBundlesFragment.setChannelCleanName(getChannelCleanName());
			artistBundlesFragment.setArtist(getArtist());
			
			return artistBundlesFragment;
		}
	}
	
	/**
	 * Pager adapter over a mutable list of creators whose order is the tab order. The list can be
	 * reordered in place, so page positions are worked out again from fragment tags rather than
	 * stored.
	 */
	final class UpdatablePagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Read and changed directly by ChannelFragment. After a change, notifyDataSetChanged must
		 * be called so that getItemPosition assigns the new positions.
		 */
		private final List<FragmentCreator> creators;
		
		UpdatablePagerAdapter(FragmentManager fm, List<FragmentCreator> creators)
		{
			super(fm);
			
			this.creators = creators;
		}
		
		/**
		 * FragmentPagerAdapter only calls this when no fragment with this position's item id is
		 * already in the fragment manager, so a creator builds a page again only after the old one
		 * is gone.
		 */
		@Override
		public final Fragment getItem(int position)
		{
			FragmentCreator creator;
			
			creator = this.creators.get(position);
			
			if (logger.isDebugEnabled())
			{
				logger.debug("called for position '" + position + "', calling creator.createFragment() on creator " + creator + "...");
			}
			
			return creator.createFragment();
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			if (logger.isDebugEnabled())
			{
				// The Throwable is there only so that the log records the caller's stack.
				logger.debug("called for position '" + position + "': " + object, new Throwable());
			}
			super.destroyItem(container, position, object);
		}
		
		@Override
		public final void destroyItem(View container, int position, Object object)
		{
			if (logger.isDebugEnabled())
			{
				// Same logging for the View overload of destroyItem.
				logger.debug("called for position '" + position + "': " + object, new Throwable());
			}
			super.destroyItem(container, position, object);
		}
		
		@Override
		public final int getCount()
		{
			return this.creators.size();
		}
		
		@Override
		public final CharSequence getPageTitle(int position)
		{
			return this.creators.get(position).getTitle();
		}
		
		/**
		 * Returns the creator's fixed id rather than the position. After a reorder,
		 * FragmentPagerAdapter then finds the existing page under the same tag; for example, Info
		 * keeps id 5 whether it is first or last.
		 */
		@Override
		public final long getItemId(int position)
		{
			FragmentCreator creator;
			long ret;
			
			creator = this.creators.get(position);
			ret = creator.getId();
			
			if (logger.isDebugEnabled())
			{
				logger.debug("called for position '" + position + "', fragmentCreator: '" + creator + "', id: " + ret);
			}
			
			return ret;
		}
		
		/**
		 * Maps a live page to its creator's current index so that reordered pages are moved rather
		 * than destroyed. Pages that are not BasePlayerFragment, or whose creator is no longer in
		 * the list, get POSITION_NONE and are removed.
		 */
		@Override
		public final int getItemPosition(Object object)
		{
			int ret;
			
			{
				Integer position;
				
				position = getPositionOfFragment(object);
				
				if (position != null)
				{
					return position;
				}
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("called for object '" + object + "', class '" + object.getClass() + "' not found among " + this.creators.size() + " items, returning: POSITION_NONE");
			}
			
			ret = POSITION_NONE;
			
			return ret;
		}
		
		private FragmentCreator getCreatorAt(int position)
		{
			return this.creators.get(position);
		}
		
		private FragmentCreator getCreatorById(int id)
		{
			for (FragmentCreator creator: this.creators)
			{
				if (creator.getId() == id)
				{
					return creator;
				}
			}
			
			return null;
		}
		
		/**
		 * Null for anything that is not a BasePlayerFragment, and also when the tag names no
		 * creator in the list.
		 */
		private Integer getPositionOfFragment(Object fragmentAtPosition)
		{
			Integer ret;
			
			if (fragmentAtPosition instanceof BasePlayerFragment)
			{
				FragmentCreator creator = getCreatorByTag(((BasePlayerFragment) fragmentAtPosition).getTag());
				ret = indexOfCreator(creator);
			}
			else
			{
				ret = null;
			}
			
			return ret;
		}
		
		/**
		 * Reads the creator id from the tag's text after the last colon. For example,
		 * android:switcher:<pager id>:5 gives id 5, the Info creator. A null tag, an empty suffix
		 * or text that is not a number gives null, and parse failures are caught and logged as
		 * warnings.
		 */
		private FragmentCreator getCreatorByTag(String tag)
		{
			FragmentCreator ret = null;
			
			if (tag != null)
			{
				try
				{
					// With no colon, lastIndexOf returns -1, so the whole tag is parsed as the id.
					String idStr = tag.substring(tag.lastIndexOf(':') + 1);
					
					if (idStr.length() > 0)
					{
						Integer fragmentPageId = Integer.parseInt(idStr);
						
						if (fragmentPageId != null)
						{
							ret = getCreatorById(fragmentPageId);
						}
					}
				}
				catch (Throwable e)
				{
					if (logger.isWarningEnabled())
					{
						logger.warn("MyUpdatablePagerAdapter.getFragmentCreatorByFragmentTag()", "failed to parse tag '" + tag + "'", e);
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * A -1 from indexOf becomes null, which getItemPosition turns into POSITION_NONE.
		 */
		private Integer indexOfCreator(FragmentCreator creator)
		{
			int idx = this.creators.indexOf(creator);
			return idx >= 0 ? Integer.valueOf(idx) : null;
		}
		
		/**
		 * Looks up, without creating, the page built for this position by rebuilding its tag from
		 * the pager id and the creator id. Returns null if the pager has not built that page yet.
		 */
		final Fragment getExistingFragment(int position)
		{
			Fragment ret;
			
			{
				FragmentCreator fragmentCreator = getCreatorAt(position);
				
				if (logger.isDebugEnabled())
				{
					logger.debug("FragmentCreator at pos " + position + ": " + fragmentCreator);
				}
				
				if (fragmentCreator != null)
				{
					long itemId = fragmentCreator.getId();
					// FragmentPagerAdapter tags pages with the id of its container, so this lookup
					// only matches while the outer viewPager is the pager this adapter is attached
					// to.
					String tag = makeFragmentTag(viewPager.getId(), itemId);
					
					FragmentManager fm = ChannelFragment.this.getChildFragmentManager();
					
			    	ret = fm.findFragmentByTag(tag);
			    	
					if (logger.isDebugEnabled())
					{
						logger.debug("called for pos " + position + ", findFragmentByTag(" + tag + ") found: " + ret);
					}
				}
				else
				{
					ret = null;
					
					if (logger.isDebugEnabled())
					{
						logger.debug("getFragmentCreatorByPosition(" + position + ") returned null");
					}
				}
			}
			
			return ret;
		}

		// same tag format that FragmentPagerAdapter gives its fragments
		private String makeFragmentTag(int listId, long id) 
		{
		    return "android:switcher:" + listId + ":" + id;
		}
	}

	/**
	 * Argument keys the constructor registers in argumentKeys. The has_* flags decide which tabs
	 * buildDefaultCreators and buildCreatorsFromTabs include.
	 */
	public static final String ARG_CONTEXTUAL_MEDIA_ID = "contextual_media_id";
	private static final String ARG_HAS_STREAM = "has_stream";
	private static final String ARG_HAS_VIDEO = "has_video";
	private static final String ARG_HAS_VIDEO_COLLECTIONS = "has_video_collections";
	private static final String ARG_HAS_VIDEO_CATEGORIES = "has_video_categories";
	private static final String ARG_HAS_VIP = "has_vip";
	private static final String ARG_HAS_BUZZ = "has_buzz";
	private static final String ARG_HAS_PURCHASEABLE_BUNDLES = "has_purcaseable_bundles";
	private static final String ARG_HAS_ARTICLE = "hasArticle";
	private static final String ARG_HAS_ARTICLE_COLLECTIONS = "hasArticleCollections";
	private static final String ARG_HAS_ARTICLE_CATEGORIES = "hasArticleCategories";
	/**
	 * Tag that findIn uses to find this fragment in the activity's fragment manager;
	 * getMainContentTag returns it too.
	 */
	public static final String TAG = "supapassplayer_channel_fragment";
	/**
	 * Creator ids, not tab indexes. Through getItemId they become fragment tag suffixes, so each
	 * creator type has its own value and keeps it across reorders.
	 */
	private static final int STREAM_TAB_POS = 1;
	private static final int FEED_TAB_POS = 3;
	private static final int FAVOURITES_TAB_POS = 4;
	private static final int INFO_TAB_POS = 5;
	private static final int BUZZ_TAB_POS = 6;
	private static final int VIDEO_TAB_POS = 7;
	private static final int LIST_TAB_POS = 8; 
	private static final int BUNDLES_TAB_POS = 9;
	private static final int ARTICLES_TAB_POS = 10;

    // member variables
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private boolean streamTabRendered;//true once a MediaBrowserFragment2 child has reported ready for viewing

    /**
     * Creator built in init that already holds a precreated stream page. createStreamCreator hands
     * it out once and clears it.
     */
    private StreamCreator precreatedStreamCreator;
    /**
     * True when init reported that it was not ready.
     */
    private boolean initPending;
    /**
     * Root view inflated in init. onCreateView uses it once and clears it; when it is null,
     * onCreateView inflates its own.
     */
    private ViewGroup preInflatedRootView;

	/**
	 * Whether the channel's artist is subscribed. It is refreshed in onResume, in onCreateView and
	 * on bundle-id changes, and buildDefaultCreators reads it to place the Info tab.
	 */
	private final LiveValue<Boolean> subscribedState;
	/**
	 * Updated from mediaReadyChanges and, in onResume and onCreateView, from the application's
	 * isPlaying.
	 */
	private final LiveValue<Boolean> mediaReadyState;

    /**
     * Starts both live values at FALSE and adds every channel argument key to the inherited
     * argumentKeys list.
     */
    public ChannelFragment()
    {
    	this.logger = new Logger(this);
		this.streamTabRendered = false;
		this.precreatedStreamCreator = null;
		this.preInflatedRootView = null;
		this.subscribedState = new LiveValue<>(Boolean.FALSE);
		this.mediaReadyState = new LiveValue<>(Boolean.FALSE);

		this.argumentKeys.add(ARG_CONTEXTUAL_MEDIA_ID);
		this.argumentKeys.add(ARG_HAS_STREAM);
		this.argumentKeys.add(ARG_HAS_VIDEO);
		this.argumentKeys.add(ARG_HAS_VIDEO_COLLECTIONS);
		this.argumentKeys.add(ARG_HAS_VIDEO_CATEGORIES);
		this.argumentKeys.add(ARG_HAS_VIP);
		this.argumentKeys.add(ARG_HAS_BUZZ);
		this.argumentKeys.add(ARG_HAS_PURCHASEABLE_BUNDLES);
		this.argumentKeys.add(ARG_HAS_ARTICLE);
		this.argumentKeys.add(ARG_HAS_ARTICLE_COLLECTIONS);
		this.argumentKeys.add(ARG_HAS_ARTICLE_CATEGORIES);
    }
    
    /**
     * Prepares the fragment before it is shown: it runs super.init, may inflate the root view, and
     * may precreate the stream page and run its init with this fragment as listener. The result is
     * true only if super.init returned true and, when the stream page was set up, its init
     * returned true as well.
     */
    @Override
	public final boolean init(Context context, MediaBrowserFragment.MediaFragmentListener mediaFragmentListener, Activity preInflateActivity, ViewGroup preInflateParent) 
	{
		logMessage("ChannelFragment.init()", "called, calling super.init()... called with MediaBrowserFragmentListener: " + mediaFragmentListener);
		
    	boolean superReady = super.init(context, mediaFragmentListener, preInflateActivity, preInflateParent);
		
		logMessage("ChannelFragment.init()", "super.init() returned.");
		
		resetSearchActive();
		
		// Pre-inflation needs both the activity and the parent. Without them, onCreateView
		// inflates the layout instead.
		if (preInflateActivity != null && preInflateParent != null)
		{
			logMessage("ChannelFragment.init()", "res is false and preInflateActivity & preInflateParent are set, calling preInflateActivity.getLayoutInflater().inflate(R.layout.fragment_channel)...");
			
			this.preInflatedRootView = inflateRootView(preInflateActivity.getLayoutInflater(), preInflateParent);
			
			logMessage("ChannelFragment.init()", "inflater.inflate(R.layout.fragment_channel) done");
			
			logMessage("ChannelFragment.init()", "calling onRootViewInflated()...");
			
			onRootViewInflated(this.preInflatedRootView);
			
			logMessage("ChannelFragment.init()", "onRootViewInflated() done.");
		}
		else
		{
			if (logger.isWarningEnabled())
			{
				logger.warn("init()", "preInflateActivity or preInflateParent are null, can't pre-inflate R.layout.fragment_channel.", new Throwable());
			}
		}
		
		boolean ready;
		
		// Boolean.TRUE.equals treats a missing has_stream argument as false. Once a stream page
		// has reported ready, later init calls skip the precreation.
		if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_STREAM)) && streamTabRendered == false)
    	{
			// The title comes from the passed context, so it does not depend on the fragment being
			// attached yet.
			precreatedStreamCreator = new StreamCreator(STREAM_TAB_POS, getStreamMediaContext(), R.drawable.ic_tab_stream, context.getString(R.string.tab_stream));
	    	
			logMessage("ChannelFragment.init()", "calling precreatedStreamFragmentCreator.precreateFragment()...");
			
			BrowseFragment subfragment = precreatedStreamCreator.precreateFragment(context);

			logMessage("ChannelFragment.init()", "calling mediaBrowserFragment.init()...");
			
    		// With this fragment as listener, the stream page's readiness arrives at
    		// onFragmentReadyForViewing below, which sets streamTabRendered.
    		boolean streamFragmentReady = subfragment.init(context, this, preInflateActivity, preInflateParent);
    		
			logMessage("ChannelFragment.init()", "mediaBrowserFragment.init() returned, streamFragmentReady: " + streamFragmentReady);
    		
    		if (streamFragmentReady && superReady)
    		{
    			ready = true;
    		}
    		else
    		{
    			ready = false;
    		}
    	}
		else
		{
			ready = superReady;
		}
		
		if (logger.isTraceEnabled())
		{
			logger.trace("done, returning ready: " + ready + ". ARG_HAS_STREAM: " + getBooleanArgumentOrNull(ARG_HAS_STREAM) + ", mStreamTabRendered: " + streamTabRendered + ", superReady: " + superReady);
		}
		
		logMessage("ChannelFragment.init()", "done, returning " + ready + ".");
		
		// Opposite of the returned readiness.
		initPending = !ready;
		
        return ready;
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // After the superclass, subscribes to bundle-id changes, which refresh subscribedState,
        // and to media-ready changes. Both are delivered on the main thread and end when
        // getDestroyEvents ends the stream.
        super.onCreate(savedInstanceState);

        getPlayerApplication()
                .bundleIdChanges()
                .compose(this.<Integer>getDestroyEvents())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(final Throwable e) {

                    }

                    @Override
                    public final void onNext(final Integer integer) {
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("change for bundleId " + integer + ", current artist " + getArtistId());
                        }

                        // A bundle change can change whether the artist counts as subscribed, so
                        // the state is read again from the application.
                        subscribedState.setValue(isSubscribed());
                    }
                });

        getPlayerApplication().mediaReadyChanges()
                .compose(this.<Boolean>getDestroyEvents())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaReady -> setMediaReady(mediaReady));
    }

    private void setMediaReady(final Boolean mediaReady) {
        mediaReadyState.setValue(mediaReady);
    }

    @Override
    public final void onResume() {
        // Reads both values from the application again before the superclass resumes.
        subscribedState.setValue(isSubscribed());
        mediaReadyState.setValue(getPlayerApplication().isPlaying());
        super.onResume();
    }
    @Override
    public final void onPause() {

        super.onPause();
    }

    @Override
    public final void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
    }

    /**
     * Shows the channel search item only when a contextual media id exists, and wires its
     * SearchView. Opening it shows results for this artist, closing it clears the query and hides
     * them, each text change goes to the results page and to this fragment, and a saved query
     * reopens the results with its text restored.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.channel_search);
        if(searchItem != null) {
            String mediaId = getOptionalMediaId();

            if(mediaId != null) {

                searchItem.setVisible(true);
                final SearchView searchView = (SearchView) searchItem.getActionView();
                // Stored in the inherited searchView field, which is set to null when the item is
                // hidden or missing.
                this.searchView = searchView;

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public final boolean onClose() {

                        setSearchString(null);
                        ChannelFragment.this.hideSearchResults();

                        // Returning false lets the SearchView collapse itself as it normally does.
                        return false;
                    }
                });
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Integer artistId = ArgumentUtils.parseArtistId(getContextualMediaId());
                        showSearchResults(true, getContextualMediaId(), artistId, getListHeader(), getArtistPrimaryColour(), getChannelCleanName());
                    }
                });

                // Opaque white filter for the search button icon.
                int color = Color.argb(255, 255, 255, 255);
                ImageView icon = (ImageView) searchView.findViewById(R.id.search_button);
                icon.setColorFilter(color);

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public final boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to the SearchView's default handling.
                        return false;
                    }

                    @Override
                    public final boolean onQueryTextChange(String newText) {

                        // The results page is a child fragment under this tag. If it is not shown
                        // yet, only the stored string is updated.
                        Fragment fragment = ChannelFragment.this.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS");
                        if(fragment != null)
                        {
                            SearchResultsFragment fragmenta = (SearchResultsFragment) fragment;
                            fragmenta.setSearchString(newText);
                        }
                        ChannelFragment.this.setSearchString(newText);


                        return false;
                    }
                });

                String searchString = ChannelFragment.this.getSearchString();
                if(searchString != null && searchString.length() > 0) {

                    Integer artistId = ArgumentUtils.parseArtistId(getContextualMediaId());
                    ChannelFragment.this.showSearchResults(true, ChannelFragment.this.getContextualMediaId(), artistId, getListHeader(), getArtistPrimaryColour(), getChannelCleanName());
                    // Commits the results now, so the search click below finds them instead of adding a
                    // second one, and the restored query reaches them.
                    ChannelFragment.this.getChildFragmentManager().executePendingTransactions();
                    // Submit is false, so the query text comes back without firing a submit.
                    // setIconified(false) then expands the view, and clearFocus takes focus off
                    // the field.
                    searchView.setQuery(searchString, false);
                    searchView.setIconified(false);
                    searchView.clearFocus();
                }
            }
            else
            {
                searchItem.setVisible(false);
                searchView = null;
            }
        }
        else
        {
            searchView = null;
        }
    }

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Uses the root from init if there is one, otherwise inflates now. It then builds the
		// adapter and tabs and subscribes to bundle-id changes, which move the Info tab: to the
		// front when the artist is not subscribed and to the end when it is.
		ViewGroup res;

		logMessage("ChannelFragment.onCreateView()", "called, preInflatedRootView: " + preInflatedRootView);
		
		super.onCreateView(inflater, container, savedInstanceState);
        // Both values are refreshed before setupViewPagerAdapterAndTabs, because
        // buildDefaultCreators reads subscribedState to place Info.
        subscribedState.setValue(isSubscribed());
        mediaReadyState.setValue(getPlayerApplication().isPlaying());

		if (this.preInflatedRootView == null)
		{
			logMessage("ChannelFragment.onCreateView()", "preInflatedRootView null, calling inflater.inflate(R.layout.fragment_channel)...");
			
			res = inflateRootView(inflater, container);
			
			logMessage("ChannelFragment.onCreateView()", "inflater.inflate(R.layout.fragment_channel) done");
			
			logMessage("ChannelFragment.onCreateView()", "calling onRootViewInflated()...");
			
			onRootViewInflated(res);
			
			logMessage("ChannelFragment.onCreateView()", "onRootViewInflated() returned.");
		}
		else
		{
			res = preInflatedRootView;
			// Cleared so that a later onCreateView inflates a new root instead of reusing this
			// one.
			preInflatedRootView = null;
		}
		
		logMessage("ChannelFragment.onCreateView()", "calling setupViewPagerAdapterAndTabs()...");
		
		setupViewPagerAdapterAndTabs();
		
		logMessage("ChannelFragment.onCreateView()", "setupViewPagerAdapterAndTabs() returned.");

        // Runs until getDestroyEvents ends it. The null checks cover changes that arrive before
        // the pager or its adapter exists.
        getPlayerApplication()
                .bundleIdChanges()
                .compose(this.<Integer>getDestroyEvents())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(final Throwable e) {

                    }

                    @Override
                    public final void onNext(final Integer integer) {
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("change for bundleId " + integer + ", current artist " + getArtistId() + ", calling setupViewPagerAdapterAndTabs()...");
                        }
                        if(viewPager != null)
                        {
                            UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) viewPager.getAdapter();
                            if(existingAdapter != null)
                            {
                                boolean isSubscribed = isSubscribed();

                                boolean fragmentMoved = false;
                                // A subscribed channel lists Info last, so an Info tab at index 0
                                // is moved to the end; for example, Info, Stream, Video becomes
                                // Stream, Video, Info.
                                if(isSubscribed)
                                {
                                    FragmentCreator creator = existingAdapter.getCreatorAt(0);
                                    if(creator instanceof InfoCreator)
                                    {
                                        existingAdapter.creators.remove(creator);
                                        existingAdapter.creators.add(creator);
                                        fragmentMoved = true;
                                    }
                                }
                                else
                                {
                                    // An unsubscribed channel lists Info first, so an Info tab at
                                    // the last index is moved to index 0.
                                    FragmentCreator creator = existingAdapter.getCreatorAt(existingAdapter.getCount() - 1);
                                    if(creator instanceof InfoCreator)
                                    {
                                        existingAdapter.creators.remove(creator);
                                        existingAdapter.creators.add(0, creator);
                                        fragmentMoved = true;
                                    }

                                }

                                if(fragmentMoved)
                                {
                                    if(logger.isDebugEnabled()) {
                                        logger.debug("subscribed: " + isSubscribed + ", moved tab, calling existingAdapter.notifyDataSetChanged()...");
                                    }
                                    // Makes the pager call getItemPosition, which finds each
                                    // page's new index from its tag, so existing pages are moved
                                    // rather than rebuilt.
                                    existingAdapter.notifyDataSetChanged();

                                    // setupWithViewPager refills the tabs from the page titles in
                                    // the new order, so setupTabIcons has to run again to restore
                                    // the icons and tint.
                                    tabLayout.setupWithViewPager(viewPager);
                                    setupTabIcons();
                                    // Jumps without animation to index 0: Info after moving to the
                                    // front, or the former second tab after Info moved to the end.
                                    viewPager.setCurrentItem(0, false);
                                }
                                else
                                {
                                    if(logger.isDebugEnabled()) {
                                        logger.debug("subscribed: " + isSubscribed + ", not moved tab.");
                                    }

                                }
                            }
                        }
                    }
                });

		if (logger.isDebugEnabled())
		{
			logger.debug("fragment at position 0: " + getFragmentAt(0));
		}
		
		logMessage("ChannelFragment.onCreateView()", "done.");
		
		return res;
	}
	
	/**
	 * Inflates fragment_channel through data binding without attaching it to the container. This
	 * fragment is the binding's lifecycle owner, so bound observers follow its lifecycle.
	 */
	private ViewGroup inflateRootView(LayoutInflater inflater, ViewGroup container)
	{
		FragmentChannelBinding binding;
		
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_channel, container, false);
		binding.setLifecycleOwner(this);
		
		return (ViewGroup) binding.getRoot();
	}
	
    /**
     * Stores the pager and tab layout from the root and listens for page changes. The header
     * primary colour goes on the tab strip only when the dark theme is off and header colours are
     * known.
     */
    private final void onRootViewInflated(ViewGroup rootView)
    {
    	if (logger.isDebugEnabled())
		{
			logger.debug("called, artistColours: " + headerColours);
		}
    	
		logMessage("ChannelFragment.onRootViewInflated()", "called");
		
        this.viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        this.viewPager.addOnPageChangeListener(this);
        
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        if(!Boolean.TRUE.equals(MusicPlayerActivity.useDarkTheme) && headerColours != null)
        {
    	    tabLayout.setBackgroundColor(headerColours.primaryColour);
        }
		
		logMessage("ChannelFragment.onRootViewInflated()", "done.");
    }
    
	/**
	 * Builds the creators and adapter only while the pager has none, so a pager that already has
	 * an adapter keeps it. Tabs are linked to the pager and given icons only if the tab layout is
	 * still empty.
	 */
	private void setupViewPagerAdapterAndTabs()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("called. mViewPager: " + viewPager);
		}
		
		logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "called");
		
		UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) this.viewPager.getAdapter();
		if (logger.isDebugEnabled()) {
			logger.debug("existingAdapter: " + existingAdapter);
		}
		if (existingAdapter == null) {

			logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "creating fragmentCreators...");

			ArrayList<FragmentCreator> fragmentCreators = updateTitle();

			logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "created fragmentCreators, creating new MyUpdatablePagerAdapter...");

			// The adapter and getExistingFragment both use the child fragment manager. Fragment lookup
			// by tag works only if they stay the same manager.
			UpdatablePagerAdapter pagerAdapter = new UpdatablePagerAdapter(getChildFragmentManager(), fragmentCreators);
			if (logger.isDebugEnabled()) {
				logger.debug("setting new MyUpdatablePagerAdapter (" + pagerAdapter + ") in mViewPager (" + viewPager + ")...");
			}

			logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "setting mViewPager's adapter...");

			this.viewPager.setAdapter(pagerAdapter);

			if (this.tabLayout.getTabCount() == 0) {
				logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "calling mTabLayout.setupWithViewPager(mViewPager)...");
				this.tabLayout.setupWithViewPager(this.viewPager);
				setupTabIcons();
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("mTabLayout.getTabCount(): " + tabLayout.getTabCount() + ", not setting with mViewPager again.");
				}
			}
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("mViewPager already has an adapter: " + existingAdapter);
			}
		}
		
		logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "done.");
	}

	/**
	 * Picks the creator list: the configured tabs for this artist when the application returns a
	 * list, otherwise the defaults driven by the arguments.
	 */
	private ArrayList<FragmentCreator> updateTitle()
	{
		ArrayList<FragmentCreator> fragmentCreators;
        List<Tab> tabs = getPlayerApplication().getTabs(getArtistId());

        if(tabs != null)
        {
            fragmentCreators = buildCreatorsFromTabs(tabs);

        } else {
            fragmentCreators = buildDefaultCreators();
        }
        return fragmentCreators;
    }

    /**
     * Keeps the configured order and turns each tab type into a creator. VIDEO, BUNDLES, AUDIO,
     * FAVOURITES and ARTICLES are dropped unless their has_* argument is true, and favourites also
     * needs the artist object. For example, AUDIO, INFO, VIDEO with has_stream true and has_video
     * missing gives Stream, then Info.
     */
    private ArrayList<FragmentCreator> buildCreatorsFromTabs(List<Tab> tabsFromJson) {

        ArrayList<FragmentCreator> fragmentCreators = new ArrayList<>();
        for(Tab tab : tabsFromJson)
        {
            FragmentCreator fragmentCreator = null;

            // A type the app does not know is read as null and skipped like the unknown ones below.
            if(tab.getType() == null)
            {
                continue;
            }

            switch(tab.getType())
            {
                case VIDEO:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_VIDEO))) {
                        fragmentCreator = createVideoCreator();
                    }
                    break;
                case BUNDLES:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_PURCHASEABLE_BUNDLES))) {
                        fragmentCreator = new BundlesCreator();
                    }
                    break;
                case INFO:
                    // Unlike the default list, Info keeps its configured position here instead of
                    // being placed by subscription.
                    fragmentCreator = new InfoCreator();
                    break;
                case LIST:
					fragmentCreator = new ListCreator(tab);
                    break;
                case AUDIO:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_STREAM))) {
                        fragmentCreator = createStreamCreator();
                    }
                    break;
                case FAVOURITES:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_STREAM))) {
                        // The favourites media id needs the artist's id, so with no artist the tab
                        // is left out.
                        if (getArtist() != null) {
                            final String mediaContext = ArgumentUtils.buildMediaId(
                                    "__PLAYLIST__",
                                    "favourites",
                                    getArtist().id.toString());

                            fragmentCreator = new StreamCreator(
                                    FAVOURITES_TAB_POS,
                                    mediaContext,
                                    R.drawable.ic_tab_favourites,
                                    getString(R.string.tab_favourites)
                            );
                        }
                    }
                    break;
                case VIP:
                    fragmentCreator = new FeedCreator();
                    break;
                case ARTICLES:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_ARTICLE))) {
                        fragmentCreator = createArticleCreator();
                    }
                    break;
                case SOCIAL:
                    fragmentCreator = new BuzzCreator();
                    break;
                default:
                    break;
            }

            if(fragmentCreator != null)
            {
                fragmentCreators.add(fragmentCreator);
            }
        }
        return fragmentCreators;
    }

    /**
     * Hands out the creator from init, whose page is already built, at most once. Later calls
     * build a new creator with the same id, icon and media context source.
     */
    private StreamCreator createStreamCreator()
    {
        StreamCreator streamFragmentCreator;
        if (this.precreatedStreamCreator != null)
        {
            streamFragmentCreator = precreatedStreamCreator;
            this.precreatedStreamCreator = null;
        }
        else
        {
            streamFragmentCreator = new StreamCreator(
                    STREAM_TAB_POS,
                    getStreamMediaContext(),
                    R.drawable.ic_tab_stream,
                    getString(R.string.tab_stream));
        }
        return streamFragmentCreator;
    }

    /**
     * Chooses the browse category from the flags (categories first, then collections, then plain
     * videos) and builds a media id from the category and the artist id. For example, with only
     * has_video_collections true the path is __ARTIST_BY_VIDEOCOLLECTIONS__ followed by the artist
     * id.
     */
    private StreamCreator createVideoCreator() {

        StreamCreator streamFragmentCreator;
        // These local finals hide the static key names; the right-hand sides name the class so
        // that the keys, not the locals, are read.
        final Boolean ARG_HAS_VIDEO_CATEGORIES = this.getBooleanArgumentOrNull(ChannelFragment.ARG_HAS_VIDEO_CATEGORIES);
        final Boolean ARG_HAS_VIDEO_COLLECTIONS = this.getBooleanArgumentOrNull(ChannelFragment.ARG_HAS_VIDEO_COLLECTIONS);
        String browsePathCategory;

        if (logger.isDebugEnabled()) {
            logger.debug("ARG_HAS_VIDEO_CATEGORIES: " + ARG_HAS_VIDEO_CATEGORIES);
            logger.debug("ARG_HAS_VIDEO_COLLECTIONS: " + ARG_HAS_VIDEO_COLLECTIONS);
        }

        if (Boolean.TRUE.equals(ARG_HAS_VIDEO_CATEGORIES)) {
            browsePathCategory = "__VIDEO_CATEGORIES__";
        } else if (Boolean.TRUE.equals(ARG_HAS_VIDEO_COLLECTIONS)) {
            browsePathCategory = "__ARTIST_BY_VIDEOCOLLECTIONS__";
        } else {
            browsePathCategory = "__VIDEOS__";
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("creating StreamFragmentCreator with browsePathCategory '" + browsePathCategory + "'...");
        }
        streamFragmentCreator = new StreamCreator(
                VIDEO_TAB_POS,
                ArgumentUtils.buildMediaId(
                        null,
                        new String[] {browsePathCategory, getArtistId().toString()}
                ),
                R.drawable.ic_tab_video,
                getString(R.string.tab_video));
        return streamFragmentCreator;
    }

    /**
     * Same choice as createVideoCreator for articles: content categories, then content
     * collections, then plain content, each followed by the artist id.
     */
    private StreamCreator createArticleCreator()
    {
        StreamCreator newMainContentFragmentCreator;
        {
            {
                final String browsePathCategory;
                final Boolean ARG_HAS_ARTICLE_CATEGORIES = getBooleanArgumentOrNull(ChannelFragment.ARG_HAS_ARTICLE_CATEGORIES);
                final Boolean ARG_HAS_ARTICLE_COLLECTIONS = getBooleanArgumentOrNull(ChannelFragment.ARG_HAS_ARTICLE_COLLECTIONS);
                
                if (logger.isDebugEnabled())
                {
                	logger.debug("ARG_HAS_ARTICLE_CATEGORIES: " + ARG_HAS_ARTICLE_CATEGORIES);
                	logger.debug("ARG_HAS_ARTICLE_COLLECTIONS: " + ARG_HAS_ARTICLE_COLLECTIONS);
                }
                
                if (Boolean.TRUE.equals(ARG_HAS_ARTICLE_CATEGORIES))
                {
                	browsePathCategory = "__CONTENT_CATEGORIES__";
                }
                else if (Boolean.TRUE.equals(ARG_HAS_ARTICLE_COLLECTIONS))
                {
                	browsePathCategory = "__CONTENT_COLLECTIONS__";
                }
                else
                {
                	browsePathCategory = "__CONTENT__";
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("creating StreamFragmentCreator with browsePathCategory '" + browsePathCategory + "'...");
                }
                
                newMainContentFragmentCreator = new StreamCreator(
                			ARTICLES_TAB_POS,
                			ArgumentUtils.buildMediaId(
                								null, 
                								new String[] {browsePathCategory, 
                											getArtistId().toString()
                											}
                								), 
                			R.drawable.ic_tab_articles,
                			getString(R.string.tab_articles));
            }
        }
        return newMainContentFragmentCreator;
    }

    /**
     * Default order: Stream, Video, Articles, Feed, Buzz, Favourites, Bundles, then Info at the
     * end if subscribed or at the front if not. For example, with has_stream true, no video or
     * article arguments, an artist set and not subscribed, the order is Info, Stream, Video,
     * Articles, Favourites.
     */
    private ArrayList<FragmentCreator> buildDefaultCreators(
            ) {

        ArrayList<FragmentCreator> fragmentCreators = new ArrayList<FragmentCreator>();

        if (Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_STREAM))) {
            StreamCreator streamFragmentCreator = createStreamCreator();
            fragmentCreators.add(streamFragmentCreator);
        } else {
            if(logger.isDebugEnabled() )
            {
                logger.debug("ARG_HAS_STREAM is not true, artistId: " + getArtistId());
            }
        }
        {
            // A missing has_video counts as yes here, unlike the flags that need Boolean.TRUE.
            if(!hasArgument(ARG_HAS_VIDEO) || Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_VIDEO)))
            {
                fragmentCreators.add(createVideoCreator());
            }
        }
        {
            // Articles follow the same rule: included when the has_article argument is absent.
            if(!hasArgument(ARG_HAS_ARTICLE) || getBooleanArgumentOrNull(ARG_HAS_ARTICLE))
            {
                fragmentCreators.add(createArticleCreator());
            }
        }
        {
            if(Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_VIP)))
            {
                FeedCreator feedCreator = new FeedCreator();
                fragmentCreators.add(feedCreator);
            }
        }
        {
            if(Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_BUZZ)))
            {
                BuzzCreator buzzCreator = new BuzzCreator();
                fragmentCreators.add(buzzCreator);
            }

        }
        {
            if(Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_STREAM)) && getArtist() != null)
            {
                String browsePath = ArgumentUtils.buildMediaId("__PLAYLIST__", "favourites", getArtist().id.toString());
                StreamCreator socialFragmentCreator = new StreamCreator(
                        FAVOURITES_TAB_POS,
                        browsePath,
                        R.drawable.ic_tab_favourites,
                        getString(R.string.tab_favourites));
                fragmentCreators.add(socialFragmentCreator);

            }
        }

        // Bundles are offered only while the application reports that no bundles have been
        // purchased.
        if(Boolean.TRUE.equals(getBooleanArgumentOrNull(ARG_HAS_PURCHASEABLE_BUNDLES)) && !getPlayerApplication().hasPurchasedBundles() )
        {
            BundlesCreator bundlesCreator = new BundlesCreator();
            fragmentCreators.add(bundlesCreator);
        }

        {
            InfoCreator infoCreator = new InfoCreator();

            // Same placement as the bundle-id subscriber in onCreateView uses, so that subscriber
            // finds Info at the end it expects.
            if(Boolean.TRUE.equals(subscribedState.getValue()))
            {
                fragmentCreators.add(infoCreator);
            }
            else
            {
                fragmentCreators.add(0, infoCreator);
            }
        }

        return fragmentCreators;
    }
	
	private boolean isSubscribed() {
	    // Asks the application whether this channel's artist id is subscribed.
	    return getPlayerApplication().isArtistSubscribed(getArtistId());
    }

	/**
	 * Returns the fragment held under TAG in the activity's fragment manager, or null when none is
	 * there.
	 */
	public static ChannelFragment findIn(FragmentActivity activity)
	{
		ChannelFragment ret = null;

		{
			FragmentManager fm = fragmentManagerOf(activity);

			ret = (ChannelFragment) fm.findFragmentByTag(TAG);
		}

		return ret;
	}
		
    @Override
	public final void onLayoutReady() 
    {
    	// After the superclass, passes the layout-ready signal to each child that is a
    	// MediaBrowserFragment2; other children are skipped.
    	super.onLayoutReady();
    	
    	FragmentManager childFragmentManager = this.getChildFragmentManager();
    	
    	List<Fragment> childFragments = childFragmentManager.getFragments();
    	
		if (childFragments != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("channel's childFragmentManager contains " + childFragments + " child fragments");
			}
			
			
			for (Fragment fragmentObj: childFragments)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(" child fragment: " + fragmentObj);
				}
				
				if (fragmentObj instanceof MediaBrowserFragment2)
				{
	    			((MediaBrowserFragment2) fragmentObj).onLayoutReady();
				}
			}
		}
    }
	
	/**
	 * Page at the pager's current index if it has already been built. Null when the pager, its
	 * adapter or that page is missing.
	 */
	public final Fragment getCurrentFragment()
	{
		Fragment ret;
		
		if (this.viewPager != null)
		{
		    UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) this.viewPager.getAdapter();
		    if (existingAdapter != null)
		    {
		    	int currentItem = this.viewPager.getCurrentItem();
		        ret = existingAdapter.getExistingFragment(currentItem);
		    }
		    else
		    {
		    	ret = null;
		    }
		}
		else
		{
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as getCurrentFragment for any position.
	 */
	private Fragment getFragmentAt(int position)
	{
		Fragment ret;

		if (this.viewPager != null)
		{
			UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) this.viewPager.getAdapter();
		
			if (existingAdapter != null)
			{
				ret = existingAdapter.getExistingFragment(position);
			}
			else
			{
				ret = null;
			}
		}
		else
		{
			ret = null;
		}
		
		return ret;
	}
	
	@Override
	public final int getErrorViewTopMargin()
	{
		int ret;

		// Places the error view below the tab strip using its measured height, which stays 0 until
		// the first measure pass.
		ret = this.tabLayout.getMeasuredHeight();

        if (HostActivity.errorLog.isDebugEnabled())
        {
            HostActivity.errorLog.debug(getClass().getSimpleName() + ".getErrorViewTopMargin()");
        }

		return ret;
	}
	
	/**
	 * called when a new page becomes selected
	 */
	@Override 
	public final void onPageSelected(int position) 
	{
		
		{
			// First pauses video on every other built page that implements FragmentCallbacks, then
			// notifies the newly selected page.
			if (this.viewPager != null)
			{
			    UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) this.viewPager.getAdapter();
			    if (existingAdapter != null)
			    {
			    	for (int i = 0; i < existingAdapter.getCount(); ++i)
			    	{
			    		if (i != position)
			    		{
			    			Fragment fragmentAt = getFragmentAt(i);
			    			
			    			if (logger.isDebugEnabled())
							{
								logger.debug("new page is NOT at position " + i +": " + fragmentAt);
							}
			    			
			    			if (fragmentAt instanceof unnamed.FragmentCallbacks)
			    			{
			    				((unnamed.FragmentCallbacks) fragmentAt).pauseVideo();
			    			}
			    		}
			    	}
			    }
			}
		}
		
		// Used only in the debug message below.
		Fragment mMainContentFragmentObj = getCurrentFragment();

		Fragment newPageAtPosition;
		
		newPageAtPosition = getFragmentAt(position);

		if (logger.isDebugEnabled())
		{
			logger.debug("called with position: " + position + " , fragment at position " + position + ": " + newPageAtPosition + ", current fragment: " + mMainContentFragmentObj);
		}
		
		if (newPageAtPosition != null)
		{
			if (newPageAtPosition instanceof unnamed.FragmentCallbacks)
			{
				((unnamed.FragmentCallbacks) newPageAtPosition).onPageSelected();
			}
		}
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		Fragment newPageAtPosition;
		
		// The position here is the page at the left edge of the scroll, which is not always the
		// selected page; that page gets onScrolled.
		newPageAtPosition = getFragmentAt(position);
		
		
		if (newPageAtPosition != null)
		{
			if (newPageAtPosition instanceof unnamed.FragmentCallbacks)
			{
				((unnamed.FragmentCallbacks) newPageAtPosition).onScrolled();
			}
		}
	}
	
	@Override
    public final void onPageScrollStateChanged(int state)
	{
        Fragment currentFragment;

        currentFragment = getCurrentFragment();
		
		if (logger.isDebugEnabled())
		{
			logger.debug("called with state: " + state + ", currentFragment: " + currentFragment);
		}

		super.onPageScrollStateChanged(state);
		
		// While a drag or settle is in progress, the host activity is told not to show the
		// no-connectivity error by itself.
		if (state != ViewPager.SCROLL_STATE_IDLE)
		{
			{
		    	HostActivity hostActivity = getActionBarCastActivity();
		    	
		    	if (hostActivity != null)
		    	{
		    		hostActivity.setAutoShowNoConnectivityError(false);
		    	}
			}
		}

		// The state is then passed on to the current page if it implements FragmentCallbacks.
		if (currentFragment != null)
		{
			if (currentFragment instanceof unnamed.FragmentCallbacks)
			{
				((unnamed.FragmentCallbacks) currentFragment).onPageScrollStateChanged(state);
			}
		}
	}
	
    @Override
	public final String getContextualMediaId()
    {
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("ARG_CONTEXTUAL_MEDIA_ID: " + getStringArgument(ARG_CONTEXTUAL_MEDIA_ID));
    	}
    	
    	// Read from the fragment arguments. The same value serves as getOptionalMediaId and as the
    	// source of the artist id for search.
    	return getStringArgument(ARG_CONTEXTUAL_MEDIA_ID);
    }
    
    @Override
	public final void setContextualMediaId(String value)
    {
    	setStringArgument(ChannelFragment.ARG_CONTEXTUAL_MEDIA_ID, value);
    }
    
	/**
	 * ChannelFragment is the MediaFragmentListener for its child pages, and this method and the
	 * ones below forward to its own listener, so the children reach the activity through it.
	 */
	@Override
	public final void setHeaderColour(int headerColour) 
	{
		getMediaFragmentListener().setHeaderColour(headerColour);
	}
	
	@Override
	public final void setTitle2(CharSequence mChannelName) 
	{
		getMediaFragmentListener().setTitle2(mChannelName);
	}
	
	/**
	 * A MediaBrowserFragment2 child reporting ready sets streamTabRendered, which stops later init
	 * calls from precreating the stream page. The readiness is then reported upward as this
	 * fragment's own.
	 */
	@Override
	public final void onFragmentReadyForViewing(MediaBrowserFragment mainContentFragment)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("called with MainContentFragment: " + mainContentFragment);
		}
		
		{
			if(mainContentFragment instanceof MediaBrowserFragment2)
	        {
				this.streamTabRendered = true;
	        }
		}
		
		MediaBrowserFragment.logMessage("ChannelFragment.onFragmentReadyForViewing()", "calling MediaFragmentListener().onFragmentReadyForViewing()...");
		
		getMediaFragmentListener().onFragmentReadyForViewing(this);
	}
	
	@Override
	public final MediaBrowserCompat getMediaBrowser()
	{
		return getMediaFragmentListener().getMediaBrowser();
	}

	@Override
	public final void onBrowsableMediaItemSelected(MediaBrowserCompat.MediaItem item)
	{
		getMediaFragmentListener().onBrowsableMediaItemSelected(item);
	}
	
	@Override
	public final MediaBrowserCompat getBrowserConnection()
	{
		return getMediaFragmentListener().getBrowserConnection();
	}
    
    @Override
	public final String getOptionalMediaId()
	{
		// onCreateOptionsMenu shows search only when this returns a non-null id.
		return getContextualMediaId();
	}

	private String getStreamMediaContext()
	{
		// Audio browse id for the channel's artist, used as the stream tab's media context by init
		// and createStreamCreator.
		return MediaItemBrowser.buildArtistBrowseId(getArtistId(), getArtist(), MediaItemBrowser.CategoryType.AUDIO);
	}

	@Override
	public final boolean onBackPressed()
	{
		/**
		 * Back goes to the current page first
		 */
		Fragment currentFragment;
		
		{
			currentFragment = getCurrentFragment();
		}
		
		// The current page can handle Back. Otherwise the superclass collapses the search view.
		if (currentFragment != null)
		{
			// Only BasePlayerFragment pages are asked; returning true from them ends the handling
			// here.
			if (currentFragment instanceof BasePlayerFragment)
			{
				if (((BasePlayerFragment) currentFragment).onBackPressed())
				{
					return true;
				}
			}
		}
		
		return super.onBackPressed();
	}

	/**
	 * First configured tab of the given type for the artist from the static config. Null when the
	 * artist has no tab list or none of its tabs matches.
	 */
	public static Tab findTab(TabType tabType, int artistId) {
        List<Tab> tabs = LanlaRixPlayerApplication.getConfig().getTabs(artistId);
        if(tabs != null) {
            for(Tab tab : tabs  )
            {
                if(tab.getType() == tabType)
                {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Matches creators and tabs by index, so it expects the tab layout to have just been filled
     * from this adapter. It sets each icon, tints it with the toolbar colour and rewrites the
     * title from the creator. Nothing changes when the toolbar colour is null.
     */
    private void setupTabIcons()
    {
		logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "setting tab icons...");
		
		{
			Integer toolbarThemeForegroundColor = ColourUtils.getToolbarColour(getActivity());
			if (logger.isDebugEnabled())
			{
				logger.debug("toolbarThemeForegroundColor: " + toolbarThemeForegroundColor + (toolbarThemeForegroundColor != null ? " (" + ColourUtils.formatColour(toolbarThemeForegroundColor) + ")" : ""));
			}

			if (toolbarThemeForegroundColor != null)
			{
				PagerAdapter pagerAdapter = this.viewPager.getAdapter();
				
				if (pagerAdapter != null && pagerAdapter instanceof UpdatablePagerAdapter)
				{
					UpdatablePagerAdapter updatablePagerAdapter = (UpdatablePagerAdapter) pagerAdapter;
					
					List<FragmentCreator> fragmentCreators = updatablePagerAdapter.creators;
					
					for (int i = 0; i < fragmentCreators.size(); ++i)
					{
						FragmentCreator mainFragmentCreator = fragmentCreators.get(i);
					
						TabLayout.Tab tabObj = this.tabLayout.getTabAt(i);

						int iconRes = mainFragmentCreator.getIconRes();
						
						// An icon resource of 0 means no icon, so only the title is set.
						if (iconRes != 0)
						{
							tabObj.setIcon(iconRes);
							
							{
								if (logger.isDebugEnabled())
								{
									logger.debug("toolbarThemeForegroundColor: " + toolbarThemeForegroundColor + (toolbarThemeForegroundColor != null ? " (" + ColourUtils.formatColour(toolbarThemeForegroundColor) + ")" : ""));
								}

								Drawable tabIcon = tabObj.getIcon();
								
								if (logger.isDebugEnabled())
								{
									logger.debug("tinting tab icon " + i + " drawable '" + tabIcon + "'" + " with color: " + toolbarThemeForegroundColor + (toolbarThemeForegroundColor != null ? " (" + ColourUtils.formatColour(toolbarThemeForegroundColor) + ")" : ""));
								}
								
								ColourUtils.tintDrawable(tabIcon, toolbarThemeForegroundColor);
							}
						}
						
						// Resets the text because setting the icon does not carry the creator's
						// title over by itself.
						String title = mainFragmentCreator.getTitle();
						
						tabObj.setText(title);
					}
				}
			}
		}
	}

	@Override
	protected final boolean hasCastMenuItem() {
		// This fragment's menu has no cast item.
		return false;
	}
	
	@Override
	protected final boolean isMainFragment()
	{
		return true;
	}
	
	@Override
	public final String getMainContentTag()
	{
		return TAG;
	}

	@Override
	public final int getLayoutResId()
	{
		// The same layout that inflateRootView inflates.
		return R.layout.fragment_channel;
	}
}
