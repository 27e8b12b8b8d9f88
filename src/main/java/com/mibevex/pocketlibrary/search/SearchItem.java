package com.mibevex.pocketlibrary.search;

import java.util.List;

/**
 * One result of an online book search. No field is ever null: a missing value is an empty string
 * or an empty list.
 */
public class SearchItem {
    public final String title;
    public final List<String> authors;
    public final String language;
    /** Path of the downloaded cover image file */
    public final String imageUrl;
    public final String detailPageUrl;
    public final String ean;
    public final String description;

    public SearchItem(String title, List<String> authors, String language, String imageUrl,
                      String detailPageUrl, String ean, String description) {
        this.title = title;
        this.authors = authors;
        this.language = language;
        this.imageUrl = imageUrl;
        this.detailPageUrl = detailPageUrl;
        this.ean = ean;
        this.description = description;
    }
}
