package unnamed;

/**
 * Page events that a pager host (ChannelFragment) passes on to its tab fragments.
 */
public interface FragmentCallbacks {
    void onFragmentStart();

    void onFragmentResume();

    void onFragmentStop();

    void onPageScrollStateChanged(int scrollState);

    void pauseVideo();

    void onPageSelected();

    void onScrolled();
}
