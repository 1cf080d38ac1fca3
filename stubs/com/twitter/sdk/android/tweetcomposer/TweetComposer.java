/*
 * Stand-in for Twitter Kit's TweetComposer, which no registry here serves: show() starts a send
 * Intent with the text and link as its text and the image as its stream, for the user to post.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer
{
    public static class Builder
    {
        private final Context context;
        private String text = "";
        private Uri image;
        private URL url;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder text(String text)
        {
            this.text = text;
            return this;
        }

        public Builder image(Uri image)
        {
            this.image = image;
            return this;
        }

        public Builder url(URL url)
        {
            this.url = url;
            return this;
        }

        public void show()
        {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(image == null ? "text/plain" : "image/*")
                    .putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url)
                    .putExtra(Intent.EXTRA_STREAM, image);
            context.startActivity(intent);
        }
    }
}
