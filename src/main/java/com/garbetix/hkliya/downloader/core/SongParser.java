/*
 * Scrapes a song list page and resolves each song's playable URL. parseSongs downloads baseURL as
 * GBK text, joins its lines, extracts song records with a regular expression, decodes HTML
 * entities in the text fields, sorts newest first and then always calls the listener. parseRealURL
 * later fetches fileURL plus a song's hashed file name and prefixes the first response line with
 * baseURL. baseURL, fileURL and cvURL must be set before use, since they are joined into request
 * and cover URLs. getSongList returns the live list, which each parse clears and refills.
 */
package com.garbetix.hkliya.downloader.core;

import android.util.Log;

import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.listener.OnParseListener;
import com.garbetix.hkliya.downloader.util.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongParser {
    private String baseURL = null;
    private String fileURL = null;
    private String cvURL = null;
    private boolean isParsing;
    /**
     * One list object is reused across parses, so references returned by getSongList see it
     * emptied at the start of the next parse.
     */
    private List<Song> songList = new ArrayList<Song>();
    /**
     * Matches a numeric entity: "&#", decimal digits and ";".
     */
    private static Pattern pattern = Pattern.compile("&#\\d+;");

    private DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

    public SongParser() {

    }

    public SongParser(String baseURL, String fileURL) {
        this.baseURL = baseURL;
        this.fileURL = fileURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public List<Song> getSongList() {
        return songList;
    }

    public String getCvURL() {
        return cvURL;
    }

    public void setCvURL(String cvURL) {
        this.cvURL = cvURL;
    }

    public boolean isParsing() {
        return isParsing;
    }

    public synchronized void parseSongs(OnParseListener parseListener) {
        songList.clear();
        // Stays true until after the listener returns, so the listener itself still sees it as
        // parsing.
        isParsing = true;
        BufferedReader objReader = null;
        try {
            URL url = new URL(baseURL);
            HttpURLConnection objHttp = (HttpURLConnection) url.openConnection();
            objHttp.setRequestProperty("User-Agent", "mozilla/5.0");
            objHttp.setRequestProperty("Connection", "Keep-Alive");
            InputStream objIS = objHttp.getInputStream();
            // readLine drops line breaks, so the page becomes one string and a record split across
            // lines still matches.
            objReader = new BufferedReader(new InputStreamReader(objIS, "gbk"));
            String strLine;
            StringBuffer wholepage = new StringBuffer();
            while ((strLine = objReader.readLine()) != null) {
                wholepage.append(strLine);
            }
            // Each record is a brace-wrapped object with fields sid, al, ti, si, cp, da, cv, lrc,
            // dl, tl and ico in that fixed order, values in single quotes; sid is 32 word
            // characters plus ".mp3", cv 32 plus ".jpg", and da is yyyy-MM-dd. Album and title
            // must be non-empty while singer and company may be empty; a record whose text
            // contains a single quote or whose fields are reordered does not match and is skipped.
            String regEx = "\\{sid:\\'(\\w{32}\\.mp3)\\',al:\\'([^\\']+)\\',ti:\\'([^\\']+)\\',si:\\'([^\\']*)\\',cp:\\'([^\\']*)\\',da:\\'(\\d{4}-\\d{2}-\\d{2})\\',cv:\\'(\\w{32}\\.jpg)\\',lrc:\\'(\\w{32}\\.txt)?\\',dl:\\'(\\w*)?\\',tl:\\'(\\w*)?\\',ico:(\\w*)?\\},?";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(wholepage.toString());
            while (matcher.find()) {
                Song song = new Song();
                song.setHashedURL(matcher.group(1));
                song.setAlbum(replaceUnicodeAndHtml(matcher.group(2)));
                song.setName(replaceUnicodeAndHtml(matcher.group(3)));
                song.setSinger(replaceUnicodeAndHtml(matcher.group(4)));
                song.setPublishCompany(replaceUnicodeAndHtml(matcher.group(5)));
                // The date stays as text; the comparator below parses it on each comparison.
                song.setPublishDate(matcher.group(6));
                // cvURL is prefixed as-is, with no separator added.
                song.setCoverImgURL(getCvURL() + matcher.group(7));
                songList.add(song);
            }
            // newest first
            Collections.sort(songList, new Comparator<Song>() {

                @Override
                public int compare(Song object1, Song object2) {
                    int i = 0;
                    try {
                        Date date1 = dateformat.parse(object1.getPublishDate());
                        Date date2 = dateformat.parse(object2.getPublishDate());
                        // date2 against date1 orders later dates first; a date that fails to parse
                        // compares equal to every other date.
                        i = date2.compareTo(date1);
                    } catch (Exception e) {
                    }
                    return i;
                }
            });
        } catch (Exception e) {
            // A URL or network error happens before any record is added, so songList stays empty
            // and the listener still runs from the finally block.
            Log.w("downloader", "network error!");
            e.printStackTrace();
        } finally {
            try {
                if (objReader != null) {
                    objReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // parseListener must be non-null; it runs on the parsing thread while this instance's
            // lock is still held.
            parseListener.onComplete();
            isParsing = false;
        }
    }

    private String replaceUnicodeAndHtml(String s) {
        // The matcher keeps scanning the original string while s is rewritten, and replace swaps
        // every copy of an entity at once, so a repeated entity is decoded on its first match.
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            String unicodeStr = matcher.group(0);
            s = s.replace(unicodeStr, HttpUtils.converUnicode(unicodeStr));
        }
        // Named entities are decoded after the numeric ones.
        // "&amp;" goes last, so an escaped entity such as "&amp;lt;" is decoded once.
        s = s.replace("&gt;", ">").replace("&lt;", "<").replace("&nbsp;", " ").replace("&amp;", "&");
        return s;
    }

    public void parseRealURL(Song song) throws IOException {
        // A song that already has a real URL needs no request, so repeat plays reuse it.
        if (song.getRealURL() != null) {
            return;
        }
        URL url = new URL(fileURL + song.getHashedURL());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "mozilla/5.0");
        String strLine;
        // This response is read with the platform default charset, unlike the GBK list page.
        BufferedReader objReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            // Only the first line is used; an empty response leaves realURL null, so the next call
            // requests again.
            if ((strLine = objReader.readLine()) != null) {
                // The response line is treated as a path under baseURL and joined by plain
                // concatenation.
                strLine = baseURL + strLine;
                song.setRealURL(strLine);
            }
        } finally {
            objReader.close();
        }
    }
}
