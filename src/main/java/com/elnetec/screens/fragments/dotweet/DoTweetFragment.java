package com.elnetec.screens.fragments.dotweet;

/**
 * The DoTweet page of the drawer screen (MainActivity); it offers the same entries as the DoTweet
 * tab of MainActivity2.
 */
public class DoTweetFragment extends ProfileFragment {
}
