package com.live.gurbani.wallpaper.featuredart;

import android.content.Context;

import com.live.gurbani.wallpaper.R;
import com.live.gurbani.wallpaper.utils.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Downloads and parses the daily Hukumnama feed. The feed looks like
 * {@code <hukumnama date="..." page="..."><line>...</line>...</hukumnama>}.
 */
public class DailyHukumnama {
    private static final String TAG = LogUtil.makeLogTag("DailyHukumnama");

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Time zones of the Hukumnama. The first entry is the one the schedules use.
     */
    public static String[] timezones = {"Asia/Calcutta"};

    /**
     * One day's Hukumnama.
     */
    public static class Hukumnama {
        /** The lines of the Hukumnama joined by "\n". */
        public String mGurmukhiWaak;
        /** The date as the feed writes it, for example "Thursday, 17 December 2026". */
        public String mTimeStamp;
        /** The page of the Hukumnama, or null when the feed gives none. */
        public Integer mPage;
    }

    /**
     * Fetches the feed at R.string.hukumnama_feed_url and parses it. This blocks, so it must not
     * run on the main thread. A non-200 answer is an IOException and a feed without any line is
     * a SAXException.
     */
    public static Hukumnama getHukumnama(Context context)
            throws IOException, ParserConfigurationException, SAXException {
        String feedUrl = context.getString(R.string.hukumnama_feed_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Hukumnama feed " + feedUrl + " answered HTTP " + responseCode);
            }

            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }

            Hukumnama hukumnama = parse(document);
            LogUtil.LOGD(TAG, "Hukumnama of " + hukumnama.mTimeStamp + ", page " + hukumnama.mPage);
            return hukumnama;
        } finally {
            connection.disconnect();
        }
    }

    private static Hukumnama parse(Document document) throws SAXException {
        Element root = document.getDocumentElement();
        if (root == null || !"hukumnama".equals(root.getTagName())) {
            throw new SAXException("Not a Hukumnama feed: root element is "
                    + (root == null ? "missing" : root.getTagName()));
        }

        NodeList lines = root.getElementsByTagName("line");
        if (lines.getLength() == 0) {
            throw new SAXException("Hukumnama feed has no lines");
        }

        StringBuilder waak = new StringBuilder();
        for (int i = 0; i < lines.getLength(); ++i) {
            if (i > 0) {
                waak.append('\n');
            }
            waak.append(lines.item(i).getTextContent().trim());
        }

        Hukumnama hukumnama = new Hukumnama();
        hukumnama.mGurmukhiWaak = waak.toString();
        hukumnama.mTimeStamp = root.hasAttribute("date") ? root.getAttribute("date") : null;
        hukumnama.mPage = parsePage(root.getAttribute("page"));
        return hukumnama;
    }

    /**
     * An absent or non-numeric page gives null.
     */
    private static Integer parsePage(String page) {
        if (page == null || page.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(page.trim());
        } catch (NumberFormatException e) {
            LogUtil.LOGW(TAG, "Ignoring non-numeric Hukumnama page: " + page);
            return null;
        }
    }
}
