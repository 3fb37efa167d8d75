/*
 * Shows one social post with its author, body, optional translation, media, counts and a paged
 * comment list, and lets the user like, comment, share, hide, edit or delete it. The post comes
 * from saved state or the launch intent in onCreate, refreshTweetViews draws it, and initViews and
 * pull-to-refresh start load tasks that fetch the server copy. Every task reports back through the
 * TaskCallback methods, which branch on the task's class to update the shared tweet field, the
 * comment adapter and the progress views. Local broadcasts keep the screen in step with edits or
 * deletions made elsewhere, and the overridden finish returns the current tweet as the activity
 * result.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.data.TweetStore;
import com.elnetec.model.Comment;
import com.elnetec.model.Contact;
import com.elnetec.model.MediaItem;
import com.elnetec.model.Tweet;
import com.elnetec.model.UserProfile;
import com.elnetec.presentation.adapter.CommentAdapter;
import com.elnetec.presentation.adapter.ImageAdapter;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.DeleteTweetTask;
import com.elnetec.task.LikeTweetTask;
import com.elnetec.task.LoadCommentsTask;
import com.elnetec.task.LoadTweetTask;
import com.elnetec.task.SendCommentTask;
import com.elnetec.ui.view.SpacingItemDecoration;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.LocaleUtils;
import com.elnetec.utils.UserRepository;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DoTweetDetailActivity extends BaseActivity implements View.OnClickListener, TaskCallback {
    /**
     * The post being shown, shared by every callback, receiver and click handler; if neither saved
     * state nor the intent carried one, initViews starts no loads and both receivers ignore
     * broadcasts.
     */
    private Tweet tweet;

    private ImageView avatarImage;
    private TextView usernameText, datetimeText, bodyText, translatedBodyText;
    private TextView likeCountText, commentCountText, shareCountText;
    private RecyclerView imageList, commentList;
    private View likeButton;
    private View moreButton;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;

    /**
     * Date format used for posts three or more days away, e.g. a month abbreviation and day such
     * as "Mar 05"; the time and weekday formats are built in initViews because they depend on the
     * user's language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", LocaleUtils.getLocale());
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat weekdayFormat;

    private CommentAdapter commentAdapter;
    private EditText commentInput;

    private NestedScrollView scrollView;
    /**
     * Set from the most recent LoadCommentsTask result; it decides whether moreButton, which loads
     * the next page, is visible.
     */
    private boolean hasMoreComments;

    /**
     * Merges a broadcast copy of a post into the shown one, but only when the ids match, so
     * changes made on other screens appear here without a reload.
     */
    private BroadcastReceiver tweetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweet == null)
                return;
            Tweet updated = (Tweet) intent.getSerializableExtra("tweet");
            if (updated.getId().equals(tweet.getId())) {
                tweet.update(updated);
                refreshTweetViews();
            }
        }
    };

    /**
     * Closes this screen when a delete broadcast names the shown post's id, whether it came from
     * another screen or from this screen's own hide action.
     */
    private BroadcastReceiver tweetDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweet == null)
                return;
            String tweetId = intent.getStringExtra("tweet_id");
            if (tweet.getId().equals(tweetId))
                finish();
        }
    };

    /**
     * Must run after onCreate has set the tweet field, because the initial draw, the first loads
     * and the chat button check all read it.
     */
    public void initViews() {
        setToolbarLogo(R.mipmap.logo);

        // Both receivers are unregistered in onDestroy; adding or removing one here needs the
        // matching change there.
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetUpdateReceiver, new IntentFilter("com.elnetec.TWEET_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetDeleteReceiver, new IntentFilter("com.elnetec.TWEET_DELETE"));

        // Users whose own language is "nl" get a 24-hour clock such as 14:05, everyone else a
        // 12-hour one such as 02:05 PM.
        if (ElneTecApplication.getOwnContact(ElneTecApplication.getInstance()).getLanguage().equals("nl"))
            timeFormat = new SimpleDateFormat("HH:mm", LocaleUtils.getLocale());
        else
            timeFormat = new SimpleDateFormat("hh:mm a", LocaleUtils.getLocale());
        // Weekday names follow the session language, which can differ from the LocaleUtils locale
        // used by the other two formats.
        weekdayFormat = new SimpleDateFormat("EEEE", new Locale(SessionManager.getInstance(ElneTecApplication.getInstance()).getLanguage()));

        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = findViewById(R.id.refresh_layout);
        progressBar = findViewById(R.id.progress_bar);
        commentInput = findViewById(R.id.edt_comment);
        avatarImage = findViewById(R.id.img_avatar);
        usernameText = findViewById(R.id.tv_username);
        datetimeText = findViewById(R.id.tv_datetime);
        bodyText = findViewById(R.id.tv_body);
        translatedBodyText = findViewById(R.id.tv_translated_body);
        likeCountText = findViewById(R.id.tv_number_of_liked);
        commentCountText = findViewById(R.id.tv_number_of_commented);
        shareCountText = findViewById(R.id.tv_number_of_shared);
        likeButton = findViewById(R.id.btn_like);
        moreButton = findViewById(R.id.btn_more);
        imageList = findViewById(R.id.listImage);
        // Media items get 5 dp of spacing, converted to pixels for this display.
        imageList.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 5)));
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        llm.setAutoMeasureEnabled(true);
        imageList.setLayoutManager(llm);

        commentList = findViewById(R.id.recyclerview);
        // Nested scrolling is off so the comment list scrolls together with the outer
        // NestedScrollView rather than on its own.
        commentList.setNestedScrollingEnabled(false);
        // Reverse layout puts adapter item 0 at the bottom, so a comment inserted at index 0
        // appears last, next to the input, and later pages appended to the list appear above the
        // loaded ones.
        llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        llm.setAutoMeasureEnabled(true);
        commentList.setLayoutManager(llm);
        commentAdapter = new CommentAdapter(new ArrayList<Comment>());
        commentList.setAdapter(commentAdapter);
        commentAdapter.setOnUserClickListener(new CommentAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(Comment comment) {
                // Opens the commenter's profile, using the cached contact when present and
                // otherwise a minimal profile built from the comment's own fields.
                Intent intent = new Intent(DoTweetDetailActivity.this, UserInforActivity.class);
                Contact user = ElneTecApplication.accountCache.get(comment.getUserId());
                if (user == null) {
                    user = new UserProfile();
                    // The phone is the user id with a leading "+", e.g. user id 12345 becomes
                    // "+12345".
                    user.setPhone("+" + comment.getUserId());
                    user.setAvatar(comment.getAvatar());
                    user.setStatus("");
                    user.setName(comment.getDisplayName());
                }
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });

        // These buttons all route to onClick, which switches on the view id.
        findViewById(R.id.btn_chat).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
        likeButton.setOnClickListener(this);

        scrollView = findViewById(R.id.scrollView);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String lang = ElneTecApplication.getOwnContact(getApplicationContext()).getLanguage();
                if (tweet != null) {
                    // Pull-to-refresh reloads the tweet and the first comment page. Offset 0 makes
                    // onTaskCompleted replace the list instead of appending.
                    new LoadTweetTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet.getId(), lang).execute();
                    new LoadCommentsTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet.getId(), lang, 0).execute();
                }
            }
        });

        // Draws the passed-in copy at once so the screen has content while the server copy loads.
        if (tweet != null)
            refreshTweetViews();

        String lang = ElneTecApplication.getOwnContact(this).getLanguage();
        if (tweet != null) {
            // The tweet and the first comment page load in parallel; both results arrive in
            // onTaskCompleted, and offset 0 makes the comment page replace the list.
            new LoadTweetTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet.getId(), lang).execute();
            new LoadCommentsTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet.getId(), lang, 0).execute();
        }

        // The chat button is hidden when the logged-in user is the author.
        if (tweet != null && ElneTecApplication.getOwnContact(getApplicationContext()).getUserId().equals(tweet.getUserId()))
            findViewById(R.id.btn_chat).setVisibility(View.GONE);

        // Posted so it runs once the view is attached; the launch extra "show_keyboard" decides
        // whether the comment field starts focused with the keyboard open or unfocused with it
        // hidden.
        commentInput.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("show_keyboard", false)) {
                    commentInput.requestFocus();
                    showKeyboard(commentInput);
                } else {
                    commentInput.clearFocus();
                    hideKeyboard();
                }
            }
        });


        // btn_more_action opens the hide/edit/delete dialog, while moreButton loads the next
        // comment page.
        findViewById(R.id.btn_more_action).setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * The input is cleared as soon as sending starts. On failure, onTaskFailed restores the text
     * from the task.
     */
    @Override
    public void onTaskStarted(ApiTask task) {
        // A tweet reload shows no indicator of its own.
        if (task instanceof LoadTweetTask) {

        } else if (task instanceof LoadCommentsTask) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (task instanceof SendCommentTask) {
            commentInput.setText("");
        } else if (task instanceof DeleteTweetTask) {
            // This progress display stays up until the delete task's completion or failure branch
            // calls showProgress(false).
            showProgress(true);
        }
    }

    /**
     * Each branch undoes what onTaskStarted or the click handler did for that task type; a failed
     * tweet reload leaves the last drawn data in place.
     */
    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        if (task instanceof LoadTweetTask) {

        } else if (task instanceof LoadCommentsTask) {
            refreshLayout.setRefreshing(false);
            showError(error);
            progressBar.setVisibility(View.GONE);
        } else if (task instanceof SendCommentTask) {
            showError(error);
            showProgress(false);
            // The field was cleared when sending started, so the typed text is restored from the
            // task.
            commentInput.setText(((SendCommentTask) task).getText());
        } else if (task instanceof LikeTweetTask) {
            // The task holds the state that was requested; setting the opposite and moving the
            // count one step back reverses the optimistic click, e.g. a click that went from not
            // liked with 4 likes to liked with 5 returns to not liked with 4.
            boolean liked = ((LikeTweetTask) task).isLiked();
            tweet.setLiked(!liked);
            tweet.setLikeCount(tweet.isLiked() ? tweet.getLikeCount() + 1 : tweet.getLikeCount() - 1);
            likeButton.setSelected(tweet.isLiked());
            // A zero count shows as empty text here, while the click handler and refreshTweetViews
            // show "0".
            likeCountText.setText(tweet.getLikeCount() > 0 ? String.valueOf(tweet.getLikeCount()) : "");
            showError(error);
        } else if (task instanceof DeleteTweetTask) {
            showProgress(false);
            showError(error);
        }
    }

    /**
     * The output type depends on the task: a Tweet for a reload, a List of Comment for a page, a
     * Comment for a sent comment, and nothing is read for a delete.
     */
    @Override
    public void onTaskCompleted(ApiTask task, Object output) {
        if (task instanceof LoadTweetTask) {
            // The server copy is merged into the current tweet object and every view is redrawn
            // from it.
            tweet.update((Tweet) output);
            refreshTweetViews();
        } else if (task instanceof LoadCommentsTask) {
            refreshLayout.setRefreshing(false);
            hasMoreComments = ((LoadCommentsTask)task).hasMore();
            if (hasMoreComments)
                moreButton.setVisibility(View.VISIBLE);
            else
                moreButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Offset 0 means a first page from the initial load or a refresh, so the list is
            // replaced; any other offset comes from the load-more button and its page is appended.
            if (((LoadCommentsTask) task).getOffset() == 0)
                commentAdapter.getItems().clear();
            commentAdapter.getItems().addAll((List<Comment>) output);
            commentAdapter.notifyDataSetChanged();
        } else if (task instanceof SendCommentTask) {
            commentInput.setText("");
            showProgress(false);
            // Index 0 is the bottom row in the reversed layout, so the new comment shows last,
            // under the older ones.
            commentAdapter.getItems().add(0, (Comment) output);
            commentAdapter.notifyDataSetChanged();
            // Posted so the scroll happens after the list has laid out the new row; scrolling to
            // the content's full height brings the bottom into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight());
                }
            });
        } else if (task instanceof DeleteTweetTask) {
            showProgress(false);
            // Closing goes through the overridden finish, which hands the tweet back as the
            // result.
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dotweet_detail;
    }

    /**
     * Redraws every tweet view from the tweet field; it runs from initViews, after a reload, on
     * update broadcasts and from the contact loader callback.
     */
    private void refreshTweetViews() {
        // Name and avatar come from the shared account cache; on a miss the raw user id is shown,
        // the contact is fetched, and this method runs again once the load returns at least one
        // contact.
        if (ElneTecApplication.accountCache.containsKey(tweet.getUserId())) {
            final Contact author = ElneTecApplication.accountCache.get(tweet.getUserId());
            if (!TextUtils.isEmpty(author.getAvatar())) {
                RequestCreator request = ImageLoader.with(this).load(author.getAvatar());
                request.placeholder(R.mipmap.default_avatar2);
                request.error(R.mipmap.default_avatar2);
                request.transform(new AvatarTransformation(this, tweet.getUserId()));
                request.into(avatarImage);
            } else
                avatarImage.setImageResource(R.mipmap.default_avatar2);

            usernameText.setText(author.getName());
        } else {
            usernameText.setText(tweet.getUserId());
            avatarImage.setImageResource(R.mipmap.default_avatar2);
            UserRepository.loadContact(tweet.getUserId(), new UserRepository.Callback() {
                @Override
                public void onContactsLoaded(List<Contact> contacts) {
                    if (contacts.size() > 0)
                        refreshTweetViews();
                }
            });
        }

        bodyText.setText(tweet.getBody());
        if (tweet.getTranslatedBody() != null)
            translatedBodyText.setText(Html.fromHtml(tweet.getTranslatedBody().replaceAll("\n", "<br/>")));
        else
            translatedBodyText.setText("");

        // Type 1 shows text only; photo and every other type show the media list, and hide both
        // text views when the body is empty.
        if (tweet.getType() == 1) {
            // Text only
            bodyText.setVisibility(View.VISIBLE);
            translatedBodyText.setVisibility(View.VISIBLE);
            imageList.setVisibility(View.GONE);
        } else if (tweet.getType() == MediaItem.TYPE_PHOTO) { // Image
            if (TextUtils.isEmpty(tweet.getBody())) {
                bodyText.setVisibility(View.GONE);
                translatedBodyText.setVisibility(View.GONE);
            } else {
                bodyText.setVisibility(View.VISIBLE);
                translatedBodyText.setVisibility(View.VISIBLE);
            }
            imageList.setVisibility(View.VISIBLE);
            if (tweet.getMedia().size() > 0) {
                // Posted so imageList has been measured before its width is passed to
                // ImageAdapter; a new adapter is built on every redraw.
                imageList.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageAdapter adapter = new ImageAdapter(tweet.getMedia(), new ImageAdapter.OnImageClickListener() {
                            @Override
                            public void onImageClick(MediaItem item) {
                                try {
                                    // The image viewer receives the item's fields as one JSON
                                    // string in the "image_infor" extra; if building it throws,
                                    // the click does nothing.
                                    JSONObject object = new JSONObject();
                                    object.put("path", item.getPath());
                                    object.put("name", item.getName());
                                    object.put("type", "image");
                                    object.put("thumbnail", item.getThumbnail());
                                    object.put("size", item.getSize());
                                    Intent intent = new Intent(DoTweetDetailActivity.this, ViewImageActivity.class);
                                    intent.putExtra("image_infor", object.toString());
                                    startActivity(intent);
                                } catch (JSONException e) {
                                }
                            }
                        }, tweet.getType(), imageList.getWidth());
                        imageList.setAdapter(adapter);
                    }
                });
            }
        } else { // Video
            if (TextUtils.isEmpty(tweet.getBody())) {
                bodyText.setVisibility(View.GONE);
                translatedBodyText.setVisibility(View.GONE);
            } else {
                bodyText.setVisibility(View.VISIBLE);
                translatedBodyText.setVisibility(View.VISIBLE);
            }
            imageList.setVisibility(View.VISIBLE);
            if (tweet.getMedia().size() > 0) {
                imageList.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageAdapter adapter = new ImageAdapter(tweet.getMedia(), new ImageAdapter.OnImageClickListener() {
                            @Override
                            public void onImageClick(MediaItem item) {
                                // Any type other than 1 and photo ends up here, and a click opens
                                // the video player with the item's path and thumbnail parsed as
                                // URIs.
                                Intent intent = new Intent(DoTweetDetailActivity.this, VideoViewActivity.class);
                                intent.putExtra("video_uri", Uri.parse(item.getPath()));
                                intent.putExtra("thumbnail_uri", Uri.parse(item.getThumbnail()));
                                startActivity(intent);
                            }
                        }, tweet.getType(), imageList.getWidth());
                        imageList.setAdapter(adapter);
                    }
                });
            }
        }

        // Runs after the type branches so it overrides their visibility: the translation is hidden
        // whenever source and target language are the same.
        if (tweet.getSourceLanguage().equals(tweet.getTargetLanguage())) {
            translatedBodyText.setVisibility(View.GONE);
        }

        // Same day shows the time; one day apart shows "yesterday"; under three days shows the
        // weekday name; otherwise month and day, e.g. a post five days old shows "Mar 05".
        // Math.abs makes the rule work for either order of the two timestamps.
        if (DisplayUtils.isSameDay(tweet.getTime(), new Date().getTime())) {
            datetimeText.setText(timeFormat.format(new Date(tweet.getTime())));
        } else {
            long days = Math.abs(DisplayUtils.daysBetween(new Date().getTime(), tweet.getTime()));
            if (days == 1)
                datetimeText.setText(R.string.txt_yesterday);
            else if (days < 3)
                datetimeText.setText(weekdayFormat.format(new Date(tweet.getTime())));
            else
                datetimeText.setText(dateFormat.format(new Date(tweet.getTime())));
        }

        // The like count is shown even when it is zero.
        likeCountText.setText(String.valueOf(tweet.getLikeCount()));
        commentCountText.setText(String.valueOf(tweet.getCommentCount()));
        // The share count view shows how many entries the tweet's comment list holds, or nothing
        // when it is empty.
        shareCountText.setText(tweet.getComments().size() > 0 ? String.valueOf(tweet.getComments().size()) : "");
        likeButton.setSelected(tweet.isLiked());
    }

    /**
     * Back button, back arrow, hide, delete and the delete broadcast all end here, returning the
     * current tweet with RESULT_OK so the caller can update its copy.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("tweet", tweet);
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    /**
     * Back goes straight to the overridden finish, so the result is always set.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Branches that build an intent start it once at the end; the others act in place.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_chat:
                // Chat with oneself is blocked here as well as by hiding the button for the author
                // in initViews.
                if (!SessionManager.getInstance(this).getUserId().equals(tweet.getUserId())) {
                    intent = new Intent(this, ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("user", tweet.getUserId());
                }
                break;
            case R.id.btn_share:
                // The share text fills the template's {0} and {1} placeholders with the author
                // name and the body, empty when null, then adds a second message line and a fixed
                // link.
                String excerpt = getString(R.string.msg_share_tweet)
                        .replace("{0}", tweet.getAuthorName())
                        .replace("{1}", tweet.getBody() == null ? "" : tweet.getBody());
                excerpt += "\n" + getString(R.string.msg_share_tweet2);

                String text = excerpt + "\nhttps://chatapp.example/social";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSub = getString(R.string.txt_share_elnetec);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                intent = Intent.createChooser(sharingIntent, getString(R.string.txt_share_elnetec));
                break;
            case R.id.btn_like:
                // Optimistic toggle. The UI changes before the request, and the task carries the
                // new state so onTaskFailed can reverse it.
                tweet.setLiked(!tweet.isLiked());
                tweet.setLikeCount(tweet.isLiked() ? tweet.getLikeCount() + 1 : tweet.getLikeCount() - 1);
                likeCountText.setText(String.valueOf(tweet.getLikeCount()));
                likeButton.setSelected(tweet.isLiked());
                // The task carries the new liked state, which onTaskFailed reads to reverse the
                // change.
                new LikeTweetTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet, tweet.isLiked()).execute();
                break;
            case R.id.btn_send:
                commentInput.clearFocus();
                hideKeyboard();

                // Trimmed whitespace-only input sends nothing, but the keyboard is still hidden.
                String comment = commentInput.getText().toString().trim();
                if (comment.length() > 0) {
                    new SendCommentTask(this, this, tweet, ElneTecApplication.getOwnContact(this).getLanguage(), comment, 1).execute();
                }
                break;
            case R.id.btn_comment:
                showKeyboard(commentInput);
                break;
            case R.id.btn_more_action:
                showActionDialog();
                break;
            case R.id.btn_more:
                String language = ElneTecApplication.getOwnContact(DoTweetDetailActivity.this).getLanguage();
                // The offset is the id of the adapter's last item; onTaskCompleted appends the
                // page unless that id is 0.
                new LoadCommentsTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet.getId(), language, commentAdapter.getItems().get(commentAdapter.getCount() - 1).getId()).execute();
                break;
        }

        if (intent != null)
            startActivity(intent);
    }

    /**
     * The dialog index is the list position: the author gets hide, edit, delete, cancel (0 to 3),
     * anyone else gets hide and cancel, so their cancel lands on index 1, where the author check
     * makes it do nothing.
     */
    private void showActionDialog() {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.txt_hide));

        if (SessionManager.getInstance(this).getUserId().equals(tweet.getUserId())) {
            options.add(getString(R.string.txt_edit));
            options.add(getString(R.string.txt_delete));
        }

        options.add(getString(R.string.txt_cancel));

        String[] items = new String[options.size()];
        options.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // Hiding removes the tweet from the local store and broadcasts the delete
                        // action with its id, so every receiver of that action treats it as
                        // deleted, this screen's own receiver included.
                        TweetStore.getInstance().remove(tweet.getId());
                        Intent intent = new Intent("com.elnetec.TWEET_DELETE");
                        intent.putExtra("tweet_id", tweet.getId());
                        LocalBroadcastManager.getInstance(ElneTecApplication.getInstance()).sendBroadcast(intent);
                        finish();
                        break;
                    }
                    case 1: {
                        if (SessionManager.getInstance(getApplicationContext()).getUserId().equals(tweet.getUserId())) {
                            Intent intent = new Intent(getApplicationContext(), AddTweetActivity.class);
                            intent.putExtra("tweet", tweet);
                            startActivity(intent);
                        }
                        break;
                    }
                    case 2: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DoTweetDetailActivity.this);
                        builder.setMessage(R.string.msg_confirm_delete_post);
                        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only after the confirmation's positive button;
                                // progress and closing follow from the task callbacks.
                                new DeleteTweetTask(DoTweetDetailActivity.this, DoTweetDetailActivity.this, tweet).execute();
                            }
                        });
                        builder.setNegativeButton(R.string.txt_no, null);
                        builder.create().show();
                        break;
                    }
                }
            }
        });

        builder.setTitle(R.string.txt_choose_action);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the launch extra, so a recreated screen keeps the likes and
        // updates merged since launch.
        tweet = (Tweet) (savedInstanceState != null ? savedInstanceState.getSerializable("tweet") : getIntent().getSerializableExtra("tweet"));
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in initViews.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetDeleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "tweet" key that onCreate reads back, with all merged changes.
        outState.putSerializable("tweet", tweet);
        super.onSaveInstanceState(outState);
    }

}
