/*
 * Card that previews a link from LinkMetadata: a thumbnail, title, description and URL, and a tap
 * opens the link in another app. setContent stores the metadata and binds it to the views. The
 * click listener reads the stored metadata, so taps do nothing until non-null content is set.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.linkpreview.parser.content.model.LinkMetadata;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elnetec.R;

public class LinkPreviewLayout extends CardView {
    private LinkMetadata metadata;

    private ImageView thumbnailView;
    private TextView titleView;
    private TextView urlView;
    private TextView descriptionView;

    public LinkPreviewLayout(Context context) {
        super(context);
        initViews();
    }

    public LinkPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkPreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only the first image is used, with a placeholder while it loads; when there are no images
     * the thumbnail is GONE and takes no space.
     */
    private void bindMetadata(LinkMetadata metadata) {
        if (metadata.getImages().size() > 0) {
            thumbnailView.setVisibility(VISIBLE);

            Glide.with(getContext())
                    .load((String) metadata.getImages().get(0))
                    .apply(new RequestOptions().placeholder(R.mipmap.img_default))
                    .into(thumbnailView);
        }
        else {
            thumbnailView.setVisibility(GONE);
        }

        titleView.setText(metadata.getTitle());
        descriptionView.setText(metadata.getDescription());

        // Shows getUrl, while a tap opens getFinalUrl, so the opened address can differ from the
        // one shown.
        urlView.setText(metadata.getUrl());
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_link_view, this, false);
        thumbnailView = view.findViewById(R.id.img_link_thumbnail);
        titleView = view.findViewById(R.id.tv_link_title);
        descriptionView = view.findViewById(R.id.tv_link_description);
        urlView = view.findViewById(R.id.tv_link_url);

        // Clearing first keeps the inflated layout as the card's only child.
        removeAllViews();
        addView(view);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metadata != null) {
                    // The URL is parsed into a URI and sent as ACTION_VIEW, so whichever installed
                    // app handles that URI opens it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(metadata.getFinalUrl()));
                    getContext().startActivity(i);
                }
            }
        });
    }

    /**
     * Passing null clears the stored metadata, which disables taps, but the views keep showing the
     * previous content.
     */
    public void setContent(LinkMetadata metadata) {
        this.metadata = metadata;
        if (metadata != null) {
            bindMetadata(metadata);
        }
    }
}
