/*
 * Builds one scrolling TextView in code, with no layout resource, and fills it with the current
 * artwork's text from FeaturedArtSourceTask, or with a placeholder message when no artwork exists.
 */
package com.live.gurbani.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.live.gurbani.wallpaper.api.Artwork;
import com.live.gurbani.wallpaper.featuredart.FeaturedArtSourceTask;

/**
 * The launcher screen. Shows the featured source's current artwork as text: title, byline and
 * quote.
 */
public class GwallActivity extends Activity {

    private static final int PADDING_DP = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Artwork artwork = new FeaturedArtSourceTask(this).getCurrentArtwork();

        TextView textView = new TextView(this);
        // Converts 16 dp to pixels. At a density of 2.625 this gives round(42.0) = 42 px on every
        // side.
        int padding = Math.round(PADDING_DP * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        // A long quote scrolls inside the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setVerticalScrollBarEnabled(true);
        textView.setText(describe(artwork));
        setContentView(textView);
    }

    /**
     * Joins the artwork's non-empty title, byline and quote with blank lines.
     */
    private static String describe(Artwork artwork) {
        if (artwork == null) {
            return "No wallpaper has been published yet.";
        }
        StringBuilder text = new StringBuilder();
        // Example: title "Morning", byline null and quote " Q " give "Morning\n\nQ". The null part
        // is skipped, and no separator comes before the first kept part.
        for (String part : new String[]{artwork.getTitle(), artwork.getByline(), artwork.getQuote()}) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(part.trim());
        }
        return text.toString();
    }
}
